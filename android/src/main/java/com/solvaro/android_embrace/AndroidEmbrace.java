/*
 * Wraps the Embrace SDK singleton so that every public call catches any exception and writes it to
 * the Android error log instead of passing it to the caller. Spans are kept in a map by name from
 * start until stop, so later calls can refer to a running span by name to add events or attributes
 * or to start a child. initialize must run first, after the activity has been placed in
 * ApplicationInfo, because it starts the SDK with that activity. initialize then blocks until
 * tracing is available. Getters return "N/A" when the SDK throws, and verbose trace lines appear
 * only in debug mode.
 */
package com.solvaro.android_embrace;

import android.util.Log;

import com.solvaro.android_jni.ApplicationInfo;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.Severity;
import io.embrace.android.embracesdk.spans.EmbraceSpan;

import java.util.HashMap;

public class AndroidEmbrace
{
    /**
     * Set once at construction. It gates only the verbose trace lines, while the catch blocks log
     * errors in every mode.
     */
    private final boolean debugMode;
    /**
     * Running spans keyed by the name given to startSpan or startChildSpan. An entry stays until
     * stopSpan removes it, and it is the only way the other span methods can reach a span.
     */
    private final HashMap<String, EmbraceSpan> onGoingSpans = new HashMap<>();

    // --- General functions ---
    private void logIfDebug(String message)
    {
        if (debugMode)
            Log.v("ISCOOL_EMBRACE", message);
    }

    // --- Lifecycle functions ---
    public AndroidEmbrace(boolean _debugMode)
    {
        this.debugMode = _debugMode;
    }

