/*
 * Runs one play screen of a tile-summing game in two modes: puzzle levels with fixed layouts
 * grouped into unlockable sets, and timed levels whose boards come from a PatternGenerator. load
 * parses the level tables, then startLevel or reset call loadLevel to build the 8-wide board and
 * its Creature sprites. update drives an integer state machine in m_state, and draw renders the
 * board, the sum bar and the message dialog. Pointer input picks tiles along one row or column;
 * when their values add up to the target they are removed, and checkSolution decides whether the
 * level is cleared, still solvable, or must be reset. The dialog advances inside draw through
 * m_dialogStep, and update holds most state changes until it returns to 0.
 */
package app.game;

import javax.microedition.khronos.opengles.GL10;

import mojo.Platform;
import mojo.FontBank;
import mojo.GlRenderer;
import mojo.Matrix;
import mojo.NumberWriter;
import mojo.QuadRenderer;
import mojo.SpriteSheet;
import mojo.TextBuilder;
import mojo.TextWrapper;
import mojo.TextWriter;
import mojo.ByteReader;
import mojo.layout.LinearLayout;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.util.ByteStream;
import mojo.util.RandomUtil;
import mojo.util.Resources;
import mojo.util.StringUtil;

public final class GameScreen extends InputListener {
    /**
     * Size of the render target, refreshed in loadLevel and used for board centring, the Skip
     * button area and the pause menu bounds; static, so every GameScreen shares it.
     */
    private static int s_boardAreaWidth;
    private static int s_boardAreaHeight;

    /**
     * Last image returned by loadImage, kept so the next call can dispose it.
     */
    private static mojo.Image s_currentBackground;

    static int s_sessionFlagA;
    static int s_sessionOwner;
    static int s_sessionFlagB;

    /**
     * Sprite frame per tile value: entry 1 is set per level, entry 2 is always 4, and entry 0 is
     * never read for a filled cell, so tile values must stay within 0 to 2.
     */
    private static final int[] s_tileFrames = new int[3];

    /**
     * Order in which drawStars visits the four stars; each star still uses its own frames.
     */
    private static final byte[] s_starOrder = {3, 2, 0, 1};

    // Shared one-element array used to show a single message.
    private static final String[] s_singleMessage = new String[1];

    /**
     * Ticks counted by update while not paused and reset by loadLevel; dialog fades, the hint
     * sound and shake timing are measured against it.
     */
    private int m_frameCounter;
    private int m_score;
    private int m_hintsUsed;
    private int m_levelGroup;
    private int m_levelIndex;
    private int m_boardWidth;
    private int m_boardHeight;
    private int m_boardOffsetX;
    private int m_boardOffsetY;
    /**
     * Screen state driven by update: 1 play, 2 target reached, 3 intro, 4 removal delay, 5
     * cleared, 6 unsolvable, 7 waiting to restart, 8 timed run over, 9 paused, 10 intro dialog, 11
     * tutorial; 0 is set when switching away.
     */
    private int m_state;
    /**
     * Ticks spent in state 3 or 4; cleared when either begins.
     */
    private int m_stateTimer;
    private mojo.Image m_boardImage;
    private FrameSequence m_boardAnimation;
    private mojo.Image m_menuBackdrop;
    private mojo.Image m_levelRing;
    private int m_panelX;
    private int m_panelY;
    /**
     * Backdrop animation behind the dialog and the pause menu; the dialog waits on its isOpen and
     * isClosed.
     */
    private Spinner m_hud;
    /**
     * Tiles still on the board; checkSolution treats 0 as a cleared level.
     */
    private int m_filledCount;
    /**
     * Removal animations started but not yet reported through event 100; states 5 and 7 wait for
     * it to reach 0.
     */
    private int m_pendingAnimations;
    /**
     * Sum that a line of picks must hit exactly.
     */
    private int m_targetValue;
    /**
     * Group names; the length of this array is the group count used by checkSolution and
     * saveState.
     */
    String[] m_groupNames;
    /**
     * Frame at which the current dialog step began; fades and holds are timed from it.
     */
    private int m_messageTimer;
    /**
     * Frame of the last message sound, so sounds are spaced more than 50 frames apart.
     */
    private int m_lastMessageTime;
    /**
     * Next message to load; the Skip button sets it to 32767 so the dialog closes.
     */
    private int m_messageIndex;
    private String[] m_currentMessages;
    private int m_dialogX;
    private int m_dialogY;
    private TextWriter m_messageText;
    private TextWriter m_skipButton;
    /**
     * State to return to when the pause menu closes.
     */
    private int m_savedState;
    private RootGroup m_pauseMenu;
    /**
     * Tutorial phase within state 11: 0 waits, 1 shows the message, 3 fades to white, 2 fades back
     * and hands over to state 3.
     */
    private int m_tutorialPhase;
    private int m_phaseTicks;
    /**
     * Sum of the values of the picked tiles.
     */
    private int m_currentSum;
    /**
     * Set by a press on the board during play and cleared by checkSolution; onPointerMove only
     * extends a selection while it is set.
     */
    private boolean m_inputActive;
    private int m_selectedCount;
    private int m_highlightCount;
    /**
     * Timer value when the current timed level began; checkSolution measures elapsed ticks from
     * it.
     */
    private int m_initialTime;
    /**
     * Timed-mode ticks left, 30 per displayed second.
     */
    private int m_timeLeft;
    /**
     * Cache key for m_panelText: the level number in puzzle mode, whole seconds left in timed
     * mode; -1 forces a rebuild.
     */
    private int m_lastShownLevel;
    private TextWriter m_panelText;
    private RootGroup m_activeMenu;
    /**
     * Displayed progress of the sum bar in 16.16 fixed point.
     */
    private int m_barProgress;
    /**
     * Frame at which the hint sound plays during play; -1 when none is due.
     */
    private int m_hintDeadline;
    private PatternGenerator m_generator;
    /**
     * Timed group of the current level, found from m_tickLevelEnds.
     */
    private int m_tickGroup;
    private int m_lastSensorX;
    private int m_lastSensorY;
    /**
     * Frame of the last change to m_shakeBits; more than 15 frames without one drops a half-made
     * shake.
     */
    private int m_shakeTime;
    /**
     * Direction bits from packBit: bit 0 positive x, 1 negative x, 2 positive y, 3 negative y.
     */
    private int m_shakeBits;
    private int m_shakeCount;
    private TextWrapper m_currentFont;
    /**
     * Dialog stage run by drawDialog; 0 means no dialog is showing.
     */
    private int m_dialogStep;
    byte[] m_groupColumns;
    /**
     * Index of each group's first level, with one extra entry holding the total level count.
     */
    short[] m_groupStarts;
    /**
     * Per group, one bit per completed level, bit n for the group's n-th level.
     */
    int[] m_groupMasks;
    /**
     * Per group unlock bits, one bit above the matching m_groupMasks bit; -1 marks a fully
     * unlocked group, and entry 0 starts at 1.
     */
    int[] m_groupUnlocks;
    /**
     * Whether saveState writes progress; set once a level past the first is loaded and cleared in
     * state 8.
     */
    boolean m_hasSavedState;
    /**
     * 0 for puzzle levels, 1 for timed levels; read first in load.
     */
    private int m_gameMode;
    /**
     * Completed levels a group needs before the next group unlocks.
     */
    private byte[] m_requiredCounts;
    private short[] m_boardImageIds;
    private short[] m_sequenceIds;
    private short[] m_tileFrameIds;
    private byte[] m_targetValues;
    /**
     * Per puzzle level, 48 tile values row by row; any other length leaves the board empty.
     */
    private byte[][] m_boardLayouts;
    private String[][] m_levelMessages;
    private short[] m_tickBoardImageIds;
    private short[] m_tickSequenceIds;
    private short[] m_tickTileFrameIds;
    private byte[] m_tickTargets;
    private byte[] m_tickTimes;
    /**
     * Running total of timed levels per group, so entry g is one past the last level of group g.
     */
    private short[] m_tickLevelEnds;
    /**
     * Per timed group, arguments for PatternGenerator.generate when a new board is needed.
     */
    private byte[] m_patternCounts;
    private byte[] m_patternMixed;
    private byte[] m_patternDifficulty;
    // Cell layout: low byte is the tile value, 0x200 = appearing, 0x400 = removing,
    // 0x800 = selected, 0x1000 = highlighted as a possible next pick.
    private final int[] m_board = new int[64];
    /**
     * One sprite per cell, created in the constructor and reused for every level.
     */
    private final Creature[] m_boardSprites = new Creature[64];

