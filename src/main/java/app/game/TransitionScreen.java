/*
 * Fades between screens. Each draw shows the target and then a full-screen black overlay whose
 * alpha is interpolated on each update. Once past the last frame, it dispatches event 1 with the
 * target.
 */
package app.game;

import javax.microedition.khronos.opengles.GL10;

import mojo.GlRenderer;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.util.RandomUtil;

public final class TransitionScreen extends InputListener {
   InputListener target;
   /**
    * When set, the target keeps updating during the fade; the target is drawn either way.
    */
   boolean drawUnder;
   private int startAlpha;
   private int endAlpha;
   private int length;
   private int frame;
   private int alpha;

   /**
    * alpha runs from startAlpha to endAlpha over frames 0..13.
    */
   public final void start(final InputListener target, final int startAlpha, final int endAlpha, final int frames) {
      this.target = target;
      this.startAlpha = startAlpha;
      this.endAlpha = endAlpha;
      this.frame = 0;
      this.length = 13;
      this.alpha = startAlpha;
   }

   @Override
   public final void update() {
      // Frames 0 through 13 each set alpha, 14 updates in all, before the first dispatch.
      if (this.frame > this.length) {
         this.length = 0;
         this.dispatch(1, this.target);
      }
      else {
         if (this.drawUnder) {
            this.target.update();
         }
         this.alpha = RandomUtil.lerp(this.startAlpha, this.endAlpha, this.frame, this.length);
         ++this.frame;
      }
   }

   @Override
   public final void draw() {
      this.target.draw();
      final int displayX = Platform.getTargetWidth();
      final int displayY = Platform.getTargetHeight();
      // Full-screen overlay with the current fade alpha.
      GlRenderer.instance.setBlend(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      final QuadRenderer renderer = Platform.getRenderer();
      // Only the top byte is set, so the overlay is black with alpha as its opacity; alpha must
      // stay within 0..255 to fit that byte.
      renderer.setArgb(this.alpha << 24);
      renderer.fillRect(0, 0, displayX, displayY);
   }
}
