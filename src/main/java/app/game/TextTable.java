/*
 * Holds lines of text read from the game data, turning each '|' into a line break; asText returns
 * one line picked at random.
 */
package app.game;

import mojo.ByteReader;
import mojo.util.RandomUtil;

public final class TextTable
        extends GameLayer {
    String[] lines;

    @Override
    public final void load(ByteReader r) {
        this.lines = this.encodeAll(r.readStrings());
        for (int i = 0; i < this.lines.length; ++i) {
            String line = this.lines[i];
            line = line.replace('|', '\n');
            this.lines[i] = line;
        }
    }

    public final String asText() {
        return RandomUtil.pickAny(this.lines).toString();
    }
}
