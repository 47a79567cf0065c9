/*
 * Tests AndroidFirebase by reading analytics lines under the FA tag and errors under
 * ISCOOL_FIREBASE. Events are built from parallel key and value arrays, and helpers such as
 * logVirtualCurrency and logGameStarted map their arguments to named parameters. Nothing is sent
 * before initialize, after collection is turned off, or when the arrays differ in length.
 */
package com.solvaro.android_firebase;

import static org.junit.Assert.assertEquals;

import com.solvaro.GameCase;
import com.solvaro.android_jni.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class AndroidFirebaseTest extends GameCase {
    @Before
    public void start() {
        startGame();
    }

    @Test
    public void sendsEventsUserSessionAndGameEventsWhileCollectionIsOn() {
        AndroidFirebase firebase = new AndroidFirebase(true);
        firebase.initialize();
        // Keys pair with values by index, and the expected lines list parameters sorted by key.
        firebase.logEvent("level_up", new String[] {"level", "mode"}, new String[] {"4", "daily"});
        firebase.setUserId("user-1");
        firebase.setUserProperty("tier", "gold");
        firebase.setSessionTimeoutDuration(60000);
        // Traced: "coins" becomes reason, "soft" currency, 10 amount, "shop" object_id, 2
        // level_index, 5 total_amount and "v2" lattice_type.
        firebase.logVirtualCurrency("coins", "soft", 10, "shop", 2, 5, "v2");
        firebase.logGameStarted(3, "L3", "hex");
        firebase.logGameEnded(3, 120, "L3", "hex");
        firebase.setAnalyticsCollectionEnabled(false);
        // Sent after collection was turned off, so it is absent from the expected list.
        firebase.logEvent("unsent", new String[0], new String[0]);
        assertEquals(List.of("event level_up {level=4, mode=daily}", "user_id user-1", "user_property tier=gold", "session_timeout 60000",
                "event virtual_currency {amount=10, currency=soft, lattice_type=v2, level_index=2, object_id=shop, reason=coins, total_amount=5}",
                "event game_started {lattice_type=hex, level_id=L3, level_index=3}",
                "event game_ended {lattice_type=hex, level_id=L3, level_index=3, score=120}"), logs("FA"));
    }

    @Test
    public void callsBeforeInitializeAndEventsShortOfValuesSendNothing() {
        AndroidFirebase firebase = new AndroidFirebase(false);
        firebase.logEvent("early", new String[] {"a"}, new String[] {"1"});
        firebase.setUserId("user-1");
        firebase.logGameStarted(1, "L1", "hex");
        firebase.initialize();
        firebase.logEvent("short", new String[] {"a", "b"}, new String[] {"1"});
        ApplicationInfo.applicationContext = null; // as before AndroidJNI.onMainCreate
        new AndroidFirebase(false).initialize();
        assertEquals(List.of(), logs("FA"));
        // Five errors: the three calls before initialize, the event with one value for two keys,
        // and the initialize with no application context.
        assertEquals(5, errors("ISCOOL_FIREBASE").size());
    }
}
