/*
 * Lays out the main menu's mode buttons and two icon items, routes each view event by its tag to
 * another screen, and plays or releases the menu music according to GameMain.musicVolume.
 * loadAssets creates the about, options, level select and leaderboard screens the menu switches
 * to, and tag 7 builds a share post from story progress.
 */
package app.game;

import mojo.Bounds;
import mojo.FontBank;
import mojo.LoopingSound;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.TextBuilder;
import mojo.TextWrapper;
import mojo.facebook.FacebookDialog;
import mojo.layout.Container;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.util.Resources;
import mojo.util.StringUtil;

public final class MainMenu extends MenuScreen {
    static MainMenu instance;
    private LoopingSound music;
    private RootGroup panel;
    private LevelSelect levelSelect;
    private InfoScene aboutScreen;
    private FacebookDialog shareClient;

    @Override
    public final void onEvent(int eventId, Object source, Object data) {
        int completeCount = 0;
        // The click plays before dispatch, for every tag.
        UiHelper.playClick();
        switch (((View) source).getTag()) {
            case 1: {
                GameScreen gameScreen = (GameScreen) TypeRegistry.getComponent(146);
                // A saved story session goes to level select; otherwise the story is reset and
                // started at once.
                if (gameScreen.m_hasSavedState) {
                    GameMain.instance.switchScreen(this.levelSelect);
                    break;
                }
                gameScreen.reset();
                GameMain.instance.switchScreen(gameScreen);
                break;
            }
            case 2: {
                GameScreen survivalScreen = (GameScreen) TypeRegistry.getComponent(149);
                // Survival resumes a saved session and resets only when there is none.
                if (!survivalScreen.m_hasSavedState) {
                    survivalScreen.reset();
                }
                GameMain.instance.switchScreen(survivalScreen);
                break;
            }
            case 3: {
                // Options and leaderboard are told to return to this menu.
                OptionsMenu.instance.nextScreen = this;
                GameMain.instance.switchScreen(OptionsMenu.instance);
                break;
            }
            case 4: {
                GameMain.instance.switchScreen(this.aboutScreen);
                break;
            }
            case 5: {
                LeaderboardScreen.instance.returnScreen = this;
                GameMain.instance.switchScreen(LeaderboardScreen.instance);
                break;
            }
            case 6: {
                GameMain.instance.switchScreen(PageScene.instance);
                break;
            }
            case 7: {
                // The share dialog is created on first use and kept.
                if (shareClient == null) {
                    shareClient = new FacebookDialog();
                }
                GameScreen storyScreen = (GameScreen) TypeRegistry.getComponent(146);
                int[] completions = storyScreen.m_groupMasks;
                short[] starts = storyScreen.m_groupStarts;
                int chaptersCount = storyScreen.m_groupNames.length;
                // The trailing chapter start is the total level count.
                int totalLevels = starts[starts.length - 1];
                for (int chapter = 0; chapter < chaptersCount; ++chapter) {
                    int mask = completions[chapter];
                    completeCount += QuadRenderer.bitCount(mask);
                }
                TextTable captions = (TextTable) TypeRegistry.getComponent(152);
                TextTable descs = (TextTable) TypeRegistry.getComponent(151);
                TextTable wishes = (TextTable) TypeRegistry.getComponent(150);
                String caption = captions.asText();
                String actor = "{*actor*}";
                caption = StringUtil.replace(caption, "$1", actor);
                // description picked by the share of completed levels
                int descBase = (descs.lines.length - 1) * completeCount;
                int descIndex = descBase / totalLevels;
                String desc = descs.lines[descIndex];
                // $1 and $2 in the chosen line become the completed and total counts.
                desc = StringUtil.replace(desc, "$1", String.valueOf(completeCount));
                desc = StringUtil.replace(desc, "$2", String.valueOf(totalLevels));
                // A wish line is added only when at least one level is done.
                if (completeCount > 0) {
                    String wish = wishes.asText();
                    TextBuilder sb = new TextBuilder();
                    sb.append(desc);
                    sb.appendChar(' ');
                    sb.append(wish);
                    desc = sb.toString();
                }
                String imageLink = "http://app.studio.example/icon_64.png";
                String appLink = "http://www.studio.example/game/";
                // The attachment is a JSON object built by string concatenation, with a caption, a
                // description and one image entry linking to the app page.
                TextBuilder json = new TextBuilder();
                json.append("{");
                json.append("\"caption\":\"").append(caption).append("\"");
                json.append(",\"description\":\"").append(desc).append("\"");
                json.append(",\"media\":[{\"type\":\"image\",\"src\":\"").append(imageLink).append("\"");
                json.append(",\"href\":\"").append(appLink).append("\"}]");
                json.append("}");
                String attachment = json.toString();
                shareClient.share(attachment);
                break;
            }
        }
    }

