/*
 * Hands out integer handles to vertex buffers, each backed by its own GL buffer. allocate creates
 * a dynamic buffer and stores it in the first free slot, growing the array when needed. getBuffer
 * looks a buffer up by handle, and releaseBuffer disposes it and frees its slot. The constructor
 * also publishes the pool as the shared instance.
 */
package mojo;

import javax.microedition.khronos.opengles.GL11;

/** Maintains a pool of re-usable graphics buffers. */
public final class DedicatedBufferPool extends BufferPool
{
	private GlBuffer slots[];
	/**
	 * Number of slots handed out so far. Slots freed below it are found again by the scan in
	 * allocate.
	 */
	private int count;

	public DedicatedBufferPool()
	{
		// Starts with 4 slots and doubles each time it fills: 4, 8, 16.
		slots = new GlBuffer[4];
		instance = this;
	}

	@Override
	public final void releaseBuffer(int handle)
	{
		// After this the handle is free for allocate to reuse and must not be used again.
		slots[handle].dispose();
		slots[handle] = null;
	}

	@Override
	public final GlBuffer getBuffer(int handle)
	{
		return slots[handle];
	}

	@Override
	public final int getOffset(int handle)
	{
		// Each handle is its own allocation, so data always starts at offset 0.
		return 0;
	}

	@Override
	public final int allocate(int size)
	{
		GlBuffer buffer = GlRenderer.instance.createVertexBuffer(size, GL11.GL_DYNAMIC_DRAW);
		GlBuffer[] buffers = this.slots;
		int count = this.count;
		int handle;

		// Check any empty slots in the pool.
		for (handle = 0; handle < count; handle++)
		{
			// The first empty slot is reused before the pool grows.
			if (buffers[handle] == null)
			{
				break;
			}
		}
		// No free slot was found, so the handle is count. Example: count 4 with four slots copies
		// into an array of 8 and returns handle 4.
		if (handle == count)
		{
			// Resize the buffer pool.
			if (this.slots.length == this.count)
			{
				GlBuffer[] tmp = new GlBuffer[this.count * 2];
				Platform.copyObjects(this.slots, 0, tmp, 0, this.count);
				this.slots = tmp;
			}
			handle = this.count;
			this.count = handle + 1;
		}
		this.slots[handle] = buffer;
		return handle;
	}
}