    /**
     * Cells flagged 0x1000 by claimAlongDirection; four entries suffice because selectTile clears
     * them and claims at most four directions.
     */
    private final int[] m_highlighted = new int[4];
    /**
     * Picked cells in pick order; entry 0 anchors the line.
     */
    private final int[] m_selectedCells = new int[10];
    private final TextBuilder m_levelTextBuf = new TextBuilder();
    /**
     * Timed level whose board the generator last produced; -1 forces generation.
     */
    private int m_cachedBoardLevel = -1;
    /**
     * Scratch transform reused for the dialog panel and text.
     */
    private final Matrix m_matrix = new Matrix();

    // Sets the given bit when the movement delta is large enough.
    private static int packBit(int bits, int bit, int delta) {
        // The threshold is 32768: a delta of 40000 sets the bit, 20000 leaves the bits as they
        // were; bits are only ever added here.
        return (delta > 32768 ? 1 : 0) << bit | bits;
    }

    /**
     * Walks from (x, y) by (dx, dy), skipping cells that are empty, being removed or already
     * picked, and flags the first selectable one as a candidate for the next pick. Returns -1 at
     * the board edge or when that tile would push m_currentSum past the target, so no offered pick
     * can overshoot; for example sum 3, target 4 and a next tile of 2 gives 5, and nothing is
     * flagged.
     */
    private int claimAlongDirection(int x, int y, int dx, int dy) {
        int index;
        while(true) {
            x += dx;
            y += dy;
            if (x < 0 || x >= m_boardWidth || y < 0 || y >= m_boardHeight) {
                return -1;
            }

            // Rows use a stride of 8 whatever m_boardWidth is.
            index = (y << 3) + x;
            int cell = m_board[index];
            if ((cell & 2048) == 0 && isSelectable(cell)) {
                // Only the nearest candidate is checked; a tile that is too large blocks this
                // direction even if a smaller one lies beyond it.
                if ((m_board[index] & 255) + m_currentSum > m_targetValue) {
                    return -1;
                }

                m_board[index] |= 4096;
                m_boardSprites[index].startWalk();
                m_highlighted[m_highlightCount] = index;
                ++m_highlightCount;
                break;
            }
        }

        return index;
    }

    // The position arguments are ignored; the dialog always uses 145,150.
    private void showDialog(int x, int y, String[] messages) {
        m_dialogX = 145;
        m_dialogY = 150;
        // The array itself is kept, so the shared array behind showMessage must not change while
        // its dialog is showing.
        m_currentMessages = messages;
        m_messageIndex = 0;
        m_currentFont = FontBank.fontAt(12);
        // Step 5 waits for m_hud to open before the first message appears.
        m_dialogStep = 5;
        m_hud.fadeIn();
        // Backdating the last sound by 1000 frames lets the first message play its sound.
        m_lastMessageTime = m_frameCounter - 1000;
        // The renderers are made once and refilled for each message; the Skip label is written
        // only here.
        if (m_messageText == null) {
            m_messageText = m_currentFont.newRenderer();
            m_skipButton = m_currentFont.newRenderer();
            m_skipButton.appendString(Platform.encodeName("Skip"), 0);
        }

    }

    private void showMessage(String message) {
        // A second call replaces the text of a dialog that is still showing, since the array is
        // shared.
        s_singleMessage[0] = message;
        this.showDialog(145, 150, s_singleMessage);
    }

    /**
     * Steps from (x, y) past empty or removing cells to the next selectable tile, ignoring the
     * selection and the target; checkSolution uses it so gaps left by removed tiles join a run.
     * Returns -1 at the edge.
     */
    private int findTileInDirection(int x, int y, int dx, int dy) {
        int index;
        do {
            x += dx;
            y += dy;
            if (x < 0 || x >= m_boardWidth || y < 0 || y >= m_boardHeight) {
                return -1;
            }

            index = (y << 3) + x;
        } while (!isSelectable(m_board[index]));

        return index;
    }

    private void showMessages(String[] messages) {
        this.showDialog(145, 150, messages);
    }

    private static mojo.Image loadImage(int id) {
        String path = Resources.getString(id);
        // Only the latest image is tracked; the previous one is disposed before the new one is
        // loaded.
        if (s_currentBackground != null) {
            s_currentBackground.dispose();
        }

        // The path comes from the resource string with this id; because the tracked image is
        // static, an earlier board image from any GameScreen is disposed first.
        mojo.Image image = Platform.loadBitmapTexture(path);
        s_currentBackground = image;
        return image;
    }

    /**
     * Maps screen coordinates to a cell index using 47-pixel cells from the board origin, or -1
     * outside the board.
     */
    private int tileAt(int x, int y) {
        x -= m_boardOffsetX;
        y -= m_boardOffsetY;
        // Negative offsets are rejected before dividing, because integer division turns -10 / 47
        // into 0 and would land in the first column or row.
        if (x >= 0 && y >= 0) {
            x /= 47;
            y /= 47;
            // Example with origin 262, 99: point 320, 150 gives x 58 / 47 = 1 and y 51 / 47 = 1,
            // so index 1 + 8 = 9.
            return x < m_boardWidth && y < m_boardHeight ? x + (y << 3) : -1;
        } else {
            return -1;
        }
    }

    /**
     * A press in the leftmost 100 pixels, the strip loadLevel keeps free of the board, opens the
     * pause menu from any state that calls this.
     */
    private boolean checkPauseKey(int x) {
        boolean paused;
        if (x < 100) {
            this.showPauseMenu();
            paused = true;
        } else {
            paused = false;
        }

        return paused;
    }

