package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * GPU stand-in: replaces the platform's native GL binding, whose class set-up needs a driver.
 * EGL10's constants create one while loading; it is never drawn with.
 */
public class GLImpl implements GL {
}
