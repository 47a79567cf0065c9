/*
 * Starts GodotApp through GameCase and checks what the start left behind. That covers the
 * activity's theme, the plugins the Godot instance reports, the ApplicationInfo statics, and
 * answers from the AndroidJNI and HelloGodot plugins. ShadowLog.stream is pointed at standard
 * output before each start, so the shadow log is printed while the tests run. It is reset after
 * each test.
 */
package com.solvaro.word.search.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvaro.GameCase;
import com.solvaro.android_jni.AndroidJNI;
import com.solvaro.android_jni.ApplicationInfo;
import com.solvaro.hello_godot_plugin.HelloGodot;

import org.godotengine.godot.Godot;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Starts the game as a player does and prints what happened (the README's start command runs this class). */
public class GameStartTest extends GameCase {
    private GodotApp game;

    @Before
    public void start() {
        // Set before startGame so the lines written during startup are printed too.
        ShadowLog.stream = System.out;
        game = startGame().get();
    }

    @After
    public void stopPrinting() {
        // ShadowLog.stream is static, so leaving it set would keep printing in later test classes.
        ShadowLog.stream = null;
    }

    @Test
    public void gameStartsWithItsThemeAndTheManifestsPlugins() {
        // getResourceEntryName turns the theme resource id into its name, so the check compares
        // names rather than ids.
        String theme = game.getResources().getResourceEntryName(game.getThemeResId());
        System.out.println("Started " + game.getLocalClassName() + " with theme " + theme);
        assertEquals("GodotAppMainTheme", theme);
        Godot godot = game.getGodot();
        assertTrue(godot.getPlugin("AndroidJNI") instanceof AndroidJNI);
        assertTrue(godot.getPlugin("HelloGodot") instanceof HelloGodot);
        // onMainCreate is expected to run exactly once during startup.
        assertEquals(List.of("onMainCreate called"), logs("ISCOOL_JNI"));
    }

    @Test
    public void androidJniFillsApplicationInfoAndAnswersFromNativeCode() {
        assertSame(game, ApplicationInfo.activity);
        assertSame(game.getApplication(), ApplicationInfo.applicationContext);
        String pointer = ((AndroidJNI) game.getGodot().getPlugin("AndroidJNI")).getJNIPointerString();
        System.out.println("AndroidJNI.getJNIPointerString() = " + pointer);
        // The pointer is expected as 0x followed by lowercase hex digits; passing it as the
        // message shows the actual value when the match fails.
        assertTrue(pointer, pointer.matches("0x[0-9a-f]+"));
    }

    @Test
    public void helloGodotAnswersScripts() {
        HelloGodot hello = (HelloGodot) game.getGodot().getPlugin("HelloGodot");
        assertEquals("Godot !", hello.hello());
        assertEquals("boop !", hello.bip());
        assertEquals(List.of("hello called"), logs("ISCOOL_HELLOGODOT"));
    }
}
