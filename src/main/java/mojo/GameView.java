/*
 * Runs the game on an Android surface: the first surfaceChanged sets up EGL and the game, and run
 * then drives a frame loop by reposting itself on a Handler. Input callbacks for keys, touch,
 * trackball, accelerometer and orientation only record state in fields. run compares that state
 * with what it saw the frame before and turns the differences into calls on the DefaultCallbacks
 * engine, then calls update and draw. pauseGame and resume flip the static paused flag, drop or
 * rebuild the EGL window surface, toggle sensors and sound, and stop or restart the loop. shutdown
 * tears everything down and ends the process.
 */
package mojo;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public final class GameView extends SurfaceView implements SensorListener, SurfaceHolder.Callback, Runnable {
    /**
     * Last constructed view, set in init.
     */
    static GameView instance;
    /**
     * View size in pixels, read on the first surfaceChanged; a screenWidth of 0 there means setup
     * has not run yet.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Game resolution: 320 by 480, or 480 by 320 when the screen is wider than tall; touch points
     * are scaled from screen pixels to this size.
     */
    static int targetWidth;
    static int targetHeight;
    private static DefaultCallbacks game;
    /**
     * True while the frame loop is stopped; run returns without reposting, and resume acts only
     * while it is set.
     */
    private static boolean paused;
    /**
     * EGL objects shared by setup, pause, resume, the buffer swap and shutdown; eglSurface is null
     * while paused.
     */
    private static EGLDisplay eglDisplay;
    private static EGLContext eglContext;
    private static EGLConfig eglConfig;
    private static EGLSurface eglSurface;
    private static EGL10 egl;
    /**
     * Set when the surface is created; run draws and swaps buffers only while it is true.
     */
    static boolean surfaceReady;
    /**
     * setOrientationRaw writes orientationRaw; run acts only when it differs from
     * lastOrientationRaw.
     */
    private int lastOrientationRaw;
    private int orientationRaw;
    /**
     * Latest accelerometer readings, overwritten by each sensor event.
     */
    private float accelX;
    private float accelY;
    private float accelZ;
    /**
     * Quadrant 0 to 3 derived from orientationRaw in run.
     */
    private int rotation;
    /**
     * A 2x2 integer matrix that maps raw accelerometer x and y to the game's axes; init chooses it
     * by SDK version.
     */
    private int axisXa;
    private int axisXb;
    private int axisYa;
    private int axisYb;
    private SurfaceHolder holder;
    private Handler handler;
    private SensorManager sensorManager;
    private OrientationWatcher orientationListener;
    /**
     * Counts sensor events; run reports the accelerometer only when this differs from
     * lastSensorEvents, so at most once per frame and with the latest values.
     */
    private int sensorEvents;
    private int lastSensorEvents;
    /**
     * Last touch position in view pixels; touchAction is 0 while a finger is down and 1 once it is
     * released.
     */
    private float touchX;
    private float touchY;
    private int touchAction;
    /**
     * 16.16 fixed-point transform from view pixels to game coordinates, set up in surfaceChanged.
     */
    private final Matrix touchTransform;
    /**
     * Trackball motion summed over move events.
     */
    private float trackballX;
    private float trackballY;
    private float lastTrackballX;
    private float lastTrackballY;
    /**
     * Bit n set means key n (from mapKeyCode, n below 31) is held; prevKeyMask is the mask that
     * run last reported.
     */
    private int keyMask;
    private int prevKeyMask;
    /**
     * Keys of 31 or more do not fit the mask and wait here for the next frame; 0 means none, and
     * only the last such key before a frame is kept.
     */
    private int pendingKeyDown;
    private int pendingKeyUp;
    private int frameCount;
    /**
     * Whether the game has received onPointerDown without a matching onPointerUp.
     */
    private boolean touchDown;

    static {
        // GL state query codes and their names; not used further.
        String[] glParamNames;
        (glParamNames = new String[16])[0] = "GL_RED_BITS";
        glParamNames[1] = "GL_GREEN_BITS";
        glParamNames[2] = "GL_BLUE_BITS";
        glParamNames[3] = "GL_ALPHA_BITS";
        glParamNames[4] = "GL_DEPTH_BITS";
        glParamNames[5] = "GL_STENCIL_BITS";
        glParamNames[6] = "GL_MAX_CLIP_PLANES";
        glParamNames[7] = "GL_MAX_ELEMENTS_VERTICES";
        glParamNames[8] = "GL_MAX_ELEMENTS_INDICES";
        glParamNames[9] = "GL_MAX_LIGHTS";
        glParamNames[10] = "GL_MAX_MODELVIEW_STACK_DEPTH";
        glParamNames[11] = "GL_MAX_PROJECTION_STACK_DEPTH";
        glParamNames[12] = "GL_MAX_TEXTURE_STACK_DEPTH";
        glParamNames[13] = "GL_MAX_TEXTURE_SIZE";
        glParamNames[14] = "GL_MAX_TEXTURE_UNITS";
        glParamNames[15] = "GL_MAX_VIEWPORT_DIMS";
        int[] glParamQueries;
        (glParamQueries = new int[32])[0] = 1;
        glParamQueries[1] = 3410;
        glParamQueries[2] = 1;
        glParamQueries[3] = 3411;
        glParamQueries[4] = 1;
        glParamQueries[5] = 3412;
        glParamQueries[6] = 1;
        glParamQueries[7] = 3413;
        glParamQueries[8] = 1;
        glParamQueries[9] = 3414;
        glParamQueries[10] = 1;
        glParamQueries[11] = 3415;
        glParamQueries[12] = 1;
        glParamQueries[13] = 3378;
        glParamQueries[14] = 1;
        glParamQueries[15] = 33000;
        glParamQueries[16] = 1;
        glParamQueries[17] = 33001;
        glParamQueries[18] = 1;
        glParamQueries[19] = 3377;
        glParamQueries[20] = 1;
        glParamQueries[21] = 3382;
        glParamQueries[22] = 1;
        glParamQueries[23] = 3384;
        glParamQueries[24] = 1;
        glParamQueries[25] = 3385;
        glParamQueries[26] = 1;
        glParamQueries[27] = 3379;
        glParamQueries[28] = 1;
        glParamQueries[29] = 34018;
        glParamQueries[30] = 2;
        glParamQueries[31] = 3386;
    }

    public GameView(Context context) {
        super(context);
        // Starts as released, so run sends no pointer event before the first touch.
        this.touchAction = 1;
        this.touchTransform = new Matrix();
        this.init();
    }

    /** Maps an Android key code to a game key index; other keys map to their Unicode character, or -1. */
    private static int mapKeyCode(int keyCode, KeyEvent event) {
        // The digit keys map to keys 0 to 9. BACK and CALL keep the default 20. Unlisted codes with
        // no Unicode char give -1.
        int key = 20;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                key = 12;
                break;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                key = 13;
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                key = keyCode - KeyEvent.KEYCODE_0;
                break;
            case KeyEvent.KEYCODE_STAR:
                key = 10;
                break;
            case KeyEvent.KEYCODE_POUND:
                key = 11;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = 15;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = 16;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = 17;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = 18;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                key = 14;
                break;
            case KeyEvent.KEYCODE_MENU:
                key = 19;
                break;
            default:
                // Any other key yields its Unicode char; printable chars are 32 or more, so they
                // go to pendingKeyDown and pendingKeyUp rather than to the mask.
                key = event.getUnicodeChar();
                if (key == 0) {
                    key = -1;
                }
        }
        return key;
    }

    /**
     * Acts once per pause, since a second call while paused does nothing. The surface is unbound
     * before it is destroyed, and the context is kept, so resume only has to create a new window
     * surface.
     */
    private void pauseGame(boolean force) {
        if (!paused) {
            paused = true;
            if (Platform.hasFlag(2)) {
                this.disableSensor(2);
            }
            if (Platform.hasFlag(1)) {
                this.disableSensor(1);
            }
            if (eglSurface != null) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }
            if (SoundPlayer.active != null) SoundPlayer.active.release();

            game.pause();
        }
    }

    /**
     * GameActivity.engine must be set beforehand, and SdkCompat.init runs here because
     * dispatchTouchEvent reads sdkVersion and instance.
     */
    private void init() {
        instance = this;
        game = GameActivity.engine;
        SdkCompat.init();
        this.setKeepScreenOn(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        // The Handler binds to the looper of the calling thread, so run and the whole frame loop
        // execute on that thread.
        this.handler = new Handler();
        this.sensorManager = (SensorManager)this.getContext().getSystemService(Context.SENSOR_SERVICE);
        this.orientationListener = new OrientationWatcher(this);
        // Identity axis mapping below SDK 3; from SDK 3 the mapping gives sensorX = rawY and
        // sensorY = -rawX.
        this.axisXa = 1;
        this.axisXb = 0;
        this.axisYa = 0;
        this.axisYb = 1;
        if (SdkCompat.sdkVersion >= 3) {
            this.axisXa = 0;
            this.axisXb = 1;
            this.axisYa = -1;
            this.axisYb = 0;
        }
    }

    /**
     * Counterpart of pauseGame; does nothing unless paused.
     */
    private void resume() {
        if (paused) {
            if (Platform.hasFlag(2)) {
                this.enableSensor(2);
            }
            if (Platform.hasFlag(1)) {
                this.enableSensor(1);
            }
            // Recreates the window surface that pauseGame dropped; right after first setup the
            // surface already exists, so this is skipped.
            if (eglSurface == null) {
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, this.holder, null);
                egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            }

            if (SoundPlayer.active != null) SoundPlayer.active.play();

            // paused is cleared before posting, since run does nothing while paused. A frame still
            // queued from before the pause is dropped, so only one loop runs.
            paused = false;
            this.handler.removeCallbacks(this);
            this.handler.post(this);
        }
    }

    /**
     * Pauses first so that sensors, surface and sound stop, then destroys the context and display
     * and releases both sound objects before finishing the activity and ending the process.
     */
    private void shutdown() {
        this.pauseGame(true);
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(eglDisplay, eglContext);
        if (eglSurface != null) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
        }

        egl.eglTerminate(eglDisplay);
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;
        if (SoundEffect.soundPool != null) {
            SoundEffect.soundPool.release();
            SoundEffect.soundPool = null;
        }

        if (SoundPlayer.active != null) {
            SoundPlayer.active.release();
            SoundPlayer.active = null;
        }

        GameActivity.instance.finish();
        System.exit(0);
    }

    public final void pause() {
        this.pauseGame(true);
    }

    /**
     * Sensor 2 registers the accelerometer, whose readings arrive in onSensorChanged; 1 enables
     * the orientation watcher; other values are ignored.
     */
    public final void enableSensor(int sensor) {
        if (sensor == 2) {
            this.sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        } else if (sensor == 1) {
            this.orientationListener.enable();
        }
    }

    public final void terminate() {
        this.shutdown();
    }

    public final void disableSensor(int sensor) {
        if (sensor == 2) {
            this.sensorManager.unregisterListener(this);
        } else if (sensor == 1) {
            this.orientationListener.disable();
        }
    }

    public final void close() {
        this.shutdown();
    }

    public final void setOrientationRaw(int orientation) {
        this.orientationRaw = orientation;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                handled = this.onKeyDown(event.getKeyCode(), event);
                break;
            case KeyEvent.ACTION_UP:
                handled = this.onKeyUp(event.getKeyCode(), event);
                break;
        }
        return handled;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (SdkCompat.sdkVersion < 5) {
            this.touchX = motionEvent.getX();
            this.touchY = motionEvent.getY();
            // action & 1 gives 0 for DOWN and MOVE and 1 for UP and CANCEL.
            this.touchAction = motionEvent.getAction() & 1;
        } else {
            SdkCompat sdkCompat = SdkCompat.instance;
            int action = motionEvent.getAction();
            int pointerCount = sdkCompat.getPointerCount(motionEvent);
            // A value from 0 to 3 is a plain DOWN, UP, MOVE or CANCEL with no pointer index bits;
            // it counts only while one pointer is down, so a second finger does not move the
            // point.
            if ((action & -4) == 0) {
                if (pointerCount == 1) {
                    this.touchX = motionEvent.getX();
                    this.touchY = motionEvent.getY();
                    this.touchAction = action & 1;
                }
            } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && pointerCount <= 2) {
                // A secondary pointer went up: keep tracking the remaining one.
                int pointerIndex = (sdkCompat.getPointerIndex(motionEvent, action >> 8 & 255)) ^ 1;
                // The index read above has bit 0 flipped, so with two pointers 0 becomes 1 and 1
                // becomes 0, the pointer that stays down; touchAction 0 keeps the press alive.
                this.touchX = sdkCompat.getPointerX(motionEvent, pointerIndex);
                this.touchY = sdkCompat.getPointerY(motionEvent, pointerIndex);
                this.touchAction = 0;
            }
        }
        return true;
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.keyMask |= 0x4000;
                break;
            case MotionEvent.ACTION_UP:
                this.keyMask &= -16385;
                break;
            case MotionEvent.ACTION_MOVE:
                this.trackballX += motionEvent.getX();
                this.trackballY += motionEvent.getY();
        }
        return true;
    }

    @Override
    public final void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    protected final void onDetachedFromWindow() {
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (event.getRepeatCount() > 0) {
            handled = true;
        } else {
            int key = mapKeyCode(keyCode, event);
            if (key == -1) {
                handled = false;
            } else {
                if (key < 31) {
                    this.keyMask |= 1 << key;
                } else {
                    this.pendingKeyDown = key;
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        int key;
        if ((key = mapKeyCode(keyCode, event)) == -1) {
            handled = false;
        } else {
            if (key < 31) {
                this.keyMask &= -1 - (1 << key);
            } else {
                this.pendingKeyUp = key;
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public final void onSensorChanged(int sensor, float[] values) {
        ++this.sensorEvents;
        this.accelX = values[0];
        this.accelY = values[1];
        this.accelZ = values[2];
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public final void run() {
        if (!paused) {
            long frameStart = SystemClock.uptimeMillis();
            Platform.processCleanup();
            Platform.runPendingTasks();

            int keys = this.keyMask;
            // XOR leaves the bits whose state changed since the last report. With prevKeyMask
            // 0b100 and keyMask 0b010, changed is 0b110, so key 1 gets onKeyDown and key 2 gets
            // onKeyUp.
            int changed = this.prevKeyMask ^ keys;
            if (changed != 0) {
                this.prevKeyMask = keys;
                while (changed != 0) {
                    int key = QuadRenderer.trailingZeros(changed);
                    int bit = 1 << key;
                    // Clearing the bit at the returned index on each pass is what ends the loop.
                    changed &= ~bit;
                    if ((bit & keys) != 0) {
                        game.onKeyDown(key);
                    } else {
                        game.onKeyUp(key);
                    }
                }
            }

            // Both fields are cleared before their callbacks; a down and an up that both arrived
            // since the last frame are delivered as down, then up.
            int keyDown = this.pendingKeyDown;
            int keyUp = this.pendingKeyUp;
            if (keyDown != 0) {
                this.pendingKeyDown = 0;
                game.onKeyDown(keyDown);
            }

            if (keyUp != 0) {
                this.pendingKeyUp = 0;
                game.onKeyUp(keyUp);
            }

            int x;
            int y;
            // A held touch sends onPointerDown on its first frame and onPointerMove on every later
            // frame, even if the finger did not move; a release sends onPointerUp once.
            if (this.touchAction == 0) {
                x = (int)this.touchX;
                y = (int)this.touchY;
                // The sum is shifted as a whole because + binds tighter than >>. With a
                // 640-pixel-wide screen and a 320 target, surfaceChanged passes 65536*320/640 =
                // 32768 as the x scale, so x = 400 maps to 32768*400 >> 16 = 200.
                int gameX = this.touchTransform.m00 * x + this.touchTransform.m01 * y + this.touchTransform.tx >> 16;
                int gameY = x * this.touchTransform.m10 + y * this.touchTransform.m11 + this.touchTransform.ty >> 16;
                if (!this.touchDown) {
                    this.touchDown = true;
                    game.onPointerDown(gameX, gameY);
                } else {
                    game.onPointerMove(gameX, gameY);
                }
            } else if (this.touchDown) {
                x = (int)this.touchX;
                y = (int)this.touchY;
                int gameX = this.touchTransform.m00 * x + this.touchTransform.m01 * y + this.touchTransform.tx >> 16;
                int gameY = x * this.touchTransform.m10 + y * this.touchTransform.m11 + this.touchTransform.ty >> 16;
                this.touchDown = false;
                game.onPointerUp(gameX, gameY);
            }

            float ballX = this.trackballX;
            float ballY = this.trackballY;
            float ballDx = ballX - this.lastTrackballX;
            float ballDy = ballY - this.lastTrackballY;
            if (ballDx != 0.0F || ballDy != 0.0F) {
                this.lastTrackballX = ballX;
                this.lastTrackballY = ballY;
            }

            int events = this.sensorEvents;
            if (this.lastSensorEvents != events) {
                this.lastSensorEvents = events;
                // The three readings are scaled by one constant factor, truncated to int and
                // rotated by the axis matrix. From SDK 3, rawX 100 and rawY 50 give sensorX 50 and
                // sensorY -100; rawZ passes through unchanged.
                int rawX = (int)(this.accelX * 6682.812F);
                int rawY = (int)(this.accelY * 6682.812F);
                int rawZ = (int)(this.accelZ * 6682.812F);
                int sensorX = this.axisXa * rawX + this.axisXb * rawY;
                int sensorY = rawX * this.axisYa + rawY * this.axisYb;
                game.onSensor(sensorX, sensorY, rawZ);
            }

            int orientation = this.orientationRaw;
            if (this.lastOrientationRaw != orientation) {
                this.lastOrientationRaw = orientation;
                int quadrant;
                // Adding 45 centres each quadrant on a multiple of 90: 100 gives 145/90 = 1, and
                // 350 gives 395 % 360 = 35, so 0. Java's remainder keeps the sign, so inputs of
                // -135 or less give negative results, which the check rejects.
                if ((quadrant = ((orientation + 45) % 360) / 90) >= 0 && quadrant <= 3 && quadrant != this.rotation) {
                    this.rotation = quadrant;
                }
            }

            game.update();
            ++this.frameCount;
            if (surfaceReady) {
                game.draw();
                egl.eglSwapBuffers(eglDisplay, eglSurface);
                GlRenderer.instance.applyBlend();
            }

            // Aim for about 30 frames per second.
            long remaining;
            // With the 33 ms budget, a frame that took 20 ms has 13 ms left and sleeps 12; a frame
            // of 32 ms or more does not sleep.
            if ((remaining = 33L - (SystemClock.uptimeMillis() - frameStart)) > 1L) {
                SystemClock.sleep(remaining - 1L);
            }

            // Posting instead of looping returns control to the looper between frames, so other
            // queued messages on that thread get to run.
            this.handler.post(this);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // eglGetError is checked only once egl exists, that is, after the first setup.
        boolean contextLost = egl != null && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST;
        if (contextLost) {
            this.shutdown();
        } else if (screenWidth == 0) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            boolean landscape = screenWidth > screenHeight;
            targetWidth = 320;
            targetHeight = 480;
            if (landscape) {
                targetWidth = 480;
                targetHeight = 320;
            }

            egl = (EGL10)EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(eglDisplay, version);
            // Asks for a config with depth size 0; the first match is used, and no match throws.
            int[] configAttrs = new int[]{EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
            int[] configCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(eglDisplay, configAttrs, configs, 1, configCount);
            if (configCount[0] <= 0) {
                throw new RuntimeException("no EGL config found");
            }

            eglConfig = configs[0];
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, this.holder, null);
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            GL11 gl = (GL11)eglContext.getGL();
            GlRenderer.gl = gl;
            Platform.init(gl);

            this.touchTransform.setIdentity();
            // The scale factors are 16.16 fixed-point target/screen ratios, for example
            // 65536*480/960 = 32768; when the sizes already match, the identity stays.
            if (targetWidth != screenWidth || targetHeight != screenHeight) {
                this.touchTransform.setScaleXY(65536 * targetWidth / screenWidth, 65536 * targetHeight / screenHeight);
            }

            SoundEffect.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
            game.init();
            // resume acts only when paused, so the flag is set first; resume then enables sensors,
            // keeps the surface just created, clears paused and starts the loop.
            paused = true;
            this.resume();
        } else if (width == screenWidth) {
            this.resume();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Losing the surface pauses the game, which drops the EGL window surface; a later
        // surfaceChanged with the first width resumes.
        this.pauseGame(true);
    }
}
