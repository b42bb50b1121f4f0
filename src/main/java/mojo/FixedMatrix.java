/*
 * Holds a 4x4 matrix of 16.16 fixed point values, in which 65536 stands for 1.0, and builds
 * rotation, translation, scale and projection transforms in place. Setters overwrite selected
 * elements and leave the rest as they were, while multiply, translate and the two scale methods
 * combine a new transform with the current contents. All arithmetic goes through FixedMath, so
 * element products are fixed point and not plain integer products. A fresh instance starts as the
 * identity, and reset restores it.
 */
package mojo;

/**
 * A 4x4 fixed point transform matrix.
 */
public final class FixedMatrix {

    /**
     * The elements of the matrix.  For the identity: <pre>
     * 1 0 0 0
     * 0 1 0 0
     * 0 0 1 0
     * 0 0 0 1</pre>
     */
    public int m00 = 65536, m01, m02, m03,
            m10, m11 = 65536, m12, m13,
            m20, m21, m22 = 65536, m23,
            m30, m31, m32, m33 = 65536;

    static {
        new FixedMatrix();
        new FixedVec3();
        new FixedVec3();
        new FixedVec3();
    }

    /**
     * Resets the matrix to the identity.
     */
    public final void reset() {
        // Writes every one of the sixteen elements, so any earlier setter, product or scale is
        // fully undone.
        m00 = 65536;
        m01 = m02 = m03 = 0;
        m10 = 0;
        m11 = 65536;
        m12 = m13 = 0;
        m20 = m21 = 0;
        m22 = 65536;
        m23 = 0;
        m30 = m31 = m32 = 0;
        m33 = 65536;
    }

    /**
     * Sets the matrix to a rotation about the Y axis.
     *
     * @param yangle
     *          the angle in radians
     */
    public final void setRotation(int yangle) {
        // The angle is passed straight to FixedMath, so it carries that library's units; the two
        // results fill the X and Z corners of a rotation about Y.
        int cosTheta = FixedMath.cosFixed(yangle);
        int sinTheta = FixedMath.sinFixed(yangle);

        // Only the upper left 3x3 block is written; the translation column and the bottom row keep
        // their current values, so call reset first for a pure rotation.
        m00 = cosTheta;
        m01 = 0;
        m02 = sinTheta;
        m10 = 0;
        m11 = 0x00010000;
        m12 = 0x00000000;
        m20 = -sinTheta;
        m21 = 0;
        m22 = cosTheta;
    }

    /**
     * Sets the matrix to a scaled rotation matrix.
     */
    public final void setRotationScale(int cosTheta, int sinTheta) {
        // Builds a rotation in the XY plane from the two values as given, so scaled inputs give a
        // scaled rotation: passing 2.0 and 0 (131072, 0) doubles X and Y.
        m00 = cosTheta;
        m01 = -sinTheta;
        m02 = 0;
        m10 = sinTheta;
        m11 = cosTheta;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 65536;
    }

