/*
 * Maps one row of t_print_job: a job id chosen by the caller, the target printer MAC, a state code
 * and an error remark.
 */
package com.talmevia.yundayin.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 打印任务表，状态：1 排队 2 已下发 3 已打印 4 异常 5 已取消
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_print_job")
@Accessors(chain = true)
@ToString
public class PrintJobEntity extends AbstractEntity {

    /**
     * With IdType.INPUT no id is generated, so the job id must be set before insert.
     */
    @TableId(type = IdType.INPUT)
    private String jobId;

    private String mac;

    private Integer state;

    /**
     * 来自哪个系统
     */
    private String systemSource;

    /**
     * 异常原因
     */
    private String remark;
}
