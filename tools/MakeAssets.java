// MakeAssets: writes the game's data files and plain placeholder art into src/main/assets:
//   raws (text, one asset name per line), atlases, fonts, sprites, game (binary, big-endian,
//   strings as DataOutputStream.writeUTF = ByteReader.readString), the PNGs and two short WAVs.
// Formats: the readers in src/main/java (mojo.ByteReader, SpriteSheet, TextWrapper, mojo.Sprite,
//   app.game.TypeRegistry and the loaders it creates).
// Run from the repository root:   java tools/MakeAssets.java
import java.awt.*;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Writes every asset the game loads into src/main/assets in one run, overwriting earlier files:
 * main creates the folder, then calls raws, atlases, fonts, sprites, game and the art, and writes
 * two WAVs. Binary files are built in memory by bytes(), which runs a Body lambda against a
 * DataOutputStream over a byte buffer, and save() then writes the result. Frame positions come
 * from imageRect and spriteRect, which both the atlas writer and the painters call, so each
 * frame's rectangle and its picture stay in step. game() fills the shared type and body tables
 * before writing them, so it must run whole.
 */
public class MakeAssets {
    /**
     * This path is resolved against the working directory. save() needs the folder to exist
     * already, which main ensures, while png() also creates subfolders such as ui.
     */
    static final Path OUT = Paths.get("src/main/assets");

