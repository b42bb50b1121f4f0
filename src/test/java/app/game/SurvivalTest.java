/*
 * Drives timed runs through the real game host and checks what a player would see. Each test
 * reaches a board from the main menu, and clearBoard solves the board with the backtracking search
 * in solve, then taps the runs it found. The tests then check the score, the level advance, how
 * the clock carries over and that the run ends on the leaderboard. set and intField reach the
 * game's private fields by reflection. The last two tests check the pattern generator's pieces
 * over 300 rounds and the two extremes of RandomUtil.rollPercent.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import mojo.GameHost;
import mojo.util.RandomUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Survival: a timed run of generated boards, from the first board to the recorded score. */
@RunWith(RobolectricTestRunner.class)
public class SurvivalTest {
    /**
     * Looks only at fields declared on the owner's runtime class, so an inherited field is not
     * found and the test fails with an AssertionError.
     */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The cast unboxes the value, so a field that holds null or a non-Integer throws instead of
     * giving a number.
     */
    static int intField(Object owner, String name) {
        return (Integer) StoryTest.field(owner, name);
    }

    /** Finds runs that clear the whole board: straight lines, empty cells skipped, sum = target. */
    static boolean solve(int[] values, int target, List<int[]> runs) {
        // The board has 48 cells, 8 columns by 6 rows, in row-major order. first is the lowest
        // non-empty index, and every run tried must cover it, so the same set of runs is never
        // searched again in another order.
        int first = 0;
        while (first < 48 && values[first] == 0) {
            first++;
        }
        if (first == 48) {
            return true;
        }
        for (int start = 0; start < 48; start++) {
            // A step of 1 walks right along a row, and a step of 8 walks down a column.
            for (int step : new int[] {1, 8}) {
                List<Integer> run = new ArrayList<>();
                int sum = 0;
                // The walk stops at the board's end, once the sum reaches or passes the target,
                // or, along a row, before it would wrap into the next row. Empty cells are skipped
                // without breaking the run. For example, target 4 from start 6 reads only cells 6
                // and 7.
                for (int at = start; at < 48 && sum < target && (step == 8 || at / 8 == start / 8); at += step) {
                    if (values[at] != 0) {
                        run.add(at);
                        sum += values[at];
                    }
                }
                // A run is kept only if it hits the target exactly, starts on a tile (so the same
                // run is not tried again from the gaps before it) and holds the first tile. Tiles
                // 3 then 2 against a target of 4 sum to 5 and are dropped.
                if (sum != target || values[start] == 0 || !run.contains(first)) {
                    continue;
                }
                // The search clears a copy, so values stays whole for the next candidate after
                // backtracking.
                int[] rest = values.clone();
                run.forEach(at -> rest[at] = 0);
                runs.add(run.stream().mapToInt(Integer::intValue).toArray());
                if (solve(rest, target, runs)) {
                    return true;
                }
                // If the rest cannot be cleared, this choice is undone, so on success runs holds
                // only the path that worked.
                runs.remove(runs.size() - 1);
            }
        }
        return false;
    }

    static void clearBoard(GameHost host) {
        int[] values = StoryTest.board(host);
        // Only a cell's low byte is taken as its tile value.
        for (int i = 0; i < 48; i++) {
            values[i] &= 255;
        }
        List<int[]> runs = new ArrayList<>();
        // The test fails if the board has no solution for the screen's current m_targetValue.
        assertTrue(solve(values, intField(host.screen(), "m_targetValue"), runs));
        for (int[] run : runs) {
            for (int at : run) {
                // Each index becomes a column at % 8 and a row at / 8. For example, index 19 is
                // column 3, row 2.
                StoryTest.cell(host, at % 8, at / 8);
            }
            host.frames(60);
        }
    }

    @Test
    public void aTimedRunClearsABoardScoresAndEndsOnTheHiscoresWhenTimeRunsOut() {
        GameHost host = MenusTest.toMainMenu();
        MenusTest.tapAndSettle(host, 240, 100);
        // The screen that TypeRegistry holds under 149 must be the one the tap at 240,100 opened.
        GameScreen run = (GameScreen) TypeRegistry.get(149);
        assertEquals(run, host.screen());
        StoryTest.skipDialogs(host);
        clearBoard(host);
        assertEquals(1, intField(run, "m_levelIndex"));
        int score = intField(run, "m_score");
        assertTrue(score > 0);
        // The clock runs only in play; let it run out.
        set(run, "m_timeLeft", 5);
        // Thirty frames outlast the five that were left, so the state read next comes after time
        // has run out.
        host.frames(30);
        assertEquals(8, StoryTest.state(host));
        host.tap(240, 160);
        host.frames(60);
        assertEquals("LeaderboardScreen", host.screenName());
        // The run's score must stand first in the leaderboard's bestScores.
        assertEquals(score, ((int[]) StoryTest.field(LeaderboardScreen.instance, "bestScores"))[0]);
    }

