/*
 * Checks that the print data cleanup deletes rows created more than three days ago and keeps newer
 * ones. The test backdates one of two fresh rows through JDBC, runs deletePrintData and compares
 * the ids left for the test's MAC.
 */
package com.talmevia.yundayin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmevia.yundayin.domain.entity.PrintDataEntity;
import com.talmevia.yundayin.job.PrintDataHandler;
import com.talmevia.yundayin.service.PrintDataService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PrintDataHandlerTest extends ServerTestSupport {

    @Autowired
    PrintDataService printDataService;

    @Autowired
    PrintDataHandler printDataHandler;

    @Test
    void printDataOlderThanThreeDaysIsDeleted() {
        String mac = newMac();
        PrintDataEntity old = new PrintDataEntity().setJobId("old").setMac(mac).setPrintData(new byte[] {1});
        PrintDataEntity recent = new PrintDataEntity().setJobId("recent").setMac(mac).setPrintData(new byte[] {2});
        printDataService.save(old);
        printDataService.save(recent);
        // create_time is filled in by the database, so the row is pushed back four days after
        // saving; old.getId() works because save filled in the generated id.
        jdbc.update("update t_print_data set create_time = NOW() - INTERVAL 4 DAY where id = ?", old.getId());
        printDataHandler.deletePrintData();
        // Filtering by the test's own new MAC keeps rows from other tests out of the comparison.
        assertEquals(List.of(recent.getId()), jdbc.queryForList("select id from t_print_data where mac = ?", Long.class, mac));
    }
}