    /**
     * Resets per-level state and fills m_board and its sprites from a stored puzzle layout or from
     * the timed generator, then centres the board and enters state 3 or the tutorial.
     * m_levelIndex, m_gameMode and the tables from load must be set first; the score and
     * m_hintsUsed are left as they are.
     */
    private void loadLevel() {
        // Once any level past the first has been loaded, saveState keeps writing progress.
        m_hasSavedState |= m_levelIndex > 0;
        m_frameCounter = 0;
        s_boardAreaWidth = Platform.getTargetWidth();
        s_boardAreaHeight = Platform.getTargetHeight();
        // The dialog backdrop is made once and kept across levels.
        if (this.m_hud == null) {
            this.m_hud = new Spinner();
            this.m_hud.setup(360, 155);
        }

        this.m_dialogStep = 0;
        this.clearHighlights();
        this.clearSelection();
        this.m_barProgress = 0;
        this.m_hintDeadline = -1;
        this.m_lastShownLevel = -1;
        // A fresh renderer on each load; m_lastShownLevel at -1 makes the first draw fill it.
        this.m_panelText = TextWrapper.getWrapper(1).newRenderer();
        if (this.m_gameMode == 0) {
            int level = m_levelIndex;
            m_boardWidth = 8;
            m_boardHeight = 6;
            m_boardImage = loadImage(m_boardImageIds[level]);
            m_boardAnimation = (FrameSequence) TypeRegistry.get(m_sequenceIds[level]);
            s_tileFrames[1] = m_tileFrameIds[level];
            s_tileFrames[2] = 4;
            m_targetValue = m_targetValues[level];
            int group = 0;

            // Finds the group whose range holds the level. Example with starts 0, 10, 22: level 12
            // passes 10 and stops at 22, giving group 1. m_levelIndex must be below the total kept
            // in the last entry.
            while(m_levelIndex >= m_groupStarts[group + 1]) {
                ++group;
            }

            m_levelGroup = group;

            // Clearing all 48 cells first means a wrong-sized layout leaves an empty board, which
            // checkSolution then treats as cleared.
            for(int row = 0; row < m_boardHeight; ++row) {
                for(int col = 0; col < m_boardWidth; ++col) {
                    m_board[(row << 3) + col] = 0;
                }
            }

            m_filledCount = 0;
            m_pendingAnimations = 0;
            byte[] layout = m_boardLayouts[level];
            if (layout != null && layout.length == m_boardWidth * m_boardHeight) {
                for(int row = 0; row < m_boardHeight; ++row) {
                    for(int col = 0; col < m_boardWidth; ++col) {
                        int index = (row << 3) + col;
                        byte value = layout[m_boardWidth * row + col];
                        if (value != 0) {
                            ++m_filledCount;
                            // 0x200 marks the tile as appearing until state 3 clears it; each
                            // sprite's fade is given a random value from 10 to 20 so the tiles do
                            // not all start together.
                            m_board[index] = value | 512;
                            int frame = s_tileFrames[value];
                            Creature sprite = m_boardSprites[index];
                            sprite.spawn(frame, m_hintsUsed);
                            sprite.startFade(RandomUtil.nextInRange(10, 20));
                        }
                    }
                }
            }
        } else {
            int level = m_levelIndex;
            int group = 0;

            // Example with m_tickLevelEnds 3, 7: level 5 passes 3 and stops at 7, so group 1.
            while(level >= m_tickLevelEnds[group]) {
                ++group;
            }

            m_tickGroup = group;
            m_boardWidth = 8;
            m_boardHeight = 6;
            m_boardImage = loadImage(m_tickBoardImageIds[group]);
            m_boardAnimation = (FrameSequence) TypeRegistry.get(m_tickSequenceIds[group]);
            s_tileFrames[1] = m_tickTileFrameIds[group];
            s_tileFrames[2] = 4;
            m_targetValue = m_tickTargets[group];
            // 30 ticks per second plus 20 spare ticks; a group time of 60 gives 1820.
            m_timeLeft = m_tickTimes[group] * 30 + 20;
            if (m_generator == null) {
                m_generator = new PatternGenerator();
            }

            // A new board is generated only when the level changed; a restart reuses it.
            if (m_cachedBoardLevel != level) {
                m_cachedBoardLevel = level;
                byte count = m_patternCounts[group];
                byte target = m_tickTargets[group];
                boolean mixed = m_patternMixed[group] > 0;
                byte difficulty = m_patternDifficulty[group];
                m_generator.generate(count, target, mixed, difficulty);
            }

            // The loop below treats each copied value as a tile value, adding the 0x200 flag and a
            // sprite, just as the puzzle branch does.
            m_generator.copyTo(m_board);
            m_filledCount = 0;
            m_pendingAnimations = 0;

            for(int row = 0; row < m_boardHeight; ++row) {
                for(int col = 0; col < m_boardWidth; ++col) {
                    int index = (row << 3) + col;
                    int value = m_board[index];
                    if (value != 0) {
                        ++m_filledCount;
                        m_board[index] = value | 512;
                        int frame = s_tileFrames[value];
                        Creature sprite = m_boardSprites[index];
                        sprite.spawn(frame, m_hintsUsed);
                        sprite.startFade(RandomUtil.nextInRange(10, 20));
                    }
                }
            }
        }

        int width = Platform.getTargetWidth();
        int height = Platform.getTargetHeight();
        s_boardAreaWidth = width;
        s_boardAreaHeight = height;
        // Centres the 8 x 47 pixel board in the space right of the 100-pixel strip. Example: width
        // 800 gives (800 - 100 - 376) / 2 + 100 = 262; height 480 gives (480 - 282) / 2 = 99, 282
        // being six rows of 47.
        m_boardOffsetX = (s_boardAreaWidth - 100 - this.m_boardWidth * 47) / 2 + 100;
        m_boardOffsetY = (s_boardAreaHeight - 282) / 2;
        m_panelX = 55;
        m_panelY = 30;
        if (this.m_gameMode == 1) {
            m_panelX = 35;
        }

        this.m_stateTimer = 0;
        this.m_state = 3;
        // The tutorial runs only on the first puzzle level while no level of group 0 has been
        // completed.
        if (this.m_gameMode == 0 && this.m_levelIndex == 0 && this.m_groupMasks[0] == 0) {
            this.m_state = 11;
            this.m_phaseTicks = 0;
            this.m_tutorialPhase = 0;
        }

        this.m_activeMenu = null;
        this.m_menuBackdrop = Resources.getImage(17);
        // The ring image cycles through five resources by level number.
        this.m_levelRing = Resources.getImage(this.m_levelIndex % 5 + 3);
    }

    /**
     * Adds a tile to the selection, plays a sound chosen by pick count (130 for the first), and
     * either finishes the line with state 2 when the sum hits the target or flags the cells that
     * may be picked next.
     */
    private void selectTile(int index) {
        this.clearHighlights();
        // Coordinates come from the stride of 8 used by the board index.
        int x = index % 8;
        int y = index / 8;
        this.m_board[index] |= 2048;
        this.m_selectedCells[this.m_selectedCount] = index;
        ++this.m_selectedCount;
        this.m_boardSprites[index].startAttack();
        this.m_currentSum += this.m_board[index] & 255;
        UiHelper.playSound(this.m_selectedCount + 130 - 1);
        if (this.m_currentSum == this.m_targetValue) {
            this.m_state = 2;
        } else {
            this.m_highlightCount = 0;
            // After the first pick every direction is open, so all four neighbours in line are
            // offered.
            if (this.m_selectedCount == 1) {
                claimAlongDirection(x, y, 1, 0);
                claimAlongDirection(x, y, -1, 0);
                claimAlongDirection(x, y, 0, 1);
                claimAlongDirection(x, y, 0, -1);
            } else {
                // The line direction is fixed by the first two picks; extend it at both ends.
                int first = this.m_selectedCells[0];
                int firstX = first % 8;
                int firstY = first / 8;
                // Later picks are always flagged cells on the first pick's row or column, so one
                // of dx and dy is 0. Example: first at (2,3) and current at (4,3) give dx 1, dy 0,
                // offering the tile right of (4,3) and the tile left of (2,3).
                int dx = RandomUtil.clamp(x - firstX, -1, 1);
                int dy = RandomUtil.clamp(y - firstY, -1, 1);
                claimAlongDirection(x, y, dx, dy);
                claimAlongDirection(firstX, firstY, -dx, -dy);
            }
        }

    }

    /**
     * Puzzle mode reloads through startLevel, which zeroes the score, and then sets m_hintsUsed to
     * 1 so the level messages are not shown again. Timed mode reloads the same cached board and
     * keeps the clock running by restoring m_timeLeft.
     */
    private void restartLevel() {
        if (this.m_gameMode == 0) {
            this.startLevel(this.m_levelIndex);
            this.m_hintsUsed = 1;
        } else {
            int timeLeft = this.m_timeLeft;
            this.loadLevel();
            this.m_timeLeft = timeLeft;
        }

    }

