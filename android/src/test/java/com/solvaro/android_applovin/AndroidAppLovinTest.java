/*
 * Tests AndroidAppLovin as the game drives it. Each test starts GodotApp, creates the plugin for
 * POINTER, and checks the native callbacks, the AppLovin and APS log lines, and the FA analytics
 * events that follow. SDK work is posted to the main thread, so tests call idle after
 * initialize_sdk and after loads before reading results. The helpers turn callback names into the
 * "name pointer" form nativeCalls returns, pick analytics events by name, and find the banner as
 * the last child of the content view.
 */
package com.solvaro.android_applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.solvaro.GameCase;
import com.solvaro.word.search.pro.GodotApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

public class AndroidAppLovinTest extends GameCase {
    private GodotApp game;
    private AndroidAppLovin appLovin;

    @Before
    public void start() {
        game = startGame().get();
        appLovin = new AndroidAppLovin(POINTER, true);
    }

    private void initialize() {
        // Three max ad unit ids come first and five amazon ids after. The first expected AppLovin
        // line lists only the first three, and the amazon-small id is the one that appears in the
        // banner bid request.
        appLovin.initialize_sdk("banner", "inter", "rewarded", "amazon-app", "amazon-small", "amazon-medium", "amazon-inter", "amazon-rewarded");
        // The test without idle shows that a load made before this step runs answers with a
        // failure callback, so idle here lets ad_initialized arrive first.
        idle();
    }

    private static List<String> calls(String... names) {
        // Builds the expected nativeCalls entries; for example, calls("ad_initialized") gives a
        // one-item list holding "ad_initialized " followed by POINTER.
        return List.of(names).stream().map(name -> name + " " + POINTER).collect(Collectors.toList());
    }

    private static List<String> events(String name) {
        // The trailing space in the prefix keeps "event ad_impression" from matching a longer
        // event name that begins with the same word.
        return logs("FA").stream().filter(message -> message.startsWith("event " + name + " ")).collect(Collectors.toList());
    }

