/*
 * Base for handlers of messages that printers send over Netty channels, each message arriving as a
 * hex string with the device MAC when it is known. doHandle runs before, run and after in that
 * fixed order: before marks a known device online or asks an unidentified one for its MAC, and
 * subclasses put their message-specific work in run. The protected setters load the stored
 * DeviceEntity, compare it with the reported value, write only the changed columns through
 * MyBatis-Plus update wrappers, then evict the device cache so later reads reload. Blank reports
 * of IP, firmware or WiFi raise a per-field null counter instead of clearing the stored value.
 */
package com.talmevia.yundayin.instruction;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.entity.DeviceEntity;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.util.ChannelUtil;
import com.talmevia.yundayin.util.RedisUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Concrete subclasses that are registered as beans inherit the three autowired fields below, which
 * every helper in this class depends on.
 */
@Service
public abstract class BaseType {

    private static final Logger log = LoggerFactory.getLogger(BaseType.class);

    /**
     * Supplies the DeviceEntity lookups, the column updates and the cache evictions used by every
     * setter.
     */
    @Autowired
    private DeviceService deviceService;

    /**
     * Used only by setDeviceStatus, to find the open channel for a MAC that has no stored device.
     */
    @Autowired
    private ChannelUtil channelUtil;

    /**
     * Used only for key existence checks in sendPaperAndUncapInstruct.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * 处理指令
     *
     * @param mac   设备mac
     * @param hex   接收的数据
     * @param ctx   通道
     */
    protected final void doHandle(String mac, String hex, ChannelHandlerContext ctx) {
        // 前置方法
        before(mac, hex, ctx);
        // 核心方法
        run(mac, hex, ctx);
        // 后置方法
        after(mac, hex, ctx);
    }

    /**
     * Runs ahead of run for every message; an override replaces both the online marking and the
     * MAC request unless it calls super.
     */
    public void before(String mac, String hex, ChannelHandlerContext ctx) {
        // mac为空的话去获取mac
        if (mac != null) {
            // Each message from a known MAC lands here, but setDeviceStatus writes only on a real
            // change, so repeats cost one lookup and no update.
            setOnlineStatus(mac, Constant.DEVICE_ONLINE);
        } else {
            // "1A0D" is the prefix InstructionUtil maps to MacAddressType, so a message that
            // already is the MAC reply does not trigger another request; any other message from an
            // unidentified connection does.
            if (!hex.startsWith("1A0D")) {
                log.info("获取网络设备MAC地址");
                // write only queues the bytes; the flush on the next line is what sends them.
                ctx.write(InstructionUtil.MAC_ADDRESS);
                ctx.flush();
            }
        }
    }

    /**
     * Default no-op hook, called last by doHandle.
     */
    public void after(String mac, String hex, ChannelHandlerContext ctx) {

    }

    /**
     * Default no-op; subclasses put their handling here, and it runs after before has updated
     * online status.
     */
    public void run(String mac, String hex, ChannelHandlerContext ctx) {

    }

    /**
     * 设置在线状态
     * @param mac       mac地址
     * @param status    状态
     */
    protected final void setOnlineStatus(String mac, Integer status) {
        setDeviceStatus(mac, status);
    }