    private static boolean isSelectable(int cell) {
        // A cell can be picked when its value is 1 or 2 (mask 6 holds bits 1 and 2) and it is not
        // flagged 0x400 for removal; the 0x800 pick flag is not checked here.
        return (1 << (cell & 255) & 6) != 0 && (cell & 1024) == 0;
    }

    private void clearHighlights() {
        // Drops the 0x1000 flag and idles the sprites; it must run before m_highlighted is
        // refilled.
        for(int i = 0; i < this.m_highlightCount; ++i) {
            int index = this.m_highlighted[i];
            this.m_board[index] &= ~4096;
            this.m_boardSprites[index].idle();
        }

        this.m_highlightCount = 0;
    }

    private void clearSelection() {
        // Undoes all picks and the running sum; the tiles stay on the board.
        for(int i = 0; i < this.m_selectedCount; ++i) {
            int index = this.m_selectedCells[i];
            this.m_board[index] &= ~2048;
            this.m_boardSprites[index].idle();
        }

        this.m_selectedCount = 0;
        this.m_currentSum = 0;
    }

    /**
     * Called whenever the board may have changed. With tiles left, it looks for a run that still
     * reaches the target and enters state 6 with a message if there is none; with no tiles left
     * the level is cleared (state 5), updating group progress in puzzle mode or adding a time
     * bonus in timed mode.
     */
    private void checkSolution() {
        this.m_state = 1;
        // Drag selection must begin with a new press after this.
        this.m_inputActive = false;
        if (this.m_filledCount != 0) {
            int target = this.m_targetValue;
            int width = this.m_boardWidth;
            int height = this.m_boardHeight;
            boolean solvable = false;

            // Look for any horizontal or vertical run of tiles that adds up to the target.
            search:
            for(int row = 0; row < height; ++row) {
                for(int col = 0; col < width; ++col) {
                    int cell = m_board[(row << 3) + col];
                    if (isSelectable(cell)) {
                        int sum = cell & 255;
                        if (sum == target) {
                            solvable = true;
                            break search;
                        }

                        int rowSum = sum;
                        int x = col;
                        while(true) {
                            int next = this.findTileInDirection(x, row, 1, 0);
                            if (next == -1) {
                                break;
                            }

                            rowSum += this.m_board[next] & 255;
                            if (rowSum == target) {
                                solvable = true;
                                break search;
                            }

                            if (rowSum > target) {
                                break;
                            }

                            // Continues from the found tile, so gaps left by removed tiles are
                            // jumped over.
                            x = next % 8;
                        }

                        int y = row;
                        while(true) {
                            int next = this.findTileInDirection(col, y, 0, 1);
                            if (next == -1) {
                                break;
                            }

                            sum += this.m_board[next] & 255;
                            if (sum == target) {
                                solvable = true;
                                break search;
                            }

                            if (sum > target) {
                                break;
                            }

                            y = next / 8;
                        }
                    }
                }
            }

            if (!solvable) {
                this.m_state = 6;
                // A random line from table 155 or 156, as chosen by messageSet.
                this.showMessage(RandomUtil.pickAny(((TextTable)TypeRegistry.getComponent(messageSet() + 155)).lines).toString());
            }

            return;
        }

        // No tiles left: the level is cleared.
        this.m_state = 5;
        this.m_dialogStep = 0;
        if (this.m_gameMode != 1) {
            int group = this.m_levelGroup;
            // bit is the level's position within its group. m_groupUnlocks holds the same level one
            // bit higher (2 << bit), above the bit 0 that group 0 starts with.
            int bit = this.m_levelIndex - this.m_groupStarts[group];
            this.m_groupMasks[group] |= 1 << bit;
            this.m_groupUnlocks[group] = 2 << bit | this.m_groupUnlocks[group];
            // Example: a group needing 3 whose mask is 0b1011 has 3 bits, so entry group + 1
            // becomes -1, all bits set. The masks and unlocks arrays have one entry more than the
            // group count, so this index exists for the last group too.
            if (QuadRenderer.bitCount(this.m_groupMasks[group]) >= this.m_requiredCounts[group]) {
                // While group 1 has no unlock bits yet and exists, LevelSelect is pointed at it.
                if (this.m_groupUnlocks[1] == 0 && this.m_groupNames.length > 1) {
                    LevelSelect.instance.selected = 1;
                }

                // Unlock the next group.
                this.m_groupUnlocks[group + 1] = -1;
            }

            // All groups are complete when each mask holds as many bits as the group has levels;
            // then table 148 is shown in full.
            boolean allComplete = true;
            for(int i = 0; i < this.m_groupNames.length; ++i) {
                int start = this.m_groupStarts[i];
                int end = this.m_groupStarts[i + 1];
                if (QuadRenderer.bitCount(this.m_groupMasks[i]) != end - start) {
                    allComplete = false;
                    break;
                }
            }

            if (allComplete) {
                this.showMessages(((TextTable)TypeRegistry.getComponent(148)).lines);
                return;
            }

            // Otherwise a random line from table 153 or 154.
            this.showMessage(RandomUtil.pickAny(((TextTable)TypeRegistry.getComponent(messageSet() + 153)).lines).toString());
            return;
        }

        // Timed bonus: ticks left of the group's allowance at 50 points per second, plus 150 per
        // m_hintsUsed. Example: an allowance of 60 is 1800 ticks; 900 elapsed leaves 900, worth
        // 900 * 50 / 30 = 1500.
        int elapsed = this.m_initialTime - this.m_timeLeft;
        int remaining = Math.max(0, this.m_tickTimes[this.m_tickGroup] * 30 - elapsed);
        int bonus = this.m_hintsUsed * 150;
        this.m_score = remaining * 50 / 30 + bonus + this.m_score;
    }

    private int messageSet() {
        // Offset 1 picks the second message set for puzzle groups after the first and for timed
        // levels from 5 on.
        int index = 0;
        if (this.m_gameMode == 0) {
            if (this.m_levelGroup > 0) {
                index = 1;
            }
        } else if (this.m_levelIndex >= 5) {
            index = 1;
        }

        return index;
    }

    private void drawBackground() {
        Sprite.applyBlend(GlRenderer.instance, 0);
        // The board's FrameSequence is advanced here, so it only moves while the screen is drawn.
        m_boardImage.drawMatrix(UiHelper.backgroundMatrix);
        this.m_boardAnimation.update();
        this.m_boardAnimation.draw();
    }

    private void drawPanel() {
        this.m_levelRing.drawAt(this.m_panelX, this.m_panelY, 48);
        // The level label is rebuilt only when the level changes, showing numbers from 1.
        if (this.m_lastShownLevel != this.m_levelIndex) {
            this.m_lastShownLevel = this.m_levelIndex;
            this.m_levelTextBuf.reset();
            NumberWriter.writeDecimal(this.m_levelTextBuf, this.m_levelIndex + 1);
            this.m_panelText.appendText(this.m_levelTextBuf, 0);
            this.m_panelText.setColor(-1);
        }

        this.m_panelText.drawAt(this.m_panelX, this.m_panelY, 48);
    }

