package mojo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

final class BufferedVertexData extends GlBuffer
{
	private ByteBuffer buffer;

	@Override
	final void vertexPointer(GL11 gl, int size, int type, int stride, int offset)
	{
		// offset is a byte offset into the direct buffer handed to GL as a client-side array.
		gl.glVertexPointer(size, type, stride, ((Buffer)buffer).position(offset));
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
	final void drawElements(GL11 gl, int mode, int count, int type, int offset)
	{
		// Issues the draw call with its indices read from that byte offset.
		gl.glDrawElements(mode, count, type, ((Buffer)buffer).position(offset));
	}

	@Override
	final void bind(GL11 gl)
	{
	}

	@Override
	final void create(GL11 gl, int bufferTarget, int bufferSize, int bufferUsage)
	{
		// Only allocates; GL client arrays need a direct buffer in native byte order. bind
		// does nothing because the data stays in this memory.
		buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
		size = bufferSize;
		usage = bufferUsage;
		target = bufferTarget;
	}

	@Override
	final void texCoordPointer(GL11 gl, int size, int type, int stride, int offset)
	{
		gl.glTexCoordPointer(size, type, stride, ((Buffer)buffer).position(offset));
	}
}
