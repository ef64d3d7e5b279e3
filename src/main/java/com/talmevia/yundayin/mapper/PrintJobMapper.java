/*
 * MyBatis-Plus mapper that gives generic CRUD on the t_print_job rows.
 */
package com.talmevia.yundayin.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talmevia.yundayin.domain.entity.PrintJobEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PrintJobMapper extends BaseMapper<PrintJobEntity> {
}