    private void drawStars() {
        // Draws a frame chosen by the target value, then lights up to four stars as m_barProgress
        // eases towards the current sum. Star i is full once the bar reaches i + 1 and partly lit
        // by the fraction while the bar is between i and i + 1.
        mojo.Sprite sheet = mojo.Sprite.get(36);
        int y = s_boardAreaHeight - 2;
        byte[] order = s_starOrder;
        GlRenderer renderer = GlRenderer.instance;
        Sprite.applyBlend(renderer, 0);
        sheet.setColor(-1);
        sheet.setFrameIndex(this.m_targetValue - 2);
        sheet.drawAt(55, y);
        // Ease the progress towards the current sum, in 16.16 fixed point.
        this.m_barProgress = RandomUtil.clamp((this.m_currentSum << 16) - this.m_barProgress, -16384, 65536) + this.m_barProgress;
        int filled = this.m_barProgress >> 16;
        // Top 8 bits of the fraction, used as the alpha of the partly lit star. Example 1.5:
        // filled 1 and alpha 128, so star 0 is full and star 1 half lit.
        int partialAlpha = this.m_barProgress >> 8 & 255;

        for(int i = 0; i < 4; ++i) {
            int star = order[i];
            // Stars at or above the target value are not drawn at all.
            if (star < this.m_targetValue) {
                Sprite.applyBlend(renderer, 0);
                sheet.setColor(-1);
                sheet.setFrameIndex(star + 3);
                sheet.drawAt(55, y);
                if (star <= filled) {
                    int color;
                    if (star == filled) {
                        // At a whole value the next star stays unlit rather than being drawn at
                        // zero alpha.
                        if (partialAlpha == 0) {
                            continue;
                        }

                        color = partialAlpha << 24 | 16777215;
                    } else {
                        color = -1;
                    }

                    Sprite.applyBlend(renderer, 1);
                    sheet.setColor(color);
                    sheet.setFrameIndex(star + 7);
                    sheet.drawAt(55, y);
                }
            }
        }

    }

    private void drawTiles() {
        // Draws each non-empty cell's sprite at its centre, 23 pixels into the 47-pixel cell.
        Sprite.applyBlend(GlRenderer.instance, 1);

        for(int row = 0; row < this.m_boardHeight; ++row) {
            for(int col = 0; col < this.m_boardWidth; ++col) {
                int x = this.m_boardOffsetX + 23 + col * 47;
                int y = this.m_boardOffsetY + 23 + row * 47;
                int index = (row << 3) + col;
                if ((1 << (this.m_board[index] & 255) & 1) == 0) {
                    this.m_boardSprites[index].draw(x, y);
                }
            }
        }

    }

    /**
     * Runs the dialog each drawn frame: 5 waits for m_hud to open, 7 pauses 15 frames, 1 loads the
     * next message or closes, 3 fades it in over 8 frames, 2 holds, 4 fades it out, and 6 waits
     * for m_hud to close before returning to 0. Input sets the step to 1, jumping to the next
     * message without the fade-out.
     */
    private void drawDialog() {
        if (this.m_dialogStep != 0) {
            this.m_skipButton.drawAt(s_boardAreaWidth - 6, s_boardAreaHeight - 6, 10);
            this.m_hud.update();
            this.m_hud.draw();
            int elapsed = this.m_frameCounter - this.m_messageTimer;
            int alpha;
            switch(this.m_dialogStep) {
                case 1:
                    // An index past the end, including the 32767 set by the Skip button, closes
                    // the dialog.
                    if (this.m_messageIndex >= this.m_currentMessages.length) {
                        this.m_hud.fadeOut();
                        this.m_dialogStep = 6;
                        return;
                    }

                    // Wrapped at 170 pixels; the same renderer is refilled for each message.
                    String text = this.m_currentFont.wrapText(170, this.m_currentMessages[this.m_messageIndex]);
                    this.m_messageText.appendString(text, 16);
                    this.m_messageTimer = this.m_frameCounter;
                    this.m_dialogStep = 3;
                    ++this.m_messageIndex;
                    if (this.m_frameCounter - this.m_lastMessageTime > 50) {
                        this.m_lastMessageTime = this.m_frameCounter;
                        UiHelper.playRandomSound(136, 4);
                    }

                    return;
                case 2:
                    // The hold lasts a million frames, so in practice input ends it.
                    if (elapsed >= 1000000) {
                        this.m_messageTimer = this.m_frameCounter;
                        this.m_dialogStep = 4;
                        alpha = 255;
                        break;
                    }

                    alpha = 255;
                    break;
                case 3:
                    // Fades in from 0 to 255 over 8 frames.
                    alpha = RandomUtil.lerp(0, 255, elapsed, 8);
                    if (elapsed >= 8) {
                        this.m_messageTimer = this.m_frameCounter;
                        this.m_dialogStep = 2;
                    }
                    break;
                case 4:
                    alpha = RandomUtil.lerp(255, 0, elapsed, 8);
                    if (elapsed >= 8) {
                        this.m_messageTimer = this.m_frameCounter;
                        this.m_dialogStep = 1;
                        return;
                    }
                    break;
                case 5:
                    if (this.m_hud.isOpen()) {
                        this.m_messageTimer = this.m_frameCounter;
                        this.m_dialogStep = 7;
                    }

                    return;
                case 6:
                    if (this.m_hud.isClosed()) {
                        this.m_dialogStep = 0;
                    }

                    return;
                case 7:
                    if (elapsed > 15) {
                        this.m_dialogStep = 1;
                    }

                    return;
                default:
                    alpha = 255;
            }

            int x = this.m_dialogX;
            int y = this.m_dialogY;
            mojo.Sprite panel = mojo.Sprite.get(27);
            // The panel is drawn at 2x scale (131072 in 16.16) at the dialog position, white with
            // the fade alpha.
            this.m_matrix.setScale(131072);
            this.m_matrix.setTranslation(x << 16, y << 16);
            panel.setColor(alpha << 24 | 16777215);
            panel.draw(this.m_matrix);
            // The text is pivoted on its own centre so it sits in the middle of the panel,
            // coloured black with the fade alpha.
            this.m_matrix.setPivot(this.m_messageText.getWidth() / 2 << 16, this.m_messageText.getHeight() / 2 << 16, 65536, 65536);
            this.m_matrix.translate(x << 16, y << 16);
            this.m_messageText.setColor(alpha << 24);
            this.m_messageText.drawMatrix(this.m_matrix);
        }
    }


    /**
     * Builds the four-button menu once, lays it out from x 250, saves the current state and enters
     * state 9, which update skips; onEvent handles button tags 1 to 4.
     */
    private void showPauseMenu() {
        if (m_pauseMenu == null) {
            RootGroup menu = new RootGroup();
            menu.setLayout(new LinearLayout(0, 2));
            TextWrapper font = FontBank.fontAt(8);
            menu.addChild(UiHelper.createButton(this, 1, Platform.encodeName("RESUME"), font, -1, 0));
            menu.addChild(UiHelper.createButton(this, 2, Platform.encodeName("RESTART"), font, -1, 0));
            menu.addChild(UiHelper.createButton(this, 3, Platform.encodeName("OPTIONS"), font, -1, 0));
            menu.addChild(UiHelper.createButton(this, 4, Platform.encodeName("QUIT"), font, -1, 0));
            m_pauseMenu = menu;
        }

        m_pauseMenu.setBounds(250, 30, s_boardAreaWidth - 250, s_boardAreaHeight - 60);
        m_pauseMenu.invalidate();
        m_savedState = m_state;
        m_state = 9;
        m_activeMenu = m_pauseMenu;
        m_hud.fadeIn();
        UiHelper.playClick();
    }

    private void resumeGame() {
        m_activeMenu = null;
        m_state = m_savedState;
    }

    @Override
    public final void onKeyDown(int keyCode) {
        // Key code 19 toggles the pause menu.
        if (keyCode == 19) {
            UiHelper.playClick();
            if (m_state != 9) {
                showPauseMenu();
            } else {
                resumeGame();
            }
        }

        // Any key also moves an open dialog to its next message.
        if (m_dialogStep != 0) {
            m_dialogStep = 1;
        }

    }