    /**
     * Sets the translation column.
     */
    public final void setTranslation(int x, int y, int z) {
        // Writes only the last column of the top three rows and leaves the rotation block alone,
        // so it can follow setRotation without undoing it.
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Sets the matrix to a perspective projection.
     *
     * @param width    the horizontal extent at the near plane
     * @param height   the vertical extent at the near plane
     * @param zNear    the distance to the front clipping plane
     * @param zFar    the distance to the back clipping plane
     */
    public final void setWindow(int width, int height, int zNear, int zFar) {
        // Example with zNear 1.0 and zFar 3.0: dZ is 2.0, m22 becomes -(4.0/2.0) = -2.0 and m23
        // becomes -2 * 1.0 * 1.5 = -3.0.
        int dZ = zFar - zNear;
        // With zNear 1.0 and width 2.0, m00 is 0.5.
        m00 = FixedMath.divFixed(zNear, width);
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;
        m11 = FixedMath.divFixed(zNear, height);
        m12 = 0;
        m13 = 0;
        m20 = 0;
        m21 = 0;
        m22 = -FixedMath.divFixed(zFar + zNear, dZ);
        m23 = -2 * FixedMath.mulFixed(zNear, FixedMath.divFixed(zFar, dZ));
        m30 = 0;
        m31 = 0;
        // A bottom row of 0, 0, -1, 0 makes the output w equal to the negated input z.
        m32 = -65536;
        m33 = 0;
    }

    /**
     * Sets the matrix to an orthographic projection matrix.
     *
     * @param left    the left edge of the view volume
     * @param right   the right edge of the view volume
     * @param bottom  the bottom edge of the view volume
     * @param top     the top edge of the view volume
     * @param near    the near clipping plane
     * @param far     the far clipping plane
     */
    public final void setProjection(int left, int right, int bottom, int top, int near, int far) {
        int rpl = right + left;
        int rml = right - left;
        int tpb = top + bottom;
        int tmb = top - bottom;

        // 131072 is 2.0, so for left 0 and right 4.0 this gives 0.5 and m03 below gives -(4.0/4.0)
        // = -1.0, which maps the range onto -1..1.
        m00 = FixedMath.divFixed(131072, rml);
        m01 = 0;
        m02 = 0;
        m03 = -FixedMath.divFixed(rpl, rml);

        m10 = 0;
        m11 = FixedMath.divFixed(131072, tmb);
        m12 = 0;
        m13 = -FixedMath.divFixed(tpb, tmb);

        m20 = 0;
        m21 = 0;
        // A zero-depth volume with far equal to near makes this divisor zero.
        m22 = -FixedMath.divFixed(131072, far - near);
        m23 = -FixedMath.divFixed(far + near, far - near);

        m30 = 0;
        m31 = 0;
        m32 = 0;
        m33 = 65536;
    }

    /**
     * Sets this matrix to m0 times m1, with rows of m0 against columns of m1. Order matters: the
     * transform in m1 applies to a vector first.
     */
    public final void multiply(FixedMatrix m0, FixedMatrix m1) {
        // Every product is computed into temporaries before any field changes, so this matrix may
        // itself be passed as m0 or m1.
        int t00 = FixedMath.mulFixed(m0.m00, m1.m00) + FixedMath.mulFixed(m0.m01, m1.m10) + FixedMath.mulFixed(m0.m02, m1.m20) + FixedMath.mulFixed(m0.m03, m1.m30);
        int t01 = FixedMath.mulFixed(m0.m00, m1.m01) + FixedMath.mulFixed(m0.m01, m1.m11) + FixedMath.mulFixed(m0.m02, m1.m21) + FixedMath.mulFixed(m0.m03, m1.m31);
        int t02 = FixedMath.mulFixed(m0.m00, m1.m02) + FixedMath.mulFixed(m0.m01, m1.m12) + FixedMath.mulFixed(m0.m02, m1.m22) + FixedMath.mulFixed(m0.m03, m1.m32);
        int t03 = FixedMath.mulFixed(m0.m00, m1.m03) + FixedMath.mulFixed(m0.m01, m1.m13) + FixedMath.mulFixed(m0.m02, m1.m23) + FixedMath.mulFixed(m0.m03, m1.m33);

        int t10 = FixedMath.mulFixed(m0.m10, m1.m00) + FixedMath.mulFixed(m0.m11, m1.m10) + FixedMath.mulFixed(m0.m12, m1.m20) + FixedMath.mulFixed(m0.m13, m1.m30);
        int t11 = FixedMath.mulFixed(m0.m10, m1.m01) + FixedMath.mulFixed(m0.m11, m1.m11) + FixedMath.mulFixed(m0.m12, m1.m21) + FixedMath.mulFixed(m0.m13, m1.m31);
        int t12 = FixedMath.mulFixed(m0.m10, m1.m02) + FixedMath.mulFixed(m0.m11, m1.m12) + FixedMath.mulFixed(m0.m12, m1.m22) + FixedMath.mulFixed(m0.m13, m1.m32);
        int t13 = FixedMath.mulFixed(m0.m10, m1.m03) + FixedMath.mulFixed(m0.m11, m1.m13) + FixedMath.mulFixed(m0.m12, m1.m23) + FixedMath.mulFixed(m0.m13, m1.m33);

        int t20 = FixedMath.mulFixed(m0.m20, m1.m00) + FixedMath.mulFixed(m0.m21, m1.m10) + FixedMath.mulFixed(m0.m22, m1.m20) + FixedMath.mulFixed(m0.m23, m1.m30);
        int t21 = FixedMath.mulFixed(m0.m20, m1.m01) + FixedMath.mulFixed(m0.m21, m1.m11) + FixedMath.mulFixed(m0.m22, m1.m21) + FixedMath.mulFixed(m0.m23, m1.m31);
        int t22 = FixedMath.mulFixed(m0.m20, m1.m02) + FixedMath.mulFixed(m0.m21, m1.m12) + FixedMath.mulFixed(m0.m22, m1.m22) + FixedMath.mulFixed(m0.m23, m1.m32);
        int t23 = FixedMath.mulFixed(m0.m20, m1.m03) + FixedMath.mulFixed(m0.m21, m1.m13) + FixedMath.mulFixed(m0.m22, m1.m23) + FixedMath.mulFixed(m0.m23, m1.m33);

        int t30 = FixedMath.mulFixed(m0.m30, m1.m00) + FixedMath.mulFixed(m0.m31, m1.m10) + FixedMath.mulFixed(m0.m32, m1.m20) + FixedMath.mulFixed(m0.m33, m1.m30);
        int t31 = FixedMath.mulFixed(m0.m30, m1.m01) + FixedMath.mulFixed(m0.m31, m1.m11) + FixedMath.mulFixed(m0.m32, m1.m21) + FixedMath.mulFixed(m0.m33, m1.m31);
        int t32 = FixedMath.mulFixed(m0.m30, m1.m02) + FixedMath.mulFixed(m0.m31, m1.m12) + FixedMath.mulFixed(m0.m32, m1.m22) + FixedMath.mulFixed(m0.m33, m1.m32);
        int t33 = FixedMath.mulFixed(m0.m30, m1.m03) + FixedMath.mulFixed(m0.m31, m1.m13) + FixedMath.mulFixed(m0.m32, m1.m23) + FixedMath.mulFixed(m0.m33, m1.m33);

        m00 = t00;
        m01 = t01;
        m02 = t02;
        m03 = t03;
        m10 = t10;
        m11 = t11;
        m12 = t12;
        m13 = t13;
        m20 = t20;
        m21 = t21;
        m22 = t22;
        m23 = t23;
        m30 = t30;
        m31 = t31;
        m32 = t32;
        m33 = t33;
    }

    /**
     * Post-multiplies by a translation: the new last column is this matrix applied to the point
     * (x, y, z, 1), so the offset is read in the current local axes. The bottom row is left
     * unchanged.
     */
    public final void translate(int x, int y, int z) {
        int tx = FixedMath.mulFixed(m00, x) + FixedMath.mulFixed(m01, y) + FixedMath.mulFixed(m02, z) + m03;
        int ty = FixedMath.mulFixed(m10, x) + FixedMath.mulFixed(m11, y) + FixedMath.mulFixed(m12, z) + m13;
        int tz = FixedMath.mulFixed(m20, x) + FixedMath.mulFixed(m21, y) + FixedMath.mulFixed(m22, z) + m23;
        m03 = tx;
        m13 = ty;
        m23 = tz;
    }

    // Pre-multiplies by a diagonal scale: the three upper rows scale by the three arguments in order
    public final void applyFixedScale(int scaleX, int scaleY, int scaleZ) {
        // Each of the first three rows, translation included, is scaled, so the scale also applies
        // to anything already translated.
        m00 = FixedMath.mulFixed(m00, scaleX);
        m01 = FixedMath.mulFixed(m01, scaleX);
        m02 = FixedMath.mulFixed(m02, scaleX);
        m03 = FixedMath.mulFixed(m03, scaleX);
        // A negative second scale mirrors Y, e.g. -1.0 turns an m11 of 1.0 into -1.0.
        m10 = FixedMath.mulFixed(m10, scaleY);
        m11 = FixedMath.mulFixed(m11, scaleY);
        m12 = FixedMath.mulFixed(m12, scaleY);
        m13 = FixedMath.mulFixed(m13, scaleY);
        m20 = FixedMath.mulFixed(m20, scaleZ);
        m21 = FixedMath.mulFixed(m21, scaleZ);
        m22 = FixedMath.mulFixed(m22, scaleZ);
        m23 = FixedMath.mulFixed(m23, scaleZ);
    }

    /**
     * Post-multiplies by a diagonal scale: columns rather than rows are scaled, and the
     * translation column is left alone, so only local axes stretch.
     */
    public final void scale(int x, int y, int z) {
        m00 = FixedMath.mulFixed(m00, x);
        m01 = FixedMath.mulFixed(m01, y);
        m02 = FixedMath.mulFixed(m02, z);
        m10 = FixedMath.mulFixed(m10, x);
        m11 = FixedMath.mulFixed(m11, y);
        m12 = FixedMath.mulFixed(m12, z);
        m20 = FixedMath.mulFixed(m20, x);
        m21 = FixedMath.mulFixed(m21, y);
        m22 = FixedMath.mulFixed(m22, z);
    }

    @Override
    public final boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false here.
        if (!(obj instanceof FixedMatrix)) {
            return false;
        }
        FixedMatrix matrix = (FixedMatrix) obj;
        return matrix != null && m00 == matrix.m00 && m01 == matrix.m01 && m02 == matrix.m02 && m03 == matrix.m03 && m10 == matrix.m10 && m11 == matrix.m11 && m12 == matrix.m12 && m13 == matrix.m13 && m20 == matrix.m20 && m21 == matrix.m21 && m22 == matrix.m22 && m23 == matrix.m23 && m30 == matrix.m30 && m31 == matrix.m31 && m32 == matrix.m32 && m33 == matrix.m33;
    }

