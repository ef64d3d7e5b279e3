/*
 * Print-job query criteria layered on PageDto's paging fields.
 */
package com.talmevia.yundayin.domain.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import javax.validation.constraints.NotBlank;

/**
 * 查询打印任务队列
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class QueryPrintJobDto extends PageDto {

    @NotBlank(message = "mac地址不能为空")
    private String mac;

    private String jobId;

    /**
     * 状态
     */
    private Integer state;

    /**
     * 来自哪个系统
     */
    private String systemSource;
}