    @Override
    public final void onPointerDown(int x, int y) {
        switch(m_state) {
            case 1:
                if (!checkPauseKey(x)) {
                    m_inputActive = true;
                    int index = tileAt(x, y);
                    // Pressing off the board cancels any picks with sound 134.
                    if (index == -1) {
                        if (m_selectedCount > 0) {
                            clearHighlights();
                            clearSelection();
                            UiHelper.playSound(134);
                        }
                        break;
                    }

                    int cell = m_board[index];
                    // An empty or removing cell cancels the picks the same way.
                    if (!isSelectable(cell)) {
                        if (m_selectedCount > 0) {
                            clearHighlights();
                            clearSelection();
                            UiHelper.playSound(134);
                        }
                        break;
                    }

                    // Pressing the only picked tile again deselects it.
                    if (m_selectedCount == 1 && index == m_selectedCells[0]) {
                        clearHighlights();
                        clearSelection();
                        UiHelper.playSound(134);
                        break;
                    }

                    // A tile outside the highlighted candidates starts a new selection.
                    if ((cell & 4096) == 0) {
                        clearSelection();
                    }

                    // A flagged candidate extends the line; any other tile becomes the first pick
                    // of a new one.
                    selectTile(index);
                }
                break;
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
                // The bottom-right 64 x 32 area is the Skip button: step 1 with index 32767 closes
                // the dialog at once.
                if (UiHelper.isInside(x, y, s_boardAreaWidth - 64, s_boardAreaHeight - 32, 64, 32)) {
                    UiHelper.playClick();
                    m_dialogStep = 1;
                    m_messageIndex = 32767;
                    break;
                }

                // A press anywhere else moves to the next message.
                if (m_dialogStep != 0) {
                    m_dialogStep = 1;
                    UiHelper.playClick();
                }
                break;
            case 9:
                m_activeMenu.onPress(x, y);
                break;
            default:
                // Other states ignore board presses; only the pause strip works.
                checkPauseKey(x);
                break;
        }

    }

    @Override
    public final void onEvent(int eventId, Object source, Object extra) {
        // Event 100 comes from a board sprite finishing; cell, set in the constructor, names
        // its cell.
        if (eventId == 100) {
            Creature sprite = (Creature)source;
            this.m_board[sprite.cell] = 0;
            // States 5 and 7 wait for this count to reach 0.
            this.m_pendingAnimations--;
        } else {
            // Pause menu buttons: 1 resume, 2 restart, 3 options with a return to this screen, 4
            // quit to level select in puzzle mode or the main menu in timed mode.
            switch(((View)source).getTag()) {
                case 1:
                    this.resumeGame();
                    break;
                case 2:
                    // The menu is closed before restarting; the reload sets m_state afresh.
                    this.m_activeMenu = null;
                    this.restartLevel();
                    break;
                case 3:
                    OptionsMenu.instance.nextScreen = this;
                    GameMain.instance.switchScreen(OptionsMenu.instance);
                    break;
                case 4:
                    if (this.m_gameMode == 0) {
                        GameMain.instance.switchScreen(LevelSelect.instance);
                        break;
                    }
                    GameMain.instance.switchScreen(MainMenu.instance);
                    break;
                default:
                    break;
            }

            UiHelper.playClick();
        }

    }

    /**
     * Writes progress only when m_hasSavedState is set; loadState reads the same fields in the
     * same order. Cells are written one byte each, and loadState treats each byte as a tile value.
     */
    public final void saveState(ByteStream rms) {
        rms.writeBool(m_hasSavedState);
        if (m_hasSavedState) {
            rms.writeByte(m_levelIndex);
            rms.writeInt(m_hintsUsed);
            rms.writeInt(m_score);
            rms.writeByte(m_boardWidth);
            rms.writeByte(m_boardHeight);

            for(int boardY = 0; boardY < m_boardHeight; ++boardY) {
                for(int boardX = 0; boardX < m_boardWidth; ++boardX) {
                    rms.writeByte(m_board[(boardY << 3) + boardX]);
                }
            }

            // Group masks and unlock bits follow the group count.
            int groupCount = m_groupNames.length;
            rms.writeByte(groupCount);

            for(int i = 0; i < groupCount; ++i) {
                rms.writeInt(m_groupMasks[i]);
                rms.writeInt(m_groupUnlocks[i]);
            }
        }

    }

    @Override
    public final void load(ByteReader data) {
        m_gameMode = data.readByte();
        int groupCount = data.readShort();
        m_groupNames = new String[groupCount];
        m_groupColumns = new byte[groupCount];
        m_groupStarts = new short[groupCount + 1];
        m_requiredCounts = new byte[groupCount + 1];
        int cumulativeStart = 0;

        // Example with sizes 10 and 12: starts become 0 and 10, and 22 is stored after the loop as
        // the total.
        for(int i = 0; i < groupCount; ++i) {
            m_groupNames[i] = Platform.encodeName(data.readString());
            m_groupColumns[i] = (byte)data.readByte();
            int groupSize = data.readByte();
            m_groupStarts[i] = (short)cumulativeStart;
            m_requiredCounts[i] = (byte)data.readByte();
            cumulativeStart += groupSize;
        }

        m_groupStarts[groupCount] = (short)cumulativeStart;
        // One extra entry in masks and unlocks lets checkSolution and loadState write the entry
        // after the last group.
        m_groupMasks = new int[groupCount + 1];
        groupCount++;
        m_groupUnlocks = new int[groupCount];
        // Group 0 starts with bit 0 set; completed levels add higher bits.
        m_groupUnlocks[0] = 1;

        int levelCount = data.readShort();
        m_boardImageIds = new short[levelCount];
        m_sequenceIds = new short[levelCount];
        m_tileFrameIds = new short[levelCount];
        m_targetValues = new byte[levelCount];
        m_boardLayouts = new byte[levelCount][];
        m_levelMessages = new String[levelCount][];

        for(int i = 0; i < levelCount; ++i) {
            m_boardImageIds[i] = (short)data.readShort();
            m_sequenceIds[i] = (short)data.readShort();
            m_tileFrameIds[i] = (short)data.readShort();
            m_targetValues[i] = (byte)data.readByte();
            m_boardLayouts[i] = data.readBytes();
            m_levelMessages[i] = encodeAll(data.readStrings());

            String[] messages = m_levelMessages[i];
            for(int j = 0; j < messages.length; ++j) {
                // A '|' in a level message becomes a line break.
                messages[j] = messages[j].replace('|', '\n');
            }
        }

        int tickLevelCount = data.readShort();
        m_tickBoardImageIds = new short[tickLevelCount];
        m_tickSequenceIds = new short[tickLevelCount];
        m_tickTileFrameIds = new short[tickLevelCount];
        m_tickTargets = new byte[tickLevelCount];
        m_tickTimes = new byte[tickLevelCount];
        m_patternCounts = new byte[tickLevelCount];
        m_patternMixed = new byte[tickLevelCount];
        m_patternDifficulty = new byte[tickLevelCount];
        m_tickLevelEnds = new short[tickLevelCount];
        int cumulativeStartTick = 0;

        for(int i = 0; i < tickLevelCount; ++i) {
            m_tickBoardImageIds[i] = (short)data.readShort();
            m_tickSequenceIds[i] = (short)data.readShort();
            m_tickTileFrameIds[i] = (short)data.readShort();
            m_tickTargets[i] = (byte)data.readByte();
            m_tickTimes[i] = (byte)data.readByte();
            m_patternCounts[i] = (byte)data.readByte();
            m_patternMixed[i] = (byte)data.readByte();
            m_patternDifficulty[i] = (byte)data.readByte();

            // Each timed group adds its level count to a running total. Example: counts 3 and 4
            // give ends 3 and 7.
            cumulativeStartTick += data.readByte();
            m_tickLevelEnds[i] = (short)cumulativeStartTick;
        }

    }

