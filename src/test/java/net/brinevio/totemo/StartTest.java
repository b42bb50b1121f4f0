package net.brinevio.totemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.egl.FakeGl;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchGivesTheGameItsSurfaceAndRunsItsFirstFrame() {
        GameHost host = GameHost.start();
        assertEquals(1, FakeGl.calls("eglCreateContext"));
        assertTrue(FakeGl.calls("eglSwapBuffers") >= 1);
        assertEquals("IntroScreen", host.screenName());
    }
}
