/*
 * Catch-all handler for messages with no dedicated type: handle goes through the inherited
 * doHandle, and run records the raw hex with the device id and does nothing else.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("NoneType")
public class NoneType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(NoneType.class);

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    /**
     * The hex string is logged unparsed, so a message of any shape passes through without a parse
     * exception.
     */
    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        /**
         * 其他消息不处理,仅维护在线状态
         */
        log.info("【{}】: 其他消息：{}，仅续上在线状态", mac, hexStr);
    }

}
