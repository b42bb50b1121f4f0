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
   private static Matrix colorPaint;
   private int highlightedColor;
   private Image ring;
   private int pulse;
   private boolean highlighted;
   private int column;
   private int row;
   private String label;
   private TextWriter labelView;

   public LevelButton(final int column, final int row) {
      super();
      this.setVisible(true);
      this.column = column;
      this.row = row;
      // Shows column + row + 1; column 2, row 0 shows 3.
      this.label = String.valueOf(column + row + 1);
      (this.labelView = TextWrapper.getWrapper(1).newRenderer()).appendString(this.label, 0);
   }

   @Override
   public final void onPress(final int n, final int n2) {
      this.dispatch(0, null);
   }

   @Override
   public final void measure(final Bounds bounds, final int n, final int n2) {
      // Reports a fixed 60 x 60 through left and top.
      bounds.left = 60;
      bounds.top = 60;
   }

   public final void setState(final boolean highlighted, final boolean selected, final boolean enabled) {
      this.highlighted = highlighted;
      // Grey when disabled and white when enabled. Selected overrides both with black.
      this.highlightedColor = -8355712;
      if (enabled) {
         this.highlightedColor = -1;
      }
      int n = 3;
      if (selected) {
         n = 9;
         this.highlightedColor = -16777216;
      }
      this.labelView.setColor(this.highlightedColor);
      // Image id is 3..7 normally, or 9..13 when selected, cycling with column + row.
      this.ring = Resources.getImage(n + (this.column + this.row) % 5);
      this.setVisible(enabled);
   }

   @Override
   public final void draw() {
      ++this.pulse;
      // Centre of the 60 px cell.
      final int n = this.bounds.left + 30;
      final int n2 = this.bounds.top + 30;
      if (this.highlighted) {
         this.ring.drawAt(n, n2, 48);
         final InterpolatedCurve interpolatedCurve = (InterpolatedCurve)TypeRegistry.get(147);
         // The 16.16 curve sample is scaled to 0..255. The rotation is pulse mod 360 degrees in
         // 16.16.
         final int n3 = interpolatedCurve.evaluateScratch(this.pulse % interpolatedCurve.getLastKey())[0] * 255 / 65536;
         final int n4 = this.pulse % 360 << 16;
         LevelButton.colorPaint.setRotation(FixedMath.angleToFixed(n4));
         final Image image = Resources.getImage(8);
         // One value fills all four ARGB bytes.
         image.setColor(n3 | (n3 << 16 | n3 << 8 | n3 << 24));
         image.drawTransformed(n, n2, 48, LevelButton.colorPaint);
         this.labelView.drawAt(n, n2, 48);
      }
      else {
         this.ring.drawAt(n, n2, 48);
         this.labelView.drawAt(n, n2, 48);
      }
   }

   static {
      LevelButton.colorPaint = new Matrix();
   }
}
