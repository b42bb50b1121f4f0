/*
 * Drives the hiscores screen end to end against a local LobbyServer that the game reaches as its
 * HTTPS proxy, or against a bare ServerSocket when a test must script one reply byte by byte.
 * tunnel and request play the proxy side of each connection: they accept the game's CONNECT, wrap
 * the socket in the server's TLS and read the request head, while answer chains them to send a
 * canned response. online starts the server and points GameHost at it, so the @After hook must
 * stop it. seed writes players and scores straight into the server's private maps by reflection,
 * and rows, until and settle read the screen's labels and state while frames run.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import mojo.GameHost;
import mojo.Platform;
import mojo.layout.Container;
import mojo.layout.Label;
import mojo.layout.View;
import mojo.util.ByteStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stand.LobbyServer;

/** Hiscores against the score server's stand-in, reached as the HTTPS proxy on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
// https to the stand-in goes through the JDK's own TLS, which breaks with Conscrypt put first among the providers.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeaderboardTest {
    /**
     * Set only by online; it stays null in tests that use a bare ServerSocket, which is why
     * stopServer checks it.
     */
    private LobbyServer server;

    /** Takes the game's next connection to the proxy, answers its CONNECT to host:443 and returns the TLS tunnel. */
    static Socket tunnel(ServerSocket proxy, String host) throws Exception {
        Socket s = proxy.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // The game must open exactly one tunnel to the named host on port 443 before any TLS; any
        // other first line fails the test here instead of stalling in a handshake.
        assertEquals("CONNECT " + host + ":443 HTTP/1.1", in.readLine());
        // Skips the remaining CONNECT headers up to the blank line that ends them; a stream closed
        // early makes readLine return null and this loop throw.
        while (!in.readLine().isEmpty()) { }
        // The client starts its TLS handshake only after this 200 reply, so the status line must
        // go out before tlsServer wraps the socket.
        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        return LobbyServer.tlsServer(s);
    }

    /** Reads a request's line and headers from a tunnel and returns the line. */
    static String request(Socket tunnel) throws Exception {
        // The reader may buffer past the headers, so only bodiless requests such as the game's
        // GETs are read whole.
        BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream()));
        String line = in.readLine();
        while (!in.readLine().isEmpty()) { }
        return line;
    }

    /** Answers the score server's next request with reply, as the raw bytes of an HTTP response. */
    static void answer(ServerSocket proxy, String reply) throws Exception {
        // Each call accepts a new connection, so the game must open a fresh tunnel per request;
        // the reply is written raw, which lets a test leave out headers or cut a chunked body
        // short.
        try (Socket s = tunnel(proxy, "score-server.example")) {
            // The request line is dropped; reading it only consumes the head before the reply goes
            // out.
            request(s);
            s.getOutputStream().write(reply.getBytes());
        }
    }

    private GameHost online() {
        // Port 0 lets the system pick a free port, read back through port() for the proxy setting.
        server = LobbyServer.start(0);
        // The proxy is set before toMainMenu launches the game, so the connections it makes from
        // then on go through this server.
        GameHost.useProxy(server.port());
        return MenusTest.toMainMenu();
    }

    @After
    public void stopServer() {
        // Tests that never called online leave server null.
        if (server != null) {
            server.stop();
        }
    }

    /** Another player's best score, daysAgo old, as the server holds it. */
    private void seed(String name, int value, int daysAgo) throws Exception {
        // User and Score are private nested classes of LobbyServer, so they are built and filled
        // by reflection.
        Class<?> userClass = Class.forName("stand.LobbyServer$User");
        Constructor<?> newUser = userClass.getDeclaredConstructor();
        newUser.setAccessible(true);
        Object user = newUser.newInstance();
        // Every seeded user belongs to project totemo, the project the game's own requests carry,
        // so its scores appear in the game's lists.
        for (String[] f : new String[][] {{"project", "totemo"}, {"name", name}}) {
            Field field = userClass.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(user, f[1]);
        }
        Field users = LobbyServer.class.getDeclaredField("users");
        users.setAccessible(true);
        ((java.util.Map<String, Object>) users.get(server)).put("totemo\n" + name, user);
        // Takes the first declared constructor, called with the user, an int given 0, the score
        // value and a timestamp in milliseconds.
        Constructor<?> newScore = Class.forName("stand.LobbyServer$Score").getDeclaredConstructors()[0];
        newScore.setAccessible(true);
        // The timestamp is daysAgo whole days plus one minute before now: with daysAgo 3 it is now
        // minus 259,260,000 ms, so a score never sits exactly on a day boundary.
        Field scores = LobbyServer.class.getDeclaredField("scores");
        scores.setAccessible(true);
        ((List<Object>) scores.get(server)).add(newScore.newInstance(user, 0, value,
                System.currentTimeMillis() - daysAgo * 86_400_000L - 60_000));
    }

    static void collect(View view, List<Label> out) {
        // Walks the view tree depth first, so labels come out in child order and one row's rank,
        // name, age and score stay adjacent; views that are neither Label nor Container add
        // nothing.
        if (view instanceof Label) {
            out.add((Label) view);
        } else if (view instanceof Container) {
            Container c = (Container) view;
            for (int i = 0; i < c.getChildCount(); i++) {
                collect(c.getChild(i), out);
            }
        }
    }

    /** The texts on the leaderboard now, green ones marked with a '*'. */
    static List<String> rows(GameHost host) {
        List<Label> labels = new ArrayList<>();
        // Works only while the current screen is a MenuScreen; the cast throws otherwise.
        collect(((MenuScreen) host.screen()).scene, labels);
        List<String> texts = new ArrayList<>();
        for (Label label : labels) {
            // 0xff00ff00 is opaque green in ARGB, the color the player's own row is drawn in.
            boolean green = (Integer) StoryTest.field(label, "color") == 0xff00ff00;
            texts.add((green ? "*" : "") + StoryTest.field(label, "text"));
        }
        return texts;
    }

    /** Runs frames until done holds, for up to ten seconds: replies come over TLS at the network's pace. */
    static void until(GameHost host, BooleanSupplier done) {
        // The deadline ends the loop without failing, so callers assert afterward; a condition
        // already true runs no frame at all.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.frames(1);
        }
    }

    /** Runs frames until the hiscores wait for no reply: state 0, or 5 with the name dialog up. */
    static void settle(GameHost host) {
        // List.contains compares with equals, so the boxed Integer from the state field matches 0
        // or 5 by value.
        until(host, () -> List.of(0, 5).contains(StoryTest.field(host.screen(), "state")));
    }

    static void openHiscores(GameHost host) {
        // (240,220) is the main menu's hiscores item; settling afterward lets the session request
        // go out and its reply be handled.
        MenusTest.tapAndSettle(host, 240, 220);
        assertEquals("LeaderboardScreen", host.screenName());
        settle(host);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = org.robolectric.Shadows.shadowOf(dialog).getMessage();
        // A dialog without a message yields null rather than the string "null".
        return message == null ? null : message.toString();
    }

    @Test
    public void hiscoresShowTheTopScoresOfEachPeriod() throws Exception {
        GameHost host = online();
        // Scores 0, 3 and 30 days old: only the first falls in the daily list, the first two in
        // the weekly list and all three in the all-time list.
        seed("Amy", 700, 0);
        seed("Zed", 900, 3);
        seed("Old", 1000, 30);
        openHiscores(host);
        // The name dialog opens on first entry; answering it lets the session go on to load the
        // lists.
        host.answer("Bob");
        settle(host);
        // Weekly first: rank, name, age, score per row.
        List<String> weekly = rows(host);
        assertTrue(weekly.toString(), weekly.containsAll(List.of("1", "Zed", "900", "2", "Amy", "700")));
        assertFalse(weekly.contains("Old"));
        // (283,20) is the daily tab, whose rows drop the three-day-old score.
        MenusTest.tapAndSettle(host, 283, 20);
        settle(host);
        List<String> daily = rows(host);
        assertTrue(daily.contains("Amy"));
        assertFalse(daily.contains("Zed"));
        // (411,20) is the all-time tab, which also holds the thirty-day-old top score.
        MenusTest.tapAndSettle(host, 411, 20);
        settle(host);
        assertTrue(rows(host).containsAll(List.of("Old", "Zed", "Amy")));
        // Asked for the top one only, the server sends one row.
        ((mojo.lobby.ScoreService) StoryTest.field(host.screen(), "connection")).getScores(3, 0, 1);
        // The one-row reply replaces the whole list, so the wait ends once the lower score's row
        // is gone.
        until(host, () -> !rows(host).contains("Zed"));
        assertTrue(rows(host).contains("Old"));
        assertFalse(rows(host).contains("Zed"));
        // The session, name and every list went to the one lobby endpoint over https; the set
        // ignores how many requests there were.
        assertEquals(Set.of("https://score-server.example/lobby"), new HashSet<>(server.requests()));
        // (28,304) is the back button at the bottom left.
        MenusTest.tapAndSettle(host, 28, 304);
        assertEquals("MainMenu", host.screenName());
    }

    @Test
    public void theNameIsAskedOnceRefusedWhenTakenAndKeptOnCancel() throws Exception {
        GameHost host = online();
        seed("Amy", 700, 0);
        openHiscores(host);
        // The dialog is up without any tap, because the first visit has no name yet.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        host.answer("Amy");
        settle(host);
        // A name already registered for the project is refused with this message and the dialog
        // stays up, so state waits at 5 for the next answer.
        assertEquals("Username has already been taken", dialogMessage());
        host.answer("Bob");
        settle(host);
        assertEquals(0, StoryTest.field(host.screen(), "state"));
        // Profile opens the dialog again; Cancel and the back key both leave the name as it is.
        MenusTest.tapAndSettle(host, 447, 304);
        // A null answer takes the dialog's Cancel.
        host.answer(null);
        MenusTest.tapAndSettle(host, 447, 304);
        // The second reopening is dismissed with the back key instead; neither path sends a name,
        // so state stays 0 and the profile keeps the accepted name.
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(30);
        assertEquals(0, StoryTest.field(host.screen(), "state"));
        assertEquals("Bob", ((mojo.lobby.Profile) StoryTest.field(host.screen(), "selectedProfile")).name);
        MenusTest.tapAndSettle(host, 28, 304);
        assertEquals("MainMenu", host.screenName());
    }

    @Test
    public void aRecordedScoreIsKeptInFile2UntilSentThenShowsAsThePlayersRow() throws Exception {
        GameHost host = online();
        // With no session open the score cannot be sent yet and is held as pending.
        LeaderboardScreen.instance.recordScore(0, 1234);
        host.pause();
        // Byte 0 of slot 2 is skipped; the next four bytes hold the pending score, big-endian as
        // ByteBuffer reads by default.
        assertEquals(1234, java.nio.ByteBuffer.wrap(Platform.loadBytes(2), 1, 4).getInt());

        // A new host reloads slot 2, so the pending score survives the game being started again.
        GameHost again = MenusTest.toMainMenu();
        openHiscores(again);
        again.answer("Bob");
        settle(again);
        // The player's own name and score come back green, so they read as '*' entries.
        assertTrue(rows(again).toString(), rows(again).containsAll(List.of("*Bob", "*1234")));
        again.pause();
        // Once sent, the score field in slot 2 is written back as 0, showing no score waits any
        // longer.
        assertEquals(0, java.nio.ByteBuffer.wrap(Platform.loadBytes(2), 1, 4).getInt());
    }

    @Test
    public void theRequestIsSignedAndAFailedReplyShowsConnectionFailed() throws Exception {
        // A server that records the request line and answers 500.
        try (ServerSocket capture = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // One queued connection on loopback is enough, since the game opens one tunnel at a
            // time.
            GameHost.useProxy(capture.getLocalPort());
            GameHost host = MenusTest.toMainMenu();
            // deviceId is a private static, fixed here so the udid and the signature in the
            // request can be predicted.
            Field id = Platform.class.getDeclaredField("deviceId");
            id.setAccessible(true);
            id.set(null, "dev-1");
            MenusTest.tapAndSettle(host, 240, 220);
            String request;
            try (Socket s = tunnel(capture, "score-server.example")) {
                request = request(s);
                OutputStream out = s.getOutputStream();
                // A 500 with an empty body fails the session request, which the screen must turn
                // into its error rows.
                out.write("HTTP/1.0 500 Failed\r\nContent-Length: 0\r\n\r\n".getBytes());
                out.flush();
                // settle runs inside the try so the socket stays open while the game reads the
                // reply.
                settle(host);
            }
            // md5("method=openSessionproject=totemoudid=dev-1" + "totemo")
            assertTrue(request, request.startsWith(
                    "GET /lobby?method=openSession&project=totemo&udid=dev-1&sig=700ab9573a56b8fba86db9316faf9d8c "));
            // After a failure the screen shows only the error label and the Menu button, with no
            // name dialog or list rows.
            assertEquals(List.of("Connection failed", "Menu"), rows(host));
            MenusTest.tapAndSettle(host, 28, 304);
            assertEquals("MainMenu", host.screenName());
        }
    }

    @Test
    public void aTaskPostedByARunningTaskRunsToo() {
        // No menu is needed: this checks Platform's task queue, which host.frames drains.
        GameHost host = GameHost.start();
        boolean[] ran = new boolean[1];
        // The outer task posts the inner one while the queue is being run; two frames let the
        // inner task run whether it runs in the same pass or the next.
        Platform.postTask(() -> Platform.postTask(() -> ran[0] = true));
        host.frames(2);
        assertTrue(ran[0]);
    }

    @Test
    public void saveBlocksKeepEveryIntOfTheirRangeAndTheMarkerGiven() {
        // Twelve bytes: two for the marker and eight for the two ints, leaving the last two zero.
        ByteStream out = new ByteStream(12);
        out.writeMarker(7);
        // Offset 1 and count 2 take the elements 6 and 7, each written big-endian right after the
        // two-byte marker.
        out.writeInts(new int[] {5, 6, 7}, 1, 2);
        assertArrayEquals(new byte[] {0, 7, 0, 0, 0, 6, 0, 0, 0, 7, 0, 0}, out.getData());
        ByteStream in = new ByteStream();
        // Wrapping from offset 2 with length 8 skips the marker, so readInts sees just the two
        // ints.
        in.wrap(out.getData(), 2, 8);
        int[] back = new int[3];
        // They land at indices 1 and 2; index 0 keeps its 0.
        in.readInts(back, 1, 2);
        assertArrayEquals(new int[] {0, 6, 7}, back);
    }

    @Test
    public void aReplyWithoutContentTypeIsReadAndAReplyCutShortIsAFailure() throws Exception {
        try (ServerSocket capture = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept waits at most ten seconds, so a game that never connects fails the test
            // instead of hanging it.
            capture.setSoTimeout(10000);
            GameHost.useProxy(capture.getLocalPort());
            GameHost host = MenusTest.toMainMenu();
            // A best score already held makes the game send it as soon as the session opens.
            int[] best = (int[]) StoryTest.field(LeaderboardScreen.instance, "bestScores");
            best[0] = 4321;
            MenusTest.tapAndSettle(host, 240, 220);
            // The session comes without a Content-Type header; the player has a name and model already.
            answer(capture, "HTTP/1.0 200 OK\r\n\r\n{\"session\":\"s1\",\"name\":\"Bob\",\"model\":\"m\"}");
            // Once state leaves 1 the session reply has been handled and the score request comes
            // next.
            until(host, () -> !Integer.valueOf(1).equals(StoryTest.field(host.screen(), "state")));
            // The score goes out; its reply breaks off inside the body, so it was not taken as sent.
            answer(capture, "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n{}");
            settle(host);
            assertEquals(List.of("Connection failed", "Menu"), rows(host));
            // The score is still held, because a cut-off reply does not count as success.
            assertEquals(4321, best[0]);
            // The array is shared with later tests, which would otherwise send this score too.
            best[0] = 0;
        }
    }
}
