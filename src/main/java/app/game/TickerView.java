package app.game;

import mojo.BaseLoader;
import mojo.ByteReader;
import mojo.FixedMath;
import mojo.InterpolatedCurve;

/**
 * Drives one sprite property (scale, rotation, position or alpha) from a curve over time.
 */
public final class TickerView extends BaseLoader {
  private Sprite renderer;
  private InterpolatedCurve tiles;
  private int length, speed, mode;
  
  private static final int [] tmp = new int [4];
  
  public final void advance(int tick) {
    int limit = tiles.getLastKey();
    // length is the loop count and 0 loops forever. Example: limit 60 and length 2 clamp at 119,
    // which wraps to 59 and holds the last key.
    int f = length > 0 ? limit * length - 1 : Integer.MAX_VALUE;
    // speed is 8.8 fixed point, where 256 is normal speed.
    tick = speed * tick >> 8;
    tick = Math.min(tick, f);
    tick %= limit;

    int [] result = tmp;
    switch (mode) {
      case 0:
        // Scale
        tiles.evaluate(tick, result);
        renderer.setScale(result[0], result[1]);
        break;
        
      case 1:
        // Rotation
        tiles.evaluate(tick, result);
        renderer.setFrame(FixedMath.angleToFixed(result[0]));
        break;
        
      case 2:
        // Translation
        tiles.evaluate(tick, result);
        renderer.drawAt(result[0], result[1]);
        break;
        
      case 3:
        tiles.evaluate(tick, result);
        renderer.setAlpha(result[0]);
        break;
        
      case 4:
        tiles.evaluate(tick, result);
        renderer.setAlpha(result[0]);
        break;
    }
  }

  @Override
  public final void load(ByteReader data) {
    renderer = (Sprite) TypeRegistry.getComponent(data.readShort());
    tiles = (InterpolatedCurve) TypeRegistry.get(data.readShort());
    length = data.readByte();
    speed = data.readInt();
    // Converts 16.16 to 8.8, e.g. 0x18000 (1.5) becomes 384.
    speed = (speed * 256) >> 16;
    mode = data.readByte();
  }
}
