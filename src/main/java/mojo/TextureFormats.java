/*
 * Maps five texture format codes, 0 to 4, to their GL pixel type, format, internal format and bits
 * per pixel. The codes cover alpha, luminance, luminance-alpha, RGB and RGBA, all as unsigned
 * bytes. The getters index parallel static arrays, so codes outside 0..4 throw
 * ArrayIndexOutOfBoundsException. setActiveUnit caches the last unit it sent to GL.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;

public final class TextureFormats
{
  private static int[] types;
  private static int[] formats;
  private static int[] internalFormats;
  private static int[] bits;
  private static int activeUnit;

  static int getBits(int format)
  {
    return bits[format];
  }

  static int getType(int format)
  {
    return types[format];
  }

  static int getFormat(int format)
  {
    return formats[format];
  }

  static int getInternalFormat(int format)
  {
    return internalFormats[format];
  }

  static void setActiveUnit(int unit)
  {
    // A call with the cached unit skips the GL call. The cache starts at 0, so a first call with 0
    // also skips it.
    if (activeUnit != unit)
    {
      activeUnit = unit;
      GlRenderer.gl.glActiveTexture(unit);
    }
  }

  static
  {
    types = new int[5];
    formats = new int[5];
    internalFormats = new int[5];
    bits = new int[5];

    types[0] = GL10.GL_UNSIGNED_BYTE;
    types[1] = GL10.GL_UNSIGNED_BYTE;
    types[2] = GL10.GL_UNSIGNED_BYTE;
    types[3] = GL10.GL_UNSIGNED_BYTE;
    types[4] = GL10.GL_UNSIGNED_BYTE;

    formats[0] = GL10.GL_ALPHA;
    formats[1] = GL10.GL_LUMINANCE;
    formats[2] = GL10.GL_LUMINANCE_ALPHA;
    formats[3] = GL10.GL_RGB;
    formats[4] = GL10.GL_RGBA;

    internalFormats[0] = GL10.GL_ALPHA;
    internalFormats[1] = GL10.GL_LUMINANCE;
    internalFormats[2] = GL10.GL_LUMINANCE_ALPHA;
    internalFormats[3] = GL10.GL_RGB;
    internalFormats[4] = GL10.GL_RGBA;

    // Bits per pixel follow from the channel count: one channel is 8, two are 16, three are 24 and
    // four are 32.
    bits[0] = 8;
    bits[1] = 8;
    bits[2] = 16;
    bits[3] = 24;
    bits[4] = 32;
  }
}
