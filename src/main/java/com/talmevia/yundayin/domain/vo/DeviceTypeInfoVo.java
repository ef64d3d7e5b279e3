package com.talmevia.yundayin.domain.vo;

import java.util.List;

import lombok.Data;

/**
 * <p>
 * 设备类型参数
 * </p>
 */
@Data
public class DeviceTypeInfoVo {
    /**
     * 纸张类型
     */
    private List<Integer> paperType;
    /**
     * 打印质量
     */
    private Integer definition;
    /**
     * 双面打印
     */
    private Integer duplex;
    /**
     * 彩色黑白
     */
    private Integer color;
    /**
     * 无边距
     */
    private Integer borderLess;
    /**
     * 文件类型
     */
    private String fileType;
    /**
     * 图片排列方式
     */
    private Integer orientation;
}
