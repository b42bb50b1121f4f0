/*
 * Robolectric tests that start the game in a simulated host. They first check the boot through the
 * splash to the main menu, with music playing and all data loaded. Lower-level checks follow for
 * the byte reader, array copies and MD5, text wrapping, sprite texture coordinates, index-buffer
 * offsets, texture wrap state, projection matrices, bounds equality, curve blending, font table
 * fallback and quad writing. GL calls go to FakeGl, whose LAST map the tests read for the latest
 * arguments of each GL function. Members that are not public are reached by reflection or
 * GameHost.field.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import javax.microedition.khronos.egl.FakeGl;
import javax.microedition.khronos.opengles.GL11;
import mojo.BitmapFont;
import mojo.Bounds;
import mojo.ByteReader;
import mojo.FixedMath;
import mojo.FixedMatrix;
import mojo.FontBank;
import mojo.GameHost;
import mojo.GlRenderer;
import mojo.InterpolatedCurve;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.Image;
import mojo.TextWrapper;
import mojo.TextWriter;
import mojo.Texture;
import mojo.util.QuadWriter;
import mojo.util.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void launchShowsTheSplashesLoadsAllDataAndReachesTheMainMenuWithMusic() {
        // GameHost.start boots the game, which shows IntroScreen first.
        GameHost host = GameHost.start();
        assertEquals("IntroScreen", host.screenName());
        // 300 frames must be enough to pass the splashes and finish loading.
        host.frames(300);
        assertEquals("MainMenu", host.screenName());
        // Every data file was read: sheets, fonts, sprites and the game objects.
        assertNotNull(Resources.getImage(23));
        assertNotNull(FontBank.fontAt(12));
        assertNotNull(mojo.Sprite.get(36));
        // Registry ids 0, 146 and 149 are checked for their loaded types, which shows the object
        // data was read.
        assertTrue(TypeRegistry.get(0) instanceof InfoScene);
        assertTrue(TypeRegistry.get(146) instanceof GameScreen);
        assertTrue(TypeRegistry.get(149) instanceof GameScreen);
        assertTrue(GameHost.music().isPlaying());
    }

    @Test
    public void longBlocksReadWholeAndCopiesAndDigestsKeepTheirOffsets() throws Exception {
        // A block, an int list and a string list of 32768 entries: the count 0x8000 is unsigned.
        byte[] data = new byte[2 + 4 * 32768];
        // The big-endian count bytes 0x80 0x00 must read as 32768, not as a negative signed short.
        // The zero bytes after them cover 32768 ints of 4 bytes each.
        data[0] = (byte) 0x80;
        assertEquals(32768, reader(data).readBytes().length);
        assertEquals(32768, reader(data).readInts().length);
        assertEquals(32768, reader(data).readStrings().length);

        byte[] bytes = new byte[4];
        // Source offset 1, destination offset 2, length 2: only 2 and 3 are copied, into the last
        // two places.
        Platform.copyBytes(new byte[] {1, 2, 3, 4}, 1, bytes, 2, 2);
        assertArrayEquals(new byte[] {0, 0, 2, 3}, bytes);
        char[] chars = new char[4];
        Platform.copyChars("abcd".toCharArray(), 1, chars, 2, 2);
        assertArrayEquals(new char[] {0, 0, 'b', 'c'}, chars);
        int[] ints = new int[4];
        Platform.copyInts(new int[] {1, 2, 3, 4}, 1, ints, 2, 2);
        assertArrayEquals(new int[] {0, 0, 2, 3}, ints);
        Object[] objects = new Object[4];
        Platform.copyObjects(new Object[] {"a", "b", "c", "d"}, 1, objects, 2, 2);
        assertArrayEquals(new Object[] {null, null, "b", "c"}, objects);
        // md5 over offset 1 and length 3 of "xabc" must equal the digest of "abc".
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), Platform.md5("xabc".getBytes(), 1, 3));
    }

    /** A reader over bytes written as the data files are, big-endian. */
    static ByteReader reader(byte[] bytes) throws Exception {
        // The constructor is reached by reflection and given the whole array as its range.
        Constructor<ByteReader> make = ByteReader.class.getDeclaredConstructor(byte[].class, int.class, int.class);
        make.setAccessible(true);
        return make.newInstance(bytes, 0, bytes.length);
    }

    @Test
    public void textTexturesAndMatricesFollowTheArgumentsTheyAreGiven() throws Exception {
        // toMainMenu boots to the main menu so fonts and images are loaded.
        MenusTest.toMainMenu();
        // Text: wrapping and drawing read the range given, not the string's start.
        TextWrapper font = FontBank.fontAt(0);
        // Offset 3 and length 2 select "cd" from "ab cd", which fits on one line at width 480.
        assertEquals("cd", font.wrapTextRange(480, "ab cd", 3, 2));
        // Offset 1 and length 2 skip the leading newline, leaving one line whose height is one
        // font height.
        TextWriter line = font.newRenderer().appendChars("\nab".toCharArray(), 1, 2, 0);
        assertEquals(font.getHeight(), line.getHeight());
        // No BitmapFont ships (its glyphs would come from a "font" sheet): unloaded, it lays out
        // only breaks and spaces, and the 'x' before each range would fail.
        BitmapFont bare = new BitmapFont();
        assertEquals("\n", bare.wrapTextRange(480, "x\n", 1, 1));
        assertEquals(0, bare.newRenderer().appendChars("x ".toCharArray(), 1, 1, 0).getHeight());

        // Drawing: a sub-image's place in its atlas, and index ranges.
        Image image = Resources.getImage(23);
        QuadRenderer quads = Platform.getRenderer();
        // Draws the 16x16 source rectangle at 16,8 of image 23. vertices[2] and [3] are the first
        // vertex's texture coordinates: the atlas position divided by the atlas size, in 16.16.
        quads.drawSprite(image, 16, 8, 16, 16, 0, 0, 0, 0);
        int[] vertices = (int[]) GameHost.field(quads, "vertices");
        Texture atlas = image.getTexture();
        assertEquals(FixedMath.divFixed((image.getOffsetX() + 16) << 16, atlas.getTextureWidth() << 16), vertices[2]);
        assertEquals(FixedMath.divFixed((image.getOffsetY() + 8) << 16, atlas.getTextureHeight() << 16), vertices[3]);
        Image region = QuadRenderer.offsetRegion(image, 0, 0, 8, 8);
        // setup is package-private, so it is called by reflection. The region must take exactly
        // the offsets passed.
        Method setup = Image.class.getDeclaredMethod("setup", int.class, int.class, int.class, int.class, Texture.class);
        setup.setAccessible(true);
        setup.invoke(region, 4, 12, 8, 8, atlas);
        assertEquals(4, region.getOffsetX());
        assertEquals(12, region.getOffsetY());
        GlRenderer gl = GlRenderer.instance;
        // A 64-byte index buffer is bound at byte offset 8 with 16-bit indices.
        gl.bindIndexBuffer(gl.createIndexBuffer(64, GL11.GL_STATIC_DRAW), 8, GL11.GL_UNSIGNED_SHORT);
        gl.drawElements(GL11.GL_TRIANGLE_STRIP, 6, 4);
        // Index 6, two bytes each, after the 8 bytes the buffer was bound at.
        assertArrayEquals(new Object[] {GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_SHORT, 20}, FakeGl.LAST.get("glDrawElements"));

        // Textures: the wrap modes asked for.
        Texture texture = GlRenderer.createTexture(32, 32, 4);
        // Each wrap mode is set twice, so the check shows that the later value reaches GL.
        texture.setWrapS(GL11.GL_CLAMP_TO_EDGE);
        texture.setWrapS(GL11.GL_REPEAT);
        assertArrayEquals(new Object[] {GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT}, FakeGl.LAST.get("glTexParameteri"));
        texture.setWrapT(GL11.GL_CLAMP_TO_EDGE);
        texture.setWrapT(GL11.GL_REPEAT);
        assertArrayEquals(new Object[] {GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT}, FakeGl.LAST.get("glTexParameteri"));
        texture.release();

        // Matrices and bounds: depth 0..4 maps onto -1..1; bounds compare by value with anything.
        FixedMatrix ortho = new FixedMatrix();
        // Near 0 and far 4 give m22 = -2/4 = -0.5, which is -32768, and m23 = -(4+0)/4 = -1, which
        // is -65536, in 16.16.
        ortho.setProjection(0, 4 << 16, 0, 4 << 16, 0, 4 << 16);
        assertEquals(-32768, ortho.m22);
        assertEquals(-65536, ortho.m23);
        Bounds box = new Bounds(1, 2, 3, 4);
        // equals must return false for null and for other types rather than throw.
        assertFalse(box.equals(null));
        assertFalse(box.equals("1 2 3 4"));
        // A set lookup finds a different but equal box, so hashCode must agree with equals.
        assertTrue(new HashSet<>(List.of(box)).contains(new Bounds(1, 2, 3, 4)));

        // A mode 1 curve through 0, 1.0 and 0 gives 1.0 at its middle key, and blends before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Curve data: key count 3 and times 0, 30, 60, then value count 3 and values 0, 1.0, 0 in
        // 16.16, then two bytes of 1.
        out.writeShort(3);
        for (int v : new int[] {0, 30, 60}) out.writeInt(v);
        out.writeShort(3);
        for (int v : new int[] {0, 65536, 0}) out.writeInt(v);
        out.writeByte(1);
        out.writeByte(1);
        InterpolatedCurve curve = new InterpolatedCurve();
        curve.load(reader(bytes.toByteArray()));
        // At key 30 the value is exactly 1.0. At 15, halfway there, it is 49152 (0.75), not the
        // 32768 a straight line would give.
        assertEquals(65536, curve.evaluateScratch(30)[0]);
        assertEquals(49152, curve.evaluateScratch(15)[0]);

        // Fonts: with no table for the device's language, the first table serves.
        bytes.reset();
        // Font bank data with a single language table tagged "zz" that refers to wrapper 5.
        out.writeShort(1);
        out.writeShort(1);
        out.writeUTF("zz");
        out.writeShort(1);
        out.writeShort(5);
        out.writeShort(0);
        new FontBank().load(reader(bytes.toByteArray()));
        // fontAt(0) must be the same object as TextWrapper.getWrapper(5), which shows the first
        // table served as the fallback.
        assertSame(TextWrapper.getWrapper(5), FontBank.fontAt(0));
    }

    @Test
    public void quadsKeepTheVertexStrideGiven() {
        MenusTest.toMainMenu();
        Image image = Resources.getImage(23);
        int[] uv = new int[8];
        int[] expected = new int[8];
        // With stride 2 the four coordinate pairs are written back to back. writeImageQuad must
        // equal writeScaledQuad on the atlas with the image's offset added.
        QuadWriter.writeImageQuad(uv, 0, 2, image, 1, 2, 3, 4);
        QuadWriter.writeScaledQuad(expected, 0, 2, image.getTexture(), 1 + image.getOffsetX(), 2 + image.getOffsetY(), 3, 4);
        assertArrayEquals(expected, uv);
        int[] corners = new int[8];
        // The rectangle from 1,2 to 3,4 becomes the corners (1,2), (3,2), (1,4), (3,4) in strip
        // order, each in 16.16.
        QuadWriter.writeFixedQuad(corners, 0, 2, 1, 2, 3, 4);
        assertArrayEquals(new int[] {1 << 16, 2 << 16, 3 << 16, 2 << 16, 1 << 16, 4 << 16, 3 << 16, 4 << 16}, corners);
    }
}
