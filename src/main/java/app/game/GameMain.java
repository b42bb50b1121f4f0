/*
 * Game entry point that forwards the platform's input, draw and update callbacks to whichever
 * InputListener is current, and changes screens through one shared TransitionScreen. switchScreen
 * makes the transition current. When it reports a finished fade through onEvent, the old screen is
 * hidden and the pending one is entered and faded in, and then that target becomes current.
 * Settings and progress live in three platform files: file 1 holds the two volumes read in init,
 * file 0 holds settings and game state, and file 2 holds leaderboard scores through
 * LeaderboardScreen. loadState must run before saveState or pause write files 0 and 2, because the
 * loaded flag gates both.
 */
package app.game;

import mojo.DefaultCallbacks;
import mojo.GlRenderer;
import mojo.Matrix;
import mojo.Platform;
import mojo.util.ByteStream;

public final class GameMain extends DefaultCallbacks {
  static GameMain instance;
  static int frameCount;
  private static ByteStream saveBuffer;
  static int musicVolume, soundVolume, flags;
  private static boolean loaded;
  private TransitionScreen transition;
  /**
   * currentScreen receives the callbacks; during a change it is the transition, previousScreen is
   * the screen fading out and pendingScreen the one to show next.
   */
  private InputListener currentScreen, previousScreen, pendingScreen;

  /**
   * Does nothing when the screen is already current. Otherwise control passes to the transition
   * until onEvent completes the change. On the first switch there is no previous screen, so the
   * new screen is entered at once and only fades in.
   */
  public final void switchScreen(InputListener screen) {
    if (currentScreen != screen) {
      previousScreen = currentScreen;
      pendingScreen = screen;
      currentScreen = transition;
      if (previousScreen != null) {
        // Make previous screen transition away
        transition.drawUnder = true;
        transition.start(previousScreen, 0x00, 0xff, 13);
      } else {
        // Make current screen transition in
        pendingScreen.onEnter();
        transition.drawUnder = true;
        transition.start(pendingScreen, 240, 0x00, 13);
      }
    }
  }

  @Override
  public final void init() {
    instance = this;
    musicVolume = 100;
    soundVolume = 100;
    // File 1 holds musicVolume and soundVolume as single bytes, written in pause(), so values must fit a
    // signed byte.
    byte [] data = Platform.loadBytes(1);
    // A missing file keeps both volumes at 100 and leaves the platform volumes untouched.
    if (data != null) {
      musicVolume = data[0];
      soundVolume = data[1];
      Platform.setVolume(0, musicVolume);
      Platform.setVolume(1, soundVolume);
    }

    UiHelper.backgroundMatrix = new Matrix();
    UiHelper.backgroundMatrix.setScale(131328);
    Sprite.applyBlend(GlRenderer.instance, 0);
    transition = new TransitionScreen();
    // Attaching lets the transition report completion to onEvent, which drives the second half of
    // switchScreen.
    transition.attach(this);
    currentScreen = new IntroScreen();
    currentScreen.onEnter();
  }

  @Override
  public final void onPointerDown(int x, int y) {
    currentScreen.onPointerDown(x, y);
  }

  @Override
  public final void onPointerUp(int x, int y) {
    currentScreen.onPointerUp(x, y);
  }

  @Override
  public final void onSensor(int x, int y, int z) {
    currentScreen.onSensor(x, y);
  }

  @Override
  public final void onKeyDown(int i) {
    // Key 20 exits the game and is not passed to the screen.
    if (i == 20) {
      Platform.exit();
    } else {
      currentScreen.onKeyDown(i);
    }
  }

  @Override
  public final void onKeyUp(int i) {
    currentScreen.onKeyUp(i);
  }

  @Override
  public final void draw() {
    currentScreen.draw();
  }

  @Override
  public final void update() {
    currentScreen.update();
    // Counted after the screen's update, so during update a screen sees the number of frames
    // completed before this one.
    frameCount++;
  }

  @Override
  public final void onPointerMove(int x, int y) {
    currentScreen.onPointerMove(x, y);
  }

  public static boolean isShakingOn(int id) {
    // id is ignored; bit 0 of flags turns shaking on or off.
    return (flags & 1) != 0;
  }

  /**
   * Does nothing until loadState has run, so defaults never overwrite a file 0 that has not been
   * read yet. Fields are written in the exact order loadState reads them, so adding a field means
   * changing both and keeping marker 1 in step with the version check there.
   */
  static void saveState() {
    if (loaded) {
      if (saveBuffer == null) {
        // The 256-byte buffer is created once and reset on each save.
        saveBuffer = new ByteStream(256);
      }
      ByteStream dst = saveBuffer;
      dst.reset();
      dst.writeMarker(1);
      dst.writeByte(musicVolume);
      dst.writeByte(soundVolume);
      dst.writeByte(flags);
      dst.writeInt(GameScreen.s_sessionFlagA);
      dst.writeInt(GameScreen.s_sessionOwner);
      dst.writeInt(GameScreen.s_sessionFlagB);
      ((GameScreen)TypeRegistry.getComponent(146)).saveState(dst);
      Platform.writeFile(0, dst.getData());
    }
  }

  static void loadState() {
    loaded = true;
    LeaderboardScreen.loadScores();

    musicVolume = 100;
    soundVolume = 100;
    // Defaults used when file 0 is missing or its version is not 1: full volumes and flags 3,
    // whose bit 0 turns shaking on.
    flags = 3;
    byte [] src = Platform.loadBytes(0);
    if (src != null) {
      ByteStream buf = new ByteStream();
      buf.wrap(src, 0, src.length);
      // Any version other than 1 leaves the defaults in place and skips the game state entirely.
      int version = buf.readShort();
      if (version == 1) {
        musicVolume = buf.readByte();
        soundVolume = buf.readByte();
        flags = buf.readByte();
        Platform.setVolume(0, musicVolume);
        Platform.setVolume(1, soundVolume);
        GameScreen.s_sessionFlagA = buf.readInt();
        GameScreen.s_sessionOwner = buf.readInt();
        GameScreen.s_sessionFlagB = buf.readInt();
        ((GameScreen)TypeRegistry.getComponent(146)).loadState(buf);
      }
    }
  }

  @Override
  public final void pause() {
    saveState();
    // The scale is also saved to file 1 so init() can apply it before loadState runs.
    byte [] dat = new byte [] { (byte) musicVolume, (byte) soundVolume };
    Platform.writeFile(1, dat);
    // Like saveState, only after loadState read file 2, so an unsent best score is not lost.
    if (loaded) {
      LeaderboardScreen.saveScores();
    }
  }

  @Override
  public final void onEvent(int kind, Object source, Object response) {
    // Kind 1 from the transition means a fade has finished; events from other sources are ignored
    // here.
    if (source == transition && kind == 1) {
      InputListener target = transition.target;
      // If the finished fade was the outgoing one, the second half starts: the new screen is
      // entered and faded in from 0xff to 0. A later kind 1 event with that screen as target makes
      // it current.
      if (target == previousScreen) {
        // Only executed upon transitioning away from the previous screen
        previousScreen.onHide();
        if (pendingScreen != null) {
          pendingScreen.onEnter();
          transition.drawUnder = true;
          transition.start(pendingScreen, 0xff, 0x00, 13);
        } else {
          // With nothing pending, the game is left without a current screen.
          currentScreen = null;
        }
      } else {
        currentScreen = target;
      }
    }
  }
}