    @Override
    public final int hashCode() {
        long i00 = (long) m00;
        long i01 = (long) m01;
        long i02 = (long) m02;
        long i03 = (long) m03;
        long i10 = (long) m10;
        long i11 = (long) m11;
        long i12 = (long) m12;
        long i13 = (long) m13;
        long i20 = (long) m20;
        long i21 = (long) m21;
        long i22 = (long) m22;
        long i23 = (long) m23;
        long i30 = (long) m30;
        long i31 = (long) m31;
        long i32 = (long) m32;
        long i33 = (long) m33;
        // Widening an int to long sign-extends, so the upper half is 0 or -1: non-negative
        // elements pass unchanged, and a negative one is flipped, e.g. -1 becomes 0.
        int n00 = (int) i00 ^ (int) (i00 >> 32);
        int n01 = (int) i01 ^ (int) (i01 >> 32);
        int n02 = (int) i02 ^ (int) (i02 >> 32);
        int n03 = (int) i03 ^ (int) (i03 >> 32);
        int n10 = (int) i10 ^ (int) (i10 >> 32);
        int n11 = (int) i11 ^ (int) (i11 >> 32);
        int n12 = (int) i12 ^ (int) (i12 >> 32);
        int n13 = (int) i13 ^ (int) (i13 >> 32);
        int n20 = (int) i20 ^ (int) (i20 >> 32);
        int n21 = (int) i21 ^ (int) (i21 >> 32);
        int n22 = (int) i22 ^ (int) (i22 >> 32);
        int n23 = (int) i23 ^ (int) (i23 >> 32);
        int n30 = (int) i30 ^ (int) (i30 >> 32);
        int n31 = (int) i31 ^ (int) (i31 >> 32);
        int n32 = (int) i32 ^ (int) (i32 >> 32);
        int n33 = (int) i33 ^ (int) (i33 >> 32);
        // For the identity the four 65536 entries cancel in the XOR and every other entry is 0, so
        // it hashes to 0.
        return n00 ^ n01 ^ n02 ^ n03 ^ n10 ^ n11 ^ n12 ^ n13 ^ n20 ^ n21 ^ n22 ^ n23 ^ n30 ^ n31 ^ n32 ^ n33;
    }
}
