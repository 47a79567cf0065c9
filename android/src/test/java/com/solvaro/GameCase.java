/*
 * Gives the Robolectric tests one base. Each subclass runs under RobolectricTestRunner, starts
 * GodotApp through the full activity lifecycle, and then reads what the code under test wrote to
 * the shadow log, by tag. Assertions compare those messages in order, so the helpers return plain
 * message strings, and errors keeps only Log.ERROR entries. Work posted to the main looper runs
 * only when idle is called. online swaps the network info that the connectivity service reports as
 * active.
 */
package com.solvaro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.solvaro.word.search.pro.GodotApp;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.stream.Collectors;

/** What the tests share: the game started as a player starts it, the log, the main thread and the network. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    /** The native object a plugin is created for, as the game's native side hands it over. */
    protected static final long POINTER = 0x5eed;

    protected static ActivityController<GodotApp> startGame() {
        // setup drives create, start, post-create, resume and visible, so the activity is already
        // resumed when the controller is returned.
        return Robolectric.buildActivity(GodotApp.class).setup();
    }

    protected static List<String> logs(String tag) {
        // Messages come back in the order they were logged, with tag and priority dropped.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    protected static List<String> errors(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.type == Log.ERROR).map(log -> log.msg).collect(Collectors.toList());
    }

    /** The callbacks the native side got, each as "name pointer". */
    protected static List<String> nativeCalls() {
        return logs("rust_project");
    }

    /** Runs what was posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always wifi and always marked available; only its state flips between
        // CONNECTED and DISCONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
