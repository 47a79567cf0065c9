/*
 * Drives AndroidAdjust through initialize, event tracking and a pause and resume of GodotApp, and
 * reads back the lines under the Adjust and FA tags. The two tests differ in the constructor flag
 * and in the second and third initialize arguments. Their expected start lines differ accordingly,
 * as sandbox with WARN logging versus production with INFO.
 */
package com.solvaro.android_adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.solvaro.GameCase;
import com.solvaro.word.search.pro.GodotApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class AndroidAdjustTest extends GameCase {
    @Test
    public void tracksSessionsAndEventsAndForwardsTheAdidToAnalytics() {
        ActivityController<GodotApp> game = startGame();
        AndroidAdjust adjust = new AndroidAdjust(true);
        adjust.initialize("app-token", true, 3, 7, 1, 2, 3, 4);
        adjust.trackEvent("purchase", true, 1.5);
        adjust.trackEvent("level", false, 9);
        // Resuming after the pause is what produces the second "sent session" line.
        game.pause().resume();
        adjust.tryToSendAdjustAdidToFirebase();
        assertEquals(List.of("start app-token sandbox log WARN secret 7 background false buffering false", "sent session",
                "sent event purchase revenue 1.5 USD", "sent event level", "session paused", "sent session"), logs("Adjust"));
        // The adid forwarded to the FA tag must be the same value Adjust.getAdid reports, a
        // 32-character lowercase hex string.
        assertTrue(Adjust.getAdid().matches("[0-9a-f]{32}"));
        assertEquals(List.of("user_property adjust_adid=" + Adjust.getAdid()), logs("FA"));
    }

    @Test
    public void adidLearnedAfterForwardingWasAskedIsStillForwarded() {
        ActivityController<GodotApp> game = startGame();
        // Going offline before initialize means no adid is known when forwarding is asked for, so
        // the FA log stays empty until the network returns and the game resumes.
        online(false);
        AndroidAdjust adjust = new AndroidAdjust(false);
        adjust.initialize("app-token", false, 9, 7, 1, 2, 3, 4);
        adjust.tryToSendAdjustAdidToFirebase();
        assertEquals(List.of(), logs("FA"));
        online(true);
        game.pause().resume();
        assertEquals("start app-token production log INFO secret 7 background false buffering false", logs("Adjust").get(0));
        String forwarded = "user_property adjust_adid=" + Adjust.getAdid();
        assertEquals(List.of(forwarded, forwarded), logs("FA")); // told by the attribution and by the session
    }
}
