package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * GPU stand-in: replaces the platform's EGLContext on the test class path, ahead of android-all,
 * whose EGL needs a native driver that the host does not have. getEGL hands out FakeGl's EGL.
 */
public abstract class EGLContext {
    public static EGL getEGL() {
        // Returns FakeGl's proxy, unlike Android's EGLContext, which returns its native EGL
        // binding.
        return FakeGl.EGL;
    }

    public abstract GL getGL();
}
