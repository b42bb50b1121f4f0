/*
 * Runs one on-screen creature through a small state machine. spawn copies the sprite data that
 * load read into a prototype. Each start method picks a state, a frame range from the current
 * sprite set and a tint, and often sets a negative timer as a start delay. update runs once per
 * tick and, by state, advances the idle wobble and random idle frames, a linear frame run, or a
 * gray fade of the tint. Fades and the hit run end by returning to idle or by dispatching event
 * 100. draw(x, y) renders the chosen frame with the tint and the wobble transform.
 */
package app.game;

import mojo.InterpolatedCurve;
import mojo.Matrix;
import mojo.Sprite;
import mojo.ByteReader;
import mojo.util.RandomUtil;

/**
 * Animated creature. States: 0 idle, 1 fade in, 2 fade out, 3 walk, 4 attack, 5 hit.
 */
public final class Creature extends GameLayer {
  /**
   * These statics are shared by all instances, and each spawn overwrites them.
   */
  private static InterpolatedCurve wobbleCurve;
  private static int wobbleLength;
  private static InterpolatedCurve effectCurve;

  int cell;
  
  private Sprite frames, hitFrames;
  private Sprite currentFrames;
  private int baseColor;
  /**
   * timer counts updates from the start of the current range. A negative value is a delay that
   * update counts up to 0 before the state acts.
   */
  private int timer, frame, variant, idleTimer;
  private int minFrame, maxFrame, frameSpan;
  private int wobbleStep, ticks;
  private int state;
  private int tint = 0xffffffff;

  private Matrix transform = new Matrix();
  
  /**
   * Example: first 4, last 7 and 2 repeats give span 4 and maxFrame 7, so frames 4 to 7 play
   * twice. 0 repeats plays forever. timer -1 makes the next update start at 0.
   */
  private void setFrameRange(int i) {
    int first = currentFrames.getFirstFrame(i);
    int last = currentFrames.getLastFrame(i);
    int reps = currentFrames.getRepeatCount(i);
    int span = last - first + 1;
    int max = reps > 0 ? reps * span - 1 : Integer.MAX_VALUE;
    minFrame = first;
    maxFrame = max;
    frameSpan = span;
    timer = -1;
    frame = minFrame;
  }
  
  private static final int [] scratch = new int [4];
  /**
   * Applies the next wobble scale and, when idleTimer runs out, picks a new idle variant and
   * frame. Because it writes frame, the walk state runs stepLinear after it so the walk frame
   * wins.
   */
  private void stepRandom() {
    int [] t = scratch;
    // Wraps at the curve length. The random start set in spawn keeps instances out of step.
    int index = wobbleStep++ % wobbleLength;
    wobbleCurve.evaluate(index, t);
    transform.setScaleXY(t[0], t[1]);
    
    if (idleTimer-- <= 0) {
      int next = RandomUtil.nextUpTo(3);
      if (next == 3 && variant == 3) {
        // Never pick variant 3 twice in a row
        next = 0;
      }
      variant = next;
      if (variant == 3) {
        // Variant 3 is held for only 7 updates, and the others for a span drawn by
        // nextInRange(100, 300).
        idleTimer = 7;
      } else {
        idleTimer = RandomUtil.nextInRange(100, 300);
      }
      // Idle frame is the first image offset by the variant.
      frame = currentFrames.getFirstFrame(0) + variant;
    }
  }
  
  private void stepLinear() {
    // The clamp holds the last frame of a finite range: span 4 and maxFrame 7 leave it on first+3.
    int time = Math.min(timer, maxFrame);
    // Example: minFrame 4, span 4 and timer 5 give frame 5 % 4 + 4 = 5.
    int p = minFrame;
    frame = time % frameSpan + p;
  }

  /**
   * Starts a brighten from opaque black that ends at white and then calls idle. Scale is reset to
   * 1.0 in 16.16.
   */
  public final void startFade(int delay) {
    state = 1;
    transform.setScale(65536);
    setFrameRange(0);
    // A negative timer delays the fade until update counts it up to 0.
    timer = -delay;
    tint = 0xff000000;
  }

