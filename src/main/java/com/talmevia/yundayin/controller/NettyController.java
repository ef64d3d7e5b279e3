/*
 * Provides HTTP endpoints that reach printers through the message broker: print submission, device
 * commands, status reads and device lookups. A command is a one-entry map from mac to instruction
 * bytes, published on the unbind fanout so every subscriber receives it. Print-status requests
 * publish just the mac on the second exchange. Device state comes from
 * DeviceService.getDeviceEntity, and a missing device counts as offline. Endpoints return as soon
 * as they publish; only getWifiName waits, pausing a second before rereading the stored device.
 */
package com.talmevia.yundayin.controller;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talmevia.yundayin.base.Results;
import com.talmevia.yundayin.config.MqAutoConfiguration;
import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.PrintData;
import com.talmevia.yundayin.domain.entity.DeviceEntity;
import com.talmevia.yundayin.domain.entity.PrintJobEntity;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.service.PrintJobService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class NettyController {
    private final AmqpTemplate amqpTemplate;
    private final PrintJobService printJobService;
    private final DeviceService deviceService;

    @PostMapping("/netty/msg")
    public Results<Void> msg(@RequestParam String mac, @RequestParam MultipartFile file, @RequestParam(value = "num", defaultValue = "1") Integer num, @RequestParam(required = false) String systemSource) throws IOException {
        DeviceEntity deviceEntity = deviceService.getDeviceEntity(mac);
        // An unknown or offline device is skipped silently: success is returned and no job is
        // stored, while a busy device (2) still passes.
        if (deviceEntity == null || deviceEntity.getStatus() == Constant.DEVICE_OFFLINE.intValue()) {
            return Results.success();
        }

        // This check runs after the device check, so num 0 for an offline device still returns
        // success.
        if (num < 1) {
            throw new IllegalArgumentException("num must be at least 1");
        }

        byte[] bytes = file.getBytes();
        // multiplyExact throws ArithmeticException instead of wrapping when length times num
        // overflows int; for example, a 1,000-byte file with num 3 needs 3,000 bytes.
        byte[] allBytes = new byte[Math.multiplyExact(bytes.length, num)];
        for (int i = 0; i < num; i++) {
            // Copy i lands at offset i * length, so three copies of 1,000 bytes start at 0, 1,000
            // and 2,000.
            System.arraycopy(bytes, 0, allBytes, i * bytes.length, bytes.length);
        }

        String jobId = UUID.randomUUID().toString();
        // A fresh UUID links the saved job row, stored with state 1, to the print data passed on
        // next.
        printJobService.save(new PrintJobEntity().setJobId(jobId).setMac(mac).setState(1).setSystemSource(systemSource));
        printJobService.printDataHandler(mac, new PrintData(jobId, 3, allBytes, systemSource), true);

        return Results.success();
    }

    @PostMapping("/netty/unbind")
    public Results<Boolean> unbind(@RequestParam String mac) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        // Null or offline becomes DEVICE_OFFLINE and any other stored status is kept, so a busy
        // device (2) is not online and gets no command.
        int statusValue = device == null || device.getStatus() == Constant.DEVICE_OFFLINE.intValue() ? Constant.DEVICE_OFFLINE : device.getStatus();
        boolean online = statusValue == Constant.DEVICE_ONLINE;
        if (online) {
            Map<String, byte[]> map = new HashMap<>();
            map.put(mac, InstructionUtil.UNBIND);
            // Fanout exchanges ignore the routing key, hence null; the HashMap of byte[] matches
            // the converter's allowed classes.
            amqpTemplate.convertAndSend(MqAutoConfiguration.UNBIND_EXCHANGE, null, map);
        }

        // The result reports whether the command was published, not whether the device acted on
        // it.
        return Results.success(online);
    }

    @PostMapping("/netty/getIP")
    public Results<Boolean> getIP(@RequestParam String mac) {
        // Uses the same online check and broadcast as unbind, but carries the IP address
        // instruction.
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        int statusValue = device == null || device.getStatus() == Constant.DEVICE_OFFLINE.intValue() ? Constant.DEVICE_OFFLINE : device.getStatus();
        boolean online = statusValue == Constant.DEVICE_ONLINE;
        if (online) {
            Map<String, byte[]> map = new HashMap<>();
            map.put(mac, InstructionUtil.IP_ADDRESS);
            amqpTemplate.convertAndSend(MqAutoConfiguration.UNBIND_EXCHANGE, null, map);
        }

        return Results.success(online);
    }

    @PostMapping("/netty/getVersion")
    public Results<Boolean> getVersion(@RequestParam String mac) {
        // Uses the same online check and broadcast as unbind, but carries the firmware version
        // instruction.
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        int statusValue = device == null || device.getStatus() == Constant.DEVICE_OFFLINE.intValue() ? Constant.DEVICE_OFFLINE : device.getStatus();
        boolean online = statusValue == Constant.DEVICE_ONLINE;
        if (online) {
            Map<String, byte[]> map = new HashMap<>();
            map.put(mac, InstructionUtil.FIRMWARE_VERSION);
            amqpTemplate.convertAndSend(MqAutoConfiguration.UNBIND_EXCHANGE, null, map);
        }

        return Results.success(online);
    }

    @GetMapping("/netty/getStatus")
    public Results<Object> getStatus(@RequestParam List<String> macs) {
        // A missing or empty list returns success with no data.
        if (CollUtil.isEmpty(macs)) {
            return Results.success();
        }

        List<Map<String, Integer>> data = new ArrayList<>();
        // Only the mac and status columns are loaded for the requested macs.
        List<DeviceEntity> list = deviceService.list(new LambdaQueryWrapper<DeviceEntity>().select(DeviceEntity::getMac, DeviceEntity::getStatus).in(DeviceEntity::getMac, macs));
        // Collectors.toMap throws IllegalStateException when two rows share a mac, and
        // NullPointerException when a status is null.
        Map<String, Integer> deviceMap = list.stream().collect(Collectors.toMap(DeviceEntity::getMac, DeviceEntity::getStatus));
        // Output follows request order with one single-entry map per non-blank mac, so a mac
        // repeated in the request is repeated in the output.
        for (String mac : macs) {
            if (StringUtils.isNotBlank(mac)) {
                Map<String, Integer> map = new HashMap<>();
                Integer status = deviceMap.get(mac);
                // A mac with no row reports DEVICE_OFFLINE; for example, [a, b] with only a online
                // gives [{a:1}, {b:0}].
                map.put(mac, status == null || status == Constant.DEVICE_OFFLINE.intValue() ? Constant.DEVICE_OFFLINE : status);
                data.add(map);
            }
        }

        return Results.success(data);
    }

    @GetMapping("/netty/getWifiName")
    public Results<Object> getWifiName(@RequestParam String mac) {
        String wifiName = null;
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        // Only devices that are strictly online are asked, so busy, offline or unknown devices
        // return null.
        if (device != null && device.getStatus() == Constant.DEVICE_ONLINE.intValue()) {
            Map<String, byte[]> map = new HashMap<>();
            map.put(mac, InstructionUtil.WIFI_NAME);
            amqpTemplate.convertAndSend(MqAutoConfiguration.UNBIND_EXCHANGE, null, map);
            try {
                // A fixed one-second pause holds the request thread; if no update has arrived by
                // then, the previously stored name is returned.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // getById reads the table directly by the mac id instead of going through
            // getDeviceEntity.
            device = deviceService.getById(mac);
            wifiName = device.getWifiName();
        }

        return Results.success(wifiName);
    }

    @GetMapping("/netty/getDevice")
    public Results<Object> getDevice(@RequestParam(value = "mac", required = false) String mac) {
        List<Map<String, DeviceEntity>> data = new ArrayList<>();
        // With a mac, at most one entry is returned, and an unknown mac gives an empty list.
        if (StringUtils.isNotBlank(mac)) {
            DeviceEntity device = deviceService.getDeviceEntity(mac);
            Map<String, DeviceEntity> map = new HashMap<>();
            if (device != null) {
                map.put(mac, device);
                data.add(map);
            }
        } else {
            // Without a mac, every device row is returned, each wrapped in its own single-entry
            // map keyed by its mac.
            List<DeviceEntity> list = deviceService.list();
            if (CollUtil.isNotEmpty(list)) {
                for (DeviceEntity deviceEntity : list) {
                    Map<String, DeviceEntity> map = new HashMap<>();
                    map.put(deviceEntity.getMac(), deviceEntity);
                    data.add(map);
                }
            }
        }
        return Results.success(data);
    }

    @GetMapping("/netty/setDeviceOff")
    public Results<Object> setDeviceOff(@RequestParam(value = "mac", required = false) String mac) {
        List<Map<String, DeviceEntity>> data = new ArrayList<>();
        // mac is optional here and is passed to getDeviceEntity as given, null included.
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        if (device != null) {
            // Sets ipNullCount to 3, saves the row and then drops the cached device entry so the
            // cache does not keep the old copy.
            device.setIpNullCount(3);
            deviceService.updateById(device);
            deviceService.deleteDeviceCache(mac);
        }
        // Always returns an empty list, whether or not a device was found.
        return Results.success(data);
    }

    @GetMapping("/netty/getPrintState")
    public Results<Void> getPrintState(@RequestParam String mac) {
        // Publishes only the mac string, with no device lookup or status check; success does not
        // mean any device replied.
        amqpTemplate.convertAndSend(MqAutoConfiguration.PRINT_STATUS_EXCHANGE, null, mac);
        return Results.success();
    }
}
