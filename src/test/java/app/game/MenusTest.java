/*
 * Exercises the main menu and the screens it leads to by tapping fixed points of the 480x320 game
 * space and pressing keys on a GameHost, then checking the screen name and the game's static
 * settings. toMainMenu and tapAndSettle are shared with the other test classes: the first launches
 * a host and runs 300 frames until the menu is up, the second taps and runs 30 frames so
 * transitions end before the next check. Several tests pause one host and start another to check
 * what the saves in Platform's numbered slots bring back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import mojo.Bounds;
import mojo.GameHost;
import mojo.Platform;
import mojo.layout.Container;
import mojo.layout.LinearLayout;
import mojo.layout.Margins;
import mojo.layout.Slider;
import mojo.layout.View;
import mojo.util.RandomUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu and the screens it opens, at the places a player taps in the 480x320 game space. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    static GameHost toMainMenu() {
        GameHost host = GameHost.start();
        // 300 frames cover the startup screens before the menu; the assertion fails at once if
        // they do not.
        host.frames(300);
        assertEquals("MainMenu", host.screenName());
        return host;
    }

    static void tapAndSettle(GameHost host, int x, int y) {
        host.tap(x, y);
        // 30 frames let the screen transition finish, so screenName reports the new screen.
        host.frames(30);
    }

    @Test
    public void menuItemsOpenTheirScreensAndTheTransitionEnds() {
        GameHost host = toMainMenu();
        tapAndSettle(host, 240, 160);
        assertEquals("OptionsMenu", host.screenName());
        // The menu key backs out of the options to the main menu.
        host.key(KeyEvent.KEYCODE_MENU);
        host.frames(30);
        assertEquals("MainMenu", host.screenName());
        tapAndSettle(host, 240, 40);
        assertEquals("GameScreen", host.screenName());
        // STORY opens the game screen registered under type 146, the same instance each time.
        assertEquals(TypeRegistry.get(146), host.screen());
    }

    @Test
    public void optionsSetMusicSoundsAndShakingAndKeepThemAfterARestart() {
        GameHost host = toMainMenu();
        tapAndSettle(host, 240, 160);
        // The middle of the music bar gives level 6: the music plays at once at 0.6 squared.
        host.tap(240, 74);
        assertEquals(0.36f, shadowOf(GameHost.music()).getLeftVolume(), 0.001f);
        // The min icon of the sound bar silences the effects; the box turns shaking off.
        host.tap(188, 168);
        // (188,168) is the sound bar's min icon, taking the effects volume to 0.
        assertEquals(0, GameMain.soundVolume);
        host.tap(240, 262);
        assertFalse(GameMain.isShakingOn(0));
        host.key(KeyEvent.KEYCODE_MENU);
        // The bar's level 6 is kept as 60, ten times the bar level.
        assertEquals(60, GameMain.musicVolume);
        // Pausing saves the settings so the next host can load them.
        host.pause();

        // A new host starts the game again from its saves.
        GameHost again = toMainMenu();
        assertEquals(60, GameMain.musicVolume);
        assertEquals(0, GameMain.soundVolume);
        assertFalse(GameMain.isShakingOn(0));
        assertEquals(0.36f, shadowOf(GameHost.music()).getLeftVolume(), 0.001f);
        // The box shows the bit it writes: one tap turns shaking back on.
        tapAndSettle(again, 240, 160);
        again.tap(240, 262);
        assertTrue(GameMain.isShakingOn(0));
    }

    @Test
    public void aboutShowsItsTextOpensItsLinkAndReturns() {
        GameHost host = toMainMenu();
        tapAndSettle(host, 240, 280);
        assertEquals("InfoScene", host.screenName());
        // Its four text lines stand in the scene; a drag over them is harmless.
        assertEquals(4, ((Container) ((InfoScene) host.screen()).scene.getChild(0)).getChildCount());
        host.drag(100, 200, 300, 200);
        tapAndSettle(host, 100, 84);
        assertEquals("http://www.studio.example/game/", host.openedUrl());
        tapAndSettle(host, 28, 304);
        assertEquals("MainMenu", host.screenName());
    }

    @Test
    public void picturePagesTurnOpenTheCurrentLinkAndReturn() {
        GameHost host = toMainMenu();
        tapAndSettle(host, 452, 292);
        assertEquals("PageScene", host.screenName());
        tapAndSettle(host, 452, 292);
        assertEquals("http://www.studio.example/game/help.html", host.openedUrl());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.frames(20);
        tapAndSettle(host, 452, 292);
        assertEquals("http://www.studio.example/games.html", host.openedUrl());
        host.drag(100, 150, 340, 150);
        host.frames(20);
        tapAndSettle(host, 452, 292);
        assertEquals("http://www.studio.example/game/help.html", host.openedUrl());
        tapAndSettle(host, 28, 292);
        assertEquals("MainMenu", host.screenName());
        tapAndSettle(host, 452, 292);
        host.key(KeyEvent.KEYCODE_MENU);
        host.frames(30);
        assertEquals("MainMenu", host.screenName());
    }

    @Test
    @SuppressWarnings("removal")
    public void pauseSavesResumeGoesOnAndBackQuitsAfterSaving() {
        GameHost host = toMainMenu();
        tapAndSettle(host, 240, 160);
        // No save exists in slot 0 before the first pause.
        assertNull(Platform.loadBytes(0));
        host.pause();
        assertNotNull(Platform.loadBytes(0));
        host.resume();
        host.key(KeyEvent.KEYCODE_MENU);
        host.frames(30);
        assertEquals("MainMenu", host.screenName());

        // Set just before quitting, so the save made on exit can be checked for this value in slot
        // 1.
        GameMain.musicVolume = 30;
        SecurityManager before = System.getSecurityManager();
        // The manager allows everything except exit, which it turns into an exception carrying the
        // status, so the back key's System.exit lands in the catch instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.key(KeyEvent.KEYCODE_BACK);
            // Reached only if the back key returned without calling exit.
            throw new AssertionError("BACK did not quit");
        } catch (SecurityException quit) {
            assertEquals("exit 0", quit.getMessage());
        } finally {
            // Restoring the previous manager keeps the test's exit check from reaching later
            // tests.
            System.setSecurityManager(before);
        }
        // Byte 0 of slot 1 holds the music volume, showing the settings were saved before exit.
        assertEquals(30, Platform.loadBytes(1)[0]);
        assertTrue(host.activity.isFinishing());
    }

    /** The game view's frames queued on the main thread: each running loop keeps one there. */
    static int frameLoops(GameHost host) {
        Object view = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        int loops = 0;
        // mMessages heads the main looper's private linked list of queued messages, followed here
        // through each message's next field.
        Message m = (Message) GameHost.field(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = (Message) GameHost.field(m, "next")) {
            // A message whose callback is the game view is one pending frame.
            loops += m.getCallback() == view ? 1 : 0;
        }
        return loops;
    }

    @Test
    public void aPauseAndResumeBeforeTheNextFrameKeepOneFrameLoop() {
        GameHost host = GameHost.start();
        // Pause and resume both happen before any frame; the count must come out at exactly one
        // loop, neither none nor two.
        host.pause();
        host.resume();
        host.frames(5);
        assertEquals(1, frameLoops(host));
    }

    @Test
    public void layoutPartsAndTheGlowDelayTakeTheValuesTheyAreGiven() {
        Slider bar = new Slider();
        bar.setMaximum(100);
        bar.setProgress(50);
        // A progress within the maximum is stored unchanged.
        assertEquals(50, GameHost.field(bar, "progress"));
        // Three children 40 wide with gaps of 5 make a row 130 wide.
        Margins fixed = new Margins();
        fixed.width = 40;
        fixed.height = 10;
        fixed.widthMode = 0;
        fixed.heightMode = 0;
        Container row = new Container();
        row.setLayout(new LinearLayout(5, 1));
        for (int i = 0; i < 3; i++) {
            View child = new View();
            child.setLayoutParams(fixed);
            row.addChild(child);
        }
        Bounds size = new Bounds();
        // measure writes the width into size.left: three children of 40 plus two gaps of 5 give
        // 130.
        row.measure(size, 480, 320);
        assertEquals(130, size.left);
        // With a spread of 0 randomSpread returns its base value.
        assertEquals(10, RandomUtil.randomSpread(10, 0));
    }
}
