/* Stand-in for ironSource's TestSuiteReporter: sends the Test Suite's events; what it would send is written to the log (tag
   "TestSuite"). Its data map holds what the Test Suite found, e.g. "is_test_suite" as a JSON array. */
package com.ironsource.mediationsdk.testSuite;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class TestSuiteReporter {
    private static final Map<String, String> DATA_MAP = new HashMap<>();

    private TestSuiteReporter() {
    }

    public static Map<String, String> getDataMap() {
        return DATA_MAP;
    }

    /** Event data, holding a copy of the data map when withDataMap is true. */
    public static JSONObject createEventData(boolean withDataMap) {
        return withDataMap ? new JSONObject(DATA_MAP) : new JSONObject();
    }

    public static void sendEvent(int eventId, JSONObject data) {
        Log.i("TestSuite", "event " + eventId + " " + data);
    }
}
