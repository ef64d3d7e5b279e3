/*
 * Device search filters (MAC and online status) plus the inherited page number and size; a blank
 * MAC or null status is left out of the query.
 */
package com.talmevia.yundayin.domain.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 查询设备
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class QueryDeviceDto extends PageDto {

    private String mac;

    /**
     * 在线/离线状态
     */
    private Integer status;
}
