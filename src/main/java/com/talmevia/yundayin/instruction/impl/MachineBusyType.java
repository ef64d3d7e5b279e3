/*
 * On a printer-busy reply, waits two seconds on the executor and then asks the device for its
 * print status again.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;

import io.netty.channel.ChannelHandlerContext;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("MachineBusyType")
@AllArgsConstructor
public class MachineBusyType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(MachineBusyType.class);

    private final ThreadPoolTaskExecutor executor;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】: 打印机繁忙", mac);
        // The delay runs on a pool thread rather than the caller's thread; an interrupt is only
        // printed, and the query is still sent.
        this.executor.execute(() -> {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 发送状态查询指令
            ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
        });

    }
}
