/*
 * When a device reports it is idle, checks the lid and paper flags kept on its channel. If neither
 * reports a fault, it fetches the device's next print data from PrintJobService on the executor
 * and writes it to the device. The outcome of the write goes back to PrintJobService: success
 * records the delivery and sets the read-timeout attribute, and failure marks the job as failed.
 */
package com.talmevia.yundayin.instruction.impl;

import com.talmevia.yundayin.domain.PrintData;
import com.talmevia.yundayin.instruction.BaseType;
import com.talmevia.yundayin.instruction.IType;
import com.talmevia.yundayin.service.PrintJobService;
import com.talmevia.yundayin.util.NettyUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("MachineFreeType")
@AllArgsConstructor
public class MachineFreeType extends BaseType implements IType {

    private static final Logger log = LoggerFactory.getLogger(MachineFreeType.class);

    private final PrintJobService printJobService;

    private final ThreadPoolTaskExecutor executor;

    @Override
    public void handle(String mac, String hexStr, ChannelHandlerContext ctx) {
        doHandle(mac, hexStr, ctx);
    }

    @Override
    public void run(String mac, String hexStr, ChannelHandlerContext ctx) {
        log.info("【{}】: 打印机空闲,尝试查询打印状态并获取打印数据", mac);
        Boolean capFlag = NettyUtil.getAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_CAP_FLAG);
        Boolean paperFlag = NettyUtil.getAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_PAPER_FLAG);
        // A flag counts as a fault only when it is FALSE; null, for example when no status reply
        // has set it yet, is treated as normal. The lid is checked first, so an open lid with no
        // paper logs only the lid.
        if (capFlag != null && capFlag.equals(Boolean.FALSE)) {
            // 机盖打开,不处理
            log.info("【{}】: 打印机开盖", mac);
        } else if (paperFlag != null && paperFlag.equals(Boolean.FALSE)) {
            // 缺纸,不处理
            log.info("【{}】: 打印机缺纸", mac);
        } else {
            // 正常
            this.executor.execute(() -> sendPrintData(ctx, mac));

        }
    }

    /**
     * 下发打印数据
     */
    private void sendPrintData(ChannelHandlerContext ctx, String mac) {
        // 需要打印的数据
        PrintData printData = this.printJobService.getPrintDataByMac(mac);
        // No print data for the mac means nothing is written.
        if (printData != null) {
            byte[] bytes = printData.getPrintData();
            ByteBuf byteBuf = Unpooled.buffer();
            byteBuf.writeBytes(bytes);
            log.info("【{}】: 打印机开始下发数据", mac);
            // Writing through ctx.channel() sends the buffer through the whole pipeline rather
            // than from this handler's position; the listener runs once the write completes.
            ctx.channel().writeAndFlush(byteBuf)
                    .addListener((ChannelFutureListener) future -> {
                        if (future.isSuccess()) {
                            log.info("【{}】: 打印数据下发成功", mac);
                            // 设置读取超时属性为1
                            NettyUtil.setAttr(ctx.channel(), NettyUtil.CHANNEL_TAG_READ_TIMEOUT, 1);
                            // A false result from dataDeliverySuccessHandler is only logged; the
                            // data is not resent.
                            boolean successHandler = this.printJobService.dataDeliverySuccessHandler(mac, printData);
                            if (!successHandler) {
                                log.error("【{}】: 打印数据处理失败,任务id：【{}】", mac, printData.getJobId());
                            }
                        } else {
                            // 修改打印任务状态为4(异常)
                            this.printJobService.updateJobState(mac, printData.getJobId(), 4, "网络异常");
                            log.error("【{}】: 打印数据下发失败,任务id：【{}】", mac, printData.getJobId());
                        }

                    });
        }
    }
}
