/* Stand-in for the crash and trace SDK's Severity: the level of a logged message, with the android.util.Log priority it is written at. */
package io.embrace.android.embracesdk;

import android.util.Log;

public enum Severity {
    INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

    final int priority;

    Severity(int priority) {
        this.priority = priority;
    }
}
