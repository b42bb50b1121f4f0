/*
 * Loads a single-frame sprite element from a byte stream and draws it tinted and blended under a
 * parent matrix. load must run before render, because render uses the sprite, blend mode and
 * transform that load sets.
 */
package app.game;

import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.Matrix;

public final class Bubble extends Sprite
{
   private mojo.Sprite sprite;
   private int blendMode;

   @Override
   public final void load(final ByteReader reader) {
      // Offsets are read as shorts and shifted into 16.16 fixed point, so a stored 3 becomes
      // 196608.
      this.offsetX = reader.readShort() << 16;
      this.offsetY = reader.readShort() << 16;
      this.scaleY = (this.scaleX = reader.readInt());
      this.tint = reader.readInt();
      this.sprite = mojo.Sprite.get(reader.readShort());
      this.blendMode = reader.readByte();
      this.setPosition(0, 0);
   }

   @Override
   public final void render(final Matrix matrix) {
      if (this.visible && this.alpha != 0) {
         Sprite.applyBlend(GlRenderer.instance, blendMode);
         // The low 24 bits of tint are the RGB colour and alpha goes in the top byte.
         final int color = tint & 0xFFFFFF | alpha << 24;
         worldMatrix.multiply(matrix, localMatrix);
         this.sprite.setColor(color);
         this.sprite.setFrameIndex(0);
         this.sprite.draw(worldMatrix);
      }
   }
}
