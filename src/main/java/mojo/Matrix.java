/*
 * Holds a 2×3 affine transform whose linear part and translation use 16.16 fixed point, where
 * 65536 stands for 1.0. Setters replace either the linear part or the translation and leave the
 * other unchanged. multiply and applyTranslation combine values through FixedMath.mulFixed.
 */
package mojo;

// 2D affine transform in 16.16 fixed point.

public final class Matrix
{
  /**
   * The first row is m00, m01, tx and the second is m10, m11, ty, so x' = m00*x + m01*y + tx.
   */
  public int m00;
  public int m01;
  public int tx;
  public int m10;
  public int m11;
  public int ty;

  static
  {
    new Matrix();
  }

  /**
   * Starts as identity, because the off-diagonal and translation fields default to 0.
   */
  public Matrix()
  {
    m00 = 65536;
    m11 = 65536;
  }

  public final void setIdentity()
  {
    m00 = 65536;
    m01 = 0;
    tx = 0;

    m10 = 0;
    m11 = 65536;
    ty = 0;
  }

  /**
   * Only the linear part changes; the translation is kept.
   */
  public final void setScale(int scale)
  {
    m00 = scale;
    m01 = 0;
    m10 = 0;
    m11 = scale;
  }

  public final void setScaleXY(int scaleX, int scaleY)
  {
    m00 = scaleX;
    m01 = 0;
    m10 = 0;
    m11 = scaleY;
  }

  /**
   * The linear part is reset to identity and the translation is set from the pivot, negated.
   */
  public final void setPivot(int pivotX, int pivotY, int scaleX, int scaleY)
  {
    m00 = 65536;
    m01 = 0;
    m10 = 0;
    m11 = 65536;
    tx = -FixedMath.mulFixed(65536, pivotX);
    ty = -FixedMath.mulFixed(65536, pivotY);
  }

  public final void set(Matrix other)
  {
    m00 = other.m00;
    m01 = other.m01;
    tx = other.tx;
    m10 = other.m10;
    m11 = other.m11;
    ty = other.ty;
  }

  /**
   * Stores a × b, so b's transform is applied first. Results go into locals before any field is
   * written, so this may also be a or b.
   */
  public final void multiply(Matrix a, Matrix b)
  {
    int ma00 = FixedMath.mulFixed(a.m00, b.m00) + FixedMath.mulFixed(a.m01, b.m10);
    int ma01 = FixedMath.mulFixed(a.m00, b.m01) + FixedMath.mulFixed(a.m01, b.m11);
    int newTx = FixedMath.mulFixed(a.m00, b.tx) + FixedMath.mulFixed(a.m01, b.ty) + a.tx;

    int ma10 = FixedMath.mulFixed(a.m10, b.m00) + FixedMath.mulFixed(a.m11, b.m10);
    int ma11 = FixedMath.mulFixed(a.m10, b.m01) + FixedMath.mulFixed(a.m11, b.m11);
    int newTy = FixedMath.mulFixed(a.m10, b.tx) + FixedMath.mulFixed(a.m11, b.ty) + a.ty;

    m00 = ma00;
    m01 = ma01;
    tx = newTx;
    m10 = ma10;
    m11 = ma11;
    ty = newTy;
  }

  /**
   * Replaces the linear part with a pure rotation, dropping any earlier scale; the translation is
   * kept.
   */
  public final void setRotation(int rotation)
  {
    int cos = FixedMath.cosFixed(rotation);
    int sin = FixedMath.sinFixed(rotation);

    this.m00 = cos;
    this.m01 = -sin;
    this.m10 = sin;
    this.m11 = cos;
  }

  public final void setRotationScale(int rotation, int scale)
  {
    setMatrix(FixedMath.cosFixed(rotation), FixedMath.sinFixed(rotation), scale, scale);
  }

  /**
   * Scales the first column by scaleX and the second by scaleY, so scaling applies before rotation.
   */
  public final void setMatrix(int cos, int sin, int scaleX, int scaleY)
  {
    m00 = FixedMath.mulFixed(cos, scaleX);
    m01 = FixedMath.mulFixed(-sin, scaleY);
    m10 = FixedMath.mulFixed(sin, scaleX);
    m11 = FixedMath.mulFixed(cos, scaleY);
  }

  public final void setTranslation(int x, int y)
  {
    this.tx = x;
    this.ty = y;
  }

  /**
   * Shifts in output space, unaffected by rotation or scale.
   */
  public final void translate(int dx, int dy)
  {
    tx += dx;
    ty += dy;
  }

  /**
   * Moves by (x, y) in local space: the offset goes through the linear part before it is added to
   * the translation.
   */
  public final void applyTranslation(int x, int y)
  {
    final int newTx = FixedMath.mulFixed(m00, x) + FixedMath.mulFixed(m01, y) + tx;
    final int newTy = FixedMath.mulFixed(m10, x) + FixedMath.mulFixed(m11, y) + ty;
    tx = newTx;
    ty = newTy;
  }

  @Override
  public final boolean equals(Object other)
  {
    // Equal only when all six fields match exactly.
    Matrix m = (Matrix)other;
    return m != null &&
      m00 == m.m00 && m01 == m.m01 && tx == m.tx &&
      m10 == m.m10 && m11 == m.m11 && ty == m.ty;
  }
}
