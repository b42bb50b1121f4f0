package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MotionEvent;

/**
 * SDK-version-specific code abstraction. The default implementation is used below SDK 4.
 * Tries to load the SDK4 or SDK5 subclass if running on a newer Android version.
 */
public class SdkCompat {
    /** The active SDK compat singleton. */
    public static SdkCompat instance;
    /** The Android SDK version number (e.g. 3, 4, 5). */
    public static int sdkVersion;

    /**
     * Returns null when the class is missing or cannot be instantiated, because every exception is
     * swallowed here.
     */
    private static SdkCompat loadSdk(String className) {
        SdkCompat compat;
        try {
            compat = (SdkCompat)Class.forName(className).newInstance();
        } catch (Exception e) {
            compat = null;
        }
        return compat;
    }

    /** Detects the SDK version and instantiates the matching compat class. */
    public static void init() {
        sdkVersion = 0;
        String sdk = Build.VERSION.SDK;
        // Only the leading digits are read. Subtracting 48 turns a digit char into its value, so
        // "12" gives 1 * 10 + 2 = 12. A non-digit start gives 0.
        for (int i = 0; i < sdk.length() && Character.isDigit(sdk.charAt(i)); i++) {
            sdkVersion = sdkVersion * 10 + sdk.charAt(i) - 48;
        }
        // The newest match wins: SDK 5 and above loads mojo.SDK5, and SDK 4 loads mojo.SDK4.
        if (sdkVersion >= 5) {
            instance = loadSdk("mojo.SDK5");
        } else if (sdkVersion >= 4) {
            instance = loadSdk("mojo.SDK4");
        } else {
            instance = new SdkCompat();
        }
    }

    /** Returns the number of touch pointers in the event. */
    public int getPointerCount(MotionEvent motionEvent) {
        // This base version always reports one pointer. The pointer getters below likewise ignore
        // the index.
        return 1;
    }

    /** Returns the index of the pointer at the given action index. */
    public int getPointerIndex(MotionEvent motionEvent, int index) {
        return 0;
    }

    /** Creates a new default BitmapOptions instance. */
    public BitmapFactory.Options newBitmapOptions() {
        return new BitmapFactory.Options();
    }

    /** Wraps a bitmap in an Android Drawable. */
    public BitmapDrawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    /** Returns the X coordinate of the pointer at the given pointer index. */
    public float getPointerX(MotionEvent motionEvent, int index) {
        return motionEvent.getX();
    }

    /** Returns the Y coordinate of the pointer at the given pointer index. */
    public float getPointerY(MotionEvent motionEvent, int index) {
        return motionEvent.getY();
    }
}
