/*
 * Shows one page of level buttons per chapter and lets the player page between chapters and start
 * a level. loadAssets borrows the chapter tables from the story GameScreen (registry component
 * 146), builds one scene per chapter and picks the first unfinished chapter. refreshSelection sets
 * each button's state and the labels from that chapter's masks, and animateIntro draws the labels
 * and paging arrows. Taps on the two arrow boxes change chapter, and level button events start
 * GameScreen at the matching global level index.
 */
package app.game;

import mojo.FontBank;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.TextWriter;
import mojo.layout.Container;
import mojo.layout.Margins;
import mojo.layout.RootGroup;
import mojo.layout.UnionLayout;
import mojo.layout.View;
import mojo.util.Resources;

public final class LevelSelect
        extends MenuScreen {
    /**
     * Per-chapter bit sets; bit b stands for the chapter's b-th level.
     */
    private static int[] completeMasks;
    private static int[] unlockMasks;
    private static byte[] levelColumns;
    /**
     * Global index of each chapter's first level plus a trailing entry holding the total, so
     * chapter i covers levelStarts[i] up to levelStarts[i + 1].
     */
    private static short[] levelStarts;
    static LevelSelect instance;
    private static String[] levelNames;
    private static RootGroup[] levelNodes;
    /**
     * Indexed by global level number and filled by layoutItems.
     */
    private static LevelButton[] buttons;
    // per box: action id followed by four bounds values
    private static final int[] buttonHitBoxes;
    /**
     * Index of the chapter shown.
     */
    int selected;
    private String statusText;
    private TextWriter nameLabel;
    private TextWriter statusLabel;

    public LevelSelect() {
        instance = this;
    }

    /**
     * Bit i of a chapter's complete and unlock masks belongs to the tile tagged i + 2.
     */
    private void refreshSelection() {
        int completeMask = completeMasks[selected];
        int unlockMask = unlockMasks[selected];
        int chapterStart = levelStarts[selected];
        int chapterEnd = levelStarts[selected + 1];
        // The lowest zero bit of the complete mask is the first unfinished level; with mask 0b0111
        // that is bit 3, so the hint goes to chapterStart + 3.
        int expectedPick = chapterStart + QuadRenderer.trailingZeros(~completeMask);
        for (int tile = chapterStart; tile < chapterEnd; ++tile) {
            LevelButton button = buttons[tile];
            int bit = button.getTag() - 2;
            // The hint shows only when the chapter has at least one unlocked level.
            boolean selectedHint = expectedPick == tile && unlockMask != 0;
            boolean done = (1 << bit & completeMask) != 0;
            boolean unlocked = (1 << bit & unlockMask) != 0;
            button.setState(selectedHint, done, unlocked);
        }
        int doneCount = QuadRenderer.bitCount(completeMask);
        boolean anyUnlocked = QuadRenderer.bitCount(unlockMask) != 0;
        if (!anyUnlocked) {
            this.statusText = Platform.encodeName("Locked");
        } else {
            // Integer percent of completed levels; 3 of 8 done gives 300 / 8 = 37.
            int percent = doneCount * 100 / (chapterEnd - chapterStart);
            this.statusText = Platform.encodeName("Completed") + " " + percent + "%";
        }
        nameLabel.appendString(levelNames[selected], 0);
        statusLabel.appendString(statusText, 0);
    }

    @Override
    public final void onKeyDown(int keyCode) {
        if (keyCode == 19) {
            this.goBack();
        }
    }

    @Override
    public final void onPointerDown(int x, int y) {
        int hitAction = -1;
        int box;
        int p = 0;
        // Each box takes five ints, so the two boxes give n = 2; when none matches, the loop ends
        // with box == n and the tap goes to the superclass.
        int n = buttonHitBoxes.length / 5;
        for (box = 0; box < n; ++box) {
            hitAction = buttonHitBoxes[p++];
            int left = buttonHitBoxes[p++];
            int top = buttonHitBoxes[p++];
            int right = buttonHitBoxes[p++];
            int bottom = buttonHitBoxes[p++];
            if (!UiHelper.isInside(x, y, left, top, right, bottom)) continue;
            break;
        }
        if (box != n) {
            int levelCount = levelNodes.length;
            switch (hitAction) {
                // Action 3 pages back and action 4 pages forward, each stopping at the first or
                // last chapter; labels are refreshed before the scene is swapped.
                case 3: {
                    if (selected > 0) {
                        selected--;
                        this.refreshSelection();
                        this.setScene(levelNodes[selected]);
                    }
                    break;
                }
                case 4: {
                    if (selected < levelCount - 1) {
                        selected++;
                        this.refreshSelection();
                        this.setScene(levelNodes[selected]);
                    }
                    break;
                }
            }
            // The click plays for any box hit, even when paging is blocked at an end.
            UiHelper.playClick();
        } else {
            super.onPointerDown(x, y);
        }
    }

    @Override
    public final void onEvent(int eventId, Object source, Object data) {
        int button = ((View) source).getTag();
        // Tag 1 is the top bar from onLayoutHook and goes back; tags from 2 up are level buttons.
        if (button == 1) {
            this.goBack();
        }
        if (button >= 2) {
            UiHelper.playClick();
            // Tag minus 2 is the slot within the chapter, so adding the chapter start gives the
            // global level; slot 4 in a chapter starting at 10 starts level 14.
            int level = button - 2 + levelStarts[selected];
            GameScreen gameScreen = (GameScreen) TypeRegistry.getComponent(146);
            gameScreen.startLevel(level);
            GameMain.instance.switchScreen(gameScreen);
        }
    }

    @Override
    protected final void layoutItems(RootGroup view, Container container) {
        container.setLayout(new UnionLayout());
        int iconSize = 60;
        // The view tag is read as the chapter index.
        int i = view.getTag();
        int columns = levelColumns[i];
        int index = levelStarts[i];
        int levelCount = levelStarts[i + 1] - index;
        // Rows round up: 10 levels in 4 columns give 3 rows, a 240 by 180 grid centered on the
        // screen, with 2 buttons in the last row.
        int rows = (levelCount + columns - 1) / columns;
        int gridWidth = columns * iconSize;
        int gridHeight = rows * iconSize;
        int slot = 0;
        for (int y = 0; y < rows; ++y) {
            int rowX = (screenWidth - gridWidth) / 2;
            int rowY = (screenHeight - gridHeight) / 2 + y * iconSize;
            for (int column = 0; column < columns; ++column) {
                int levelIndex = index + slot;
                LevelButton button = new LevelButton(index, slot);
                // Slot plus 2 lets onEvent and refreshSelection recover the slot while tag 1 stays
                // with the top bar.
                button.setTag(slot + 2);
                button.setLayoutParams(Margins.FILL);
                button.setBounds(rowX, rowY, iconSize, iconSize);
                button.attach(this);
                buttons[levelIndex] = button;
                container.addChild(button);
                rowX += iconSize;
                // Stops after the chapter's last level, leaving the rest of the final row empty.
                if (++slot != levelCount) continue;
                break;
            }
        }
    }

    @Override
    protected final void onLayoutHook(RootGroup view, Container container) {
        View topBar = this.addMenu(container);
        topBar.setTag(1);
        topBar.attach(this);
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        // Labels and button states are refreshed before the selected chapter's scene is shown.
        refreshSelection();
        setScene(levelNodes[selected]);
    }

    @Override
    protected final void loadAssets() {
        GameScreen gameScreen = (GameScreen) TypeRegistry.getComponent(146);
        int chaptersCount = gameScreen.m_groupNames.length;
        // These are the arrays GameScreen holds, not copies, so progress written into them in
        // place shows on the next refresh.
        LevelSelect.levelNames = gameScreen.m_groupNames;
        LevelSelect.levelColumns = gameScreen.m_groupColumns;
        LevelSelect.levelStarts = gameScreen.m_groupStarts;
        LevelSelect.completeMasks = gameScreen.m_groupMasks;
        LevelSelect.unlockMasks = gameScreen.m_groupUnlocks;
        LevelSelect.levelNodes = new RootGroup[chaptersCount];
        // Sized by the trailing levelStarts entry, the total level count.
        LevelSelect.buttons = new LevelButton[LevelSelect.levelStarts[LevelSelect.levelStarts.length - 1]];
        int i = 0;
        while (i < chaptersCount) {
            LevelSelect.levelNodes[i] = this.buildScene(i);
            ++i;
        }
        // select the first chapter that is not fully completed
        i = 0;
        while (i < chaptersCount) {
            int levelCount = LevelSelect.levelStarts[i + 1] - LevelSelect.levelStarts[i];
            int complete = completeMasks[i];
            // A chapter is full when its mask equals its low levelCount bits; with 5 levels the
            // full mask is 0b11111, and 0b10111 XOR it leaves 0b01000, so that chapter is picked.
            if (((1 << levelCount) - 1 ^ complete) != 0) break;
            ++i;
        }
        // When every chapter is complete the selection falls back to the first.
        if (i >= chaptersCount) {
            i = 0;
        }
        selected = i;
        nameLabel = FontBank.fontAt(8).newRenderer();
        statusLabel = FontBank.fontAt(12).newRenderer();
    }

    @Override
    protected final void animateIntro() {
        super.animateIntro();
        // Name label at the top center, status label just below it with a 4 pixel gap.
        nameLabel.drawAt(screenWidth / 2, 8, 20);
        int progressTop = nameLabel.getHeight() + 4;
        statusLabel.drawAt(screenWidth / 2, progressTop, 20);
        int n = levelNodes.length;
        int progressBottom = statusLabel.getHeight();
        int midY = progressBottom / 2;
        int leftX = 8;
        int paddingY = 8;
        int rightX = screenWidth - 8;
        int largeY = midY += paddingY;
        int standardY = midY;
        // Bit 3 of tick flips every 8 ticks, giving the blink.
        boolean showArrows = (tick & 8) == 0;
        if (selected > 0) {
            // The left arrow shows whenever an earlier chapter exists.
            Resources.getImage(0).drawAt(leftX, largeY, 33);
        }
        // The right arrow needs a later chapter; if the next chapter has any unlocked level the
        // arrow blinks, hidden while showArrows is true.
        if (!(unlockMasks[selected + 1] != 0 & showArrows) && selected < n - 1) {
            Resources.getImage(1).drawAt(rightX, standardY, 34);
        }
    }

    static {
        // Action 3 box at the left edge and action 4 box at x 380, both at the top.
        buttonHitBoxes = new int[]{3, 0, 0, 100, 50, 4, 380, 0, 100, 50};
    }
}
