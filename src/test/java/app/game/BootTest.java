package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import mojo.ByteReader;
import mojo.FontBank;
import mojo.GameHost;
import mojo.Platform;
import mojo.util.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void launchShowsTheSplashesLoadsAllDataAndReachesTheMainMenuWithMusic() {
        GameHost host = GameHost.start();
        assertEquals("IntroScreen", host.screenName());
        host.frames(300);
        assertEquals("MainMenu", host.screenName());
        // Every data file was read: sheets, fonts, sprites and the game objects.
        assertNotNull(Resources.getImage(23));
        assertNotNull(FontBank.fontAt(12));
        assertNotNull(mojo.Sprite.get(36));
        assertTrue(TypeRegistry.get(0) instanceof InfoScene);
        assertTrue(TypeRegistry.get(146) instanceof GameScreen);
        assertTrue(TypeRegistry.get(149) instanceof GameScreen);
        assertTrue(GameHost.music().isPlaying());
    }

    @Test
    public void longBlocksReadWholeAndCopiesAndDigestsKeepTheirOffsets() throws Exception {
        // A block, an int list and a string list of 32768 entries: the count 0x8000 is unsigned.
        Constructor<ByteReader> reader = ByteReader.class.getDeclaredConstructor(byte[].class, int.class, int.class);
        reader.setAccessible(true);
        byte[] data = new byte[2 + 4 * 32768];
        data[0] = (byte) 0x80;
        assertEquals(32768, reader.newInstance(data, 0, data.length).readBytes().length);
        assertEquals(32768, reader.newInstance(data, 0, data.length).readInts().length);
        assertEquals(32768, reader.newInstance(data, 0, data.length).readStrings().length);

        byte[] bytes = new byte[4];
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
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), Platform.md5("xabc".getBytes(), 1, 3));
    }
}
