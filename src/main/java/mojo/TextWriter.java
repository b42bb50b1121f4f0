/*
 * Forms the base of text-drawing elements. Every appending overload funnels into the abstract
 * appendChars, so subclasses implement text appending only there, along with sizing, colour and
 * drawing.
 */
package mojo;

public abstract class TextWriter extends Element
{
  public abstract int getWidth();

  public abstract int getHeight();

  public final TextWriter appendString(String value, int format)
  {
    // Strings are copied into TextWrapper's shared buffer and go through appendText.
    return appendText(TextWrapper.toSharedBuffer(value), format);
  }

  public final TextWriter appendText(TextBuilder value, int format)
  {
    // Only the first value.length characters of the builder's array are passed on.
    return appendChars(value.chars, 0, value.length, format);
  }

  public abstract TextWriter appendChars(char[] value, int offset, int count, int format);

  public abstract void drawMatrix(Matrix m);

  public abstract void setColor(int color);

  public abstract void drawAt(int x, int y, int anchor);
}
