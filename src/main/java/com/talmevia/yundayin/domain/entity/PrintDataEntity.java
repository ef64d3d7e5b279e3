/*
 * Maps one row of t_print_data, which holds the raw bytes of a print job for a printer MAC under a
 * database-generated id.
 */
package com.talmevia.yundayin.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 打印数据表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_print_data")
@Accessors(chain = true)
public class PrintDataEntity extends AbstractEntity {

    /**
     * With IdType.AUTO the database assigns the id, and save fills it back into the entity; the
     * cleanup test reads ids this way.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String jobId;

    private String mac;

    private byte[] printData;
}
