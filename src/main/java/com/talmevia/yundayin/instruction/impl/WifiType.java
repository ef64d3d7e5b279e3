/*
 * Decodes the Wi-Fi hotspot name a printer reports and stores it for its MAC. The reply is cut at
 * the first carriage-return byte, turned from hex into text, then checked for unreadable
 * characters. If any are found, the query is sent again, counted in a channel attribute; after
 * three resends the name is stored as it is.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.handler.NettyServerHandler;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * wifi热点
 *
 */
@Slf4j
@Service("WifiType")
public class WifiType extends BaseType implements IType {

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        // Drops the first four hex characters, the two bytes ahead of the name.
        hexStr = hexStr.substring(4);//截取有用字符
        for (int i = 0; i < hexStr.length() - 1; i++) {//设备回复的wifi名称中可能包含0D之后的无关字符，截掉

            // i % 2 == 0 keeps the match on a byte boundary, so in 30D1 the '0' and 'D' at odd
            // index 1 are not taken as a carriage return. Only an uppercase D matches.
            if (hexStr.charAt(i) == '0' && hexStr.charAt(i + 1) == 'D' && i % 2 == 0) {
                hexStr = hexStr.substring(0, i);
                break;
            }
        }
        String wifi = NettyServerHandler.hexStr2Str(hexStr);
        log.info("【{}】wifi热点:{}", mac, wifi);
        //如果字符串包含不可见字符，则再次发送查询
        if (hasMessyCode(wifi)) {
            Integer count = NettyUtil.getAttr(ctx.channel(), NettyUtil.WIFI_NAME_COUNT);
            if (count == null) {
                count = 0;
            }
            // Counts 0, 1 and 2 each trigger a resend and raise the count; at 3 the check fails
            // and the name is saved.
            if (count <= 2) {
                NettyUtil.setAttr(ctx.channel(), NettyUtil.WIFI_NAME_COUNT, ++count);
                ctx.writeAndFlush(InstructionUtil.WIFI_NAME);
                return;
            }

        }
        setDeviceWifiName(mac, wifi);

    }

}
