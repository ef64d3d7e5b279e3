/*
 * Takes print jobs for one printer MAC at a time from queued data through delivery to finish,
 * error or cancellation, and queues and hands out their data.
 */
package com.talmevia.yundayin.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.talmevia.yundayin.domain.PrintData;
import com.talmevia.yundayin.domain.entity.PrintJobEntity;

/**
 * 打印任务，状态：1 排队 2 已下发 3 已打印 4 异常 5 已取消
 */
public interface PrintJobService extends IService<PrintJobEntity> {

    /**
     * 保存打印数据并放入redis队列，sendPrintStatus为true时广播查询打印状态
     */
    void printDataHandler(String mac, PrintData printData, boolean sendPrintStatus);

    /**
     * 取出下一条打印数据，队列为空时返回null
     */
    PrintData getPrintDataByMac(String mac);

    /**
     * 打印数据下发成功：任务置为已下发，等待打印完成
     */
    boolean dataDeliverySuccessHandler(String mac, PrintData printData);

    /**
     * 打印完成：最早下发的任务置为已打印
     */
    void printJobFinish(String mac);

    /**
     * Sets the state and the remark on the job that matches both MAC and job id; a null remark
     * clears the stored one, and the result is true only if a row matched.
     */
    boolean updateJobState(String mac, String jobId, Integer state, String remark);

    /**
     * 已下发未完成的任务置为异常
     */
    void proceedHandler(String mac, String remark);

    /**
     * 取消最早下发的任务，cancelQueued为true时同时取消排队中的任务
     */
    void cancelPrintJob(String mac, boolean cancelQueued);
}