    /**
     * 设置设备状态
     * @param mac       设备地址
     * @param status    设备状态
     */
    protected final void setDeviceStatus(String mac, Integer status) {
        // A null result means no device is stored for this MAC.
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        if (device == null) {
            // The channel is looked up by MAC in the ChannelUtil registry and asked to report its
            // MAC again.
            Channel channel = channelUtil.getInstance().get(mac);
            channel.writeAndFlush(InstructionUtil.MAC_ADDRESS);
        }
        // Writes only when the status differs: stored 0 and incoming 1 gives an update, stored 1
        // and incoming 1 gives none, so lastActiveTime is also left unchanged.
        if (device != null && !Objects.equals(device.getStatus(), status)) {
            device.setStatus(status);
            device.setLastActiveTime(LocalDateTime.now());
            deviceService.updateStatus(mac, status, device.getLastActiveTime());
            // Evicted after the database write so the next getDeviceEntity does not return the old
            // status.
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 设置设备IP地址
     * @param mac   设备mac地址
     * @param ip    设备ip地址
     */
    protected final void setDeviceIp(String mac, String ip) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        // Starts at 0, so any non-blank IP resets the counter; a blank IP gives stored count plus
        // one, for example 2 becomes 3.
        int ipNullCount = 0;
        if (StringUtils.isBlank(ip)) {
            ipNullCount = device.getIpNullCount() + 1;
        }
        // Writes when the stored IP is blank, the new one is blank, or they differ; an equal
        // non-blank IP writes nothing, so the counter stored in the database is not reset in that
        // case.
        if (StringUtils.isBlank(device.getIpAddress()) || StringUtils.isBlank(ip) || !Objects.equals(ip, device.getIpAddress())) {
            device.setIpNullCount(ipNullCount);
            device.setIpAddress(ip);
            // The IP column is set only for a non-blank value, so a blank report keeps the stored
            // IP and only changes the counter and update time, even though the in-memory entity
            // was given the blank value above.
            deviceService.update(new LambdaUpdateWrapper<DeviceEntity>()
                    .set(StringUtils.isNotBlank(ip), DeviceEntity::getIpAddress, ip)
                    .set(DeviceEntity::getIpNullCount, ipNullCount)
                    .set(DeviceEntity::getUpdateTime, LocalDateTime.now())
                    .eq(DeviceEntity::getMac, mac)
            );
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 设置设备固件版本
     * @param mac               设备mac地址
     * @param firmwareVersion   设备固件版本
     */
    protected final void setDeviceFirmwareVersion(String mac, String firmwareVersion) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        int versionNullCount = 0;
        if (StringUtils.isBlank(firmwareVersion)) {
            // Same counter rule as setDeviceIp: blank version gives stored count plus one, any
            // non-blank version gives 0.
            versionNullCount = device.getVersionNullCount() + 1;
        }
        if (StringUtils.isBlank(device.getFirmwareVersion()) || StringUtils.isBlank(firmwareVersion) || !Objects.equals(firmwareVersion, device.getFirmwareVersion())) {
            device.setVersionNullCount(versionNullCount);
            device.setFirmwareVersion(firmwareVersion);
            // Version column written only when non-blank; counter and update time always.
            deviceService.update(new LambdaUpdateWrapper<DeviceEntity>()
                    .set(StringUtils.isNotBlank(firmwareVersion), DeviceEntity::getFirmwareVersion, firmwareVersion)
                    .set(DeviceEntity::getVersionNullCount, versionNullCount)
                    .set(DeviceEntity::getUpdateTime, LocalDateTime.now())
                    .eq(DeviceEntity::getMac, mac)
            );
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 设置设备WiFi名称
     * @param mac       设备mac地址
     * @param wifiName  设备wifiName
     */
    protected final void setDeviceWifiName(String mac, String wifiName) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        int wifiNullCount = 0;
        if (StringUtils.isBlank(wifiName)) {
            // Same counter rule as the IP and firmware setters.
            wifiNullCount = device.getWifiNullCount() + 1;
        }
        if (StringUtils.isBlank(device.getWifiName()) || StringUtils.isBlank(wifiName) || !Objects.equals(wifiName, device.getWifiName())) {
            device.setWifiName(wifiName);
            device.setWifiNullCount(wifiNullCount);
            deviceService.update(new LambdaUpdateWrapper<DeviceEntity>()
                    .set(StringUtils.isNotBlank(wifiName), DeviceEntity::getWifiName, wifiName)
                    .set(DeviceEntity::getWifiNullCount, wifiNullCount)
                    .set(DeviceEntity::getUpdateTime, LocalDateTime.now())
                    .eq(DeviceEntity::getMac, mac)
            );
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 设置设备芯片
     * @param mac       设备mac地址
     * @param chip      设备芯片
     */
    protected void setDeviceChip(String mac, String chip) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        // Unlike the setters above, a blank chip is ignored entirely and no counter is kept.
        if (StringUtils.isNotBlank(chip) && !Objects.equals(device.getChip(), chip)) {
            deviceService.update(new LambdaUpdateWrapper<DeviceEntity>()
                    .set(DeviceEntity::getChip, chip)
                    .set(DeviceEntity::getUpdateTime, LocalDateTime.now())
                    .eq(DeviceEntity::getMac, mac)
            );
            device.setChip(chip);
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 设置设备sn
     * @param mac   设备mac地址
     * @param sn    设备sn
     */
    protected void setDeviceSn(String mac, String sn) {
        DeviceEntity device = deviceService.getDeviceEntity(mac);
        // A blank stored model also forces a write, even when the SN is unchanged; in that case
        // only the update time changes, and a blank SN never overwrites the column.
        if (StringUtils.isBlank(device.getSn()) || !Objects.equals(sn, device.getSn()) || StringUtils.isBlank(device.getModel())) {
            deviceService.update(new LambdaUpdateWrapper<DeviceEntity>()
                    .set(StringUtils.isNotBlank(sn), DeviceEntity::getSn, sn)
                    .set(DeviceEntity::getUpdateTime, LocalDateTime.now())
                    .eq(DeviceEntity::getMac, mac)
            );
            device.setSn(sn);
            deviceService.deleteDeviceCache(mac);
        }
    }

    /**
     * 是否包含乱码
     * @param hex   字符串
     * @return      true 包含乱码 false 不包含乱码
     */
    public static boolean hasMessyCode(String hex) {
        // A new encoder is built per call because CharsetEncoder instances are not thread-safe and
        // this method is static; it returns true as soon as any character has no GBK encoding.
        return !Charset.forName("GBK").newEncoder().canEncode(hex);
    }

    /**
     * 检查缺纸和开盖状态
     * @param ctx   channel
     * @param mac   设备mac地址
     */
    public void sendPaperAndUncapInstruct(ChannelHandlerContext ctx, String mac) {
        // Status queries are sent only while the lid or paper status key for this mac exists in
        // Redis; with no key nothing is sent.
        if (redisUtils.hasKey(Constant.UNCAP_STATUS_TYPE + mac)) {
            // Keys are the constant prefix followed by the MAC; both checks are independent, so
            // the lid query, the paper query, both or neither may be sent, lid first.
            ctx.writeAndFlush(InstructionUtil.UNCAP_STATUS);
        }
        if (redisUtils.hasKey(Constant.PAPER_STATUS_TYPE + mac)) {
            ctx.writeAndFlush(InstructionUtil.PAPER_STATUS);
        }
    }

}
