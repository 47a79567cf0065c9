package com.ironsource.mediationsdk.testSuite.events

import com.ironsource.mediationsdk.testSuite.TestSuiteReporter
import org.json.JSONArray
import org.json.JSONObject

/**
 * A utility object for logging events within a test suite.
 *
 */
object TestSuiteEventLogger {
    /**
     * Retrieves the test suite list from the TestSuiteReporter's data map, if available.
     *
     * @return A JSONArray containing the test suite list, or null if the "is_test_suite" key is not found in the data map.
     */
    private fun getTestSuiteList(): JSONArray? {
        val gpiDataMap = TestSuiteReporter.getDataMap()
        return if (gpiDataMap.containsKey("is_test_suite")) {
            JSONArray(gpiDataMap["is_test_suite"])
        } else null
    }

    /**
     * Logs an event with the given event ID and optional error code and error reason.
     *
     * @param event The unique identifier for the event being logged.
     * @param errorCode An optional error code associated with the event.
     * @param errorReason An optional error reason associated with the event.
     */
    private fun logEvent(event: Int, errorCode: Int? = null, errorReason: String? = null) {
        val errorData: JSONObject = TestSuiteReporter.createEventData(false)

        // Only events with an error code get the test suite list, so the start and report events
        // (70, 71, 73) never carry it.
        errorCode?.let {
            errorData.put("errorCode", it)

            val testSuiteList = getTestSuiteList()
            if (testSuiteList != null) {
                errorData.put("is_test_suite", testSuiteList)
            }
        }

        // The reason is added whether or not an error code was given.
        errorReason?.let { errorData.put("reason", errorReason) }

        TestSuiteReporter.sendEvent(event, errorData)
    }

    /**
     * Logs an event with the given error code.
     *
     * @param errorCode The error code for the event.
     */
    fun logErrorCode(errorCode: Int) {
        logEvent(72, errorCode)
    }

    /**
     * Logs an event with the given error reason.
     *
     * @param errorReason The error reason for the event.
     */
    fun logErrorReason(errorReason: String) {
        // A reason is always sent with error code 1724, so this event also picks up the test suite
        // list when the data map has one.
        logEvent(74, 1724, errorReason)
    }

    /**
     * Logs the event for test suite start.
     */
    fun logTestSuiteStart() {
        logEvent(70)
    }

    /**
     * Logs the event for the start of a test suite report.
     */
    fun logTestSuiteReportStart() {
        logEvent(71)
    }

    /**
     * Logs the event for the completion of a test suite report.
     */
    fun logTestSuiteReportEnd() {
        logEvent(73)
    }
}
