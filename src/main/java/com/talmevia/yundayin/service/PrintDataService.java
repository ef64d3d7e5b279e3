/*
 * Generic MyBatis-Plus service over the stored print data rows.
 */
package com.talmevia.yundayin.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.talmevia.yundayin.domain.entity.PrintDataEntity;

public interface PrintDataService extends IService<PrintDataEntity> {
}
