package mojo;

import mojo.util.QuadWriter;

/**
 * Bitmap font drawn from frames of the "font" sprite sheet. load must run before any measuring
 * or layout, because it builds charOrder and the glyph tables.
 */
public final class BitmapFont extends TextWrapper
{
  /**
   * Scratch quad buffer shared by every font and every call. It grows in steps of 256 ints and
   * never shrinks. Each quad takes 16 ints.
   */
  private static int[] quadBuffer;

  // Character sets present in this font
  private boolean hasDigits;
  private boolean hasAccents;
  private boolean hasUppercase;
  private boolean hasLowercase;

  // The set of custom symbols contained in this font
  private String charset;

  private int ascent;

  private int baseline;

  private int descent;

  private int letterSpacing;

  // How to offset accents relative to canonical glyphs
  private int offsetX;
  private int offsetY;

  // Whether the glyphs are drawn smoothed
  private boolean smooth;

  // Holds two 16-bit values per char: vertical offset and atlas index
  private short[] glyphTable;

  // Lookup for indices within the glyph table
  private String charOrder;

  // Textured quad information for this font's sprite sheet
  private Image image;
  private short[] glyphCoords;

  // Where the accented characters begin, and where the lowercase
  // accented characters begin
  private int plainCount;
  /**
   * plainCount counts the unaccented entries (letters, digits, charset). Accented uppercase
   * entries follow it, and lowercase accented entries start at lowerAccentStart.
   */
  private int lowerAccentStart;

  @Override
  public TextWriter newRenderer()
  {
    return new TextureMesh(this);
  }

  @Override
  public int getHeight()
  {
    // Full line box, e.g. baseline 2 + ascent 10 + descent 3 gives 15.
    return baseline + ascent + descent;
  }

  // Returns the index in charOrder, -1 for a missing char and -2 for a
  // space; accented chars also carry the accent's index in the upper 16 bits
  private int findGlyph(char value, boolean upperOnly)
  {
    if (value == ' ' || value == '\u00A0')
      return -2;

    if (upperOnly)
    {
      // Fonts without lowercase glyphs draw lowercase letters in their
      // uppercase form
      int i = "abcdefghijklmnopqrstuvwxyz".indexOf(value);
      if (i != -1)
        value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i);
      else
      {
        i = ("\u00EB\u00E3\u00F5\u00E4\u00FC\u00F6\u0148\u00E1\u00E9\u00ED"
          + "\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E2\u00EA\u00EE"
          + "\u00F4\u0171\u011B\u0161\u010D\u0159\u0155\u017E\u00FD\u016F"
          + "\u0148\u00F1\u010F\u0165\u013E\u013A\u017A\u015B\u0107\u0144"
          + "\u017C\u00EF\u00E3\u00F5\u00FB").indexOf(value);
        if (i != -1)
        {
          value = ("\u00CB\u00C3\u00D5\u00C4\u00DC\u00D6\u0147\u00C1\u00C9"
            + "\u00CD\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C2\u00CA"
            + "\u00CE\u00D4\u0170\u011A\u0160\u010C\u0158\u0154\u017D\u00DD"
            + "\u016E\u0147\u00D1\u010E\u0164\u013D\u0139\u0179\u015A\u0106"
            + "\u0143\u017B\u00CF\u00C3\u00D5\u00DB").charAt(i);
        }
      }
    }
    
    int index = charOrder.indexOf(value);
    if (index == -1)
      return -1;
    // The accented tables run in parallel. The digit string gives the accent's entry as plainCount
    // plus the digit, and the letter string gives the base glyph. E.g. index plainCount gives base
    // 'E' and accent entry plainCount+4, returned as ((plainCount+4) << 16) | indexOf('E').
    if (index >= plainCount)
    {
      final String accented;
      char unaccented;
      int i;
      if (index < lowerAccentStart)
      {
        i = index - plainCount;
        unaccented = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU".charAt(i);
        accented = "477444200000111116666522220203272210000084776";
      }
      else
      {
        i = index - lowerAccentStart;
        unaccented = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou".charAt(i);
        accented = "477444200000111116666522220203272210000084776";
      }
      
      index = accented.charAt(i) + plainCount - '0';
      index = (index << 16) | charOrder.indexOf(unaccented);
    }
    
