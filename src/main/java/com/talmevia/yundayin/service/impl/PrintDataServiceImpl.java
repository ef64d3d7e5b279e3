/*
 * Stores raw print data through the inherited MyBatis-Plus save, query and delete methods, and
 * adds no behaviour of its own.
 */
package com.talmevia.yundayin.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.talmevia.yundayin.domain.entity.PrintDataEntity;
import com.talmevia.yundayin.mapper.PrintDataMapper;
import com.talmevia.yundayin.service.PrintDataService;

import org.springframework.stereotype.Service;

@Service
public class PrintDataServiceImpl extends ServiceImpl<PrintDataMapper, PrintDataEntity> implements PrintDataService {
}
