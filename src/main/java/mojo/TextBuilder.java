/*
 * Keeps chars and a used length in an array that grows on demand; every append goes through
 * ensureCapacity, which copies the used part into a larger array. toString copies the used chars,
 * and toUtf8 sizes and then fills a byte array in two passes.
 */
package mojo;

/**
 * Growable character buffer with UTF-8 export.
 * <p/>
 * Used in place of java.lang.StringBuilder.
 */
public final class TextBuilder {
    char[] chars;
    int length;

    public TextBuilder() {
        this(16);
    }

    public TextBuilder(int capacity) {
        this.chars = new char[capacity];
    }

    public TextBuilder(String text) {
        this.length = text.length();
        this.chars = new char[this.length + 16];
        text.getChars(0, this.length, this.chars, 0);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > this.chars.length) {
            // Grows to twice the old size plus two, or to the requested size if that is bigger: an
            // array of 16 that needs 17 grows to 34.
            char[] grown = new char[Math.max(capacity, (this.chars.length << 1) + 2)];
            Platform.copyChars(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
    }

    public final TextBuilder append(char c) {
        ensureCapacity(this.length + 1);
        this.chars[this.length++] = c;
        return this;
    }

    public final TextBuilder append(Object value) {
        String text = value == null ? "null" : value.toString();
        return this.append(text, 0, text.length());
    }

    public final TextBuilder append(String text, int start, int end) {
        ensureCapacity(this.length + end - start);
        text.getChars(start, end, this.chars, this.length);
        this.length += end - start;
        return this;
    }

    public final TextBuilder appendBoolean(boolean value) {
        this.append(value ? "true" : "false");
        return this;
    }

    public final void reset() {
        this.setLength(0);
    }

    /**
     * Shrinking keeps the array, so a later increase exposes the chars left in it.
     */
    public final void setLength(int length) {
        this.ensureCapacity(length);
        this.length = length;
    }

    public final int length() {
        return this.length;
    }

    public final TextBuilder appendChar(char c) {
        ensureCapacity(this.length + 1);
        this.chars[this.length++] = c;
        return this;
    }

    public final TextBuilder appendHex(int value) {
        NumberWriter.writeHex(this, value, 16);
        return this;
    }

    /** Encodes the contents as modified UTF-8 (a NUL char takes two bytes). */
    public final byte[] toUtf8() {
        int count = this.length;
        int size = 0;
        int i = 0;
        while (i < count) {
            char c = this.chars[i];
            // The first pass counts one byte for 1 to 127, two for NUL and 128 to 2047, and three
            // otherwise; the second pass must sort chars the same way, or the array overflows or
            // is left short.
            if (c > 0 && c <= 127) {
                size++;
            } else if (c == 0 || c >= 128 && c <= 2047) {
                size += 2;
            } else {
                size += 3;
            }

            ++i;
        }

        byte[] bytes = new byte[size];
        int position = 0;
        for (i = 0; i < count; ++i) {
            char c = this.chars[i];
            if (c > 0 && c <= 127) {
                bytes[position++] = (byte)c;
            } else if (c != 0 && (c < 128 || c > 2047)) {
                bytes[position++] = (byte)(c >> 12 & 15 | 224);
                bytes[position++] = (byte)(c >> 6 & 63 | 128);
                bytes[position++] = (byte)(c & 63 | 128);
            } else {
                // é (233) gives 0xC3 then 0xA9.
                bytes[position++] = (byte)(c >> 6 & 31 | 192);
                bytes[position++] = (byte)(c & 63 | 128);
            }
        }

        return bytes;
    }

    @Override
    public final String toString() {
        return new String(this.chars, 0, this.length);
    }
}
