/*
 * MyBatis-Plus mapper that gives generic CRUD on the t_print_data rows.
 */
package com.talmevia.yundayin.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talmevia.yundayin.domain.entity.PrintDataEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PrintDataMapper extends BaseMapper<PrintDataEntity> {
}