    @Override
    public final void update() {
        if (m_state != 9) {
            ++m_frameCounter;

            while (true) {
                switch(m_state) {
                    case 1:
                        // After a removal, a sound plays 15 ticks later if the board is still in
                        // play.
                        if (m_frameCounter == m_hintDeadline) {
                            UiHelper.playRandomSound(143, 3);
                        }
                        // Timed mode: running out of time ends the run with a random line showing
                        // the level index and score.
                        if (m_gameMode == 1) {
                            --this.m_timeLeft;
                            if (this.m_timeLeft < 0) {
                                this.m_timeLeft = 0;
                                this.m_state = 8;
                                String ticksText = RandomUtil.pickAny(((TextTable)TypeRegistry.getComponent(159)).lines).toString();
                                ticksText = StringUtil.replace(ticksText, "$1", String.valueOf(m_levelIndex));
                                ticksText = StringUtil.replace(ticksText, "$2", String.valueOf(m_score));

                                this.showMessage(ticksText);
                            }
                        }
                        break;
                    case 2:
                        // Waits for the star bar to finish filling, then flags the picks for
                        // removal and starts their hit animations, staggered by pick order.
                        if (this.m_barProgress == this.m_currentSum << 16) {
                            UiHelper.playRandomSound(126, 4);
                            this.m_stateTimer = 0;
                            this.m_state = 4;

                            for(int i = 0; i < this.m_selectedCount; ++i) {
                                int idx = this.m_selectedCells[i];
                                // Keeps only the value plus 0x400, dropping the pick and candidate
                                // bits; event 100 later empties the cell.
                                this.m_board[idx] = (this.m_board[idx] & 255) | 1024;
                                this.m_boardSprites[idx].startHit(i << 1);
                            }

                            this.m_pendingAnimations += this.m_selectedCount;
                            continue;
                        }
                        break;
                    case 3:
                        m_stateTimer++;
                        // After 30 intro ticks the appearing flags are cleared and the level
                        // messages are shown, in puzzle mode only while m_hintsUsed is 0 and in
                        // timed mode only on level 0.
                        if (this.m_stateTimer >= 30) {

                            for(int r = 0; r < this.m_boardHeight; ++r) {
                                for(int col = 0; col < this.m_boardWidth; ++col) {
                                    this.m_board[(r << 3) + col] &= ~512;
                                }
                            }

                            this.m_state = 10;
                            this.m_dialogStep = 0;
                            if (m_gameMode == 0) {
                                String[] messages = m_levelMessages[m_levelIndex];
                                if (messages.length > 0 && m_hintsUsed == 0) {
                                    showMessages(messages);
                                }
                            }
                            else if (this.m_levelIndex == 0 && m_hintsUsed == 0) {
                                showMessages(((TextTable) TypeRegistry.getComponent(158)).lines);
                            }

                            // With no dialog, play starts this tick; otherwise state 10 waits for
                            // it to close.
                            if (m_dialogStep == 0) {
                                checkSolution();
                            }
                            continue;
                        }
                        break;
                    case 4:
                        this.m_stateTimer++;
                        // A 4-tick pause lets the removal begin before the board is rechecked; the
                        // picks are dropped, but the cells stay flagged until their animations
                        // end.
                        if (this.m_stateTimer >= 4) {
                            this.m_stateTimer = 0;
                            this.m_filledCount -= this.m_selectedCount;
                            this.m_currentSum = 0;
                            this.m_selectedCount = 0;
                            this.m_hintDeadline = this.m_frameCounter + 15;
                            checkSolution();
                            continue;
                        }
                        break;
                    case 5:
                        // Waits for the clear message and all removal animations.
                        if (this.m_dialogStep == 0 && this.m_pendingAnimations <= 0) {
                            if (this.m_gameMode == 1) {
                                // The last entry is the total number of timed levels; reaching it
                                // ends the run.
                                int maxLevel = this.m_tickLevelEnds[this.m_tickLevelEnds.length - 1];
                                if (this.m_levelIndex + 1 >= maxLevel) {
                                    this.m_dialogStep = 0;
                                    this.m_state = 8;
                                    continue;
                                }

                                this.m_hintsUsed = 0;
                                this.m_levelIndex++;
                                int prev = this.m_timeLeft;
                                this.loadLevel();
                                // Time left carries into the next level, capped at 7200 ticks (240
                                // seconds). Example: 300 left plus a new 620 gives 920.
                                this.m_timeLeft = Math.min(prev + m_timeLeft, 7200);
                                this.m_initialTime = this.m_timeLeft;
                                continue;
                            }

                            // Puzzle mode saves progress and returns to level select.
                            GameMain.saveState();
                            this.m_state = 0;
                            GameMain.instance.switchScreen(LevelSelect.instance);
                            continue;
                        }
                        break;
                    case 6:
                        // Unsolvable board: once its message closes, every remaining tile is
                        // flagged for removal with a death animation, and state 7 restarts the
                        // level when all have finished.
                        if (this.m_dialogStep == 0) {
                            int killed = 0;

                            for(int r = 0; r < this.m_boardHeight; ++r) {
                                for(int col = 0; col < this.m_boardWidth; ++col) {
                                    int idx = (r << 3) + col;
                                    if (isSelectable(this.m_board[idx])) {
                                        this.m_board[idx] = (this.m_board[idx] & 255) | 1024;
                                        this.m_boardSprites[idx].startDeath(0);
                                        ++killed;
                                    }
                                }
                            }

                            this.m_pendingAnimations += killed;
                            this.m_state = 7;
                        }
                        break;
                    case 7:
                        if (this.m_pendingAnimations <= 0) {
                            this.restartLevel();
                        }
                        break;
                    case 8:
                        if (this.m_dialogStep == 0) {
                            // The run is over, so progress is no longer saved.
                            this.m_hasSavedState = false;
                            this.m_state = 0;
                            // Timed mode records the score and shows the leaderboard only when
                            // online; otherwise, and in puzzle mode, the main menu follows.
                            if (this.m_gameMode == 1) {
                                LeaderboardScreen.instance.returnScreen = MainMenu.instance;
                                LeaderboardScreen.instance.recordScore(0, this.m_score);
                                if (Platform.isNetworkConnected()) {
                                    GameMain.instance.switchScreen(LeaderboardScreen.instance);
                                    break;
                                }
                            }

                            GameMain.instance.switchScreen(MainMenu.instance);
                        }
                        break;
                    case 10:
                        if (this.m_dialogStep == 0) {
                            this.checkSolution();
                            continue;
                        }
                        break;
                    case 11:
                        // Tutorial: phase 0 shows table 157 after 10 ticks; phase 1 waits for the
                        // dialog to start closing, phase 3 fades to white over 50 ticks, and phase
                        // 2 fades back with the board drawn before handing over to state 3.
                        this.m_phaseTicks++;
                        switch(this.m_tutorialPhase) {
                            case 0:
                                if (this.m_phaseTicks >= 10) {
                                    this.m_tutorialPhase = 1;
                                    this.showMessages(((TextTable)TypeRegistry.getComponent(157)).lines);
                                }
                                break;
                            case 1:
                                break;
                            case 2:
                                if (this.m_phaseTicks >= 50) {
                                    this.m_state = 3;
                                }
                                return;
                            case 3:
                                if (this.m_phaseTicks >= 50) {
                                    this.m_phaseTicks = 0;
                                    this.m_tutorialPhase = 2;
                                    this.m_dialogStep = 0;
                                }
                                return;
                            default:
                                return;
                        }

                        // Reached only from phases 0 and 1; step 6 means the last message was
                        // dismissed.
                        if (this.m_dialogStep == 6) {
                            this.m_hud.reset();
                            this.m_phaseTicks = 0;
                            this.m_tutorialPhase = 3;
                        }
                        return;
                    default:
                        break;
                }

                // Only sprites of non-empty cells are updated.
                for(int r = 0; r < this.m_boardHeight; ++r) {
                    for(int col = 0; col < this.m_boardWidth; ++col) {
                        int idx = (r << 3) + col;
                        if ((this.m_board[idx] & 255) != 0) {
                            this.m_boardSprites[idx].update();
                        }
                    }
                }
                return;
            }
        }

    }

