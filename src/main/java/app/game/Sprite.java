/*
 * Base drawable for game objects, holding a visibility flag, position offset, tint, alpha, a world
 * matrix and a local transform built from fixed-point rotation and scale. render is empty here for
 * subclasses to override, and applyBlend maps a mode number onto an OpenGL ES blend factor pair.
 */
package app.game;

import javax.microedition.khronos.opengles.GL10;

import mojo.FixedMath;
import mojo.GlRenderer;
import mojo.Matrix;

public class Sprite
        extends GameLayer {
    // source and destination blend factors, one pair per mode
    private static int[] blendModes = new int[]{GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ONE, GL10.GL_ONE, GL10.GL_ONE, GL10.GL_ZERO};
    protected boolean visible = true;
    protected int offsetX;
    protected int offsetY;
    protected int tint = -1;
    protected int alpha = 255;
    protected Matrix localMatrix = new Matrix();
    protected Matrix worldMatrix = new Matrix();
    /**
     * 65536 is 1.0 in 16.16 fixed point.
     */
    protected int scaleX = 65536;
    protected int scaleY = 65536;
    /**
     * cosAngle and sinAngle hold the cosine and sine of the angle. They start at angle 0, which is
     * (1.0, 0).
     */
    private int cosAngle = 65536;
    private int sinAngle = 0;

    public static void applyBlend(GlRenderer renderer, int mode) {
        int blendIndex = mode * 2;
        renderer.setBlend(blendModes[blendIndex], blendModes[blendIndex + 1]);
    }

    public final void setRotation(int angle) {
        // Both setters rebuild the matrix from the cached angle and scale, so a rotation keeps the
        // scale and a scale keeps the rotation.
        this.cosAngle = FixedMath.cosFixed(angle);
        this.sinAngle = FixedMath.sinFixed(angle);
        this.localMatrix.setMatrix(this.cosAngle, this.sinAngle, this.scaleX, this.scaleY);
    }

    public final void setScale(int sx, int sy) {
        this.scaleX = sx;
        this.scaleY = sy;
        this.localMatrix.setMatrix(this.cosAngle, this.sinAngle, sx, sy);
    }

    public void render(Matrix tx) {
    }

    // value is 16.16 fixed point
    public final void setAlpha(int value) {
        // 65536 maps to 255 and 32768 to 127.
        this.alpha = value * 255 >> 16;
    }

    public final void setPosition(int x, int y) {
        // offsetX and offsetY shift every position set here.
        this.localMatrix.setTranslation(this.offsetX + x, this.offsetY + y);
    }
}