  /**
   * Copies the sprite sets and base color from the prototype registered under the id, then resets
   * every animation field to the idle state.
   */
  public final void spawn(int prototype, int delay) {
    Creature src = (Creature)TypeRegistry.getComponent(prototype);
    frames = src.frames;
    baseColor = src.baseColor;
    hitFrames = src.hitFrames;
    tint = 0xffffffff;
    
    currentFrames = frames;
    timer = 0;
    frame = 0;
    frameSpan = 1;
    variant = 0;
    idleTimer = RandomUtil.nextInRange(20, 100);
    state = 0;
    setFrameRange(0);
    // setFrameRange left timer at -1, so it is reset to start at once.
    timer = 0;
    // These are fetched into statics on every spawn, so all creatures wobble on curve 10 and share
    // effect curve 9.
    wobbleCurve = (InterpolatedCurve) TypeRegistry.get(10);
    wobbleLength = wobbleCurve.getLastKey();
    effectCurve = (InterpolatedCurve) TypeRegistry.get(9);
    ticks = 0;
    wobbleStep = RandomUtil.nextInRange(0, wobbleLength);
  }

  @Override
  public final void load(ByteReader data) {
    // Reads the normal sprite set, the base ARGB color and the hit sprite set, which spawn later
    // copies from this prototype.
    frames = Sprite.get(data.readShort());
    baseColor = data.readInt();
    hitFrames = Sprite.get(data.readShort());
  }

  @Override
  public final void update() {
    // timer advances before the state runs, so the -1 left by setFrameRange becomes 0 on this
    // update.
    ticks++;
    timer++;
    switch (state) {
      case 0:
        stepRandom();
        break;
      case 1:
        stepRandom();
        if (timer >= 0) {
          // Runs once, on the first visible tick of the fade.
          if (timer == 0) {
            UiHelper.playRandomSound(122, 4);
          }
          // The three color channels move together, so the low byte stands for all of them: 0x78
          // plus 8 gives 0x80 and tint 0xff808080.
          int val = tint & 0xff;
          // A step of 8 brightens from 0 to 0xff in 32 updates.
          val = Math.min(val + 8, 0xff);
          tint = 0xff000000 | (val << 16) | (val << 8) | val;
          if (val == 0xff) {
            idle();
          }
        }
        break;
      case 2:
        // Darkens by 8 per update with no wobble. At 0 it calls idle, whose white tint replaces
        // the black, and then dispatches event 100.
        if (timer >= 0) {
          int val = tint & 0xff;
          val = Math.max(val - 8, 0);
          tint = 0xff000000 | (val << 16) | (val << 8) | val;
          if (val == 0) {
            idle();
            dispatch(100, null);
          }
        }
        break;
      case 3:
        stepRandom();
        stepLinear();
        break;
      case 4:
        stepLinear();
        break;
      case 5:
        if (timer >= 0) {
          // After the last hit frame the sprite turns invisible and reports event 100.
          if (timer > maxFrame) {
            tint = 0;
            dispatch(100, null);
          } else {
            stepLinear();
          }
        }
        break;
    }
  }

  public final void startDeath(int delay) {
    state = 2;
    setFrameRange(0);
    timer = -delay;
    tint = 0xffffffff;
  }

  /**
   * Only the translation is set per call, so the wobble or attack scale already stored in
   * transform is kept.
   */
  public final void draw(int x, int y) {
    // Pixels to 16.16 fixed point.
    transform.setTranslation(x << 16, y << 16);
    currentFrames.setColor(tint);
    currentFrames.setFrameIndex(frame);
    currentFrames.draw(transform);
  }

  @Override
  public final void draw() {}

  /**
   * Switches to the hit sprite set, tinted with the base color, at scale 1.0, after delay updates.
   */
  public final void startHit(int delay) {
    state = 5;
    transform.setScale(65536);
    tint = baseColor;
    currentFrames = hitFrames;
    setFrameRange(0);
    timer = -delay;
  }

  public final void idle() {
    state = 0;
    setFrameRange(0);
    tint = 0xffffffff;
  }

  public final void startWalk() {
    state = 3;
    setFrameRange(1);
    tint = 0xffffffff;
  }

  public final void startAttack() {
    state = 4;
    // 0x11000 is 1.0625 in 16.16, which enlarges the creature slightly while it attacks.
    transform.setScale(0x11000);
    setFrameRange(2);
    ticks = 0;
    tint = 0xffffffff;
  }
}
