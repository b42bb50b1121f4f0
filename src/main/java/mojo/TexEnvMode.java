/*
 * Wraps GL texture environment mode constants as objects. Only MODULATE is kept in a field, and
 * the public no-argument constructor also gives a MODULATE value.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;

/** Wraps a GL texture environment mode value. */
public final class TexEnvMode
{
	/** The GL_MODULATE texture environment mode. */
	public static final TexEnvMode MODULATE;
	/**
	 * A GL texture environment mode value.
	 */
	private int value;

	static
	{
		new TexEnvMode(GL10.GL_ADD);
		new TexEnvMode(GL10.GL_DECAL);
		new TexEnvMode(GL10.GL_REPLACE);
		MODULATE = new TexEnvMode(GL10.GL_MODULATE);
	}

	private TexEnvMode(int value)
	{
		this.value = value;
	}

	public TexEnvMode()
	{
		this(GL10.GL_MODULATE);
	}

	public final int getValue()
	{
		return this.value;
	}
}
