/*
 * Decodes a device's serial-number reply from hex into text and stores it for that MAC, keeping at
 * most 15 characters and ignoring blank results.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.handler.NettyServerHandler;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;

import io.netty.channel.ChannelHandlerContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 设备SN码
 *
 */
@Slf4j
@Service("SnType")
public class SnType extends BaseType implements IType {
    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        // handle calls run directly, so this reply skips the BaseType.doHandle path that some
        // other reply types use.
        run(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        //前4位命令长度，后面16进制字符包含数字和字母，字符串末尾0D是回车符，需要处理下
        String sn = NettyServerHandler.hexStr2Str(hexStr.substring(4));
        log.info("【{}】设备SN:{}", mac, sn);
        if (StringUtils.isNotBlank(sn)) {//字符串长度超过15
            // A decoded value of 20 characters keeps only its first 15, so any trailing carriage
            // return past that point is dropped too.
            if (sn.length() > 15) {
                sn = sn.substring(0, 15);
            }
            // setDeviceSn is reached only for non-blank text.
            setDeviceSn(mac, sn);
        }
    }
}
