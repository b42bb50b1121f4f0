/*
 * Wraps one started MainActivity so that tests and Play can drive the game frame by frame. The
 * constructor resets leftover engine statics, builds the activity and hands GameView its surface,
 * and start then runs the first frame. Every input method sends its event and then runs frames, so
 * the game has handled the event before the caller reads any state. frames is the only clock: it
 * advances the main looper until GameView's frameCount moves. field reads private state by
 * reflection, and the queries for the screen, the music and the opened URL use it.
 */
package mojo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import java.lang.reflect.Field;
import javax.microedition.khronos.egl.FakeGl;
import javax.net.ssl.HttpsURLConnection;
import net.brinevio.totemo.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stand.LobbyServer;

/**
 * The host's part of a device, under Robolectric: builds the real MainActivity, gives its GameView
 * a 480x320 surface, steps the frame loop and turns taps, drags, keys and shakes into the input
 * events a device would deliver.
 */
public final class GameHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * The game's frames and posted tasks run only when frames takes them from this looper.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private GameHost() {
        // The host plays every sound file it is given. Each lasts an hour: Robolectric's player, at
        // the end of a looping sound, reposts its events at the same instant forever.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Engine statics outlive a test in the same sandbox: a new start begins with no surface.
        GameView.screenWidth = 0;
        // Clears the call counts so that a new host counts only its own GL calls.
        FakeGl.CALLS.clear();
        // Robolectric's setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric gives the view no real surface, so the surface callbacks a device would make
        // are called here by hand.
        surface();
    }

    /** Points the game at a proxy on 127.0.0.1, trusting the stand-in's certificate for https. */
    public static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // This replaces the JVM-wide default factory, so it holds for every HttpsURLConnection
        // opened afterwards in this process.
        HttpsURLConnection.setDefaultSSLSocketFactory(LobbyServer.tls().getSocketFactory());
    }

    /** Starts the game as the launcher does and runs it up to its first frame. */
    public static GameHost start() {
        GameHost host = new GameHost();
        host.frames(1);
        return host;
    }

    private void surface() {
        GameView view = GameView.instance;
        view.surfaceCreated(view.getHolder());
        // surfaceCreated comes before surfaceChanged, in the order a device calls them, with
        // format 0 and the view's own size.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
    }

    /**
     * Runs n frames of the game loop, with whatever the main thread has queued in between. Each
     * frame also lets a millisecond pass, so replies from the network arrive as the frames go by.
     */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            int frame = frameCount();
            // Queued tasks run one at a time until frameCount moves on. If the looper goes idle
            // first, the loop moves to the next pass without a frame drawn, so n is an upper bound
            // on the frames drawn.
            while (frameCount() == frame && !looper.isIdle()) {
                looper.runOneTask();
            }
        }
    }

    private static int frameCount() {
        return (Integer) field(GameView.instance, "frameCount");
    }

    /** Reads a field of the game's that it keeps to itself, as a device's screen would show it. */
    public static Object field(Object owner, String name) {
        try {
            // A miss fails the caller with an AssertionError instead of a checked exception.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A quick tap: the finger is down for one frame. */
    public void tap(int x, int y) {
        // Down and up come one frame apart. A frame also follows up, so the release is handled
        // before tap returns.
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Two frames after down, then eight equal moves a frame apart, then up at the end point.
        // From 0,0 to 80,40 the moves pass 10,5, then 20,10, and so on to 80,40, with integer
        // division.
        frames(2);
        for (int step = 1; step <= 8; step++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 8, y1 + (y2 - y1) * step / 8);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both the looper's uptime, and the metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    /** Presses and releases an Android key, e.g. KeyEvent.KEYCODE_MENU; an open dialog gets it first. */
    public void key(int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog gets the key only while it is still showing; otherwise the activity
        // gets it.
        Window.Callback target = dialog != null && dialog.isShowing() ? dialog : activity;
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(2);
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(2);
    }

    /** Answers the open name dialog: types the text and presses OK, or presses Cancel for null. */
    public void answer(String text) {
        // The latest dialog must be an AlertDialog whose view is an EditText, or the casts throw.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        // An empty string still presses OK; only null presses Cancel.
        dialog.getButton(text != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        frames(2);
    }

    /** Shakes the device: the accelerometer swings hard along x, then back. */
    @SuppressWarnings("deprecation")
    public void shake() {
        float g = SensorManager.STANDARD_GRAVITY;
        // The two readings come a frame apart, +2g then -2g on x with gravity on z, so x changes
        // by 4g between them.
        GameView.instance.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {2 * g, 0, g});
        frames(1);
        GameView.instance.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {-2 * g, 0, g});
        frames(1);
    }

    /** The activity goes to the background, then comes back and gets its surface again. */
    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
        // The surface is handed over again, as at the first start, before a frame runs.
        surface();
        frames(1);
    }

    /** The screen that takes the player's input now. */
    public Object screen() {
        return field(GameActivity.engine, "currentScreen");
    }

    public String screenName() {
        Object screen = screen();
        // A null currentScreen reads as "none".
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    /** The player of the music that plays now, or null. */
    public static android.media.MediaPlayer music() {
        // Gives null when no SoundPlayer is active; otherwise reads the active one's private
        // mediaPlayer.
        return SoundPlayer.active == null ? null : (android.media.MediaPlayer) field(SoundPlayer.active, "mediaPlayer");
    }

    /** The URL of the last browser the game asked the host to open, or null. */
    public String openedUrl() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each URL is reported
        // once and a later call gives the next URL or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }
}
