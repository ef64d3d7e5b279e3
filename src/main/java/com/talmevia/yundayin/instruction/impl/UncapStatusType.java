/*
 * Tracks whether a printer's cover is open from its reply, keeping the state both as a channel
 * attribute and as a per-MAC Redis key. An open reply sets the flag false, records the key and
 * passes a message to the print-job service. A close reply clears the key and asks the device for
 * its print status again, with a Redis flag set with an expiry of 10 to limit how often that
 * request goes out.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.PrintJobService;
import com.talmevia.yundayin.util.NettyUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 开盖状态
 *
 */
@Slf4j
@Service("UncapStatusType")
@RequiredArgsConstructor
public class UncapStatusType extends BaseType implements IType {
    private final RedisUtils redisUtils;
    private final PrintJobService printJobService;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        // The Redis keys are built from the MAC, so a reply without one is dropped.
        if (StringUtils.isBlank(mac)) {
            return;
        }
        if (Objects.equals(hexStr, "1A0599")) {
            log.info("【{}】开盖类型:{}", mac, hexStr);
            // CHANNEL_TAG_CAP_FLAG is true for a closed cover and false for an open one.
            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_CAP_FLAG, Boolean.FALSE);
            // PrintStatusListen checks this key to decide whether to re-query the cover state.
            redisUtils.set(Constant.UNCAP_STATUS_TYPE + mac, 1);
            printJobService.proceedHandler(mac, "打印机开盖");
        } else if (Objects.equals(hexStr, "1A0598")) {
            log.info("【{}】合盖类型:{}", mac, hexStr);
            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_CAP_FLAG, Boolean.TRUE);
            // 合盖后，从redis中删除开盖状态标识
            redisUtils.del(Constant.UNCAP_STATUS_TYPE + mac);
            // 合盖后，立即发送打印状态指令，再次获取设备状态
            if (!redisUtils.hasKey(Constant.SEND_PRINT_STATUS_FLAG + mac)) {
                ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
                redisUtils.set(Constant.SEND_PRINT_STATUS_FLAG + mac, 1, 10L);
            }
        } else {
            // Unknown codes change no state.
            log.error("【{}】设备回复信息无法解析:{}", mac, hexStr);
        }
    }
}
