/*
 * Abstract GPU buffer element: subclasses create the buffer for a target, size and usage, bind it,
 * set vertex and texture-coordinate pointers into it, and draw indexed elements from it. The
 * recorded size, usage and target also show up in the element's toString through describe.
 */
package mojo;

import javax.microedition.khronos.opengles.GL11;

public abstract class GlBuffer extends Element
{
	int size;
	int usage;
	int target;

	@Override
	public void dispose()
	{
		
	}

	abstract void bind(GL11 gl);

	abstract void create(GL11 gl, int target, int size, int usage);

	abstract void drawElements(GL11 gl, int mode, int count, int type, int offset);

	/**
	 * Adds size in decimal and usage and target in hex, so a usage of 255 prints as " usage=ff".
	 */
	@Override
	public final void describe(TextBuilder textBuilder)
	{
		NumberWriter.writeDecimal(textBuilder.append(" size="), size);
		textBuilder.append(" usage=").append(Integer.toHexString(usage));
		textBuilder.append(" target=").append(Integer.toHexString(target));
	}

	/**
	 * Does nothing here; only a subclass that overrides it copies data into the buffer.
	 */
	public void uploadInts(int[] data, int src, int dst, int count)
	{
		
	}
	
	public void uploadShorts(short[] data, int src, int dst, int count)
	{
		
	}
	
	abstract void vertexPointer(GL11 gl, int size, int type, int stride, int offset);

	abstract void texCoordPointer(GL11 gl, int size, int type, int stride, int offset);
}
