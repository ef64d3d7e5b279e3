package com.talmevia.yundayin.domain.dto;

import lombok.Data;

/**
 * 分页参数
 */
@Data
public class PageDto {

    /**
     * 当前页
     */
    private Long current = 1L;

    /**
     * 每页条数
     */
    private Long size = 10L;
}
