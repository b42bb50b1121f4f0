/*
 * Plays a loaded curve onto one sprite. load reads the target, the curve, a loop count, a speed
 * and a mode from data. advance then maps an elapsed tick count to a place on the curve and writes
 * the evaluated values into the sprite. The tick is scaled by speed, clamped to the end of the
 * last loop and wrapped into one curve length before it is evaluated, so load must run before
 * advance.
 */
package app.game;

import mojo.BaseLoader;
import mojo.ByteReader;
import mojo.FixedMath;
import mojo.InterpolatedCurve;

/**
 * Drives one sprite property (scale, rotation, position or alpha) from a curve over time.
 */
public final class AnimationTrack extends BaseLoader {
  private Sprite target;
  private InterpolatedCurve curve;
  private int loops, speed, mode;
  
  /**
   * Every track shares this array and each advance overwrites it, so results are used at once and
   * calls must stay on one thread.
   */
  private static final int [] tmp = new int [4];
  
  public final void advance(int tick) {
    int limit = curve.getLastKey();
    // loops is the loop count and 0 loops forever. Example: limit 60 and loops 2 clamp at 119,
    // which wraps to 59 and holds the last key.
    int end = loops > 0 ? limit * loops - 1 : Integer.MAX_VALUE;
    // speed is 8.8 fixed point, where 256 is normal speed.
    tick = speed * tick >> 8;
    // Example: speed 384 turns tick 100 into 150 before this clamp.
    tick = Math.min(tick, end);
    tick %= limit;

    int [] result = tmp;
    switch (mode) {
      case 0:
        // Scale
        curve.evaluate(tick, result);
        target.setScale(result[0], result[1]);
        break;
        
      case 1:
        // Rotation
        curve.evaluate(tick, result);
        target.setRotation(FixedMath.angleToFixed(result[0]));
        break;
        
      case 2:
        // Translation
        curve.evaluate(tick, result);
        target.setPosition(result[0], result[1]);
        break;
        
      case 3:
        curve.evaluate(tick, result);
        target.setAlpha(result[0]);
        break;
        
      case 4:
        curve.evaluate(tick, result);
        target.setAlpha(result[0]);
        break;
    }
  }

  @Override
  public final void load(ByteReader data) {
    // Fields are read in stream order: target id, curve id, loop byte, speed int, mode byte.
    // Existing data depends on that order.
    target = (Sprite) TypeRegistry.getComponent(data.readShort());
    curve = (InterpolatedCurve) TypeRegistry.get(data.readShort());
    loops = data.readByte();
    speed = data.readInt();
    // Converts 16.16 to 8.8, e.g. 0x18000 (1.5) becomes 384.
    speed = (speed * 256) >> 16;
    mode = data.readByte();
  }
}