    // Accented results are at least 65536, so callers can tell them from plain indices as long as
    // plainCount stays below that.
    return index;
  }

  @Override
  public int measureRange(String text, int offset, int length)
  {
    int extraSpacing = letterSpacing;
    short[] coords = glyphCoords;
    // Uppercase-only fonts fold lowercase input onto their capitals.
    boolean upperOnly = hasUppercase && !hasLowercase;

    int width = 0;
    for (int i = 0; i < length; ++i)
    {
      char value = text.charAt(offset + i);
      int index = findGlyph(value, upperOnly);
      if (index == -1)
        continue;
      if (index == -2)
        width += spaceWidth;
      else
      {
        // Only the base glyph's width counts (low 16 bits). The second short of an entry is an
        // atlas index, times 4 into glyphCoords (x, y, w, h).
        index = glyphTable[(index & 0xFFFF) * 2 + 1] * 4;
        width += coords[index + 2] + extraSpacing;
      }
    }
    
    // Removes the spacing after the last glyph. E.g. widths 5 and 7 with spacing 1 give 5+1+7+1-1
    // = 13. Empty input gives -letterSpacing.
    return width - extraSpacing;
  }

  /**
   * Same rules as measureRange. It must advance the pen exactly as layoutChars does, or centered
   * lines drift.
   */
  @Override
  public int measureChars(char[] text, int offset, int length)
  {
    int extraSpacing = letterSpacing;
    short[] coords = glyphCoords;
    boolean upperOnly = hasUppercase && !hasLowercase;

    int width = 0;
    for (int i = 0; i < length; ++i)
    {
      char value = text[offset + i];
      int index = findGlyph(value, upperOnly);
      if (index == -1)
        continue;
      if (index == -2)
        width += spaceWidth;
      else
      {
        index = glyphTable[(index & 0xFFFF) * 2 + 1] * 4;
        width += coords[index + 2] + extraSpacing;
      }
    }
    
    return width - extraSpacing;
  }

  @Override
  public String wrapText(int width, String text)
  {
    return wrapTextRange(width, text, 0, text.length());
  }

  /**
   * Greedy word wrap. Words are never split, so a word wider than width sits alone on its line.
   */
  @Override
  public String wrapTextRange(int width, String text, int offset, int length)
  {
    String result;
    
    int begin = offset;
    int end = begin + length;
    
    int lineWidth;
    
    char value;
    
    TextBuilder builder;
    
    lineWidth = 0;
    
    builder = new TextBuilder(length);
    for (int i = begin; i < end;)
    {
      value = text.charAt(i);
      // Every char at or below ' ' is whitespace and runs of it collapse. Only '\n' is kept; it
      // forces a break and resets the line width.
      if (value <= ' ')
      {
        if (value == '\n')
        {
          builder.appendChar(value);
          lineWidth = 0;
        }

        ++i;
        continue;
      }
      
      // Advance until next white space
      int k = i + 1;
      for (; k < end; ++k)
      {
        value = text.charAt(k);
        if (value <= ' ')
          break;
      }

      int segmentWidth = measureRange(text, i, k - i);
      // Strict test against width. E.g. width 100, spaceWidth 4, words 30 wide: 0+4+30 fits (34),
      // 34+4+30 fits (68), 68+4+30 = 102 breaks.
      if ((lineWidth + spaceWidth + segmentWidth) < width)
      {
        if (lineWidth > 0)
          builder.appendChar(' ');
        lineWidth += segmentWidth + spaceWidth;
      }
      else
      {
        if (lineWidth > 0)
          builder.appendChar('\n');
        // After a break the width holds just the word, with no spacing.
        lineWidth = segmentWidth;
      }
      
      builder.append(text, i, k);
      i = k;
    }

    result = builder.toString();

    return result;
  }

  /**
   * Builds position and texture quads into quadBuffer and hands them to target with the text's
   * width and height.
   */
  final void layoutChars(
    TextureMesh target,
    char[] text,
    int offset,
    int length,
    int flags
  )
  {
    boolean upperOnly = hasUppercase && !hasLowercase;

    int begin = offset;
    int end = begin + length;
    
    int extraSpacing = letterSpacing;
    
    short[] coords = glyphCoords;

    // The pen starts on the baseline
    int penX = 0, penY = baseline;

    int maxX;
    int minX;
    int lineWidth = 0;

    int quadIndex = 0;

    // Flag 0x10 centers each line horizontally
    if ((flags & (1 << 4)) != 0)
    {
      // Centering measures up to the line end and shifts the pen left by half. E.g. width 41
      // starts the pen at -20.
      lineWidth = findLineEnd(text, offset, end);
      lineWidth = measureChars(text, offset, lineWidth - offset);
      penX -= lineWidth / 2;
    }
    minX = penX;
    maxX = penX;
    
    // Accented chars need two quads, so capacity doubles for accent fonts. E.g. 10 chars give 20
    // quads, 320 ints, rounded up to 512.
    int quadCount = hasAccents ? (length << 1) : length;
    int[] buffer = quadBuffer;
    if (buffer == null || buffer.length < quadCount * 16)
      quadBuffer = (buffer = new int[(quadCount * 16 + 255) & ~255]);

    for (int i = 0;; ++i, ++offset)
    {
      if (i >= length)
        break;

      char value = text[offset];
      if (value == '\n')
      {
        penX = 0;
        // Line advance uses ascent + descent only. The baseline offset applies once, at the start.
        penY += ascent + descent;
        
        if ((flags & (1 << 4)) != 0)
        {
          lineWidth = findLineEnd(text, offset + 1, end);
          lineWidth = measureChars(text, offset + 1, lineWidth - offset - 1);
          penX -= lineWidth / 2;
        }
        
        // Tracks the leftmost pen start so that negative centered positions can be shifted back to
        // zero at the end.
        minX = Math.min(minX, penX);

        continue;
      }
      
      int coord = findGlyph(value, upperOnly);
      if (coord == -1)
        continue;
      
      if (coord == -2)
      {
        penX += spaceWidth;
        continue;
      }
      
      int tableOffset;
      
      // Plain glyph. Accented results from findGlyph never pass this test.
      if (coord < plainCount)
      {
        tableOffset = coord * 2;
        // The first short of an entry is the vertical offset from the pen, added to penY.
        short adjustY = glyphTable[tableOffset];
        short index = glyphTable[tableOffset + 1];
        
        tableOffset = index * 4;
        short sourceX = coords[tableOffset    ];
        short sourceY = coords[tableOffset + 1];
        short sourceW = coords[tableOffset + 2];
        short sourceH = coords[tableOffset + 3];
        
        coord = adjustY + penY;
        
        int destX1 = penX;
        int destY1 = coord;
        int destX2 = destX1 + sourceW;
        int destY2 = destY1 + sourceH;
        
        QuadWriter.writeFixedQuad(buffer, quadIndex, 4, destX1, destY1, destX2, destY2);
        QuadWriter.writeImageQuad(buffer, quadIndex + 2, 4, image, sourceX, sourceY, sourceW, sourceH);
        
        quadIndex += 16;
        maxX = Math.max(maxX, penX + sourceW);
        // Pen advance must match measureChars.
        penX += sourceW + extraSpacing;
      }
      else
      {
        // First layer is the base character
        tableOffset = (coord & 0xFFFF) * 2;
        short adjustY = glyphTable[tableOffset];
        short index = glyphTable[tableOffset + 1];
        
        tableOffset = index * 4;
        short sourceX = coords[tableOffset    ];
        short sourceY = coords[tableOffset + 1];
        short sourceW = coords[tableOffset + 2];
        short sourceH = coords[tableOffset + 3];
        
        int glyphY = penY + adjustY;
        
        int destX1 = penX;
        int destY1 = glyphY;
        int destX2 = destX1 + sourceW;
        int destY2 = destY1 + sourceH;
        
        QuadWriter.writeFixedQuad(buffer, quadIndex, 4, destX1, destY1, destX2, destY2);
        QuadWriter.writeImageQuad(buffer, quadIndex + 2, 4, image, sourceX, sourceY, sourceW, sourceH);
        quadIndex += 16;
        
        // Second layer is always the accent
        tableOffset = (coord >> 16) * 2;
        index = glyphTable[tableOffset + 1];

        tableOffset = index * 4;
        short accentX = coords[tableOffset    ];
        short accentY = coords[tableOffset + 1];
        short accentW = coords[tableOffset + 2];
        short accentH = coords[tableOffset + 3];
        
        // The accent is centered over the base glyph in 16.16 fixed point, so it can land on half
        // pixels. E.g. glyph 9 and accent 4 wide give a 2.5 px offset, 5 << 15.
        destX1 = ((penX + offsetX) << 16) + (((sourceW - accentW) << 15));
        // The accent's bottom edge sits one pixel above the glyph top plus offsetY.
        destY1 = (glyphY + offsetY - accentH - 1) << 16;
        destX2 = destX1 + (accentW << 16);
        destY2 = destY1 + (accentH << 16);
        
        QuadWriter.writeQuad(buffer, quadIndex, 4, destX1, destY1, destX2, destY2);
        QuadWriter.writeImageQuad(buffer, quadIndex + 2, 4, image, accentX, accentY, accentW, accentH);
        quadIndex += 16;
        
        // The accent never widens the line; only the base glyph does.
        maxX = Math.max(maxX, penX + sourceW);
        penX += sourceW + extraSpacing;
      }
    }

    lineWidth = maxX - minX;
    // Total height handed to the mesh: last line's pen plus ascent.
    int height = penY + ascent;

    // Each vertex takes 4 ints with x first, so every fourth int is an x coordinate. Shifting them
    // all makes the leftmost x zero.
    if (minX != 0)
    {
      minX <<= 16;
      for (int j = (quadIndex >> 2), i = 0; i < j; ++i)
        buffer[i * 4] -= minX;
    }
    
    target.smooth = smooth;
    target.setGeometry(image, lineWidth, height, buffer, quadIndex / 16);
  }

  @Override
  public int measureBuffer(TextBuilder text)
  {
    return measureChars(text.chars, 0, text.length);
  }

  /**
   * The read order is the file layout and must stay in this sequence.
   */
  @Override
  public void load(ByteReader stream)
  {
    // Leading string is not used
    stream.readString();
    
    hasDigits = stream.readBoolean();
    hasAccents = stream.readBoolean();
    hasUppercase = stream.readBoolean();
    hasLowercase = stream.readBoolean();
    charset = stream.readString();
    
    ascent = stream.readByte();
    baseline = stream.readByte();
    descent = stream.readByte();
    letterSpacing = stream.readByte();
    spaceWidth = stream.readByte();
    offsetX = stream.readByte();
    offsetY = stream.readByte();
    smooth = stream.readBoolean();
    
    int glyphCount = stream.readShort();
    
    // Two shorts per glyph, in charOrder order.
    glyphTable = new short[glyphCount * 2];
    stream.readShorts(glyphTable, 0, glyphCount * 2);

    // charOrder order: uppercase, lowercase, digits, charset, accented uppercase, accented
    // lowercase. It must match the glyph table entries and the tables in findGlyph.
    TextBuilder order = new TextBuilder();
    if (hasUppercase)
      order.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    if (hasLowercase)
      order.append("abcdefghijklmnopqrstuvwxyz");
    if (hasDigits)
      order.append("0123456789");
    order.append(charset);
    plainCount = order.length;
    
    if (hasAccents)
    {
      if (hasUppercase)
      {
        order.append("\u00CB\u00C3\u00D5\u00C4\u00DC\u00D6\u0147\u00C1\u00C9"
          + "\u00CD\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C2\u00CA"
          + "\u00CE\u00D4\u0170\u011A\u0160\u010C\u0158\u0154\u017D\u00DD"
          + "\u016E\u0147\u00D1\u010E\u0164\u013D\u0139\u0179\u015A\u0106"
          + "\u0143\u017B\u00CF\u00C3\u00D5\u00DB");
      }
      
      // Set even without uppercase accents, so lowercase offsets still start here. Without accents
      // it equals plainCount.
      lowerAccentStart = order.length;
      
      if (hasLowercase)
      {
        order.append("\u00EB\u00E3\u00F5\u00E4\u00FC\u00F6\u0148\u00E1\u00E9"
          + "\u00ED\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E2\u00EA"
          + "\u00EE\u00F4\u0171\u011B\u0161\u010D\u0159\u0155\u017E\u00FD"
          + "\u016F\u0148\u00F1\u010F\u0165\u013E\u013A\u017A\u015B\u0107"
          + "\u0144\u017C\u00EF\u00E3\u00F5\u00FB");
      }
    }
    
    charOrder = order.toString();

    SpriteSheet sheet = SpriteSheet.findByName("font");
    // All glyphs share the texture of the first entry's atlas frame.
    image = sheet.getFrame(glyphTable[1]);
    glyphCoords = sheet.getUvs();
    
    // Also smoothed when the two display size products differ.
    smooth |= (Platform.getDisplayWidth() * Platform.getDisplayHeight())
      != (Platform.getTargetWidth() * Platform.getTargetHeight());
  }
}
