package mojo;

/**
 * Parallel tables indexed by format 0..4. bits is per pixel, so dividing by 8 gives bytes per
 * pixel: 1, 1, 2, 3, 4.
 */
public final class TextureFormats
{
  private static int[] types;
  private static int[] formats;
  private static int[] internalFormats;
  private static int[] bits;
  private static int activeUnit;

  static int getBits(int i)
  {
    return bits[i];
  }

  static int getType(int i)
  {
    return types[i];
  }

  static int getFormat(int i)
  {
    return formats[i];
  }

  static int getInternalFormat(int i)
  {
    return internalFormats[i];
  }

  static void setActiveUnit(int i)
  {
    // Caches the unit to skip redundant GL calls. Callers pass the GL unit constant itself, not a
    // 0-based index. A glActiveTexture call made elsewhere leaves this cache stale.
    if (activeUnit != i)
    {
      activeUnit = i;
      GlRenderer.gl.glActiveTexture(i);
    }
  }

  static
  {
    types = new int[5];
    formats = new int[5];
    internalFormats = new int[5];
    bits = new int[5];

    types[0] = 5121;
    types[1] = 5121;
    types[2] = 5121;
    types[3] = 5121;
    types[4] = 5121;

    formats[0] = 6406;
    formats[1] = 6409;
    formats[2] = 6410;
    formats[3] = 6407;
    formats[4] = 6408;

    internalFormats[0] = 6406;
    internalFormats[1] = 6409;
    internalFormats[2] = 6410;
    internalFormats[3] = 6407;
    internalFormats[4] = 6408;

    bits[0] = 8;
    bits[1] = 8;
    bits[2] = 16;
    bits[3] = 24;
    bits[4] = 32;
  }
}
