/*
 * Draws lines, filled rectangles and textured sprites through GlRenderer. Each draw writes corner
 * data into one 16-int array in 16.16 fixed point. It uploads that data to one dynamic vertex
 * buffer, loads the identity transform, sets texture state and issues a single draw call. Because
 * the array and buffer are reused, each draw fully overwrites the previous one's data. Static
 * helpers build image sub-regions and perform bit tricks.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import mojo.util.QuadWriter;

/**
  Sprite rendering.
*/
public class QuadRenderer
{
  private GlRenderer gl;
  private Matrix transform;
  private Matrix savedTransform;
  private int[] vertices;
  private GlBuffer vertexBuffer;

  /**
   * 16 ints hold four vertices of x, y, u, v, so the GL buffer is 64 bytes.
   */
  protected QuadRenderer(GlRenderer gl)
  {
    new Matrix();
    this.transform = new Matrix();
    this.savedTransform = new Matrix();
    this.gl = gl;

    vertices = new int[16];
    vertexBuffer = gl.createVertexBuffer(vertices.length * 4, GL11.GL_DYNAMIC_DRAW);
  }

  /**
   * Leaves gl, the matrices and the buffers unset; only the protected constructor prepares an
   * instance for drawing.
   */
  public QuadRenderer()
  {
  }

  /**
   * The region shares the parent's texture, and its offsets are relative to the parent's offsets.
   */
  public static Image offsetRegion(Image image, int x, int y, int width, int height)
  {
    Image region = new Image();
    region.offsetX = image.offsetX + x;
    region.offsetY = image.offsetY + y;
    region.width = width;
    region.height = height;
    region.texture = image.texture;
    return region;
  }

  /**
   * Rounds up to a power of two by smearing the highest set bit down. 100 becomes 99, then 127,
   * then 128. Exact powers return themselves, and 0 returns 0.
   */
  public static int nextPowerOfTwo(int value)
  {
    value--;
    value |= value >> 16;
    value |= value >> 8;
    value |= value >> 4;
    value |= value >> 2;
    value |= value >> 1;
    return value + 1;
  }

  /**
   * Parallel bit count. The final mask of 63 suffices because the count is at most 32.
   */
  public static int bitCount(int i)
  {
    i = i - ((i >>> 1) & 0x55555555);
    i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
    i = (i + (i >>> 4)) & 0x0f0f0f0f;
    i = i + (i >>> 8);
    i = i + (i >>> 16);
    return i & 63;
  }

  public static int trailingZeros(int i)
  {
    // i & -i isolates the lowest set bit, and subtracting 1 leaves a mask of the zeros below it.
    // For 12 that is 4, then 3, giving 2. For 0 the result is 32.
    return bitCount((i & -i) - 1);
  }

  public final void setColor(int color)
  {
    // OR-ing 0xFF000000 forces full opacity, while setArgb keeps the caller's alpha.
    gl.setColor(-16777216 | color);
  }

  // Draws a single line; coordinates are 16.16 fixed point, shifted to pixel centres.
  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    final int mid = 1 << 15;
    x1 = (x1 << 16) + mid;
    y1 = (y1 << 16) + mid;

    x2 = (x2 << 16) + mid;
    y2 = (y2 << 16) + mid;

    vertices[0] = x1;
    vertices[1] = y1;
    vertices[2] = x2;
    vertices[3] = y2;

    // Four ints are two x, y vertices, one per line end.
    vertexBuffer.uploadInts(vertices, 0, 0, 4);
    gl.setTexture(0, null);
    gl.loadIdentity();
    gl.bindArrayBuffer(vertexBuffer, 0, VertexLayout.POSITION_ONLY);
    gl.drawArrays(GL10.GL_LINES, 0, 2);
  }

  public final void drawSprite(Image sprite, int srcX, int srcY, int width, int height, int anchor, int x, int y, int span)
  {
    final Matrix transform = savedTransform;

    // Anchor bits: 0x10 centres horizontally, 2 aligns right, 0x20 centres vertically, 8 aligns
    // bottom.
    int anchorX = 0;
    if ((anchor & 0x10) != 0)
    {
      // A 30-pixel-wide sprite gets anchorX = -15, so it spans 15 pixels either side of x.
      anchorX = -(width >> 1);
    }
    else if ((anchor & 2) != 0)
    {
      anchorX = -width;
    }

    int anchorY;
    if ((anchor & 0x20) != 0)
    {
      anchorY = -(height >> 1);
    }
    else if ((anchor & 8) != 0)
    {
      anchorY = -height;
    }
    else
    {
      anchorY = 0;
    }

    // Corners are converted to 16.16 before the destination offset is added.
    int x1 = anchorX << 16;
    int y1 = anchorY << 16;
    int x2 = (anchorX + width) << 16;
    int y2 = (anchorY + height) << 16;

    int dx = (x + 0) << 16;
    int dy = (y + 0) << 16;

    {
      if (transform != savedTransform)
      {
        QuadWriter.writeTransformedVertex(vertices, 0, x1, y1, dx, dy, transform);
        QuadWriter.writeTransformedVertex(vertices, 4, x2, y1, dx, dy, transform);
        QuadWriter.writeTransformedVertex(vertices, 8, x1, y2, dx, dy, transform);
        QuadWriter.writeTransformedVertex(vertices, 12, x2, y2, dx, dy, transform);
      }
      else
      {
        // Writes the axis-aligned corners, already moved to (x, y), at a stride of 4 ints.
        QuadWriter.writeQuad(vertices, 0, 4, x1 + dx, y1 + dy, x2 + dx, y2 + dy);
      }

      // Offset 2 with a step of 4 interleaves with the positions written at offset 0. The 16-int
      // upload and the POSITION_TEX_COORD layout below read that interleaving.
      QuadWriter.writeImageQuad(vertices, 2, 4, sprite, srcX, srcY, width, height);

      gl.loadIdentity();
      gl.setTexture(0, sprite.texture);
      gl.setTexEnv(0, TexEnvMode.MODULATE);

      vertexBuffer.uploadInts(vertices, 0, 0, 16);
      gl.bindArrayBuffer(vertexBuffer, 0, VertexLayout.POSITION_TEX_COORD);
      // Four vertices in the order top-left, top-right, bottom-left, bottom-right form the two
      // triangles of the strip.
      gl.drawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
  }

  public final void setArgb(int argb)
  {
    gl.setColor(argb);
  }

  public final void fillRect(int x, int y, int width, int height)
  {
    // width and height are reused to hold the right and bottom edges before the shift. With x = 10
    // and width = 20, the right edge is 30 << 16.
    height += y;
    y <<= 16;
    height <<= 16;
    width += x;
    x <<= 16;
    width <<= 16;

    vertices[0] = x;
    vertices[1] = y;
    vertices[2] = width;
    vertices[3] = y;
    vertices[4] = x;
    vertices[5] = height;
    vertices[6] = width;
    vertices[7] = height;

    vertexBuffer.uploadInts(vertices, 0, 0, 8);
    gl.setTexture(0, null);
    gl.loadIdentity();
    gl.bindArrayBuffer(vertexBuffer, 0, VertexLayout.POSITION_ONLY);
    gl.drawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
  }
}
