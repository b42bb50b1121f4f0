/*
 * Animated spinner drawn from two frames of one sprite: a stepping frame at an orbiting position,
 * then a rotating frame over it. update advances a step counter and a state machine with four
 * states: 0 closed, 1 open, 2 fading in and 3 fading out. Only state 1 moves the position and
 * angle, while states 2 and 3 ramp alpha, which draw applies as the scale. setup must run before
 * update or draw.
 */
package app.game;

import mojo.FixedMath;
import mojo.InterpolatedCurve;
import mojo.Matrix;
import mojo.Sprite;

public final class Spinner extends GameLayer {
   private static InterpolatedCurve wheelTable;
   private static int wheelLength;
   private static InterpolatedCurve orbitTable;
   private static int orbitLength;
   private static final int[] scratch;
   /**
    * Frame offsets climb from 1 up to 5 and back, two steps each, repeating every 16 steps.
    */
   private static final int[] stepPattern;
   private int state;
   private Sprite strip;
   private int step;
   private int alpha;
   private int angle;
   private int originX;
   private int originY;
   private Matrix transform;

   static {
      scratch = new int[4];
      stepPattern = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 2, 2 };
   }

   public Spinner() {
      super();
      this.transform = new Matrix();
   }

   public final void setup(final int x, final int y) {
      this.strip = Sprite.get(35);
      this.step = 0;
      this.state = 1;
      this.alpha = 65536;
      this.originX = 360;
      this.originY = 155;
      // The origin is in pixels and shifted to 16.16, so 360 becomes 23592960.
      this.transform.setTranslation(this.originX << 16, this.originY << 16);
      this.step = 0;
      // The curve tables and their lengths are static, so the latest setup sets them for every
      // spinner.
      Spinner.wheelLength = (Spinner.wheelTable = (InterpolatedCurve)TypeRegistry.get(40)).getLastKey();
      Spinner.orbitLength = (Spinner.orbitTable = (InterpolatedCurve)TypeRegistry.get(39)).getLastKey();
   }

   @Override
   public final void update() {
      ++this.step;
      switch (this.state) {
         case 1: {
            final int[] scratch = Spinner.scratch;
            // The orbit curve gives x and y offsets in 16.16, which are added to the origin; the
            // step wraps at the curve's last key.
            Spinner.orbitTable.evaluate(this.step % Spinner.orbitLength, scratch);
            this.transform.setTranslation(scratch[0] + (this.originX << 16), scratch[1] + (this.originY << 16));
            Spinner.wheelTable.evaluate(this.step % Spinner.wheelLength, scratch);
            this.angle = FixedMath.angleToFixed(scratch[0]);
            break;
         }
         case 2: {
            // Adds 8192 per update, so a fade from 0 reaches 65536 in 8 updates and then reopens.
            this.alpha = Math.min(65536, this.alpha + 8192);
            if (this.alpha == 65536) {
               this.state = 1;
               break;
            }
            break;
         }
         case 3: {
            // Fading out from full also takes 8 updates, after which the spinner reports closed.
            this.alpha = Math.max(0, this.alpha - 8192);
            if (this.alpha == 0) {
               this.state = 0;
               break;
            }
            break;
         }
      }
   }

   @Override
   public final void draw() {
      // At step 4 the pattern offset is 3, so the frame is the first frame plus 2.
      final int n = this.strip.getFirstFrame(1) + Spinner.stepPattern[this.step % Spinner.stepPattern.length] - 1;
      final int frameImage = this.strip.getFirstFrame(0);
      // alpha is applied as the scale, so 32768 draws the spinner at half size.
      this.transform.setScale(this.alpha);
      this.strip.setFrameIndex(n);
      this.strip.draw(this.transform);
      this.transform.setRotationScale(this.angle, this.alpha);
      this.strip.setFrameIndex(frameImage);
      this.strip.draw(this.transform);
   }

   public final boolean isClosed() {
      return this.state == 0;
   }

   public final boolean isOpen() {
      return this.state == 1;
   }

   public final void reset() {
      this.state = 1;
      this.alpha = 65536;
   }

   public final void fadeIn() {
      this.state = 2;
      this.alpha = 0;
   }

   public final void fadeOut() {
      this.state = 3;
   }
}
