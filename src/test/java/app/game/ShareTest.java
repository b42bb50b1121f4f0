/*
 * Checks the share flow from the main menu against the local LobbyServer acting as the HTTPS
 * proxy: the share icon opens a web dialog that logs in, exchanges a token and posts a story, and
 * the test reads the pages the browser visited and the requests and posts the server recorded. A
 * second test leaves the login page unanswered on a bare socket to check that the back key closes
 * the dialog and nothing further is sent. The last two tests check the UTF-8 decoding, URL
 * escaping and JSON parsing used along the way.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.microedition.khronos.egl.FakeGl;
import mojo.GameHost;
import mojo.TextBuilder;
import mojo.facebook.Encoder;
import mojo.facebook.JsonHelper;
import mojo.util.ObjectMap;
import mojo.util.StringUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import stand.Browser;
import stand.LobbyServer;

/** Sharing progress on Facebook, through its stand-in on the same local server. */
@RunWith(RobolectricTestRunner.class)
// https to the stand-in goes through the JDK's own TLS, which breaks with Conscrypt put first among the providers.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareTest {
    @Test
    public void theShareIconLogsInExchangesTheTokenPostsTheStoryAndCloses() {
        LobbyServer server = LobbyServer.start(0);
        try {
            GameHost.useProxy(server.port());
            GameHost host = MenusTest.toMainMenu();
            // VISITED is static and shared across tests, so it is cleared before the tap that
            // opens the dialog.
            Browser.VISITED.clear();
            host.tap(28, 292);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog closes itself once the story is posted; until gives it up to ten seconds
            // of frames.
            LeaderboardTest.until(host, () -> !dialog.isShowing());
            assertFalse(dialog.isShowing());
            assertTrue(Browser.VISITED.get(0).startsWith("https://www.facebook.com/login.php?api_key="));
            assertTrue(Browser.VISITED.get(1).startsWith("https://www.facebook.com/connect/prompt_feed.php?"));
            // Each page and the token exchange went over TLS.
            assertEquals(List.of("https://www.facebook.com/login.php", "https://api.facebook.com/restserver.php",
                    "https://www.facebook.com/connect/prompt_feed.php"), server.requests());
            // Exactly one post was sent, its caption and description reporting no levels cleared
            // out of six.
            List<String> posts = server.posts();
            assertEquals(1, posts.size());
            assertTrue(posts.get(0), posts.get(0).startsWith("{\"caption\":\"{*actor*} is adding up tiles.\",\"description\":\"I have cleared 0 of 6 levels.\""));
            // The game draws again once the dialog is gone.
            int swaps = FakeGl.calls("eglSwapBuffers");
            // eglSwapBuffers counts frames actually shown, so a higher count after five frames
            // means drawing resumed.
            host.frames(5);
            assertTrue(FakeGl.calls("eglSwapBuffers") > swaps);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server's port open.
            server.stop();
        }
    }

    @Test
    public void backOnTheLoginPageClosesTheDialogWithoutAPost() throws Exception {
        // The login page is still loading: its server has taken the request and not answered yet.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GameHost.useProxy(slow.getLocalPort());
            GameHost host = MenusTest.toMainMenu();
            host.tap(28, 292);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The request is read but left unanswered while back is pressed, keeping the page in
            // its loading state.
            try (Socket login = LeaderboardTest.tunnel(slow, "www.facebook.com")) {
                String request = LeaderboardTest.request(login);
                assertTrue(request, request.startsWith("GET /login.php?"));
                // Meanwhile the menu's first glow phase comes due with no frame drawn: it starts on the next one.
                Field phaseEnd = MenuScreen.class.getDeclaredField("phaseEnd");
                Field spinner = MenuScreen.class.getDeclaredField("spinner");
                phaseEnd.setAccessible(true);
                spinner.setAccessible(true);
                // Both fields are static: phaseEnd one tick ahead and spinner cleared make a glow
                // phase fall due during the three frames.
                phaseEnd.setInt(null, MenuScreen.tick + 1);
                spinner.set(null, null);
                host.frames(3);
                // Back while the login page loads must close the dialog at once.
                host.key(KeyEvent.KEYCODE_BACK);
                assertFalse(dialog.isShowing());
                // The reply arrives only after the cancel and must not lead to any follow-up
                // request.
                login.getOutputStream().write("HTTP/1.0 500 Late\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            host.frames(30);
            // Any further connection within 300 ms would be a request made after the cancel.
            slow.setSoTimeout(300);
            try (Socket more = slow.accept()) {
                throw new AssertionError("a request after the cancel");
            } catch (SocketTimeoutException none) {
                // Nothing was posted.
            }
            assertEquals("MainMenu", host.screenName());
        }
    }

    @Test
    public void aReplyIsDecodedFromTheOffsetGiven() {
        byte[] body = "{\"\u00e9\":1}".getBytes(StandardCharsets.UTF_8);
        // Offset 2 and length 2 pick out the two UTF-8 bytes of the accented letter after the
        // opening brace and quote.
        assertEquals("\u00e9", StringUtil.decodeUtf8(body, 2, 2));
    }

    @Test
    public void escapesHaveTwoHexDigitsAndJsonKeepsFractionsAndDefaults() {
        TextBuilder url = new TextBuilder();
        Encoder.urlEncode(url, "a\tb\n/");
        // Control characters and '/' are escaped as two lowercase hex digits.
        assertEquals("a%09b%0a%2f", url.toString());
        ObjectMap map = (ObjectMap) JsonHelper.parseJson("{\"n\":12.5,\"e\":1e3}", null);
        assertEquals("12.5", JsonHelper.getStringParam(map, "n", null));
        // Numbers are read as doubles, so 1e3 comes back as 1000.0.
        assertEquals("1000.0", JsonHelper.getStringParam(map, "e", null));
        assertEquals("none", JsonHelper.getStringParam(map, "missing", "none"));
        // Malformed JSON returns the given default instead of throwing.
        assertEquals("bad", JsonHelper.parseJson("{\"n\":", "bad"));
    }
}
