package mojo;

public final class Bounds
{
	public int left = 0;
	public int top = 0;
	public int right = 0;
	public int bottom = 0;

	public Bounds()
	{

	}

	public Bounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Equal when all four edges match. The same instance is equal without reading its fields; null
	 * and other types are not equal.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof Bounds))
			return false;
		Bounds other = (Bounds)obj;
		return this == other ? true : left == other.left && top == other.top && right == other.right && bottom == other.bottom;
	}

	@Override
	public final int hashCode()
	{
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}
}
