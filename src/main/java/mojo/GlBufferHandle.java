/*
 * Deletes the GL buffer named by bufferName when executed and zeroes the name, so a second run
 * does nothing.
 */
package mojo;

final class GlBufferHandle extends Task
{
  int bufferName;
  
  @Override
  public final void execute()
  {
    if (bufferName != 0)
    {
      GlRenderer.nameBuffer[0] = bufferName;
      GlRenderer.gl.glDeleteBuffers(1, GlRenderer.nameBuffer, 0);
      bufferName = 0;
    }
  }
}
