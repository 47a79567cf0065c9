/*
 * Forwards analytics calls to the Firebase Analytics SDK. It first obtains the SDK instance in
 * initialize, then sends user IDs, user properties, settings and events through that instance.
 * Generic events arrive as parallel key and value arrays, while the game methods build fixed
 * parameter bundles under preset event names. Each public method catches any Exception and writes
 * it to the error log under the same tag, so failures never reach the caller. Verbose trace lines
 * appear only when debug mode was chosen at construction.
 */
package com.solvaro.android_firebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.ApplicationInfo;

/**
 * Wraps FirebaseAnalytics. initialize must run first. Until then mFirebaseAnalytics is null, so
 * every other call throws into its catch and only logs.
 */
public class AndroidFirebase
{
    /**
     * Fixed for the object's lifetime; it gates only the verbose trace lines, never the error
     * logs.
     */
    private final boolean debugMode;
    /**
     * Shared by every method after initialize; it stays null if initialize never ran or its
     * getInstance call threw.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private void logIfDebug(String message)
    {
        if (debugMode)
            Log.v("ISCOOL_FIREBASE", message);
    }

    public AndroidFirebase(boolean _debugMode)
    {
        debugMode = _debugMode;
    }

    public void initialize()
    {
        try
        {
            logIfDebug("initialize_sdk called");
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ApplicationInfo.applicationContext);
            logIfDebug("initialize_sdk finished");
        }
        catch (Exception e)
        {
            // On failure the field keeps whatever it held before, so if it was null, later calls
            // keep failing into their own catch blocks.
            Log.e("ISCOOL_FIREBASE", "Error while initializing Firebase: " + e.getMessage());
        }
    }

    /**
     * Keys and values are paired by index. For example, keys {"a","b"} with values {"1","2"} give
     * a=1 and b=2. If values are shorter than keys, the index error aborts the whole event. Extra
     * values are ignored, and a repeated key keeps its last value.
     */
    public void logEvent(String eventName, String[] paramKeys, String[] paramValues)
    {
        try
        {
            logIfDebug("logEvent called");
            Bundle params = new Bundle();
            // A null paramKeys or paramValues array also throws inside this block and drops the
            // whole event with only an error log.
            for (int i = 0; i < paramKeys.length; i++)
            {
                params.putString(paramKeys[i], paramValues[i]);
            }
            // Every parameter from this path reaches Firebase as a string; the game methods below
            // use putInt where a value must stay numeric.
            mFirebaseAnalytics.logEvent(eventName, params);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while logging event: " + e.getMessage());
        }
    }

    public void setUserId(String userId)
    {
        try
        {
            logIfDebug("setUserId called");
            mFirebaseAnalytics.setUserId(userId);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while setting user id: " + e.getMessage());
        }
    }

    public void setUserProperty(String key, String value)
    {
        try
        {
            logIfDebug("setUserProperty called");
            mFirebaseAnalytics.setUserProperty(key, value);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while setting user property: " + e.getMessage());
        }
    }

    public void setSessionTimeoutDuration(int milliseconds)
    {
        try
        {
            logIfDebug("setSessionTimeoutDuration called");
            // The value is handed over unchanged as milliseconds; no range check happens here.
            mFirebaseAnalytics.setSessionTimeoutDuration(milliseconds);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while setting session timeout duration: " + e.getMessage());
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        try
        {
            logIfDebug("setAnalyticsCollectionEnabled called");
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while setting analytics collection enabled: " + e.getMessage());
        }
    }

    // Functions specifics to the games
    public void logVirtualCurrency(String reason, String currency, int amount, String objectId, int levelIndex, int totalAmount, String latticeType)
    {
        try
        {
            logIfDebug("logVirtualCurrency called");
            Bundle params = new Bundle();
            params.putString("reason", reason);
            params.putString("currency", currency);
            // Amounts and indexes are stored as ints so they stay numeric in the event, unlike
            // values sent through the string-only logEvent path.
            params.putInt("amount", amount);
            params.putString("object_id", objectId);
            params.putInt("level_index", levelIndex);
            params.putInt("total_amount", totalAmount);
            params.putString("lattice_type", latticeType);
            // The bundle always carries all seven keys, including any string argument that was
            // passed as null.
            mFirebaseAnalytics.logEvent("virtual_currency", params);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while logging virtual currency: " + e.getMessage());
        }
    }

    public void logGameStarted(int level_index, String level_id, String lattice_version)
    {
        try
        {
            logIfDebug("logGameStarted called");
            Bundle params = new Bundle();
            params.putInt("level_index", level_index);
            params.putString("level_id", level_id);
            // Sent under "lattice_type", the same key the other game events use.
            params.putString("lattice_type", lattice_version);
            // Sends exactly three keys: level_index as an int, and level_id and lattice_type as
            // strings.
            mFirebaseAnalytics.logEvent("game_started", params);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while logging game started: " + e.getMessage());
        }
    }

    public void logGameEnded(int level_index, int score, String level_id, String lattice_version)
    {
        try
        {
            logIfDebug("logGameEnded called");
            Bundle params = new Bundle();
            params.putInt("level_index", level_index);
            // The only key that game_started lacks; the other three keys match that event's keys.
            params.putInt("score", score);
            params.putString("level_id", level_id);
            params.putString("lattice_type", lattice_version);
            mFirebaseAnalytics.logEvent("game_ended", params);
        }
        catch (Exception e)
        {
            Log.e("ISCOOL_FIREBASE", "Error while logging game ended: " + e.getMessage());
        }
    }
}
