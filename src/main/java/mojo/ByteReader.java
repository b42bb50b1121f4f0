/*
 * Reads big-endian numbers, booleans, length-prefixed UTF-8 strings, byte arrays, int arrays and
 * string lists from a byte array, advancing one shared cursor. Every read starts where the
 * previous one stopped, so callers must read fields in exactly the order they were written. Array
 * readers take an unsigned two-byte count from readShort, then call the matching single-value
 * reader that many times. readLines instead decodes everything left as text without moving the
 * cursor, and release drops the data once reading is finished.
 */
package mojo;

/**
  Resource file data reader.
*/
public final class ByteReader
{
  /**
   * Zero-count reads return these shared instances rather than allocating, so callers may get the
   * same empty array each time.
   */
  private static final byte[] emptyBytes = new byte[0];
  private static final int[] emptyInts = new int[0];
  private static final String[] emptyStrings = new String[0];

  private byte[] data;
  private int position;

  /**
   * Reading always starts at index 0 of data; offset and length are not stored.
   */
  protected ByteReader(byte[] data, int offset, int length)
  {
    this.data = data;
    position = 0;
  }

  /** Reads the rest of the data as UTF-8 text, one entry per line. */
  public final String[] readLines()
  {
    // The -1 limit keeps trailing empty entries, so "a\nb\n" gives three entries: "a", "b" and "".
    return new String(data, position, data.length - position, java.nio.charset.StandardCharsets.UTF_8).split("\n", -1);
  }

  public final void release()
  {
    // After this, any read dereferences a null array and throws NullPointerException.
    data = null;
  }

  public final void readShorts(short[] dest, int offset, int count)
  {
    for (int i = 0; i < count; i++)
    {
      dest[offset++] = (short)readShort();
    }
  }

  public final boolean readBoolean()
  {
    return readByte() != 0;
  }

  public final int readByte()
  {
    // The byte is sign-extended, so 0xFF returns -1.
    return data[position++];
  }

  public final int readUnsignedByte()
  {
    return data[position++] & 255;
  }

  public final int readShort()
  {
    final int pos = position;
    position += 2;

    // Only the high byte is left signed, so the result is a signed 16-bit value: bytes 0xFF 0xFE
    // give -2. Callers wanting an unsigned count mask with 0xFFFF.
    return (data[pos] << 8) |
      (data[pos + 1] & 255);
  }

  public final int readInt()
  {
    final int pos = position;
    position += 4;

    return (data[pos] << 24) |
      ((data[pos + 1] & 255) << 16) |
      ((data[pos + 2] & 255) << 8) |
      (data[pos + 3] & 255);
  }

  // Unsigned two-byte length followed by UTF-8 bytes (one to three bytes per char).
  public final String readString()
  {
    // The prefix counts bytes, not characters.
    int count = ((data[position] & 255) << 8) | (data[position + 1] & 255);
    position += 2;

    if (count == 0)
    {
      return "";
    }

    int pos = position;
    byte[] bytes = data;
    int end = pos + count;

    int charCount = 0;
    int n = pos;
    // The first pass only counts characters to size the array. A lead byte whose high nibble is 12
    // or 13 starts a two-byte sequence, and 14 starts a three-byte sequence.
    while (n < end)
    {
      int c = bytes[n++];
      switch ((c & 255) >> 4)
      {
        case 12:
        case 13:
        {
          n++;
          charCount++;
          break;
        }
        case 14:
        {
          n += 2;
          charCount++;
          break;
        }
        default:
        {
          charCount++;
          break;
        }
      }
    }

    char[] chars = new char[charCount];
    charCount = 0;

    // The second pass decodes. For example, bytes 0xC3 0xA9 give ((0x03) << 6) | 0x29 = 0xE9.
    while (pos < end)
    {
      int c = bytes[pos++] & 255;
      switch (c >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        {
          chars[charCount++] = (char)c;
          break;
        }
        case 12:
        case 13:
        {
          int c1 = bytes[pos++];
          chars[charCount++] = (char) (((c & 0x1F) << 6) | (c1 & 0x3F));
          break;
        }
        case 14:
        {
          int c2 = bytes[pos++];
          int c3 = bytes[pos++];
          chars[charCount++] = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
          break;
        }
      }
    }

    // The cursor moves past all count bytes.
    position = pos;

    return new String(chars);
  }

  public final byte[] readBytes()
  {
    // An unsigned two-byte length prefix is followed by raw bytes, copied into a new array.
    int length = readShort() & 0xFFFF;
    if (length == 0)
    {
      return emptyBytes;
    }

    byte[] bytes = new byte[length];
    System.arraycopy(data, position, bytes, 0, length);
    position += length;

    return bytes;
  }

  public final int[] readInts()
  {
    int count = readShort() & 0xFFFF;
    if (count == 0)
    {
      return emptyInts;
    }

    int[] values = new int[count];
    for (int i = 0; i < count; i++)
    {
      values[i] = readInt();
    }

    return values;
  }

  /**
   * An unsigned two-byte count is followed by that many length-prefixed strings.
   */
  public final String[] readStrings()
  {
    int count = readShort() & 0xFFFF;
    if (count == 0)
    {
      return emptyStrings;
    }

    String[] values = new String[count];
    for (int i = 0; i < count; i++)
    {
      values[i] = readString();
    }

    return values;
  }
}
