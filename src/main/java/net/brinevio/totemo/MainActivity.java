/*
 * Launcher activity that sets a GameMain as the engine, doing so before the base GameActivity
 * onCreate runs.
 */
package net.brinevio.totemo;

import android.os.Bundle;

import app.game.GameMain;
import mojo.GameActivity;

public class MainActivity extends GameActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        engine = new GameMain();
        super.onCreate(savedInstanceState);
    }
}