    @Override
    protected final void layoutItems(RootGroup view, Container container) {
        TextWrapper typeface = FontBank.fontAt(8);
        // Buttons appear as story, survival, options, hiscore, about, and their tags 1, 2, 3, 5, 4
        // match the onEvent cases.
        container.addChild(UiHelper.createButton(this, 1, Platform.encodeName("STORY"), typeface, -1, 0));
        container.addChild(UiHelper.createButton(this, 2, Platform.encodeName("SURVIVAL"), typeface, -1, 0));
        container.addChild(UiHelper.createButton(this, 3, Platform.encodeName("OPTIONS"), typeface, -1, 0));
        container.addChild(UiHelper.createButton(this, 5, Platform.encodeName("HISCORE"), typeface, -1, 0));
        container.addChild(UiHelper.createButton(this, 4, Platform.encodeName("ABOUT"), typeface, -1, 0));
    }

    @Override
    protected final void onLayoutHook(RootGroup view, Container container) {
        // Tag 7 triggers sharing and tag 6 opens PageScene.
        View shareItem = this.addMenuItem(container, null, Resources.getImage(2));
        shareItem.setTag(7);
        shareItem.attach(this);
        shareItem = this.addSecondaryItem(container, null, Resources.getImage(15));
        // Removes the right padding so the second item sits against the right edge.
        shareItem.getLayoutParams().paddingRight = 0;
        shareItem.setTag(6);
        shareItem.attach(this);
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        this.setScene(this.panel);
    }

    @Override
    protected final void loadAssets() {
        // About is registry component 0 and returns to this menu.
        super.loadAssets();
        aboutScreen = (InfoScene) TypeRegistry.getComponent(0);
        aboutScreen.nextScreen = this;
        new OptionsMenu();
        panel = this.buildScene(0);
        levelSelect = new LevelSelect();
        new LeaderboardScreen();
        // Music is opened and set looping here, then updateMusic decides whether it plays.
        music = Platform.openSound(0, Resources.getString(0));
        music.resetVolume(100);
        music.setLooping(true);
        this.updateMusic();
    }

    @Override
    protected final Bounds createBackdrop() {
        Bounds area = new Bounds();
        // 70 percent of the screen wide, centered, with 10 pixels above and below; on 480 by 320
        // that is x 72, width 336, height 300.
        int backdropWidth = screenWidth * 70 / 100;
        int backdropX = (screenWidth - backdropWidth) / 2;
        area.set(backdropX, 10, backdropWidth, screenHeight - 10 - 10);
        return area;
    }

    public final void updateMusic() {
        // music stays null until loadAssets runs.
        if (music != null) {
            // Music follows GameMain.musicVolume > 0, the same test IntroScreen uses for its music.
            boolean enabled = GameMain.musicVolume > 0;
            if (enabled) {
                music.play();
            } else {
                music.release();
            }
        }
    }

    public MainMenu() {
        instance = this;
    }
}