    /**
     * Lets a binary section be written as a lambda that may throw IOException, which a plain
     * Consumer could not do.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    /**
     * The DataOutputStream is neither flushed nor closed. It writes straight through to bo with no
     * buffer of its own, so every byte is already in bo when toByteArray runs.
     */
    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.write(new DataOutputStream(bo));
        return bo.toByteArray();
    }
    /**
     * Files.write creates the file or truncates an existing one. Only top-level names are passed
     * here, and their parent is OUT.
     */
    static void save(String name, byte[] data) throws IOException { Files.write(OUT.resolve(name), data); }
    /**
     * A list is a 16-bit count followed by each string in writeUTF form, which is a 16-bit byte
     * length and then modified UTF-8. A call with no strings writes just the count 0, as sheet()
     * and the FontBank use it.
     */
    static void strings(DataOutputStream o, String... s) throws IOException {
        o.writeShort(s.length);
        for (String x : s) o.writeUTF(x);
    }
    /**
     * Same layout as strings(): a 16-bit count, then each value as a big-endian 32-bit int.
     */
    static void ints(DataOutputStream o, int... v) throws IOException {
        o.writeShort(v.length);
        for (int x : v) o.writeInt(x);
    }

    // ---------------------------------------------------------------- raws (text, line k = entry k)
    static final int SND = 2, BOARD = 3, PAGE1 = 4, PAGE2 = 5;
    /**
     * Only entries 0 to 5 and 33 to 36 are named, and 6 to 32 stay empty lines. Joining with
     * newlines and adding a trailing one keeps exactly 37 lines, so line k is entry k.
     */
    static void raws() throws IOException {
        String[] line = new String[37];
        java.util.Arrays.fill(line, "");
        line[0] = "music.wav";                        // menu music (looped)
        line[1] = line[SND] = "sound.wav";            // intro sound; every SoundCue
        line[BOARD] = "board.png";                    // every story level and the timed group
        line[PAGE1] = "page1.png"; line[PAGE2] = "page2.png";
        line[33] = line[36] = "splash.png";           // first and loading splash
        line[34] = "menu.png"; line[35] = "glow.png";
        save("raws", (String.join("\n", line) + "\n").getBytes("UTF-8"));
    }

    // ---------------------------------------------------------------- atlases: sheets "image" and "sprite"
    // "image" frames 0..23 in image0.png: 48x48 cells, 6 per row; 17 (pause backdrop) below the grid.
    static int[] imageRect(int f) {
        // Frame f sits at column f % 6 and row f / 6 of 48-pixel cells, so frames 0 to 23 fill a
        // 288x192 grid; frame 9, for example, is at (144, 48). Frame 17's rectangle starts at y
        // 192 below the grid, which is why imageSheet's canvas is 352 tall (192 + 160).
        if (f == 17) return new int[] {0, 192, 240, 160};
        // Frame 21 uses only a 16-pixel strip of its cell: its cell top is 144, so the rectangle
        // is (144, 160), 48x16.
        if (f == 21) return new int[] {f % 6 * 48, f / 6 * 48 + 16, 48, 16};   // slider bar
        return new int[] {f % 6 * 48, f / 6 * 48, 48, 48};
    }
    // "sprite" frames in sprite0.png: 32x32 cells, 4 per row; 9 is the 96x64 dialog panel.
    static final int T1 = 0, T1_HI = 1, T1_SEL = 2, T2 = 3, T2_HI = 4, T2_SEL = 5,
            STAR_OFF = 6, STAR_ON = 7, FLASH = 8, PANEL = 9, DOT = 10, SPRITE_FRAMES = 11;
    /**
     * Frames 0 to 8 fill rows 0 to 2, and DOT (frame 10) lands at (64, 64). The panel moves out to
     * x 0, y 96 and reaches y 160, so frame 9's own cell stays unused.
     */
    static int[] spriteRect(int f) {
        if (f == PANEL) return new int[] {0, 96, 96, 64};
        return new int[] {f % 4 * 32, f / 4 * 32, 32, 32};
    }
    /**
     * Each frame gets an empty name, image index 0, then x, y, width and height as shorts. The
     * frames count must stay within what imageRect or spriteRect handle, because the picture is
     * painted at those same rectangles.
     */
    static void sheet(DataOutputStream o, String name, int frames, boolean image) throws IOException {
        o.writeUTF(name); strings(o); o.writeShort(frames);
        for (int f = 0; f < frames; f++) {
            o.writeUTF("");
            o.writeShort(0);                           // image index: <name>0.png
            for (int v : image ? imageRect(f) : spriteRect(f)) o.writeShort(v);
        }
    }
    static void atlases() throws IOException {
        save("atlases", bytes(o -> {
            // The sheet count 2 must match the two sheet() calls below. The two zero shorts after
            // it are written as they are.
            o.writeShort(2); o.writeShort(0); o.writeShort(0);
            sheet(o, "image", 24, true);
            sheet(o, "sprite", SPRITE_FRAMES, false);
        }));
    }

    // ---------------------------------------------------------------- fonts: 13 TextRenderers, wrapper k = FontBank key k
    static void fonts() throws IOException {
        int[] size = {16, 18, 20, 16, 16, 14, 14, 18, 24, 22, 18, 16, 16};
        save("fonts", bytes(o -> {
            // The 13 written here must agree with size.length and both loop bounds. Each record
            // that follows is exactly four bytes long.
            o.writeShort(13);
            for (int k = 0; k < 13; k++) o.writeShort(4);
            for (int k = 0; k < 13; k++) {
                o.writeByte(size[k]);                              // pixel size (drawn at 85%)
                o.writeByte(k == 2 || k == 8 || k == 9 ? 1 : 0);   // bold for headings and menus
                o.writeByte(1); o.writeByte(0);                    // sans serif, unused
            }
        }));
    }

    // ---------------------------------------------------------------- sprites: 37 quad sprites, 11 quads each
    // quad = {x, y, sheet frame, pivotX, pivotY, 0}; ranges = {name, first quad, last quad, repeats}
    static void sprite(DataOutputStream o, int[][] quads, int reps0) throws IOException {
        // quads.length is written as the quad count, while the ranges below always cover quads 0
        // to 10. Callers therefore pass the 11-quad arrays from quads().
        o.writeUTF(""); o.writeShort(0); o.writeShort(quads.length);   // name, point count, quads
        for (int[] q : quads) for (int v : q) o.writeShort(v);
        o.writeShort(0);                                               // no point rows
        o.writeShort(3);
        // Only idle takes a caller-given repeat count; walk and attack are written with 0.
        o.writeUTF("idle");   o.writeShort(0); o.writeShort(3); o.writeShort(reps0);
        o.writeUTF("walk");   o.writeShort(4); o.writeShort(7); o.writeShort(0);
        o.writeUTF("attack"); o.writeShort(8); o.writeShort(10); o.writeShort(0);
    }
    /**
     * The pivot is half the frame's size, so a 32x32 frame gives (16, 16) and the panel gives (48,
     * 32). Every quad starts at x = y = 0, and only starMeter moves them. At least 11 frame
     * numbers are needed, and any extras are ignored.
     */
    static int[][] quads(int... frameOfQuad) {       // 11 quads centred on the origin
        int[][] q = new int[11][];
        for (int i = 0; i < 11; i++) {
            int[] r = spriteRect(frameOfQuad[i]);
            q[i] = new int[] {0, 0, frameOfQuad[i], r[2] / 2, r[3] / 2, 0};
        }
        return q;
    }
    /**
     * Lines up with sprite()'s ranges: idle (quads 0 to 3) shows the plain tile, walk (4 to 7) the
     * highlighted one and attack (8 to 10) the selected one.
     */
    static int[][] tile(int n, int hi, int sel) { return quads(n, n, n, n, hi, hi, hi, hi, sel, sel, sel); }
    static int[][] all(int f) { return quads(f, f, f, f, f, f, f, f, f, f, f); }
    static int[][] starMeter() {   // quads target-2 (0..2), empty star s (3..6), lit star s (7..10)
        // Each quad is its own array, so the paired assignments below change only the two quads
        // named.
        int[][] q = all(STAR_OFF);
        for (int s = 0; s < 4; s++) {
            // Stars are 34 pixels apart, at y -20, -54, -88 and -122; for s = 2 the value is -20 -
            // 68 = -88. Empty and lit quads of the same star share a position.
            q[3 + s][1] = q[7 + s][1] = -20 - 34 * s;   // stars stack up from the bottom of the left strip
            q[7 + s][2] = STAR_ON;
        }
        // Quads 0 to 2 keep STAR_OFF and sit at y -20 with x 0.
        for (int t = 0; t < 3; t++) q[t][1] = -20;
        return q;
    }
    static void sprites() throws IOException {
        save("sprites", bytes(o -> {
            // 37 zero shorts come before the 37 sprite records. Every index not picked out in the
            // loop gets the one-frame DOT sprite.
            o.writeShort(37);
            for (int i = 0; i < 37; i++) o.writeShort(0);
            for (int i = 0; i < 37; i++) {
                if (i == 0) sprite(o, tile(T1, T1_HI, T1_SEL), 1);        // tile value 1
                else if (i == 1) sprite(o, tile(T2, T2_HI, T2_SEL), 1);   // tile value 2
                else if (i == 2) sprite(o, all(FLASH), 3);                // hit (removal): 3 x 4 frames
                else if (i == 27) sprite(o, all(PANEL), 1);               // dialog panel
                else if (i == 36) sprite(o, starMeter(), 1);              // target / star meter
                else sprite(o, all(DOT), 1);                              // 35 HUD spinner and spares
            }
        }));
    }

    // ---------------------------------------------------------------- game (TypeRegistry)
    static final int[] type = new int[160];
    static final byte[][] body = new byte[160][];
    /**
     * A later put for the same index replaces both the type and the body. That is how game() first
     * fills every entry as an empty text table and then overrides chosen ones. The lambda runs at
     * once, inside bytes().
     */
    static void put(int i, int t, Body b) throws IOException { type[i] = t; body[i] = bytes(b); }
    /**
     * Type 11 holds a string list. With no lines it is just a count of 0.
     */
    static void text(int i, String... lines) throws IOException { put(i, 11, o -> strings(o, lines)); }
    /**
     * Type 2 holds the key list, the value list, the channel count and a zero byte. Values run
     * keys times channels: curve 9 has 2 keys times 2 channels, so 4 values.
     */
    static void curve(int i, int channels, int[] keys, int... values) throws IOException {
        put(i, 2, o -> { ints(o, keys); ints(o, values); o.writeByte(channels); o.writeByte(0); });
    }

    // Story levels: target, then the 8x6 layout as 6 rows ('.' empty, '1'/'2' tile values), then messages.
    static final String[][] STORY = {
        {"2", "........", "........", "...11...", "...11...", "........", "........",
              "Tap a tile, then a neighbour."},
        {"2", "........", "..2.1.1.", "........", "..1..2..", "..1.....", "........"},
        {"3", ".1......", ".1......", ".1......", "........", "...111..", "......12"},
        {"3", "........", "...2....", "...1....", "........", ".111....", "........"},
        {"4", "........", "..22..1.", "......1.", "......1.", "......1.", "........"},
        {"4", ".....2..", ".....1..", ".....1..", ".121....", "........", "....2.2."},
    };
    /**
     * Each level refers to raw BOARD and entries 26 and 3. It then writes its target and 48 cell
     * bytes read row by row, '.' as 0 and a digit as its value ('2' - '0' = 2). Every row must
     * hold 8 characters to match the 48 written as the length.
     */
    static void story(DataOutputStream o) throws IOException {
        o.writeByte(0);                                        // mode 0: story
        o.writeShort(2);                                       // chapters: name, columns, size, required
        o.writeUTF("Chapter 1"); o.writeByte(3); o.writeByte(3); o.writeByte(3);
        o.writeUTF("Chapter 2"); o.writeByte(3); o.writeByte(3); o.writeByte(3);
        o.writeShort(STORY.length);
        for (String[] l : STORY) {
            o.writeShort(BOARD); o.writeShort(26); o.writeShort(3);   // background, FrameSequence, tile proto
            o.writeByte(Integer.parseInt(l[0])); o.writeShort(48);    // target, layout length
            for (int r = 1; r <= 6; r++) for (char c : l[r].toCharArray()) o.writeByte(c == '.' ? 0 : c - '0');
            // Strings after the six rows are the level's messages. For a 7-element level this
            // copies an empty array and writes a count of 0, so only the first level has a
            // message.
            strings(o, java.util.Arrays.copyOfRange(l, 7, l.length));
        }
        o.writeShort(0);                                       // no timed groups
    }
    static void survival(DataOutputStream o) throws IOException {
        o.writeByte(1); o.writeShort(0); o.writeShort(0);      // mode 1 (timed), no chapters, no levels
        o.writeShort(1);                                       // one timed group: background, sequence, proto
        // Refers to the same background, sequence and prototype entries as every story level.
        o.writeShort(BOARD); o.writeShort(26); o.writeShort(3);
        o.writeByte(3); o.writeByte(60); o.writeByte(4);        // target 3, 60 s, 4 pieces
        o.writeByte(0); o.writeByte(0); o.writeByte(3);         // not mixed, no gaps, 3 levels
    }

    static void game() throws IOException {
        for (int i = 0; i < 160; i++) text(i);                 // unused indices: empty TextTables
        // Each line is a style byte parsed from its first element, then its text.
        put(0, 17, o -> {                                      // InfoScene (About)
            String[][] lines = {{"1", "About"},
                {"0", "Clear the board: tap tiles in a straight line whose values add up to the target."},
                {"0", "Visit http://www.studio.example/game/"},
                {"2", "Thanks for playing!"}};
            o.writeShort(lines.length);
            for (String[] l : lines) { o.writeByte(Integer.parseInt(l[0])); o.writeUTF(l[1]); }
        });
        put(1, 5, o -> {                                       // FontBank: any language, key k -> wrapper k
            o.writeShort(1); strings(o); o.writeShort(13);     // 1 table, no languages, 13 pairs
            for (int k = 0; k < 13; k++) { o.writeShort(k); o.writeShort(k); }
        });
        put(2, 18, o -> {                                      // PageScene: 2 picture pages
            o.writeByte(0); o.writeShort(2);                   // start page 0; per page: link, title, image, body
            o.writeUTF("http://www.studio.example/game/help.html"); o.writeUTF("How to play");
            o.writeShort(PAGE1); o.writeUTF("Tap tiles in a line. When they add up to the target, they vanish.");
            o.writeUTF("http://www.studio.example/games.html"); o.writeUTF("More games");
            o.writeShort(PAGE2); o.writeUTF("Find more puzzles from the studio on our web site.");
        });
        // The two prototypes differ only in the first short, 0 or 1. These line up with sprites 0
        // and 1 of sprites(), the two tile sprites.
        put(3, 8, o -> { o.writeShort(0); o.writeInt(0xFFFFFFFF); o.writeShort(2); });   // tile value 1
        put(4, 8, o -> { o.writeShort(1); o.writeInt(0xFFFFFFFF); o.writeShort(2); });   // tile value 2
        // k3 adds a middle key at 30, so curves 27 and 147 reach their middle value halfway
        // through and return to the start value at 60.
        int[] k60 = {0, 60}, k3 = {0, 30, 60};
        curve(9, 2, k60, 65536, 65536, 65536, 65536);
        curve(10, 2, k60, 65536, 65536, 65536, 65536);         // tile idle scale: steady 1.0
        curve(27, 1, k3, 0, 65536, 0);                         // menu glow fades in and out
        curve(39, 2, k60, 0, 0, 0, 0);                         // HUD orbit: still
        curve(40, 1, k60, 0, 360 << 16);                       // HUD wheel: one turn per 2 s
        curve(147, 1, k3, 16384, 65536, 16384);                // level button pulse
        // Entry 27 is skipped because it already holds the glow curve, and put would replace it.
        // Entries 26 and 28 to 32 all get the same body.
        for (int i = 26; i <= 32; i++) if (i != 27)            // FrameSequences: loop, no layers, no tracks
            put(i, 15, o -> { o.writeShort(0); o.writeInt(1); o.writeShort(0); o.writeShort(0); });
        for (int i = 122; i <= 145; i++) put(i, 10, o -> { o.writeByte(1); o.writeShort(SND); });
        put(146, 9, MakeAssets::story);
        put(149, 9, MakeAssets::survival);
        text(148, "You cleared every level. Well done!");
        text(150, "Come and play too!");
        text(151, "I have cleared $1 of $2 levels.", "I have cleared all $2 levels!");
        text(152, "$1 is adding up tiles.");
        text(153, "Level complete!");
        text(154, "Well done!", "Great work!");
        text(155, "No moves left. Try again!");
        text(156, "Stuck! The board starts over.");
        text(157, "Clear tiles in a line that add up to the target.");
        text(158, "Clear each board before time runs out!");
        text(159, "Time is up!|Levels: $1  Score: $2");
        // The bodies follow the 160 type numbers back to back with no lengths. A reader must
        // therefore know each type's layout to find where the next body starts.
        save("game", bytes(o -> {
            o.writeShort(160);
            for (int t : type) o.writeShort(t);
            for (byte[] b : body) o.write(b);
        }));
    }

    // ---------------------------------------------------------------- art (8-bit RGBA PNGs)
    static BufferedImage img(int w, int h, Color bg) {
        // A null bg leaves the ARGB canvas fully transparent, which the two sheets rely on for
        // clear gaps between frames.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (bg != null) { Graphics2D g = gfx(im); g.setColor(bg); g.fillRect(0, 0, w, h); g.dispose(); }
        return im;
    }
    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }
    static Color c(int rgb) { return new Color(rgb); }
    /**
     * Centres the text: x moves left by half its width, and the baseline drops by half of ascent
     * minus descent. With ascent 17 and descent 4 at cy 24, the baseline is at 24 + 6 = 30.
     */
    static void word(Graphics2D g, String s, int cx, int cy, int size, Color col) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        g.setColor(col);
        g.drawString(s, cx - m.stringWidth(s) / 2, cy + (m.getAscent() - m.getDescent()) / 2);
    }
    static void png(BufferedImage im, String name) throws IOException {
        // Creating parent folders here is what lets ui/close.png be written.
        Files.createDirectories(OUT.resolve(name).getParent());
        ImageIO.write(im, "png", OUT.resolve(name).toFile());
    }

    static final int[] RING = {0xB03030, 0xC07020, 0x2E8B57, 0x3060B0, 0x8040A0};      // frames 3..7
    static final int[] DONE = {0xF0A0A0, 0xF8D090, 0xA0E0B0, 0xA0C0F0, 0xD8B0F0};      // frames 9..13
    /**
     * WORD and BUTTON are parallel arrays indexed by image frame. A null word means the frame is
     * not a button.
     */
    static final String[] WORD = new String[24];    // image-only buttons: word and box colour
    static final int[] BUTTON = new int[24];
    static void button(int f, String w, int rgb) { WORD[f] = w; BUTTON[f] = rgb; }
    static {
        button(0, "<", 0x2E8B8B); button(1, ">", 0x2E8B8B); button(2, "Share", 0x3B5998);
        button(14, "Back", 0x606060); button(15, "Pages", 0x806030); button(16, "Link", 0x2060C0);
        button(22, "-", 0x506080); button(23, "+", 0x506080);
    }
    /**
     * Returns the same Graphics2D, so a fill or draw can be chained straight after setting the
     * colour and stroke.
     */
    static Graphics2D pen(Graphics2D g, int rgb, float width) {
        g.setColor(c(rgb)); g.setStroke(new BasicStroke(width)); return g;
    }
    static void imageSheet() throws IOException {
        // The 288x352 canvas covers the 6x4 grid of 48-pixel cells plus the 240x160 backdrop
        // placed at y 192.
        BufferedImage im = img(288, 352, null);
        Graphics2D g = gfx(im);
        for (int f = 0; f < 24; f++) {
            int[] r = imageRect(f);
            int x = r[0], y = r[1];
            // The button test comes first, so a frame given a word is drawn as a button whatever
            // range it falls in.
            if (WORD[f] != null) {                               // button: rounded box with its word
                pen(g, BUTTON[f], 1).fillRoundRect(x + 2, y + 8, 44, 32, 10, 10);
                // Words longer than one character use 11-pixel text, and single symbols such as <
                // or + use 22 pixels.
                word(g, WORD[f], x + 24, y + 24, WORD[f].length() > 1 ? 11 : 22, Color.WHITE);
            } else if (f >= 3 && f <= 7 || f >= 9 && f <= 13)    // level rings: open (dark) / completed (light)
                pen(g, f <= 7 ? RING[f - 3] : DONE[f - 9], 1).fillOval(x + 2, y + 2, 44, 44);
            else if (f == 8) pen(g, 0xFFE060, 5).drawOval(x + 3, y + 3, 42, 42);        // next-level highlight ring
            else if (f == 17) { g.setColor(new Color(0x10, 0x18, 0x28, 200)); g.fillRect(x, y, r[2], r[3]); } // pause backdrop
            else if (f == 18) pen(g, 0xE0E0E0, 1).fill(new Arc2D.Double(x + 6, y + 6, 36, 36, 90, 270, Arc2D.PIE)); // spinner
            else if (f == 19) pen(g, 0xC0C0C0, 3).drawRect(x + 9, y + 9, 30, 30);      // checkbox off: hollow box
            else if (f == 20) {                                  // checkbox on: green box with a white tick
                pen(g, 0x30B040, 1).fillRect(x + 8, y + 8, 32, 32);
                // Three points make the tick: down-right from (14, 24) to (21, 32), then up to
                // (34, 15), relative to the cell.
                pen(g, 0xFFFFFF, 4).drawPolyline(new int[] {x + 14, x + 21, x + 34}, new int[] {y + 24, y + 32, y + 15}, 3);
            } else if (f == 21) pen(g, 0xFF9020, 1).fillRect(x, y, r[2], r[3]);        // slider fill: orange bar
        }
        g.dispose();
        png(im, "image0.png");
    }
    static void spriteSheet() throws IOException {
        BufferedImage im = img(128, 160, null);
        Graphics2D g = gfx(im);
        // One colour per sprite frame, indexed by frame number, so the array needs SPRITE_FRAMES
        // entries.
        int[] fill = {0x3A6FD8, 0x8FB4F4, 0xF0C030, 0x9040C0, 0xC890EC, 0xF0C030, 0x505050, 0xFFD030, 0xFFFFFF, 0xE8E0D0, 0xB0C8E0};
        for (int f = 0; f < SPRITE_FRAMES; f++) {
            int[] r = spriteRect(f);
            pen(g, fill[f], 1);
            if (f <= T2_SEL) {                                   // tiles: rounded square showing the value
                g.fillRoundRect(r[0] + 2, r[1] + 2, 28, 28, 8, 8);
                // f < T2 labels frames 0 to 2 with "1" and frames 3 to 5 with "2". Only the two
                // selected frames get black text.
                word(g, f < T2 ? "1" : "2", r[0] + 16, r[1] + 16, 18, f == T1_SEL || f == T2_SEL ? Color.BLACK : Color.WHITE);
            } else if (f == PANEL) g.fillRoundRect(r[0], r[1], r[2], r[3], 12, 12);
            else { int d = f == DOT ? 20 : 28; g.fillOval(r[0] + 16 - d / 2, r[1] + 16 - d / 2, d, d); }
        }
        g.dispose();
        png(im, "sprite0.png");
    }
    static void scene(String name, int w, int h, int bg, int shape, boolean oval, int sx, int sy, int sw, int sh) throws IOException {
        // A solid background plus one filled shape drawn with a 2-pixel pen. Only ui/close.png
        // adds the white cross, drawn corner to corner between 4 and 11.
        BufferedImage im = img(w, h, c(bg));
        Graphics2D g = pen(gfx(im), shape, 2);
        if (oval) g.fillOval(sx, sy, sw, sh); else g.fillRoundRect(sx, sy, sw, sh, 12, 12);
        if (name.equals("ui/close.png")) { g.setColor(Color.WHITE); g.drawLine(4, 4, 11, 11); g.drawLine(11, 4, 4, 11); }
        g.dispose();
        png(im, name);
    }
    static void art() throws IOException {
        imageSheet();
        spriteSheet();
        scene("splash.png", 480, 320, 0x202838, 0x34508C, true, 140, 60, 200, 200);
        scene("menu.png", 240, 160, 0x283048, 0x3A4668, false, 60, 20, 120, 120);
        scene("glow.png", 240, 160, 0x182030, 0x304070, true, 70, 30, 100, 100);
        scene("board.png", 240, 160, 0x1E2E1E, 0x2F4A2F, false, 50, 8, 190, 143);   // under the board, (102,19)+376x282 at 2x
        scene("page1.png", 96, 96, 0x2A7D73, 0x7FD0C4, true, 18, 18, 60, 60);
        scene("page2.png", 96, 96, 0x9D4A30, 0xF0A070, false, 18, 18, 60, 60);
        scene("ui/close.png", 16, 16, 0xC03030, 0xC03030, false, 0, 0, 16, 16);      // red box with a white X
    }

    // ---------------------------------------------------------------- sounds: 8-bit mono 8 kHz PCM
    static void wav(String name, int samples, double hz) throws IOException {
        save(name, bytes(o -> {
            // WAV header fields are little-endian, so each int goes through Integer.reverseBytes
            // before the big-endian writeInt. The RIFF size 36 + samples counts the 4-byte WAVE
            // tag, the 24-byte fmt chunk and the 8-byte data header, plus the data.
            o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + samples));
            o.writeBytes("WAVEfmt "); o.writeInt(Integer.reverseBytes(16));
            // Reversed, this gives the bytes 01 00 01 00, that is format 1 and then 1 channel,
            // each a little-endian short.
            o.writeInt(Integer.reverseBytes(0x00010001));     // PCM, mono
            // Sample rate and byte rate are both 8000, because one mono 8-bit sample is one byte.
            o.writeInt(Integer.reverseBytes(8000)); o.writeInt(Integer.reverseBytes(8000));
            o.writeInt(Integer.reverseBytes(0x00080001));     // block align 1, 8 bits
            o.writeBytes("data"); o.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++)                 // soft tone fading out; hz 0 = silence
                o.writeByte(128 + (int) Math.round(24 * (1 - (double) i / samples) * Math.sin(2 * Math.PI * hz * i / 8000)));
        }));
    }

    public static void main(String[] args) throws IOException {
        // Headless mode lets the image drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        raws(); atlases(); fonts(); sprites(); game(); art();
        wav("sound.wav", 800, 660);    // 0.1 s cue
        wav("music.wav", 4000, 0);     // 0.5 s of silence for the looping menu music
        System.out.println("assets written to " + OUT.toAbsolutePath());
    }
}
