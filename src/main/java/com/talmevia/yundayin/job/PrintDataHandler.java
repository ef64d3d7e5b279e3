/*
 * Runs a cleanup every day at midnight that loads print-data rows created more than three days ago
 * and deletes them by id.
 */
package com.talmevia.yundayin.job;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talmevia.yundayin.domain.entity.PrintDataEntity;
import com.talmevia.yundayin.service.PrintDataService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PrintDataHandler {

    private final PrintDataService printDataService;


    /**
     * 定时任务，每天0时删除创建超过3天的打印数据
     */
    @Scheduled(cron = "0 0 0 * * ? ")
    public void deletePrintData() {
        // The raw SQL given to last() supplies the whole WHERE clause. DATEDIFF counts calendar
        // days, so a row from four days ago qualifies and one from exactly three days ago does
        // not.
        List<PrintDataEntity> list = printDataService.list(new LambdaQueryWrapper<PrintDataEntity>()
                .last("where DATEDIFF(NOW(), create_time) > 3"));
        // Ids are collected into a set, so duplicates collapse before the delete.
        Set<Long> ids = list.stream().map(PrintDataEntity::getId).collect(Collectors.toSet());
        // removeByIds is called only when at least one row matched.
        if (CollUtil.isNotEmpty(ids)) {
            printDataService.removeByIds(ids);
        }
    }

}
