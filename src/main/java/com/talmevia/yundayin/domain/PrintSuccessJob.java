/*
 * Holds the id of one job that has gone to a printer and now waits for its finish report.
 */
package com.talmevia.yundayin.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 已下发、等待打印完成的任务
 */
@Data
@AllArgsConstructor
public class PrintSuccessJob {

    private String jobId;
}
