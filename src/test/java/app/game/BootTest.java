package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import mojo.FontBank;
import mojo.GameHost;
import mojo.Sprite2;
import mojo.util.QuadWriter;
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
    public void quadsKeepTheVertexStrideGiven() {
        MenusTest.toMainMenu();
        Sprite2 image = Resources.getImage(23);
        int[] uv = new int[8];
        int[] expected = new int[8];
        QuadWriter.writeImageQuad(uv, 0, 2, image, 1, 2, 3, 4);
        QuadWriter.writeScaledQuad(expected, 0, 2, image.getTexture(), 1 + image.getOffsetX(), 2 + image.getOffsetY(), 3, 4);
        assertArrayEquals(expected, uv);
        int[] corners = new int[8];
        QuadWriter.writeFixedQuad(corners, 0, 2, 1, 2, 3, 4);
        assertArrayEquals(new int[] {1 << 16, 2 << 16, 3 << 16, 2 << 16, 1 << 16, 4 << 16, 3 << 16, 4 << 16}, corners);
    }
}
