/*
 * Formats ints as decimal or hexadecimal into a TextBuilder and parses decimal longs, using tables
 * the static initializer fills. Those tables are a 36-character digit set and the powers of ten
 * that fit in int and long. Decimal output first finds the highest power of ten not above the
 * value, then emits one digit per power. Hex output works on the negated value, so
 * Integer.MIN_VALUE needs no special case.
 */
package mojo;

public final class NumberWriter
{
  private static char[] digits = new char[36];
  private static int[] powersInt = new int[10];
  private static long[] powersLong = new long[19];

  private NumberWriter()
  {
  }

  public static long parseLong(String value)
  {
    int length = value.length();

    boolean negative = false;
    int c;
    int i = 0;

    // A leading '-' is skipped and applied at the end. Each following character adds one base-10
    // digit, so "-42" accumulates 4, then 42, and returns -42.
    if (value.charAt(i) == '-')
    {
      c = value.charAt(i + 1);
      i++;
      negative = true;
    }
    else
    {
      c = 0;
    }

    long n = 0;
    while (i < length)
    {
      c = value.charAt(i++);

      n = n * 10 + Character.digit(c, 10);
    }

    return (negative) ? -n : n;
  }

  public static void writeDecimal(TextBuilder b, int value)
  {
    if (value <= 0)
    {
      // Integer.MIN_VALUE has no positive int counterpart, so it is written as a literal.
      if (value == 0x80000000)
      {
        b.append("-2147483648");
        return;
      }
      else if (value == 0)
      {
        b.appendChar('0');
        return;
      }

      value = -value;
      b.appendChar('-');
    }

    // i ends as the digit count. For 507 it stops at 3, because 1000 > 507, and the loop below
    // emits 5, 0 and 7 using 100, 10 and 1.
    int i = 1;
    while (i < 10 && value >= powersInt[i])
    {
      i++;
    }

    while (--i >= 0)
    {
      final int pow = powersInt[i];
      final int n = value / pow;
      value -= (n * pow);
      b.appendChar(digits[n]);
    }
  }

  public static void writeHex(TextBuilder b, int value, int flags)
  {
    // Both signs are brought to non-positive values, since the negative range can hold the
    // magnitude of Integer.MIN_VALUE.
    if (value < 0)
    {
      b.appendChar('-');
    }
    else
    {
      value = -value;
    }

    writeHexDigits(b, value, 16);
  }

  private static void writeHexDigits(TextBuilder b, int value, int radix)
  {
    // Recursion emits higher digits first. -(value % radix) is the digit 0..15, so -255 gives "f"
    // then "f".
    if (value <= -radix)
    {
      writeHexDigits(b, value / radix, radix);
      final int r = -(value % radix);
      b.appendChar(digits[r]);
    }
    else
    {
      b.appendChar(digits[-value]);
    }
  }

  static
  {
    for (int i = 0; i < 10; i++)
    {
      digits[i] = (char)('0' + i);
    }

    for (int i = 10; i < 36; i++)
    {
      digits[i] = (char)('a' + i - 10);
    }

    long n = 1;
    for (int i = 0; i < 19; i++)
    {
      powersLong[i] = n;
      n *= 10;
    }

    int m = 1;
    for (int i = 0; i < 10; i++)
    {
      powersInt[i] = m;
      m *= 10;
    }
  }
}