    private MaxAdView banner() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Relies on the banner being the newest child of the activity's content view; a view added
        // after it would be returned instead.
        return (MaxAdView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void startsThenLoadsShowsAndHidesAdsWithTheirCallbacksAndRevenue() {
        initialize();
        appLovin.load_banner();
        idle();
        appLovin.load_interstitial();
        idle();
        appLovin.load_rewarded();
        idle();
        // is_rewarded_ready is true only after a load has run through idle; the offline test
        // expects false when the load failed.
        assertTrue(appLovin.is_rewarded_ready());
        appLovin.show_interstitial("menu");
        appLovin.show_rewarded("bonus");
        // Idle after both shows runs their posted callbacks. Interstitial callbacks are expected
        // to finish, from displayed to hidden, before the rewarded ones start.
        idle();
        assertEquals(View.VISIBLE, banner().getVisibility());
        appLovin.hide_banner();
        appLovin.displayMediationDebugger();
        // Hiding changes only visibility; the next check shows the layout height stays at
        // banner_height.
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(game.getResources().getDimensionPixelSize(R.dimen.banner_height), banner().getLayoutParams().height);
        assertEquals(calls("ad_initialized", "banner_ad_loaded", "interstitial_ad_loaded", "rewarded_ad_loaded", "interstitial_ad_displayed",
                "interstitial_ad_hidden", "rewarded_ad_displayed", "rewarded_ad_video_started", "rewarded_ad_video_completed",
                "rewarded_ad_user_rewarded", "rewarded_ad_hidden"), nativeCalls());
        assertEquals("initialize max ad units [banner, inter, rewarded] extras {enable_black_screen_fixes=true} terms flow, privacy policy "
                + "https://www.game-studio.example/privacy-policy/", logs("AppLovin").get(0));
        assertTrue(logs("AppLovin").contains("mediation debugger: max ad units [banner, inter, rewarded]"));
        assertTrue(logs("APS").contains("bid request [320x50 amazon-small] network MAX mraid [1.0, 2.0, 3.0] policy CUSTOM"));
        // Each ad type adds its own parameters: interstitial adds location and post_screen from
        // the show argument, and rewarded adds location and video_type.
        assertEquals(List.of("event advertisement_display {ad_network=AppLovin, ad_type=banner}",
                "event advertisement_display {ad_network=AppLovin, ad_type=interstitial, location=menu, post_screen=menu}",
                "event advertisement_display {ad_network=AppLovin, ad_type=rewardedvideo, location=bonus, video_type=bonus}"),
                events("advertisement_display"));
        assertEquals("event ad_impression {ad_format=BANNER, ad_platform=appLovin, ad_source=AppLovin, ad_unit_name=banner, currency=USD, value=0.0}",
                events("ad_impression").get(0));
        // The regex keeps just the ad_format value of each applovin_revenue event, giving one per
        // loaded format in load order.
        assertEquals(List.of("banner", "interstitial", "rewarded"), events("applovin_revenue").stream()
                .map(message -> message.replaceAll(".*ad_format=(\\w+).*", "$1")).collect(Collectors.toList()));
        // The banner revenue event is expected with revenue 0.0, precision undefined and a
        // 36-character ad_identifier.
        assertTrue(events("applovin_revenue").get(0).matches("event applovin_revenue \\{ad_format=banner, ad_identifier=[0-9a-f-]{36}, "
                + "ad_network=AppLovin, ad_unit=banner, currency=USD, network_placement=banner, precision=undefined, revenue=0.0}"));
    }

    @Test
    public void callsBeforeTheSdkHasStartedAnswerWithFailures() {
        // Every call here comes before the posted SDK start runs, so each answers with a failure
        // callback. ad_initialized arrives last, after idle.
        appLovin.load_rewarded();
        appLovin.load_interstitial();
        appLovin.show_rewarded("bonus");
        appLovin.show_interstitial("menu");
        appLovin.initialize_sdk("banner", "inter", "rewarded", "amazon-app", "amazon-small", "amazon-medium", "amazon-inter", "amazon-rewarded");
        appLovin.load_banner();
        appLovin.show_banner();
        appLovin.hide_banner();
        assertFalse(appLovin.is_rewarded_ready());
        // is_consent_concerned is false with the default locale; the consent test expects true
        // under fr-rFR.
        assertFalse(appLovin.is_consent_concerned());
        idle();
        assertEquals(calls("rewarded_ad_load_failed", "interstitial_ad_load_failed", "rewarded_ad_display_failed", "interstitial_ad_display_failed",
                "banner_ad_load_failed", "banner_ad_display_failed", "banner_ad_hide_failed", "ad_initialized"), nativeCalls());
    }

    @Test
    public void adsNotReadyOrNotFilledOfflineAnswerWithFailures() {
        initialize();
        // Shows made right after initialize, with nothing loaded, fail. Loads made after going
        // offline also fail once idle runs them.
        appLovin.show_interstitial("menu");
        appLovin.show_rewarded("bonus");
        online(false);
        appLovin.load_interstitial();
        appLovin.load_rewarded();
        appLovin.load_banner();
        idle();
        assertFalse(appLovin.is_rewarded_ready());
        assertEquals(calls("ad_initialized", "interstitial_ad_display_failed", "rewarded_ad_display_failed", "interstitial_ad_load_failed",
                "rewarded_ad_load_failed", "banner_ad_load_failed"), nativeCalls());
    }

    @Test
    public void tabletBannerIsALeaderWithTheMediumAmazonSlot() {
        // The sw600dp qualifier is expected to make the banner a 728x90 leader bid with the
        // amazon-medium slot. Its revenue event then reports ad_format=unknown instead of banner.
        RuntimeEnvironment.setQualifiers("sw600dp");
        initialize();
        appLovin.load_banner();
        idle();
        assertTrue(logs("APS").contains("bid request [728x90 amazon-medium] network MAX mraid [1.0, 2.0, 3.0] policy CUSTOM"));
        assertTrue(events("applovin_revenue").get(0).contains("ad_format=unknown"));
    }

    @Test
    public void consentFormOnlyForGdprRegionsAndItsErrorIsLogged() {
        initialize();
        // With the default region, update_consent shows no form. Only after re-initializing under
        // fr-rFR is consent concerned.
        appLovin.update_consent();
        assertFalse(appLovin.is_consent_concerned());
        RuntimeEnvironment.setQualifiers("fr-rFR");
        initialize();
        assertTrue(appLovin.is_consent_concerned());
        appLovin.update_consent();
        online(false);
        // This second update_consent runs offline; its failure is logged as an error under
        // STUDIO_APPLOVIN, and only the first form is logged as shown.
        appLovin.update_consent();
        idle();
        assertEquals(List.of("consent form shown over GodotApp"), logs("AppLovin").stream()
                .filter(message -> message.startsWith("consent")).collect(Collectors.toList()));
        assertEquals(List.of("Error while showing CMP alert: offline"), errors("STUDIO_APPLOVIN"));
    }
}
