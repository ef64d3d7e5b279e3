/*
 * Handles a cancel-print message from a device: it logs the message, cancels that device's print
 * job through PrintJobService, then asks the device for its print status.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.PrintJobService;

import io.netty.channel.ChannelHandlerContext;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 【取消打印指令】
 * 服务端收到【取消打印指令】,取消打印任务后向设备查询打印状态
 */
@Service("CancelPrintType")
@AllArgsConstructor
public class CancelPrintType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(CancelPrintType.class);

    private final PrintJobService printJobService;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】收到取消打印指令：{}", mac, hexStr);
        this.printJobService.cancelPrintJob(mac, false);
        // The status query is sent only after cancelPrintJob has returned, so the device is asked
        // once the server side has cancelled the job.
        ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
    }

}
