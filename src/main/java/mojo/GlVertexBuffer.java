/*
 * Stores vertex or index data in an OpenGL ES 1.1 buffer object. create generates the GL name and
 * allocates storage, recording target, size and usage. The upload methods then pack Java arrays
 * into one static direct scratch buffer and send it with glBufferSubData. The GL name lives in a
 * GlBufferHandle registered with Platform.registerCleanup, and dispose runs that handle's execute.
 */
package mojo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

final class GlVertexBuffer extends GlBuffer
{
  /**
   * One native-order direct buffer is shared by all instances and is reused for every upload.
   */
  private static ByteBuffer scratch;
  private static int capacity;

  private GlBufferHandle handle;

  private static ByteBuffer ensureScratch(int requiredSize)
  {
    if (capacity < requiredSize)
    {
      // Growth takes the largest of 16384, the requested size and double the old capacity. With
      // capacity 16384 and 20000 bytes needed, the new capacity is 32768.
      capacity = Math.max(16384, Math.max(requiredSize, capacity * 2));
      scratch = null;
      scratch = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    return scratch;
  }

  private void uploadRange(int start, int count, Buffer buffer)
  {
    GL11 gl = GlRenderer.gl;
    gl.glBindBuffer(target, handle.bufferName);
    gl.glBufferSubData(target, start, count, buffer);
  }

  GlVertexBuffer()
  {
    this.handle = new GlBufferHandle();
    Platform.registerCleanup(this, handle);
  }

  @Override
  public final void dispose()
  {
    handle.execute();
  }

  @Override
  public final void uploadInts(int[] data, int srcPos, int dstPos, int count)
  {
    // count << 2 turns an int count into bytes, and dstPos << 2 turns an int index into a byte
    // offset within the GL buffer.
    ByteBuffer buffer = ensureScratch(count << 2);
    for (int i = 0; i < count; i++)
    {
      buffer.putInt(data[srcPos++]);
    }

    // Rewinding lets glBufferSubData read from the start, and the next fill also begins at 0.
    buffer.position(0);
    uploadRange(dstPos << 2, count << 2, buffer);
  }

  @Override
  public final void uploadShorts(short[] data, int srcPos, int dstPos, int count)
  {
    ByteBuffer buffer = ensureScratch(count << 1);
    for (int i = 0; i < count; i++)
    {
      buffer.putShort(data[srcPos++]);
    }

    buffer.position(0);
    uploadRange(dstPos << 1, count << 1, buffer);
  }

  @Override
  public final int hashCode()
  {
    // The hash is the GL buffer name, so it is 0 until create has run.
    return handle.bufferName;
  }

  @Override
  final void bind(GL11 gl)
  {
    gl.glBindBuffer(target, handle.bufferName);
  }

  @Override
  final void create(GL11 gl, int target, int size, int usage)
  {
    // The storage is allocated with null data, so its contents are undefined until the upload
    // methods fill it. target must be stored here because bind and uploadRange rely on it.
    gl.glGenBuffers(1, GlRenderer.nameBuffer, 0);
    GlRenderer.checkGlError();
    int buffer = GlRenderer.nameBuffer[0];
    gl.glBindBuffer(target, buffer);
    gl.glBufferData(target, size, null, usage);
    GlRenderer.checkGlError();
    handle.bufferName = buffer;
    this.size = size;
    this.usage = usage;
    this.target = target;
  }

  @Override
  final void vertexPointer(GL11 gl, int size, int type, int stride, int pointer)
  {
    gl.glVertexPointer(size, type, stride, pointer);
  }

  @Override
  final void texCoordPointer(GL11 gl, int size, int type, int stride, int pointer)
  {
    gl.glTexCoordPointer(size, type, stride, pointer);
  }

  @Override
  final void drawElements(GL11 gl, int mode, int count, int type, int indices)
  {
    gl.glDrawElements(mode, count, type, indices);
  }
}
