/*
 * Reads a temperature reply by comparing the whole hex string against two exact codes and only
 * logs the result; nothing is stored and nothing is sent back.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 高温预警
 *
 */
@Slf4j
@Service("TemperatureType")
public class TemperatureType extends BaseType implements IType {
    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        run(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】: 温度状态:{}", mac, hexStr);
        // Matching is exact and case-sensitive on the full string, so lowercase hex, extra
        // trailing bytes or a null string all fall to the error log.
        if (Objects.equals(hexStr, "1A03A8")) {
            log.info("【{}】: 温度正常", mac);
        } else if (Objects.equals(hexStr, "1A03A9")) {
            log.info("【{}】: 高温报警", mac);
        } else {
            log.error("【{}】设备回复信息无法解析:{}", mac, hexStr);
        }

    }
}
