/*
 * Hands the buffer handle back to the pool once, then zeroes it.
 */
package mojo;

final class BufferReleaser extends Task
{

    int handle;

	@Override
	public final void execute()
	{
		if(handle != 0)
		{
			BufferPool.instance.releaseBuffer(handle);
			handle = 0;
		}
	}
}
