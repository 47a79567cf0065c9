/*
 * Checks that the singleton TestSuiteEventLogger writes each call as an "event N {json}" line
 * under the TestSuite tag. It also checks that only the error events copy the is_test_suite entry
 * from the data map shared through TestSuiteReporter.
 */
package com.ironsource.mediationsdk.testSuite.events;

import static org.junit.Assert.assertEquals;

import com.ironsource.mediationsdk.testSuite.TestSuiteReporter;
import com.solvaro.GameCase;

import org.junit.Test;

import java.util.List;

public class TestSuiteEventLoggerTest extends GameCase {
    @Test
    public void sendsStartReportAndErrorEventsWithTheTestSuiteListOnErrorsOnly() {
        // Seeding the shared map before logging is what puts is_test_suite into the expected
        // events 72 and 74.
        TestSuiteReporter.getDataMap().put("is_test_suite", "[\"applovin\"]");
        TestSuiteEventLogger logger = TestSuiteEventLogger.INSTANCE;
        logger.logTestSuiteStart();
        logger.logTestSuiteReportStart();
        logger.logErrorCode(5);
        logger.logErrorReason("no fill");
        logger.logTestSuiteReportEnd();
        // Clearing the map here is why the last error event, for code 6, is expected to hold only
        // errorCode.
        TestSuiteReporter.getDataMap().clear();
        logger.logErrorCode(6);
        assertEquals(List.of("event 70 {}", "event 71 {}", "event 72 {\"errorCode\":5,\"is_test_suite\":[\"applovin\"]}",
                "event 74 {\"errorCode\":1724,\"is_test_suite\":[\"applovin\"],\"reason\":\"no fill\"}", "event 73 {}",
                "event 72 {\"errorCode\":6}"), logs("TestSuite"));
    }
}