    @Test
    public void clearingScoresFiftyASecondUnderTheAllotmentAndCarriesTheTimeLeftOver() throws Exception {
        GameHost host = MenusTest.toMainMenu();
        MenusTest.tapAndSettle(host, 240, 100);
        GameScreen run = (GameScreen) host.screen();
        StoryTest.skipDialogs(host);
        // The allotment is 60 s = 1800 frames; the clock started at 1820 and 620 frames went by.
        set(run, "m_filledCount", 0);
        set(run, "m_initialTime", 1820);
        set(run, "m_timeLeft", 1200);
        set(run, "m_score", 100);
        // checkSolution is private, so it is called by reflection, with m_filledCount set to 0
        // just above.
        Method check = GameScreen.class.getDeclaredMethod("checkSolution");
        check.setAccessible(true);
        check.invoke(run);
        // Worked through: 1820 - 1200 = 620 frames used, and 1800 - 620 = 1180 frames under the
        // allotment. 1180 * 50 / 30 = 1966 in integer arithmetic, which is added to the 100
        // already scored.
        assertEquals(100 + 1180 * 50 / 30, intField(run, "m_score"));
        // The next board adds its 1820 frames to what was left, up to 7200.
        host.frames(40);
        assertEquals(1, intField(run, "m_levelIndex"));
        int left = intField(run, "m_timeLeft");
        // The new clock is the 1200 left plus 1820, less at most the 40 frames since, so it must
        // lie above 2980 and at most 3020.
        assertTrue(left > 1200 + 1820 - 40 && left <= 1200 + 1820);

        set(run, "m_filledCount", 0);
        set(run, "m_timeLeft", 6000);
        check.invoke(run);
        host.frames(40);
        // 6000 plus 1820 would be 7820, so the clock must stand at the 7200 cap, less what the 40
        // frames ran.
        assertTrue(intField(run, "m_timeLeft") <= 7200 && intField(run, "m_timeLeft") > 7200 - 40);
    }

    @Test
    public void everyPieceSumsToTheTargetLiesInOneLineAndCrossesOthersOnlyAtGaps() {
        PatternGenerator generator = new PatternGenerator();
        for (int round = 0; round < 300; round++) {
            // Over the rounds the target cycles between 3 and 4, the piece count from 1 to 7, the
            // flag is set every third round and the last argument runs from 0 to 4.
            int target = 3 + round % 2;
            int count = 1 + round % 7;
            generator.generate(count, target, round % 3 == 0, round % 5);
            int[] grid = (int[]) StoryTest.field(generator, "grid");
            int[] placements = (int[]) StoryTest.field(generator, "placements");
            int placed = intField(generator, "placed");
            int total = 0;
            for (int cell : grid) {
                // A cell never holds tiles of two pieces.
                assertTrue((cell & 255) <= 2);
                total += cell & 255;
            }
            // Each placed piece adds exactly target to the grid, so the low bytes total placed *
            // target.
            assertEquals(placed * target, total);
            for (int p = 0; p < placed; p++) {
                // placements holds four ints per piece: x, y, width and height.
                int x = placements[4 * p], y = placements[4 * p + 1], w = placements[4 * p + 2], h = placements[4 * p + 3];
                assertTrue(w == 1 || h == 1);
                assertTrue(x + w <= 8 && y + h <= 6);
                // Only with a single piece does the piece's line hold nothing else, so only then
                // can its cells be summed against target.
                if (placed == 1) {
                    int inside = 0;
                    for (int i = 0; i < w * h; i++) {
                        // When w is 1 the index walks down the column, otherwise along the row.
                        // With x 2, y 1, w 1 and i 3 it reads cell 2 + 8 * 4 = 34.
                        inside += grid[x + (w == 1 ? 0 : i) + 8 * (y + (w == 1 ? i : 0))] & 255;
                    }
                    assertEquals(target, inside);
                }
            }
        }
    }

    @Test
    public void rollPercentHoldsToTheChanceGiven() {
        for (int i = 0; i < 50; i++) {
            // Fifty tries each: a chance of 0 must never succeed and a chance of 100 must always
            // succeed.
            assertFalse(RandomUtil.rollPercent(0));
            assertTrue(RandomUtil.rollPercent(100));
        }
    }
}
