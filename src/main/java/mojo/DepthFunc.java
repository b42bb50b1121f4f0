package mojo;

import javax.microedition.khronos.opengles.GL10;

/** Wraps a GL texture environment mode value. */
public final class DepthFunc
{
	/** The GL_MODULATE texture environment mode. */
	public static final DepthFunc LEQUAL;
	/**
	 * A GL texture environment mode value.
	 */
	private int value;

	static
	{
		new DepthFunc(GL10.GL_ADD);
		new DepthFunc(GL10.GL_DECAL);
		new DepthFunc(GL10.GL_REPLACE);
		LEQUAL = new DepthFunc(GL10.GL_MODULATE);
	}

	private DepthFunc(int value)
	{
		this.value = value;
	}

	public DepthFunc()
	{
		// Defaults to GL_MODULATE, the same mode as LEQUAL.
		this(GL10.GL_MODULATE);
	}

	public final int getValue()
	{
		return this.value;
	}
}
