/*
 * A level-select button that draws a numbered label over a ring image, with a press dispatching
 * event 0 to the attached listener. setState picks the ring, label colour and visibility, and draw
 * renders them each frame. When the button is highlighted, a glow image rotates and pulses over
 * the ring, driven by a frame counter kept per instance.
 */
package app.game;

import mojo.Bounds;
import mojo.FixedMath;
import mojo.InterpolatedCurve;
import mojo.Matrix;
import mojo.Image;
import mojo.TextWrapper;
import mojo.TextWriter;
import mojo.layout.View;
import mojo.util.Resources;

public final class LevelButton extends View {
   /**
    * Shared by every button; draw overwrites its rotation before each use.
    */
   private static Matrix glowMatrix;
   private int labelColor;
   private Image ring;
   /**
    * Rises once per draw and drives both the glow brightness and the glow rotation.
    */
   private int pulse;
   private boolean highlighted;
   private int chapterStart;
   private int slot;
   private String label;
   private TextWriter labelView;

   public LevelButton(final int chapterStart, final int slot) {
      super();
      this.setVisible(true);
      this.chapterStart = chapterStart;
      this.slot = slot;
      // Shows chapterStart + slot + 1; chapterStart 2, slot 0 shows 3.
      this.label = String.valueOf(chapterStart + slot + 1);
      (this.labelView = TextWrapper.getWrapper(1).newRenderer()).appendString(this.label, 0);
   }

   @Override
   public final void onPress(final int x, final int y) {
      this.dispatch(0, null);
   }

   @Override
   public final void measure(final Bounds bounds, final int n, final int n2) {
      // Writes 60 into both fields whatever the inputs; draw centres at bounds plus 30.
      bounds.left = 60;
      bounds.top = 60;
   }

   public final void setState(final boolean highlighted, final boolean complete, final boolean enabled) {
      this.highlighted = highlighted;
      // Grey when disabled and white when enabled. Complete overrides both with black.
      this.labelColor = -8355712;
      if (enabled) {
         this.labelColor = -1;
      }
      int imageBase = 3;
      if (complete) {
         imageBase = 9;
         this.labelColor = -16777216;
      }
      this.labelView.setColor(this.labelColor);
      // Image id is 3..7 normally, or 9..13 when complete, cycling with chapterStart + slot.
      this.ring = Resources.getImage(imageBase + (this.chapterStart + this.slot) % 5);
      this.setVisible(enabled);
   }

   @Override
   public final void draw() {
      ++this.pulse;
      final int centerX = this.bounds.left + 30;
      final int centerY = this.bounds.top + 30;
      if (this.highlighted) {
         this.ring.drawAt(centerX, centerY, 48);
         final InterpolatedCurve interpolatedCurve = (InterpolatedCurve)TypeRegistry.get(147);
         // The curve sample is 16.16 fixed point, so 65536 maps to 255 and 32768 maps to 127.
         final int glow = interpolatedCurve.evaluateScratch(this.pulse % interpolatedCurve.getLastKey())[0] * 255 / 65536;
         // The angle advances by one whole unit per frame in 16.16 and wraps every 360 frames, so
         // frame 400 gives 40 << 16.
         final int angle = this.pulse % 360 << 16;
         LevelButton.glowMatrix.setRotation(FixedMath.angleToFixed(angle));
         final Image image = Resources.getImage(8);
         // The same level goes into all four bytes, so alpha and grey brightness move together.
         image.setColor(glow | (glow << 16 | glow << 8 | glow << 24));
         image.drawTransformed(centerX, centerY, 48, LevelButton.glowMatrix);
         this.labelView.drawAt(centerX, centerY, 48);
      }
      else {
         this.ring.drawAt(centerX, centerY, 48);
         this.labelView.drawAt(centerX, centerY, 48);
      }
   }

   static {
      LevelButton.glowMatrix = new Matrix();
   }
}
