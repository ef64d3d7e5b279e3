/*
 * Parses a firmware-version reply into a dotted version string, requests the SN next and then
 * saves the version for the device.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *【固件版本指令】
 * 通过解析，获取固件版本后，再发送SN指令，获取打印机SN码
 */
@Service("FirmwareVersionType")
public class FirmwareVersionType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(FirmwareVersionType.class);

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        // Three single-byte hex fields at characters 4–5, 6–7 and 8–9 become decimal parts, so
        // "010A03" there gives "1.10.3"; a reply shorter than ten characters throws here, before
        // the SN query is sent.
        Integer verH = Integer.parseInt(hexStr.substring(4,6),16);
        Integer verM = Integer.parseInt(hexStr.substring(6,8),16);
        Integer verL = Integer.parseInt(hexStr.substring(8,10),16);
        String version=verH+"."+verM+"."+verL;
        log.info("【{}】固件版本:{}", mac, version);
        ctx.writeAndFlush(InstructionUtil.SN);
        // 保存固件版本号
        setDeviceFirmwareVersion(mac,version);
    }
}
