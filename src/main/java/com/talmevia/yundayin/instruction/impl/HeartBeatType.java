/*
 * Answers device heartbeats and uses them to drive follow-up work. run echoes the heartbeat, then
 * on the executor checks whether print data is waiting, first through the shared
 * ChannelUtil.QUEUE_IS_EMPTY_MAP flag and then through Redis. If data is waiting, it sends the
 * paper and lid instructions plus a print-status query. after reloads the device record,
 * re-queries each blank field and can disconnect the device.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.entity.DeviceEntity;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("HeartBeatType")
@AllArgsConstructor
public class HeartBeatType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(HeartBeatType.class);

    private final ThreadPoolTaskExecutor executor;

    private final DeviceService deviceService;

    private final RedisUtils redisUtils;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】: 心跳握手", mac);
        // A blank mac returns before the heartbeat reply, so such a device gets no answer and no
        // print check.
        if (StringUtils.isBlank(mac)) {
            return;
        }
        // 回复心跳
        ctx.writeAndFlush(InstructionUtil.HEART_BEAT);

        // Only an explicit FALSE in the map counts as a non-empty queue; a missing entry or TRUE
        // falls through to the Redis check, and a hit there writes FALSE so later heartbeats take
        // the first branch without asking Redis.
        executor.execute(() -> {
            // 队列标记为非空时,查询打印状态
            if (Objects.equals(Boolean.FALSE, ChannelUtil.QUEUE_IS_EMPTY_MAP.get(mac))) {
                sendPaperAndUncapInstruct(ctx, mac);
                log.info("[{}]队列存在打印数据", mac);
                // 获取打印机打印状态
                ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
            }
            // 否则检查redis中是否存在打印数据
            else if (redisUtils.hasKey(Constant.PRINT_DATA + mac)) {
                sendPaperAndUncapInstruct(ctx, mac);
                ChannelUtil.QUEUE_IS_EMPTY_MAP.put(mac, false);
                log.info("[{}]队列存在打印数据~", mac);
                // 获取打印机打印状态
                ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
            }

        });
    }

    /**
     * 心跳握手后，检查设备信息中IP地址、wifi名称、固件版本、SN号、芯片
     * 若有字段为空,再次执行查询
     *
     * @param mac 机器码
     * @param hexStr 十六进制指令码
     * @param ctx 上下文
     */
    @Override
    public void after(String mac, String hexStr, ChannelHandlerContext ctx) {
        DeviceEntity device = this.deviceService.getDeviceEntity(mac);
        if (device != null) {
            if (StringUtils.isBlank(device.getIpAddress())) {
                log.info("【{}】:查询网络IP地址", mac);
                ctx.writeAndFlush(InstructionUtil.IP_ADDRESS);
            }
            if (StringUtils.isBlank(device.getWifiName())) {
                log.info("【{}】:查询当前连接的wifi热点", mac);
                ctx.writeAndFlush(InstructionUtil.WIFI_NAME);
            }
            if (StringUtils.isBlank(device.getFirmwareVersion())) {
                log.info("【{}】:查询固件版本", mac);
                ctx.writeAndFlush(InstructionUtil.FIRMWARE_VERSION);
            }
            if (StringUtils.isBlank(device.getSn())) {
                log.info("【{}】:查询SN号", mac);
                ctx.writeAndFlush(InstructionUtil.SN);
            }
            if (StringUtils.isBlank(device.getChip())) {
                log.info("【{}】:查询芯片", mac);
                ctx.writeAndFlush(InstructionUtil.CHIP);
                // The chip is stored as 未知 right after the query is sent; ChipType overwrites it
                // through the same setter when the device replies.
                this.setDeviceChip(mac, "未知");
            }
            // ip，版本，wifi信息为空的次数达到三次则断开连接
            if (device.getWifiNullCount() >= 3 || device.getIpNullCount() >= 3 || device.getVersionNullCount() >= 3) {
                log.info("【{}】:断开", mac);
                ctx.writeAndFlush(InstructionUtil.OFFLINE);
                ctx.close();
            }
        }
    }

}
