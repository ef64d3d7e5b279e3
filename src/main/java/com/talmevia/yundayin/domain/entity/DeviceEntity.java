/*
 * MyBatis-Plus entity for table t_device, one printer row keyed by its MAC address; chained
 * setters return the entity, equality includes AbstractEntity's fields, and Jackson writes both
 * timestamps as yyyy-MM-dd HH:mm:ss.
 */
package com.talmevia.yundayin.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;

/**
 * <p>
 * 打印机表
 * </p>
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_device")
@Accessors(chain = true)
@ToString
public class DeviceEntity extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 打印机MAC地址
     */
    @TableId(type = IdType.NONE)
    private String mac;

    /**
     * 在线/离线状态
     */
    private Integer status;

    /**
     * 连接wifi的名字
     */
    private String wifiName;

    /**
     * 打印机程序版本
     */
    private String firmwareVersion;

    /**
     * 打印机当前IP地址
     */
    private String ipAddress;

    /**
     * Starts at 0 rather than null, so a freshly constructed entity already holds a usable count;
     * a setter or mapped row can replace it.
     */
    private Integer ipNullCount = 0;

    /**
     * Also starts at 0, like ipNullCount.
     */
    private Integer wifiNullCount = 0;

    /**
     * Also starts at 0, like ipNullCount.
     */
    private Integer versionNullCount = 0;

    /**
     * 芯片
     */
    private String chip;

    /**
     * 序列号
     */
    private String sn;

    /**
     * 打印机型号
     */
    private String model;

    /**
     * 最后一次活跃的时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime lastActiveTime;

    /**
     * 最后一次离线的时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime lastOfflineTime;
}
