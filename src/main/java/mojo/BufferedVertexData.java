package mojo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

final class BufferedVertexData extends GlBuffer
{
	private ByteBuffer buffer;

	@Override
	final void bindRange(GL11 gl, int a2, int b2, int c, int d)
	{
		// d is a byte offset into the direct buffer handed to GL as a client-side array.
		gl.glVertexPointer(a2, b2, c, ((Buffer)buffer).position(d));
	}

	@Override
	public final void uploadInts(int[] data, int src, int dst, int cnt)
	{
		// dst counts ints, so writing starts at byte dst * 4.
		ByteBuffer buf = buffer;
		((Buffer)buf).position(dst * 4);
		for (int i = 0; i < cnt; i++)
		{
			buf.putInt(data[src + i]);
		}
	}

	@Override
	public final void uploadShorts(short[] data, int src, int dst, int cnt)
	{
		ByteBuffer buf = buffer;
		((Buffer)buf).position(0);
		for (int i = 0; i < cnt; i++)
		{
			buf.putShort(data[src + i]);
		}	
	}

	@Override
	final void uploadRange(GL11 gl, int a, int b, int c, int d)
	{
		// Issues the draw call with its indices read from byte offset d.
		gl.glDrawElements(a, b, c, ((Buffer)buffer).position(d));
	}

	@Override
	final void allocate(GL11 gl)
	{
	}

	@Override
	final void upload(GL11 gl, int a2, int b2, int c)
	{
		// Only allocates; GL client arrays need a direct buffer in native byte order. allocate
		// does nothing because the data stays in this memory.
		buffer = ByteBuffer.allocateDirect(b2).order(ByteOrder.nativeOrder());
		size = b2;
		usage = c;
		target = a2;
	}

	@Override
	final void updateRange(GL11 gl, int a2, int b2, int c, int d)
	{
		gl.glTexCoordPointer(a2, b2, c, ((Buffer)buffer).position(d));
	}
}
