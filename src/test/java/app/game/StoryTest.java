/*
 * Plays story mode through the GameHost by tapping board cells and menu points and reading the
 * game screen's private fields m_state and m_board by reflection. The helpers chain:
 * clearFirstPair starts level 1, skips its dialogs and clears one pair, and winFirstLevel clears
 * the second pair and closes the win message, so later tests start with level 1 won and level 2
 * open. In the assertions state 1 is play, 11 the opening dialogs, 9 the pause menu and 5 the win
 * message.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Story mode: level select, a level played to its win, dialogs, pause menu, shake, saved progress. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    static Object field(Object owner, String name) {
        return GameHost.field(owner, name);
    }

    static int state(GameHost host) {
        return (Integer) field(host.screen(), "m_state");
    }

    static int[] board(GameHost host) {
        // Returns a copy so later moves do not change a board kept for comparison.
        return ((int[]) field(host.screen(), "m_board")).clone();
    }

    /** Taps the board cell at column c, row r (cells of 47 px from (102,19)). */
    static void cell(GameHost host, int c, int r) {
        // Adding 23, about half a cell, hits the centre: column 3, row 2 taps (266,136).
        host.tap(102 + 47 * c + 23, 19 + 47 * r + 23);
    }

    /** Taps the Skip box until the level is in play. */
    static void skipDialogs(GameHost host) {
        // Bounded at 20 taps so a screen that never reaches play fails on the assertion instead of
        // looping.
        for (int i = 0; i < 20 && state(host) != 1; i++) {
            host.tap(448, 304);
            host.frames(20);
        }
        assertEquals(1, state(host));
    }

    /** From the main menu: STORY, level 1 in play with its first pair cleared; returns its first board. */
    static int[] clearFirstPair(GameHost host) {
        MenusTest.tapAndSettle(host, 240, 40);
        // State 11 right after entering story, before any dialog is skipped.
        assertEquals(11, state(host));
        skipDialogs(host);
        int[] start = board(host);
        // Cells (3,2) and (4,2) are the first pair on level 1's board.
        cell(host, 3, 2);
        cell(host, 4, 2);
        host.frames(60);
        return start;
    }

    /** From launch: STORY, then level 1 cleared and its message closed, ending on LevelSelect. */
    static GameHost winFirstLevel() {
        GameHost host = MenusTest.toMainMenu();
        clearFirstPair(host);
        cell(host, 3, 3);
        cell(host, 4, 3);
        // Clearing the second pair empties the board, and the win brings state 5.
        host.frames(90);
        assertEquals(5, state(host));
        // Tapping the centre closes the win message and returns to LevelSelect.
        MenusTest.tapAndSettle(host, 240, 160);
        host.frames(60);
        assertEquals("LevelSelect", host.screenName());
        return host;
    }

    @Test
    public void clearingEveryTileWinsTheLevelUnlocksTheNextAndReturnsToLevelSelect() {
        winFirstLevel();
        GameScreen story = (GameScreen) TypeRegistry.get(146);
        // Group 0's mask has bit 0 set for the won level, and its unlocks gain bit 1 for level 2.
        assertEquals(1, story.m_groupMasks[0]);
        assertEquals(1 | 2, story.m_groupUnlocks[0]);
    }

    @Test
    public void levelSelectTurnsChaptersAndStartsOnlyUnlockedLevels() {
        GameHost host = winFirstLevel();
        // Chapter 2 is locked: its tiles do not start anything.
        MenusTest.tapAndSettle(host, 430, 25);
        MenusTest.tapAndSettle(host, 180, 160);
        assertEquals("LevelSelect", host.screenName());
        MenusTest.tapAndSettle(host, 50, 25);
        // Level 3 of chapter 1 is still locked; level 2 is open.
        MenusTest.tapAndSettle(host, 300, 160);
        assertEquals("LevelSelect", host.screenName());
        MenusTest.tapAndSettle(host, 240, 160);
        assertEquals("GameScreen", host.screenName());
        // m_levelIndex is zero-based, so 1 is level 2.
        assertEquals(1, field(host.screen(), "m_levelIndex"));
        assertTrue(((GameScreen) host.screen()).m_hasSavedState);
        host.key(KeyEvent.KEYCODE_MENU);
        // (365,257) is QUIT in the pause menu, leading to LevelSelect, where the menu key returns
        // to the main menu.
        MenusTest.tapAndSettle(host, 365, 257);
        host.key(KeyEvent.KEYCODE_MENU);
        host.frames(30);
        assertEquals("MainMenu", host.screenName());
    }

    @Test
    public void selectionOffersOnlyRunsThatFitTheTargetAndSkipsGaps() {
        GameHost host = winFirstLevel();
        MenusTest.tapAndSettle(host, 240, 160);
        skipDialogs(host);
        // Level 2, target 2, row 1 holds 2 . 1 . 1: from the middle 1 the 2 would overshoot.
        cell(host, 4, 1);
        int[] b = board(host);
        // Bit 0x1000 marks a cell offered for the run; index 8 + c is column c of row 1 on a board
        // eight cells wide.
        assertEquals(0, b[8 + 2] & 0x1000);
        assertNotEquals(0, b[8 + 6] & 0x1000);
        // Tapping the picked tile again cancels the run.
        cell(host, 4, 1);
        assertEquals(0, field(host.screen(), "m_selectedCount"));
        cell(host, 4, 1);
        cell(host, 6, 1);
        host.frames(60);
        b = board(host);
        // After the run clears, both cells read 0.
        assertEquals(0, b[8 + 4]);
        assertEquals(0, b[8 + 6]);
    }

    @Test
    public void aBoardWithNoRunLeftStartsOver() {
        GameHost host = MenusTest.toMainMenu();
        MenusTest.tapAndSettle(host, 240, 40);
        skipDialogs(host);
        int[] start = board(host);
        // Leave a lone 1 beside the first pair: after the pair it can never make 2.
        ((int[]) field(host.screen(), "m_board"))[3 * 8 + 4] = 0;
        cell(host, 3, 2);
        cell(host, 4, 2);
        host.frames(60);
        // The restart brings the opening dialogs back, so they are skipped before the boards are
        // compared.
        skipDialogs(host);
        assertArrayEquals(start, board(host));
    }

    @Test
    public void tutorialAndLevelMessagesAdvanceOnATap() {
        GameHost host = MenusTest.toMainMenu();
        MenusTest.tapAndSettle(host, 240, 40);
        assertEquals(11, state(host));
        int taps = 0;
        // Bounded at 20 taps; the count shows how many messages stood before play.
        while (state(host) != 1 && taps < 20) {
            host.tap(240, 160);
            host.frames(20);
            taps++;
        }
        assertEquals(1, state(host));
        // The tutorial line and the level message each took a tap.
        assertTrue(taps >= 2);
    }

    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndQuits() {
        GameHost host = MenusTest.toMainMenu();
        int[] start = clearFirstPair(host);
        // The left strip pauses; RESTART brings the full board back.
        host.tap(50, 160);
        // State 9 is the pause menu, where (365,127) is RESTART.
        assertEquals(9, state(host));
        MenusTest.tapAndSettle(host, 365, 127);
        skipDialogs(host);
        assertArrayEquals(start, board(host));
        // OPTIONS returns to the game, RESUME goes on, QUIT leaves for LevelSelect.
        host.key(KeyEvent.KEYCODE_MENU);
        MenusTest.tapAndSettle(host, 365, 192);
        assertEquals("OptionsMenu", host.screenName());
        host.key(KeyEvent.KEYCODE_MENU);
        host.frames(30);
        // Leaving the options returns to the same game instance, still paused.
        assertSame(TypeRegistry.get(146), host.screen());
        assertEquals(9, state(host));
        // (365,62) is RESUME, back to play.
        MenusTest.tapAndSettle(host, 365, 62);
        assertEquals(1, state(host));
        host.key(KeyEvent.KEYCODE_MENU);
        MenusTest.tapAndSettle(host, 365, 257);
        assertEquals("LevelSelect", host.screenName());
    }

    @Test
    public void sixShakesInPlayRestartTheLevel() {
        GameHost host = MenusTest.toMainMenu();
        int[] start = clearFirstPair(host);
        for (int i = 0; i < 6; i++) {
            host.shake();
            // Frames between shakes let each one count on its own.
            host.frames(2);
        }
        skipDialogs(host);
        assertArrayEquals(start, board(host));
    }

    @Test
    public void wonLevelsStayWonAfterTheGameIsLeftAndStartedAgain() {
        GameHost host = winFirstLevel();
        MenusTest.tapAndSettle(host, 240, 160);
        // Pausing on level 2 saves the progress the new host reads back.
        host.pause();

        GameHost again = MenusTest.toMainMenu();
        GameScreen story = (GameScreen) TypeRegistry.get(146);
        assertEquals(1, story.m_groupMasks[0]);
        assertEquals(1 | 2, story.m_groupUnlocks[0]);
        // With a level won, STORY opens LevelSelect instead of going straight into level 1.
        MenusTest.tapAndSettle(again, 240, 40);
        assertEquals("LevelSelect", again.screenName());
    }
}
