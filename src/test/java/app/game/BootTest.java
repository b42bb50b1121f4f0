package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import mojo.FontBank;
import mojo.GameHost;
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
}
