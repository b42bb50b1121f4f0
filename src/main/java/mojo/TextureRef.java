/*
 * Releases one texture: when id is nonzero, subtracts size from GlRenderer.textureMemory, deletes
 * the texture and zeroes id, so repeat calls do nothing.
 */
package mojo;

final class TextureRef extends Task
{
  int id;
  int size;

  @Override
  public final void execute()
  {
    if (id != 0)
    {
      GlRenderer.textureMemory -= size;
      GlRenderer.deleteTexture(id);
      id = 0;
    }
  }
}
