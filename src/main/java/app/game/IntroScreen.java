/*
 * Runs the startup sequence as a state machine driven by update: state 2 holds the first splash
 * for two seconds, state 1 plays a fade, state 3 swaps the splash image and fades it back in,
 * state 4 loads the game data, and state 5 waits before handing over to a new MainMenu. Delays use
 * wall-clock milliseconds measured from lastTime, while fades count update calls in timer. draw
 * paints the splash and, only in state 1, a black overlay whose alpha follows the fade.
 */
package app.game;

import mojo.ByteReader;
import mojo.LoopingSound;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.SpriteSheet;
import mojo.TextWrapper;
import mojo.util.RandomUtil;
import mojo.util.Resources;

public final class IntroScreen
        extends InputListener {
    private int state;
    private int frames;
    private int cycle;
    private int lastTime;
    private LoopingSound music;
    private mojo.Image splash;
    private int fadeFrom;
    private int fadeTo;
    private int fadeFrames;
    private int timer;
    private int nextState;

    public IntroScreen() {
        timer = 1;
    }

    /**
     * A fade always lasts fadeFrames = 10 updates. draw() interpolates the overlay alpha from
     * fadeFrom to fadeTo over that span.
     */
    private void startFade(int from, int to, int duration, int next) {
        state = 1;
        fadeFrom = from;
        fadeTo = to;
        timer = 0;
        fadeFrames = 10;
        nextState = next;
    }

    /**
     * Disposes the previous splash texture before loading the next, so only one is held; the index
     * is looked up through Resources to get the image name.
     */
    private void showSplash(int imageIndex) {
        String image = Resources.getString(imageIndex);
        if (splash != null) {
            splash.dispose();
        }
        splash = Platform.loadBitmapTexture(image);
    }

    @Override
    public final void update() {
        int afterFade;
        // Computed once per call; states 2 and 5 compare it with their millisecond delays.
        int elapsed = (int) Platform.uptimeMillis() - lastTime;
        switch (state) {
            case 1: {
                ++timer;
                // Timer runs from 1 to fadeFrames; the call that pushes it past fadeFrames
                // switches to nextState and runs that state at once, so draw never sees state 1
                // with timer beyond fadeFrames.
                if (timer <= fadeFrames) break;
                state = nextState;
                this.update();
                break;
            }
            case 2: {
                if (elapsed <= 2000) break;
                // Fades the overlay from clear to opaque black; state 3 then swaps the image
                // behind it.
                this.startFade(0, 255, 10, 3);
                break;
            }
            case 3: {
                afterFade = 2;
                ++cycle;
                int imageIndex = 33 + cycle;
                // cycle starts at 0, so the first pass makes it 1 and picks image 36, with state 4
                // as the target after the fade.
                if (cycle > 0) {
                    afterFade = 4;
                    imageIndex = 36;
                }
                this.showSplash(imageIndex);
                this.startFade(255, 0, 10, afterFade);
                ++timer;
                // Restarting lastTime here makes the 4000 ms wait of state 5 count from the image
                // swap, so the fade-in and the loading in state 4 use up part of it.
                lastTime = (int) Platform.uptimeMillis();
                break;
            }
            case 4: {
                // loads all game data while the splash is shown
                new TypeRegistry();
                // Each reader is released right after its data is consumed; the atlases are read
                // before their images are loaded, and the game records come last.
                ByteReader r = Platform.readAsset("atlases");
                SpriteSheet.loadAll(r);
                r.release();
                SpriteSheet.loadImages();
                TextWrapper.initWrappers("fonts");
                mojo.Sprite.loadSprites("sprites");
                r = Platform.readAsset("game");
                TypeRegistry.loadAll(r);
                r.release();
                GameMain.loadState();
                // State 5 is set only after loading returns, so the menu wait is checked from the
                // next update.
                state = 5;
                break;
            }
            case 5: {
                if (elapsed <= 4000) break;
                state = 0;
                // The MainMenu constructor stores itself in MainMenu.instance, which is what
                // switchScreen receives.
                new MainMenu();
                GameMain.instance.switchScreen(MainMenu.instance);
                break;
            }
        }
        ++frames;
    }

    @Override
    public final void draw() {
        QuadRenderer renderer = Platform.getRenderer();
        if (splash != null && !splash.isEmpty()) {
            // -1 sets every ARGB bit, opaque white.
            renderer.setArgb(-1);
            splash.drawAt(0, 0, 0);
        }
        if (state == 1) {
            int viewWidth = Platform.getTargetWidth();
            int viewHeight = Platform.getTargetHeight();
            // The interpolated value is shifted into the alpha byte with zero RGB, giving black at
            // that opacity; with fadeFrom 0 and fadeTo 255 the overlay darkens over the ten
            // updates.
            renderer.setArgb(RandomUtil.lerp(fadeFrom, fadeTo, timer, fadeFrames) << 24);
            renderer.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    @Override
    public final void onHide() {
        if (music != null) {
            music.release();
        }
        splash.dispose();
    }

    @Override
    public final void onEnter() {
        // Entering starts at state 2 with the first splash and stamps lastTime, so the two-second
        // hold counts from here.
        this.state = 2;
        this.showSplash(33);
        // The music is only opened when GameMain.musicVolume is positive. Otherwise it stays null,
        // which onHide checks.
        if (GameMain.musicVolume > 0) {
            this.music = Platform.openSound(0, Resources.getString(1));
            this.music.play();
        }
        this.lastTime = (int) Platform.uptimeMillis();
    }
}
