/*
 * Decodes an IP-address reply and saves it for the device, re-requesting the address when the
 * decoded text looks garbled, up to a per-channel retry limit.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.handler.NettyServerHandler;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("IPAddressType")
public class IPAddressType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(IPAddressType.class);

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        String ip = "";
        try {
            String len = hexStr.substring(4, 6);
            int length = Integer.parseInt(len, 16);
            // The byte at characters 4–5 gives the payload length; a length of 0B (11) needs 28
            // characters in all, and a shorter reply is decoded from character 6 to its end
            // instead. Any parse error leaves ip empty.
            if (hexStr.length() < 6 + 2 * length) {
                ip = NettyServerHandler.hexStr2Str(hexStr.substring(6));
            } else {
                ip = NettyServerHandler.hexStr2Str(hexStr.substring(6, 6 + 2 * length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.info("【{}】IP地址:{}", mac, ip);
        if (hasMessyCode(ip)) {
            Integer count = NettyUtil.getAttr(ctx.channel(), NettyUtil.IP_COUNT);
            if (count == null) {
                count = 0;
            }
            // IP_COUNT starts at 0, so garbled replies seen at counts 0, 1 and 2 each trigger a
            // new query; the fourth garbled reply skips this block and is saved as decoded.
            if (count <= 2) {
                count += 1;
                NettyUtil.setAttr(ctx.channel(), NettyUtil.IP_COUNT, count);
                ctx.writeAndFlush(InstructionUtil.IP_ADDRESS);
                return;
            }
        }
        setDeviceIp(mac, ip);
    }


}
