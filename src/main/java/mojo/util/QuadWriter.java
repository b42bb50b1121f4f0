/*
 * Fills int arrays with quad vertex data, four corners per quad in the order top-left, top-right,
 * bottom-left, bottom-right, with each corner's pair placed size ints after the previous one so
 * other data can sit between. writeQuad and writeFixedQuad write positions, writeScaledQuad and
 * writeImageQuad write texture coordinates from a pixel rectangle, and writeTransformedVertex
 * writes one point through a Matrix.
 */
package mojo.util;

import mojo.FixedMath;
import mojo.Matrix;
import mojo.Image;
import mojo.Texture;

public final class QuadWriter {

  /**
   * Writes the four corners of a quad as (x, y) pairs, each pair {@code size} ints apart.
   */
  public static void writeQuad( int[] out, int offset, int size, int left, int top, int right, int bottom ) {
    // With size 4 and offset 0 the pairs land at 0, 4, 8 and 12, so out needs offset plus three
    // times size plus 2 ints.
    out[ offset ] = left;
    out[ offset + 1 ] = top;
    offset += size;
    out[ offset ] = right;
    out[ offset + 1 ] = top;
    offset += size;
    out[ offset ] = left;
    out[ offset + 1 ] = bottom;
    offset += size;
    out[ offset ] = right;
    out[ offset + 1 ] = bottom;
  }

  public static void writeTransformedVertex( int[] out,
                                             int offset,
                                             int x,
                                             int y,
                                             int translateX,
                                             int translateY,
                                             Matrix mat )
  {
    // rotate and scale
    int baseX0 = FixedMath.mulFixed( mat.m00, x ) + FixedMath.mulFixed( mat.m01, y ) + mat.tx;
    int baseY0 = FixedMath.mulFixed( mat.m10, x ) + FixedMath.mulFixed( mat.m11, y ) + mat.ty;
    // apply translation
    out[ offset ] = baseX0 + translateX;
    out[ offset + 1 ] = baseY0 + translateY;
  }

  public static void writeImageQuad( int[] out,
                                     int offset,
                                     int size,
                                     Image image,
                                     int left,
                                     int top,
                                     int right,
                                     int bottom )
  {
    // The image offset moves only the origin; right and bottom pass through as the rectangle's
    // width and height.
    Texture texture = image.getTexture();
    writeScaledQuad( out,
                     offset,
                     size,
                     texture,
                     left + image.getOffsetX(),
                     top + image.getOffsetY(),
                     right,
                     bottom );
  }

  public static void writeScaledQuad( int[] out,
                                      int offset,
                                      int size,
                                      Texture texture,
                                      int left,
                                      int top,
                                      int right,
                                      int bottom )
  {
    // right and bottom are width and height here, so the far corner is left plus right. Each value
    // is shifted into 16.16 before divFixed, so pixel values past 32767 overflow int.
    int texWidth = texture.getTextureWidth();
    int texHeight = texture.getTextureHeight();
    int uv0X = FixedMath.divFixed( left << 16, texWidth << 16 );
    int uv0Y = FixedMath.divFixed( top << 16, texHeight << 16 );
    int uv1X = FixedMath.divFixed( ( left + right ) << 16, texWidth << 16 );
    int uv1Y = FixedMath.divFixed( ( top + bottom ) << 16, texHeight << 16 );
    // Corners follow writeQuad's order, with u taken from uv0X or uv1X and v from uv0Y or uv1Y.
    out[ offset ] = uv0X;
    out[ offset + 1 ] = uv0Y;
    offset += size;
    out[ offset ] = uv1X;
    out[ offset + 1 ] = uv0Y;
    offset += size;
    out[ offset ] = uv0X;
    out[ offset + 1 ] = uv1Y;
    offset += size;
    out[ offset ] = uv1X;
    out[ offset + 1 ] = uv1Y;
  }

  /**
   * Write an aabb as fixed point quad.
   */
  public static void writeFixedQuad( int[] out, int offset, int size, int left, int top, int right, int bottom ) {
    // Shifts corners into 16.16, so 3 becomes 0x30000; corners are size ints apart.
    writeQuad( out, offset, size, left << 16, top << 16, right << 16, bottom << 16 );
  }
}
