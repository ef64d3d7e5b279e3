/*
 * Reacts to a device reporting that printing finished: it tells PrintJobService the job is done,
 * pauses briefly, then sends a print-status query to the device again.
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

@Service("FinishPrintType")
@AllArgsConstructor
public class FinishPrintType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(FinishPrintType.class);

    private final PrintJobService printJobService;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】: 打印完成,尝试查询打印状态并获取打印数据", mac);
        this.printJobService.printJobFinish(mac);
        // 短暂等待后再查询打印状态
        try {
            // The sleep blocks whichever thread runs this method for 50 ms; if it is interrupted,
            // the RuntimeException thrown instead means no status query is sent.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ctx.writeAndFlush(InstructionUtil.PRINT_STATUS);
    }
}
