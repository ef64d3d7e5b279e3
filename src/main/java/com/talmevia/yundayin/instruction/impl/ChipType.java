/*
 * Reads a chip-type reply, maps its code to a chip name and stores that name for the device
 * through the inherited setDeviceChip.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("ChipType")
public class ChipType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(ChipType.class);

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】芯片类型:{}", mac, hexStr);
        // Everything after the first four hex characters is compared whole: a six-character reply
        // ending in 07 leaves "07" and is stored as 杰里, while a longer tail such as "0700" is
        // stored as 未知.
        String chipType = hexStr.substring(4);
        if (Objects.equals("03", chipType) || Objects.equals("07", chipType)) {
            chipType = "杰里";
        } else {
            chipType = "未知";
        }
        setDeviceChip(mac, chipType);
    }
}
