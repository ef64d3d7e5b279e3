/*
 * Device operations keyed by MAC: paged and plain queries by MAC and status, a cached single
 * lookup with its cache eviction, status writes, and the transitions run when a printer comes
 * online or goes offline.
 */
package com.talmevia.yundayin.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.talmevia.yundayin.domain.dto.QueryDeviceDto;
import com.talmevia.yundayin.domain.entity.DeviceEntity;

import java.time.LocalDateTime;
import java.util.List;

public interface DeviceService extends IService<DeviceEntity> {

    IPage<DeviceEntity> findPage(QueryDeviceDto query);

    List<DeviceEntity> findList(String mac, Integer status);

    /**
     * 获取设备信息，先查redis缓存
     */
    DeviceEntity getDeviceEntity(String mac);

    void deleteDeviceCache(String mac);

    /**
     * Writes the status and last active time of this one MAC only, and leaves the cached copy as
     * it is.
     */
    void updateStatus(String mac, Integer status, LocalDateTime lastActiveTime);

    /**
     * 设备上线：新设备入库，已有设备置为在线
     */
    void onlineHandler(String mac);

    /**
     * 设备离线
     */
    void offlineHandler(String mac);
}
