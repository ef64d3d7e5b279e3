/*
 * Stores devices through MyBatis-Plus and keeps a Redis read cache keyed by MAC. A single lookup
 * reads the cache first and fills it from the table on a miss. The online and offline handlers
 * delete the cached entry after writing, so the next lookup reloads the row. getById is called
 * with a MAC, so the MAC serves as the table's primary key.
 */
package com.talmevia.yundayin.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.dto.QueryDeviceDto;
import com.talmevia.yundayin.domain.entity.DeviceEntity;
import com.talmevia.yundayin.mapper.DeviceMapper;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.util.RedisUtils;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DeviceServiceImpl extends ServiceImpl<DeviceMapper, DeviceEntity> implements DeviceService {

    private final RedisUtils redisUtils;

    @Override
    public IPage<DeviceEntity> findPage(QueryDeviceDto query) {
        // Pages count from 1, the PageDto default; for example current 2 with size 10 returns rows
        // 11 to 20 of the filtered set.
        return page(new Page<>(query.getCurrent(), query.getSize()), queryWrapper(query.getMac(), query.getStatus()));
    }

    @Override
    public List<DeviceEntity> findList(String mac, Integer status) {
        return list(queryWrapper(mac, status));
    }

    private LambdaQueryWrapper<DeviceEntity> queryWrapper(String mac, Integer status) {
        // Each condition is added only when its value is present, and the conditions combine with
        // AND. A blank MAC or null status leaves that column unfiltered, and with both absent
        // every device matches.
        return new LambdaQueryWrapper<DeviceEntity>()
                .eq(StringUtils.isNotBlank(mac), DeviceEntity::getMac, mac)
                .eq(status != null, DeviceEntity::getStatus, status);
    }

    @Override
    public DeviceEntity getDeviceEntity(String mac) {
        String key = Constant.DEVICE + mac;
        // An absent or expired key falls through to the table. A MAC with no row is not cached, so
        // each lookup of an unknown MAC goes to the database again.
        DeviceEntity device = (DeviceEntity) redisUtils.get(key);
        if (device == null) {
            device = getById(mac);
            if (device != null) {
                redisUtils.set(key, device, Constant.DEVICE_REDIS_EXPIRE_TIME);
            }
        }
        return device;
    }

    @Override
    public void deleteDeviceCache(String mac) {
        redisUtils.del(Constant.DEVICE + mac);
    }

    @Override
    public void updateStatus(String mac, Integer status, LocalDateTime lastActiveTime) {
        // Does not evict the cached device, so a lookup can return the old status until the entry
        // expires unless deleteDeviceCache follows.
        update(new LambdaUpdateWrapper<DeviceEntity>()
                .set(DeviceEntity::getStatus, status)
                .set(DeviceEntity::getLastActiveTime, lastActiveTime)
                .eq(DeviceEntity::getMac, mac));
    }

    @Override
    public void onlineHandler(String mac) {
        LocalDateTime now = LocalDateTime.now();
        // Check then write: the first connection of a MAC inserts the row, and later connections
        // only refresh the status and last active time.
        if (getById(mac) == null) {
            save(new DeviceEntity().setMac(mac).setStatus(Constant.DEVICE_ONLINE).setLastActiveTime(now));
        } else {
            updateStatus(mac, Constant.DEVICE_ONLINE, now);
        }
        // Evicting after the write drops any entry cached from the old row.
        deleteDeviceCache(mac);
    }

    @Override
    public void offlineHandler(String mac) {
        // Sets the offline status and stamps the offline time; the last active time keeps its
        // earlier value.
        update(new LambdaUpdateWrapper<DeviceEntity>()
                .set(DeviceEntity::getStatus, Constant.DEVICE_OFFLINE)
                .set(DeviceEntity::getLastOfflineTime, LocalDateTime.now())
                .eq(DeviceEntity::getMac, mac));
        deleteDeviceCache(mac);
    }
}
