package app.game;

import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.Matrix;

public final class Bubble extends Sprite
{
   private mojo.Sprite vertices;
   private int lifetime;

   @Override
   public final void load(final ByteReader reader) {
      this.offsetX = reader.readShort() << 16;
      this.offsetY = reader.readShort() << 16;
      this.scaleY = (this.scaleX = reader.readInt());
      this.layer = reader.readInt();
      this.vertices = mojo.Sprite.get(reader.readShort());
      this.lifetime = reader.readByte();
      this.drawAt(0, 0);
   }

   @Override
   public final void render(final Matrix matrix) {
      if (this.visible && this.alpha != 0) {
         final GlRenderer instance = GlRenderer.instance;
         Sprite.applyBlend(instance, lifetime);
         // The low 24 bits of layer are the RGB tint and alpha goes in the top byte.
         final int n = layer & 0xFFFFFF | alpha << 24;
         overlay.multiply(matrix, canvas);
         this.vertices.setColor(n);
         this.vertices.setFrameIndex(0);
         this.vertices.draw(overlay);
      }
   }
}
