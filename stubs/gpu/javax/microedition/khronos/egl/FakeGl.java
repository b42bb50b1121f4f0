package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.microedition.khronos.opengles.GL11;

/**
 * GPU stand-in: an EGL10 and a GL11 that draw nothing. EGL hands out a display, one config, a
 * context and a surface; GL gives out unique non-zero texture and buffer names and reports no
 * error. Every call is counted by name and its latest arguments kept, so a run can tell what the
 * engine asked of the GPU.
 */
public final class FakeGl {
    public static final Map<String, Integer> CALLS = new ConcurrentHashMap<>();
    public static final Map<String, Object[]> LAST = new ConcurrentHashMap<>();
    private static int names;

    public static final GL11 GL = (GL11) Proxy.newProxyInstance(FakeGl.class.getClassLoader(),
            new Class<?>[] {GL11.class}, (proxy, method, args) -> {
                String name = count(method.getName());
                LAST.put(name, args == null ? new Object[0] : args);
                // Unlike a driver, textures and buffers draw their names from one shared counter.
                // glDelete calls only get counted, so a name is never reused.
                if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
                    int[] out = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        out[(Integer) args[2] + i] = ++names;
                    }
                }
                return zero(method.getReturnType());
            });

    public static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(FakeGl.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (count(method.getName())) {
                    case "eglGetDisplay":
                        return new EGLDisplay() {};
                    case "eglChooseConfig":
                        // Accepts any attribute list and always reports one matching config, where
                        // a real EGL filters its configs by the attributes asked for.
                        if (args[2] != null) {
                            ((EGLConfig[]) args[2])[0] = new EGLConfig() {};
                        }
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglCreateContext":
                        return new EGLContext() {
                            @Override
                            public javax.microedition.khronos.opengles.GL getGL() {
                                return GL;
                            }
                        };
                    case "eglCreateWindowSurface":
                    case "eglCreatePbufferSurface":
                        return new EGLSurface() {};
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    default:
                        // Every other boolean EGL call reports success, so making a context
                        // current or swapping buffers never fails here.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : zero(method.getReturnType());
                }
            });

    private FakeGl() {
    }

    public static int calls(String name) {
        return CALLS.getOrDefault(name, 0);
    }

    private static String count(String name) {
        CALLS.merge(name, 1, Integer::sum);
        return name;
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
