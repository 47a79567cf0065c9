/*
 * Tests AndroidEmbrace after the game has started and the plugin is initialized. Accepted calls
 * are expected as lines under the Embrace tag, and rejected calls as error lines under
 * ISCOOL_EMBRACE. Spans are tracked by name, so a child span names its parent, and a span is
 * reported only when it is stopped. The last test clears ApplicationInfo.activity to show that
 * initialize fails with one error.
 */
package com.solvaro.android_embrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.solvaro.GameCase;
import com.solvaro.android_jni.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class AndroidEmbraceTest extends GameCase {
    private AndroidEmbrace embrace;

    @Before
    public void start() {
        startGame();
        embrace = new AndroidEmbrace(true);
        embrace.initialize();
    }

    @Test
    public void reportsStartupBreadcrumbsLogsUserAndSpans() {
        embrace.endAppStartup();
        embrace.logBreadcrumb("level 3");
        embrace.logInfo("info");
        embrace.logWarning("warning");
        embrace.logError("error");
        // The third argument true shows up as "permanent" in the expected session property line.
        embrace.addSessionProperty("lattice", "hex", true);
        embrace.setUserIdentifier("user-1");
        embrace.setUserPersona("payer");
        embrace.startSpan("level");
        // The grid span is reported as level/grid, with the parent name before its own.
        embrace.startChildSpan("grid", "level");
        embrace.addSpanEvent("grid", "filled");
        embrace.addSpanAttribute("level", "index", "3");
        // Stopping level before its child is allowed. Each span is reported when stopped, with
        // only the events and attributes added to that span.
        embrace.stopSpan("level");
        embrace.stopSpan("grid");
        List<String> sent = logs("Embrace");
        // The first line is the session start, written during initialize with the id getSessionId
        // returns, so the rest are compared from index 1.
        assertEquals("session " + embrace.getSessionId() + " started", sent.get(0));
        assertEquals(List.of("app startup ended", "breadcrumb level 3", "log INFO info", "log WARNING warning", "log ERROR error",
                "session property lattice=hex permanent", "user id user-1", "user persona payer",
                "span level events [] attributes {index=3}", "span level/grid events [filled] attributes {}"), sent.subList(1, sent.size()));
        // logInfo, logWarning and logError are written at the matching Android log priorities.
        assertEquals(List.of(Log.INFO, Log.WARN, Log.ERROR), ShadowLog.getLogsForTag("Embrace").stream()
                .filter(log -> log.msg.startsWith("log ")).map(log -> log.type).collect(Collectors.toList()));
        assertTrue(logs("ISCOOL_EMBRACE").contains("Tracing is available"));
        String deviceId = embrace.getEmbraceDeviceId();
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));
        // Two calls give the same id, so the device id is kept once made.
        assertEquals(deviceId, embrace.getEmbraceDeviceId());
    }

    @Test
    public void spansThatAreUnknownDuplicateOrNotGivenAreRejected() {
        embrace.stopSpan("none");
        embrace.addSpanEvent("none", "event");
        embrace.addSpanAttribute("none", "key", "value");
        embrace.startChildSpan("child", "none");
        embrace.startSpan("level");
        embrace.startSpan("level");
        // A blank name counts as no name: starting it reports "Span is null", and stopping it
        // reports "Span does not exist".
        embrace.startSpan(" ");
        embrace.stopSpan(" ");
        embrace.stopSpan("level");
        // The first stop removes level, so this one finds no span, and only one "span level" line
        // is sent.
        embrace.stopSpan("level");
        assertEquals(List.of("Span does not exist", "Span does not exist", "Span does not exist", "Parent span does not exist",
                "Span already exists", "Span is null", "Span does not exist", "Span does not exist"), errors("ISCOOL_EMBRACE"));
        assertEquals(1, logs("Embrace").stream().filter(message -> message.startsWith("span level")).count());
    }

    @Test
    public void initializeBeforeTheGameActivityExistsFailsWithoutWaiting() {
        ApplicationInfo.activity = null; // as before AndroidJNI.onMainCreate
        new AndroidEmbrace(false).initialize();
        assertEquals(1, errors("ISCOOL_EMBRACE").size());
    }
}