    @Override
    public final void onPointerUp(int x, int y) {
    }

    /**
     * Restores a saved run: loadLevel builds the level normally, then the saved bytes replace the
     * board and the group progress. load must have run so the group arrays exist.
     */
    public final void loadState(ByteStream rms) {
        m_hasSavedState = rms.readBool();
        if (m_hasSavedState) {
            this.m_levelIndex = rms.readByte();
            this.m_hintsUsed = rms.readInt();
            this.m_score = rms.readInt();
            this.loadLevel();
            // The saved size overrides the one loadLevel set, while the offsets computed there
            // stay.
            this.m_boardWidth = rms.readByte();
            this.m_boardHeight = rms.readByte();
            this.m_filledCount = 0;

            for(int r = 0; r < this.m_boardHeight; ++r) {
                for(int col = 0; col < this.m_boardWidth; ++col) {
                    int idx = (r << 3) + col;
                    int val = rms.readByte();
                    if (val != 0) {
                        ++this.m_filledCount;
                        this.m_board[idx] = val | 512;
                        int frame = s_tileFrames[val];
                        Creature sprite = this.m_boardSprites[idx];
                        sprite.spawn(frame, this.m_hintsUsed);
                        sprite.startFade(RandomUtil.nextInRange(10, 20));
                    } else {
                        this.m_board[idx] = 0;
                    }
                }
            }

            int groupCount = rms.readByte();
            for(int i = 0; i < groupCount; ++i) {
                this.m_groupMasks[i] = rms.readInt();
                this.m_groupUnlocks[i] = rms.readInt();
            }

            // Unlocks are recomputed from the masks, so a group that met its required count is
            // fully open whatever its saved unlock entry held.
            for(int i = 0; i < groupCount; ++i) {
                if (QuadRenderer.bitCount(this.m_groupMasks[i]) >= this.m_requiredCounts[i]) {
                    this.m_groupUnlocks[i + 1] = -1;
                }
            }
        }

    }

    @Override
    public final void draw() {
        if (m_state == 11) {

            this.drawBackground();
            if (this.m_tutorialPhase == 2) {
                this.drawStars();
                this.drawTiles();
            }

            GlRenderer renderer = GlRenderer.instance;
            Sprite.applyBlend(renderer, 0);
            this.drawDialog();
            int alpha;
            switch(this.m_tutorialPhase) {
                case 2:
                    this.drawPanel();
                    // Phase 2 lifts a white overlay over 50 ticks; phase 3 lays one down.
                    alpha = RandomUtil.lerp(255, 0, this.m_phaseTicks, 50);
                    break;
                case 3:
                    alpha = RandomUtil.lerp(0, 255, this.m_phaseTicks, 50);
                    break;
                default:
                    alpha = -1;
                    break;
            }

            if (alpha != -1) {
                renderer.setBlend(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                QuadRenderer quads = Platform.getRenderer();
                quads.setArgb(alpha << 24 | 0xffffff);
                quads.fillRect(0, 0, s_boardAreaWidth, s_boardAreaHeight);
            }

        } else {

            this.drawBackground();
            this.drawStars();
            this.drawTiles();
            Sprite.applyBlend(GlRenderer.instance, 0);
            if (this.m_gameMode == 0) {

                this.drawPanel();
            }
            else
            {
                // Timed mode shows a clock whose text is rebuilt only when the whole seconds
                // change, reusing m_lastShownLevel as the cache key.
                int seconds = this.m_timeLeft / 30;
                if (this.m_lastShownLevel != seconds) {
                    this.m_lastShownLevel = seconds;

                    StringUtil.appendClock(this.m_levelTextBuf, seconds);
                    this.m_panelText.appendText(this.m_levelTextBuf, 0);
                    this.m_panelText.setColor(-1);
                }

                this.m_panelText.drawAt(this.m_panelX, this.m_panelY, 9);
            }

            this.drawDialog();
            // The pause menu is drawn last, over its backdrop image.
            if (this.m_activeMenu != null) {
                this.m_menuBackdrop.drawMatrix(UiHelper.backgroundMatrix);
                this.m_activeMenu.draw();
            }

        }

    }

    public final void startLevel(int level) {
        // Starts a puzzle level from scratch with the score and m_hintsUsed at 0.
        this.m_score = 0;
        this.m_hintsUsed = 0;
        this.m_levelIndex = level;
        this.loadLevel();
    }

    @Override
    public final void onPointerMove(int x, int y) {
        // Dragging during play adds tiles: any selectable tile when nothing is picked, otherwise
        // only flagged candidates, so a drag can only follow the line.
        if (m_state == 1 && m_inputActive) {
            int id = tileAt(x, y);
            if (id != -1) {
                int cell = m_board[id];
                if (isSelectable(cell) && (m_selectedCount <= 0 || (cell & 4096) != 0)) {
                    selectTile(id);
                }
            }
        }

    }

    @Override
    public final void onHide() {
        // Feature 2 is switched off on leaving the screen, only when shaking is enabled.
        if (GameMain.isShakingOn(1)) {
            Platform.disableFeature(2);
        }
    }

    @Override
    public final void onSensor(int x, int y) {
        // Counts shakes from successive sensor samples: a delta above 32768 sets a direction bit,
        // two bits make one shake, and six shakes during play restart the level.
        if (GameMain.isShakingOn(1)) {
            int dx = x - this.m_lastSensorX;
            int dy = y - this.m_lastSensorY;
            this.m_lastSensorX = x;
            this.m_lastSensorY = y;

            // More than 15 frames without a new direction drops the half-made shake and the shake
            // count.
            if (this.m_frameCounter - this.m_shakeTime > 15) {
                this.m_shakeBits = 0;
                this.m_shakeCount = 0;
            }

            // One bit per direction of a strong movement; two directions count as one shake.
            int bits = packBit(packBit(packBit(packBit(this.m_shakeBits, 0, dx), 1, -dx), 2, dy), 3, -dy);
            // Example: dx 40000 sets bit 0; a later dx of -80000 sets bit 1, and the two bits
            // count one shake and are cleared.
            if (this.m_shakeBits != bits) {
                this.m_shakeBits = bits;
                this.m_shakeTime = this.m_frameCounter;
                if (QuadRenderer.bitCount(bits) >= 2) {
                    this.m_shakeCount += 1;
                    this.m_shakeBits = 0;
                    if (this.m_shakeCount >= 6 && this.m_state == 1) {
                        this.m_shakeCount = 0;
                        this.restartLevel();
                        UiHelper.playRandomSound(143, 3);
                    }
                }
            }

        }

    }

    @Override
    public final void onEnter() {
        // Feature 2 is switched on on entering the screen, only when shaking is enabled.
        if (GameMain.isShakingOn(1)) {
            Platform.enableFeature(2);
        }
    }

    public final void reset() {
        // Starts a new run at level 0 and forces a fresh timed board; m_initialTime is taken from
        // the new clock.
        this.m_score = 0;
        this.m_hintsUsed = 0;
        this.m_levelIndex = 0;
        this.m_cachedBoardLevel = -1;
        this.loadLevel();
        this.m_initialTime = this.m_timeLeft;
    }

    public GameScreen() {
        // Each sprite learns its cell index and reports to this screen, which onEvent uses to
        // empty that cell when event 100 arrives.
        for (int i = 0; i < this.m_boardSprites.length; ++i) {
            Creature sprite = new Creature();
            sprite.cell = i;
            sprite.attach(this);
            this.m_boardSprites[i] = sprite;
        }
    }
}
