/*
 * Exposes read-only device endpoints that pass query parameters to DeviceService and wrap each
 * result in a success Results. It offers a paged query built from QueryDeviceDto, a list filtered
 * by mac and status, and a single lookup by mac.
 */
package com.talmevia.yundayin.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.talmevia.yundayin.base.Results;
import com.talmevia.yundayin.domain.dto.QueryDeviceDto;
import com.talmevia.yundayin.domain.entity.DeviceEntity;
import com.talmevia.yundayin.service.DeviceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "设备管理")
@RestController
@RequestMapping("/api/v1/device")
@AllArgsConstructor
public class DeviceController {

    private final DeviceService deviceService;

    @ApiOperation("分页查询")
    @GetMapping(value = "/find/page")
    public Results<IPage<DeviceEntity>> findPage(QueryDeviceDto query) {
        // Paging depends on the MyBatis-Plus pagination interceptor registered in CommonConfig.
        return Results.success(deviceService.findPage(query));
    }

    @ApiOperation("列表查询")
    @GetMapping(value = "/find/list")
    public Results<List<DeviceEntity>> findList(String mac, Integer status) {
        // Both filters are optional query parameters and may arrive as null; DeviceService decides
        // how null is treated.
        return Results.success(deviceService.findList(mac, status));
    }

    @ApiOperation("根据mac获取设备信息")
    @GetMapping(value = "/find/mac")
    public Results<DeviceEntity> findByMac(String mac) {
        // An unknown mac is not an error here, because whatever getDeviceEntity returns, null
        // included, is wrapped as a success.
        return Results.success(deviceService.getDeviceEntity(mac));
    }
}
