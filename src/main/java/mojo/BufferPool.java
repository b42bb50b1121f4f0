/*
 * Hands out pooled vertex buffer regions by int handle through a VertexBufferPool and keeps one
 * shared index buffer for drawing quads as triangle pairs. The constructor stores itself in the
 * static instance, so the pool built last is the one that callers such as TextureMesh reach
 * through BufferPool.instance.
 */
package mojo;

import javax.microedition.khronos.opengles.GL11;

public class BufferPool
{
	private int capacity;
	private GlBuffer quadBuffer;
	private VertexBufferPool buffers;
	public static BufferPool instance;

	public BufferPool()
	{
		new VertexBufferPool(0);
		this.buffers = new VertexBufferPool(1);
		instance = this;
	}

	public int allocate(int size)
	{
		return this.buffers.get(size);
	}

	public void releaseBuffer(int handle)
	{
		this.buffers.put(handle);
	}

	public GlBuffer getBuffer(int handle)
	{
		return this.buffers.bufferAt(handle);
	}

	public int getOffset(int handle)
	{
		// The offset is the handle's low 16 bits; for example, handle 0x012345 gives 0x2345.
		return (16777215 & handle) % 65536;
	}

	// Index buffer with two triangles per quad, rebuilt for at least 1024 quads when too small
	public final GlBuffer ensureQuadBuffer(int count)
	{
		GlBuffer result;
		if (count <= this.capacity)
		{
			result = this.quadBuffer;
		}
		else
		{
			count = Math.max(count, 1024);
			short[] indices = new short[count * 6];

			int vertex = 0;

			int index = 0;
			for (int i = 0; i < count; i++)
			{
				// Quad vertices v to v+3 become triangles (v, v+1, v+2) and (v+2, v+1, v+3); quad
				// 1, for example, gives indices 4, 5, 6, 6, 5, 7.
				int index3 = index + 1;
				indices[index] = (short) vertex;

				int index2 = index3 + 1;
				indices[index3] = (short) (vertex + 1);

				index3 = index2 + 1;
				indices[index2] = (short) (vertex + 2);

				index2 = index3 + 1;
				indices[index3] = (short) (vertex + 2);

				index3 = index2 + 1;
				indices[index2] = (short) (vertex + 1);

				index = index3 + 1;
				indices[index3] = (short) (vertex + 3);

				vertex += 4;
			}

			// The size is in bytes, two per short index; capacity counts quads, not indices.
			this.quadBuffer = GlRenderer.instance.createIndexBuffer(2 * indices.length, GL11.GL_STATIC_DRAW);
			this.quadBuffer.uploadShorts(indices, 0, 0, indices.length);
			this.capacity = count;
			result = this.quadBuffer;
		}
		return result;
	}
}
