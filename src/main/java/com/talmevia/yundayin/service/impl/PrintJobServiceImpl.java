/*
 * Moves print jobs through their states and feeds printers their data. New data is saved to the
 * table and appended to a Redis list per MAC, and the printer's data is taken from the front of
 * that list. Each delivered job is recorded in ChannelUtil as awaiting its finish, and finish and
 * cancel reports act on the earliest recorded job. The state codes written here are 2 sent, 3
 * printed, 4 error and 5 cancelled.
 */
package com.talmevia.yundayin.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.talmevia.yundayin.config.MqAutoConfiguration;
import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.PrintData;
import com.talmevia.yundayin.domain.PrintSuccessJob;
import com.talmevia.yundayin.domain.entity.PrintDataEntity;
import com.talmevia.yundayin.domain.entity.PrintJobEntity;
import com.talmevia.yundayin.mapper.PrintJobMapper;
import com.talmevia.yundayin.service.PrintDataService;
import com.talmevia.yundayin.service.PrintJobService;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.RedisUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PrintJobServiceImpl extends ServiceImpl<PrintJobMapper, PrintJobEntity> implements PrintJobService {

    private final PrintDataService printDataService;

    private final RedisUtils redisUtils;

    private final ChannelUtil channelUtil;

    private final AmqpTemplate amqpTemplate;

    @Override
    public void printDataHandler(String mac, PrintData printData, boolean sendPrintStatus) {
        // The row is written before the push, so the bytes stay stored even if the Redis push
        // throws.
        printDataService.save(new PrintDataEntity().setJobId(printData.getJobId()).setMac(mac).setPrintData(printData.getPrintData()));
        // rightPush here and leftPop in getPrintDataByMac make the list first in, first out.
        redisUtils.rightPush(Constant.PRINT_DATA + mac, printData);
        if (sendPrintStatus) {
            // Publishes only the MAC, with a null routing key, to the print status exchange.
            amqpTemplate.convertAndSend(MqAutoConfiguration.PRINT_STATUS_EXCHANGE, null, mac);
        }
    }

    @Override
    public PrintData getPrintDataByMac(String mac) {
        // The cast assumes the list holds only PrintData values, which printDataHandler is the one
        // to push.
        PrintData printData = (PrintData) redisUtils.leftPop(Constant.PRINT_DATA + mac);
        if (printData == null) {
            // Records in ChannelUtil's static map that this MAC's list ran dry; the
            // exhausted-queue test checks this flag.
            ChannelUtil.QUEUE_IS_EMPTY_MAP.put(mac, Boolean.TRUE);
        }
        return printData;
    }

    @Override
    public boolean dataDeliverySuccessHandler(String mac, PrintData printData) {
        // The job is recorded as awaiting finish even when no row matched, and the returned flag
        // tells the caller whether one did.
        boolean updated = updateJobState(mac, printData.getJobId(), 2, null);
        channelUtil.putPrintSuccessJob(mac, new PrintSuccessJob(printData.getJobId()));
        return updated;
    }

    @Override
    public void printJobFinish(String mac) {
        // Takes the earliest recorded delivered job; with none recorded, a finish report changes
        // nothing.
        PrintSuccessJob job = channelUtil.getPrintSuccessJob(mac);
        if (job != null) {
            updateJobState(mac, job.getJobId(), 3, null);
        }
    }

    @Override
    public boolean updateJobState(String mac, String jobId, Integer state, String remark) {
        return update(new LambdaUpdateWrapper<PrintJobEntity>()
                .set(PrintJobEntity::getState, state)
                .set(PrintJobEntity::getRemark, remark)
                .eq(PrintJobEntity::getMac, mac)
                .eq(PrintJobEntity::getJobId, jobId));
    }

    @Override
    public void proceedHandler(String mac, String remark) {
        // Every job of this MAC still in state 2 becomes error 4 with the remark, while queued
        // jobs in state 1 stay as they are; the lid-open test relies on this.
        update(new LambdaUpdateWrapper<PrintJobEntity>()
                .set(PrintJobEntity::getState, 4)
                .set(PrintJobEntity::getRemark, remark)
                .eq(PrintJobEntity::getMac, mac)
                .eq(PrintJobEntity::getState, 2));
    }

    @Override
    public void cancelPrintJob(String mac, boolean cancelQueued) {
        // Only the earliest recorded delivered job is cancelled here.
        PrintSuccessJob job = channelUtil.getPrintSuccessJob(mac);
        if (job != null) {
            updateJobState(mac, job.getJobId(), 5, null);
        }
        if (cancelQueued) {
            // Pops the Redis list item by item and marks each job 5. The loop ends on the first
            // null pop, which also sets the empty-queue flag; the rows in t_print_data are left in
            // place.
            for (PrintData printData = getPrintDataByMac(mac); printData != null; printData = getPrintDataByMac(mac)) {
                updateJobState(mac, printData.getJobId(), 5, null);
            }
        }
    }
}
