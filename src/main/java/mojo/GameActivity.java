/*
 * Runs the game full screen without a title bar inside one GameView, and hands every key, touch
 * and trackball event to that view. Lifecycle calls pause the view or end it, and onStart and
 * onStop open and close an analytics session.
 */
package mojo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

/**
 * The base class of the application's main activity.
 */
public class GameActivity extends Activity {

    /** The most recently created activity instance. */
    static GameActivity instance;

    /** The game's callbacks. */
    public static DefaultCallbacks engine;

    /** The game view. */
    private static GameView view;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The view is created in onCreate, so no event can be handled before that has run.
        return view.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return view.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return view.dispatchTrackballEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference lets other classes reach the window, for example TextRenderer reads
        // display metrics through it.
        instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setBackgroundDrawable(null);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        view = new GameView(this);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        // The view is terminated before the superclass tears down the activity.
        view.terminate();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        view.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    } 

}
