/*
 * Keeps a two-way mapping between each device identifier and its Netty channel, plus static
 * per-device queues of print-success jobs. addChannel writes both directions; removeChannel reads
 * the identifier back through the reverse map. If the closing channel is still the current one for
 * that identifier, it drops the mapping and the queue-empty flag and calls the device service's
 * offline handler. A superseded channel instead has two Redis status keys cleared and is closed.
 */
package com.talmevia.yundayin.util;

import cn.hutool.core.util.ObjectUtil;

import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.PrintSuccessJob;
import com.talmevia.yundayin.service.DeviceService;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ChannelUtil {
    private static final Logger log = LoggerFactory.getLogger(ChannelUtil.class);

    private final DeviceService deviceService;

    private final RedisUtils redisUtils;


    private final ConcurrentHashMap<String, Channel> macMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Channel, String> addressMap = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String, Boolean> QUEUE_IS_EMPTY_MAP = new ConcurrentHashMap<>();


    public static final ConcurrentHashMap<String, LinkedBlockingDeque<PrintSuccessJob>> PRINT_SUCCESS_JOB_MAP = new ConcurrentHashMap<>();


    //正常轮询的打印成功查询工作池子
    public PrintSuccessJob getPrintSuccessJob(String mac) {
        // poll does not block, so this returns null both when the device has no queue yet and when
        // its queue is empty.
        LinkedBlockingDeque<PrintSuccessJob> printSuccessJobs = PRINT_SUCCESS_JOB_MAP.get(mac);
        if (ObjectUtil.isNull(printSuccessJobs)) {
            return null;
        }
        return printSuccessJobs.poll();
    }

    //正常轮询的打印成功查询工作池子
    public void putPrintSuccessJob(String mac, PrintSuccessJob printSuccessJob) {
        LinkedBlockingDeque<PrintSuccessJob> printSuccessJobs = PRINT_SUCCESS_JOB_MAP.get(mac);
        try {
            if (ObjectUtil.isNull(printSuccessJobs)) {
                // computeIfAbsent makes two concurrent first puts for the same mac share one
                // deque, so neither overwrites the other's queue.
                printSuccessJobs = PRINT_SUCCESS_JOB_MAP.computeIfAbsent(mac, key -> new LinkedBlockingDeque<>());
            }
            // The deque is unbounded, so put does not wait for space; if the thread is
            // interrupted, the job is only logged and not queued.
            printSuccessJobs.put(printSuccessJob);
        } catch (InterruptedException e) {
            log.error("【{}】 打印完成添加到队列中 [任务id{}]", mac, printSuccessJob.getJobId(), e);
        }
    }

    public void removeAddressMap(Channel channel) {
        addressMap.remove(channel);
    }

    public void addAddressMap(Channel channel, String mac) {
        addressMap.put(channel, mac);
    }

    public ConcurrentHashMap<String, Channel> getInstance() {
        return macMap;
    }

    public void addChannel(String mac, Channel channel) {
        // A duplicate mac replaces the old channel, but the old channel's reverse entry stays so
        // removeChannel can later recognise it as stale.
        if (macMap.containsKey(mac)) {
            log.info("【{}】: channel覆盖", mac);
        }
        macMap.put(mac, channel);
        addressMap.put(channel, mac);
    }

    public void removeChannel(Channel channel) {
        if (addressMap.get(channel) != null && macMap.containsKey(addressMap.get(channel))) {
            String mac = addressMap.get(channel);
            // Identity check: a device reconnects on channel B, then old channel A closes; macMap
            // holds B, so A takes the else branch and the device stays online.
            if (macMap.get(mac) == channel) {
                //如果旧的channel和当前的一致 则删除mac，否则不删除
                log.info("【{}】: 机器已断开连接(当前连接)", mac);
                macMap.remove(mac);
                QUEUE_IS_EMPTY_MAP.remove(mac);
                deviceService.offlineHandler(mac);
            } else {
                redisUtils.del(Constant.UNCAP_STATUS_TYPE + mac);
                redisUtils.del(Constant.PAPER_STATUS_TYPE + mac);
                channel.close();
                log.info("【{}】: 机器已断开连接(旧连接)", mac);
            }
        }if (channel != null) addressMap.remove(channel);
    }

    public String getMac(Channel channel) {
        return addressMap.get(channel);
    }

    @Lazy
    public ChannelUtil(DeviceService deviceService, RedisUtils redisUtils) {
        this.deviceService = deviceService;
        this.redisUtils = redisUtils;
    }
}
