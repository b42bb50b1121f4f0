/*
 * Hands out power-of-two ranges of offsets with a buddy scheme. get finds the smallest free entry
 * of at least the wanted size, opening a new block of 2^maxBits through onNewBlock when none fits,
 * and splits it down. put returns an entry and merges it with its free buddy, so callers must pass
 * back entries unchanged. urlEncode is a separate static form encoder writing into a TextBuilder.
 */
package mojo.facebook;

import mojo.Platform;
import mojo.QuadRenderer;
import mojo.TextBuilder;

public class Encoder {

    /**
     * Free entries in no order; only the first count slots are live.
     */
    private int[] table;
    private int count;
    private int minBits;
    private int maxBits;
    /**
     * Index of the next block to open; its offsets start at nextBlock * 2^maxBits and must fit in
     * 24 bits.
     */
    private int nextBlock;

    public Encoder() {
    }

    public Encoder(int minSize, int maxSize) {
        table = new int[32];
        minBits = bitsFor(minSize);
        maxBits = bitsFor(maxSize);
    }

    /**
     * Hook called with the new block's index before any of its offsets are handed out; it does
     * nothing here.
     */
    public void onNewBlock(int block) {
    }

    private static int bitsFor(int size) {
        return QuadRenderer.trailingZeros(QuadRenderer.nextPowerOfTwo(size));
    }

    // Entries hold the size in bits in the top byte and the offset in the low 24 bits;
    // a larger free entry is split down to the requested size.
    public int get(int size) {
        int wantBits = Math.max(bitsFor(size), minBits);
        int[] table = this.table;
        int count = this.count;
        int entry = 0;

        // Tries each size from wantBits upward and takes the first free entry of exactly tryBits,
        // so the smallest fitting size wins.
        for (int tryBits = wantBits; ; ++tryBits) {
            if (tryBits > maxBits) {
                onNewBlock(nextBlock);

                entry = (nextBlock++) * (1 << maxBits);
                entry |= maxBits << 24;
                break;
            }

            int i = 0;
            while (true) {
                if (i >= count) {
                    // test next code size
                    break;
                }

                int val = table[i];
                if (tryBits == (val >> 24)) {
                    entry = val;
                    removeAt(i);
                    break;
                }
                ++i;
            }

            if (i >= count) {
                continue;
            }

            break;
        }

        // Splitting keeps the lower half and frees each upper half; e.g. wantBits 5 from a fresh
        // block with maxBits 8 at offset 0 frees (7,128), (6,64) and (5,32), then returns (5,0).
        if (wantBits != (entry >> 24)) {
            int bits = entry >> 24;
            int offset = entry & 0x00FFFFFF;

            while (bits > wantBits) {
                --bits;
                int upperHalf = (1 << bits) + offset;
                addEntry(bits, upperHalf);
            }

            return (bits << 24) | offset;
        }

        return entry;
    }

    private void removeAt(int i) {
        // Swap-with-last removal takes constant time but does not keep table order.
        table[i] = table[count - 1];
        --count;
    }

    // Returns an entry, merging it with its free sibling when there is one
    public void put(int entry) {
        int bits = entry >> 24;
        int offset = entry & 0x00FFFFFF;

        // Buddy offsets differ only in the bit equal to the entry's size; e.g. (5,32) has buddy
        // (5,0), and merging gives (6,0), which is put again to merge further.
        int siblingBit = 1 << bits;
        int sibling = (bits << 24) | (offset ^ siblingBit);

        int[] table = this.table;
        int count = this.count;
        int i;

        for (i = 0; i < count; ++i) {
            if (table[i] == sibling) {
                break;
            }
        }

        if (i == count) {
            addEntry(bits, offset);
        } else {
            removeAt(i);
            entry = ((bits + 1) << 24) | (offset & ~siblingBit);
            put(entry);
        }
    }

    private void addEntry(int bits, int offset) {
        // Doubles capacity when full, so the table grows on demand.
        if (count == table.length) {
            int[] newTable = new int[count * 2];
            Platform.copyInts(table, 0, newTable, 0, count);
            table = newTable;
        }

        int entry = (bits * 0x01000000) | offset;
        table[count++] = entry;
    }

    /**
     * Spaces become '+', letters, digits and - _ . * pass unchanged, other ASCII 1..127 is
     * %-escaped, and every other char is written as UTF-8 bytes: two for 128..2047 and for NUL,
     * three above 2047.
     */
    public static void urlEncode(TextBuilder out, String str) {
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            char ch = str.charAt(i);
            if (ch == ' ') {
                out.appendChar('+');
                continue;
            }
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ||
                    ch == '-' || ch == '_' || ch == '.' || ch == '*') {
                out.appendChar(ch);
                continue;
            }
            if (ch <= 127 && ch > 0) {
                // appendHex writes hex without a leading zero, so TAB needs the '0' to read %09.
                out.appendChar('%');
                if (ch < 16) {
                    out.appendChar('0');
                }
                out.appendHex(ch);
                continue;
            }
            if (ch != 0 && (ch < 128 || ch > 2047)) {
                int b1 = 0xe0 | ((ch >> 12) & 0x0f);
                int b2 = 0x80 | ((ch >> 6) & 0x3f);
                int b3 = 0x80 | (ch & 0x3f);
                out.appendChar('%').appendHex(b1);
                out.appendChar('%').appendHex(b2);
                out.appendChar('%').appendHex(b3);
                continue;
            }

            // Two-byte form; e.g. 0xE9 gives 0xC3 then 0xA9, and NUL gives 0xC0 0x80. Both bytes
            // are at least 0x80, so appendHex always writes two digits.
            int b1 = 0xc0 | ((ch >> 6) & 0x1f);
            int b2 = 0x80 | (ch & 0x3f);
            out.appendChar('%').appendHex(b1);
            out.appendChar('%').appendHex(b2);
        }
    }
    
}
