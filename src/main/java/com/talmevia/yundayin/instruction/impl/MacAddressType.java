/*
 * Identifies a newly connected device from its MAC-address reply. A blank or garbled MAC is
 * re-requested, with a per-channel counter that eventually closes the channel. A valid one moves
 * the channel from its address mapping to a mac-keyed entry in ChannelUtil, runs the device's
 * online handling and queries IP, wifi name, firmware version, paper and lid status.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.handler.NettyServerHandler;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("MacAddressType")
@AllArgsConstructor
public class MacAddressType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(MacAddressType.class);

    private final DeviceService deviceService;

    private final ChannelUtil channelUtil;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        // The mac parameter is replaced by the text decoded from hex characters 4 to 27, twelve
        // bytes; everything below uses that decoded value.
        mac = NettyServerHandler.hexStr2Str(hexStr.substring(4, 28));
        if (StringUtils.isBlank(mac) || hasMessyCode(mac)) {
            Integer count = NettyUtil.getAttr(ctx.channel(), NettyUtil.MAC_ADDRESS_COUNT);
            if (count == null) {
                count = 1;
            }
            // The counter starts at 1: bad replies seen with counts 1 to 9 each send a new query,
            // and the tenth bad reply, reading 10, closes the channel.
            if (count >= 10) {
                ctx.close();
                return;
            }
            ctx.writeAndFlush(InstructionUtil.MAC_ADDRESS);
            count += 1;
            NettyUtil.setAttr(ctx.channel(), NettyUtil.MAC_ADDRESS_COUNT, count);
            return;
        }
        // The old mapping is removed before addChannel runs, and both happen before onlineHandler,
        // so the channel is registered under the mac before the device is marked online.
        this.channelUtil.removeAddressMap(ctx.channel());
        try {
            this.channelUtil.addChannel(mac, ctx.channel());
            // 硬件上线处理
            this.deviceService.onlineHandler(mac);
            log.info("【{}】: 机器已连接上服务端", mac);
            ctx.writeAndFlush(InstructionUtil.IP_ADDRESS);
            ctx.writeAndFlush(InstructionUtil.WIFI_NAME);
            ctx.writeAndFlush(InstructionUtil.FIRMWARE_VERSION);
            ctx.writeAndFlush(InstructionUtil.PAPER_STATUS);
            ctx.writeAndFlush(InstructionUtil.UNCAP_STATUS);
        } catch (Exception e) {
            // handed to NettyServerHandler.exceptionCaught, which logs it and closes the channel
            ctx.pipeline().fireExceptionCaught(e);
        }
    }
}
