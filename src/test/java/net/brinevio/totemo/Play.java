/*
 * Plays commands from standard input against one GameHost, inside a single JUnit test, because
 * Robolectric builds its Android sandbox only under its test runner. main starts LobbyServer,
 * points the proxies at it, sets Robolectric's graphics options, then runs this class through
 * JUnitCore and exits with its result. Each line becomes one host call, after which the screen,
 * any opened URL, dialog changes and browser loads are printed. The system property play.command
 * is shared with a shutdown hook, so a process exit in the middle of a command is still reported.
 */
package net.brinevio.totemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import stand.Browser;
import stand.LobbyServer;

/**
 * The start: runs the game under Robolectric, its host here, and plays it from standard input,
 * one command a line: tap X Y, drag X1 Y1 X2 Y2, key BACK|MENU|LEFT|RIGHT, shake, wait N (frames),
 * pause, resume, look (the board's tiles, in place of the player's eyes), and for the name dialog:
 * name TEXT (OK) or cancel. After each line it prints the current screen and what the game asked the host to
 * open. The score and Facebook stand-in server runs beside it, reached as the HTTP and HTTPS proxy, its
 * certificate trusted.
 */
@RunWith(RobolectricTestRunner.class)
// https to the stand-in goes through the JDK's own TLS, which breaks with Conscrypt put first among the providers.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Play {
    public static void main(String[] args) {
        LobbyServer server = LobbyServer.start(0);
        // useProxy is given the port the server reports after starting.
        GameHost.useProxy(server.port());
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        // These are set before JUnitCore runs the class, so the Robolectric runner reads them when
        // it builds the sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The command being played, while it runs: BACK ends the process from inside the game.
            String playing = System.getProperty("play.command");
            // The property is set only while a command runs and cleared afterwards, so a normal
            // end prints nothing.
            if (playing != null) {
                System.out.println(playing + " -> the game quit");
            }
        }));
        Result result = JUnitCore.runClasses(Play.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only when the test passed. System.exit also ends any threads still running,
        // such as the server's.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints a game board's 8x6 cells: the tile values, '.' for an empty cell. */
    private static void look(Object screen) {
        // Fails if the current screen has no m_board field.
        int[] board = (int[]) GameHost.field(screen, "m_board");
        for (int row = 0; row < 6; row++) {
            StringBuilder line = new StringBuilder("  ");
            for (int col = 0; col < 8; col++) {
                // The low byte is the tile value. A value of 10 or more prints as a character
                // after '9', so 10 prints as ':'.
                int value = board[row * 8 + col] & 255;
                line.append(value == 0 ? '.' : (char) ('0' + value));
            }
            System.out.println(line);
        }
    }

    @Test
    public void play() throws Exception {
        GameHost host = GameHost.start();
        // shown is the dialog reported last, so each dialog is announced once when it opens and
        // once when it closes.
        Dialog shown = null;
        System.out.println("start -> " + host.screenName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A blank line splits to one empty word and falls to the empty case, so the screen is
            // still printed.
            String[] w = line.trim().split("\\s+");
            System.setProperty("play.command", line.trim());
            switch (w[0]) {
                // A missing or non-numeric argument throws, which ends the run as a test failure
                // with exit code 1.
                case "tap" -> host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "drag" -> host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                // LEFT and RIGHT map to DPAD key codes. Any other name follows KEYCODE_ as given,
                // so BACK becomes KEYCODE_BACK.
                case "key" -> host.key(KeyEvent.keyCodeFromString("KEYCODE_" + (w[1].equals("LEFT") || w[1].equals("RIGHT") ? "DPAD_" + w[1] : w[1])));
                case "shake" -> host.shake();
                case "wait" -> host.frames(Integer.parseInt(w[1]));
                case "pause" -> host.pause();
                case "resume" -> host.resume();
                // Everything after "name" is taken, so the text may hold spaces. "name" on its own
                // gives an empty string, which still presses OK.
                case "name" -> host.answer(line.trim().substring(4).trim());
                case "cancel" -> host.answer(null);
                case "look" -> look(host.screen());
                case "" -> { }
                default -> System.out.println("unknown command: " + line);
            }
            System.clearProperty("play.command");
            System.out.println(line.trim() + " -> " + host.screenName());
            String url = host.openedUrl();
            if (url != null) {
                System.out.println("  browser opens " + url);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only AlertDialogs have a title and a message to print; any other dialog is reported
            // as a web page.
            if (dialog != null && dialog.isShowing() && dialog != shown) {
                System.out.println("  dialog opens: " + (dialog instanceof AlertDialog
                        ? shadowOf(dialog).getTitle() + (shadowOf((AlertDialog) dialog).getMessage() == null
                                || shadowOf((AlertDialog) dialog).getMessage().length() == 0 ? ""
                                : ": " + shadowOf((AlertDialog) dialog).getMessage())
                        : "web page"));
            } else if (shown != null && !shown.isShowing()) {
                System.out.println("  dialog closed");
            }
            shown = dialog != null && dialog.isShowing() ? dialog : null;
            for (String page : Browser.VISITED) {
                System.out.println("  browser loads " + page);
            }
            // Clearing after each command makes each load print once, under the command during
            // which it was recorded.
            Browser.VISITED.clear();
        }
    }
}