    public void initialize()
    {
        try
        {
            logIfDebug("initialize called");
            // Reads the shared static activity, so onMainCreate in AndroidJNI has to have stored
            // it before this call.
            Embrace.getInstance().start(ApplicationInfo.activity);
            try
            {
                // Polls every millisecond with no time limit, so the calling thread stays blocked
                // until the SDK reports tracing available.
                while (true)
                {
                    if (Embrace.getInstance().isTracingAvailable())
                    {
                        logIfDebug("Tracing is available");
                        break;
                    }

                    Thread.sleep(1);
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early, and initialize returns without tracing having
                // been confirmed.
                Log.e("ISCOOL_EMBRACE", "Thread interrupted : " + e.getMessage());
            }
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while initializing Embrace: " + e.getMessage());
        }
    }

    public void endAppStartup()
    {
        try
        {
            logIfDebug("endAppStartup called");
            Embrace.getInstance().endAppStartup();
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while ending app startup: " + e.getMessage());
        }
    }

    // --- Session and breadcrumbs functions ---
    public void logBreadcrumb(String message)
    {
        try
        {
            logIfDebug("logBreadcrumb called");
            // The breadcrumb is passed as is. The three log methods below differ only in the
            // Severity they attach.
            Embrace.getInstance().addBreadcrumb(message);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while adding breadcrumb: " + e.getMessage());
        }
    }

    public void logInfo(String message)
    {
        try
        {
            logIfDebug("logInfo called");
            Embrace.getInstance().logMessage(message, Severity.INFO);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while logging info: " + e.getMessage());
        }
    }

    public void logWarning(String message)
    {
        try
        {
            logIfDebug("logWarning called");
            Embrace.getInstance().logMessage(message, Severity.WARNING);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while logging warning: " + e.getMessage());
        }
    }

    public void logError(String message)
    {
        try
        {
            logIfDebug("logError called");
            Embrace.getInstance().logMessage(message, Severity.ERROR);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while logging error: " + e.getMessage());
        }
    }

    // --- User functions ---
    public void addSessionProperty(String key, String value, boolean permanent)
    {
        try
        {
            logIfDebug("addSessionProperty called");
            // The permanent flag goes straight to the SDK unchanged.
            Embrace.getInstance().addSessionProperty(key, value, permanent);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while adding session property: " + e.getMessage());
        }
    }

    public void setUserIdentifier(String value)
    {
        try
        {
            logIfDebug("setUserIdentifier called");
            Embrace.getInstance().setUserIdentifier(value);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while setting user identifier: " + e.getMessage());
        }
    }

    public void setUserPersona(String value)
    {
        try
        {
            logIfDebug("setUserPersona called");
            Embrace.getInstance().addUserPersona(value);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while setting user persona: " + e.getMessage());
        }
    }

    // --- Spans functions ---
    public void startSpan(String name)
    {
        try
        {
            logIfDebug("startSpan called");
            // A repeated name is refused and the running span is kept. For example, calling
            // startSpan("load") twice leaves the first "load" span running and logs an error.
            if (onGoingSpans.containsKey(name))
            {
                Log.e("ISCOOL_EMBRACE", "Span already exists");
                return;
            }

            EmbraceSpan span = Embrace.getInstance().createSpan(name);
            // When the SDK returns no span, nothing is stored, so a later stopSpan with this name
            // logs "Span does not exist".
            if (span == null)
            {
                Log.e("ISCOOL_EMBRACE", "Span is null");
                return;
            }
            // The span is started before it is stored, so the map holds only started spans. If
            // start throws, the name stays free.
            span.start();

            onGoingSpans.put(name, span);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while starting span: " + e.getMessage());
        }
    }

    public void stopSpan(String name)
    {
        try
        {
            logIfDebug("endSpan called");
            if (!onGoingSpans.containsKey(name))
            {
                Log.e("ISCOOL_EMBRACE", "Span does not exist");
                return;
            }
            EmbraceSpan onGoingSpan = onGoingSpans.get(name);
            // The entry is removed before the null check and before stop. The name is freed even
            // when stop throws, and the same name can be started again afterwards.
            onGoingSpans.remove(name);
            if (onGoingSpan == null)
            {
                Log.e("ISCOOL_EMBRACE", "Span is null");
                return;
            }

            onGoingSpan.stop();
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while stopping span: " + e.getMessage());
        }
    }

    void startChildSpan(String name, String parentName)
    {
        try
        {
            logIfDebug("startChildSpan called");
            // The parent must still be running. Once stopSpan has removed it, child spans can no
            // longer be created under that name.
            if (!onGoingSpans.containsKey(parentName))
            {
                Log.e("ISCOOL_EMBRACE", "Parent span does not exist");
                return;
            }

            EmbraceSpan parentSpan = onGoingSpans.get(parentName);
            if (parentSpan == null)
            {
                Log.e("ISCOOL_EMBRACE", "Parent span is null");
                return;
            }
            EmbraceSpan span = Embrace.getInstance().createSpan(name, parentSpan);
            if (span == null)
            {
                Log.e("ISCOOL_EMBRACE", "Child span is null");
                return;
            }
            span.start();
            // The child is stored under its own name, separate from its parent. It can take
            // events, attributes and children of its own, and it stays in the map until it is
            // stopped itself, even after its parent is stopped.
            onGoingSpans.put(name, span);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while starting child span: " + e.getMessage());
        }
    }

    public void addSpanEvent(String spanName, String eventName)
    {
        try
        {
            logIfDebug("addSpanEvent called");
            // Only spans still in the map accept events. After stopSpan, the call is logged as an
            // error and dropped.
            if (!onGoingSpans.containsKey(spanName))
            {
                Log.e("ISCOOL_EMBRACE", "Span does not exist");
                return;
            }
            EmbraceSpan embraceSpan = onGoingSpans.get(spanName);
            if (embraceSpan == null)
            {
                Log.e("ISCOOL_EMBRACE", "Span is null");
                return;
            }
            embraceSpan.addEvent(eventName);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while adding span event: " + e.getMessage());
        }
    }

    public void addSpanAttribute(String spanName, String key, String value)
    {
        try
        {
            logIfDebug("addSpanAttribute called");
            // Uses the same lookup as addSpanEvent. The key and value are passed to the SDK
            // without checks.
            if (!onGoingSpans.containsKey(spanName))
            {
                Log.e("ISCOOL_EMBRACE", "Span does not exist");
                return;
            }
            EmbraceSpan span = onGoingSpans.get(spanName);
            if (span == null)
            {
                Log.e("ISCOOL_EMBRACE", "Span is null");
                return;
            }
            span.addAttribute(key, value);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while adding span attribute: " + e.getMessage());
        }
    }

    // --- Getters ---
    public String getEmbraceDeviceId()
    {
        try
        {
            logIfDebug("getEmbraceDeviceId called");
            return Embrace.getInstance().getDeviceId();
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while getting Embrace device ID: " + e.getMessage());
            // The fallback is a real string value, so callers receive "N/A" rather than null or an
            // exception and must handle it as a possible result.
            return "N/A";
        }
    }

    public String getSessionId()
    {
        try
        {
            logIfDebug("getSessionId called");
            return Embrace.getInstance().getCurrentSessionId();
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_EMBRACE", "Error while getting session ID: " + e.getMessage());
            // The same "N/A" fallback as the device ID getter, so the two failures cannot be told
            // apart by the return value.
            return "N/A";
        }
    }
}
