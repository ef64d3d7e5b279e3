/*
 * Base class for table rows, holding creation and update timestamps that Jackson writes and reads
 * as year-month-day hour:minute:second text.
 */
package com.talmevia.yundayin.domain.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 实体公共字段，由数据库填写
 */
@Data
public abstract class AbstractEntity implements Serializable {

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updateTime;
}
