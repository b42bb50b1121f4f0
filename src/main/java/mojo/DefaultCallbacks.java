package mojo;

/**
 * No-op defaults for every callback, so subclasses override only what they need.
 */
public abstract class DefaultCallbacks extends Element
{
  public void onEvent(int gameTime)
  {
  }

  public void onEvent(int gameTime, int tickCount)
  {
  }

  public void onEvent(int gameTime, int tickCount, int frameTimeMs)
  {
  }

  public void onStart()
  {
  }

  public void onSelect(int offset)
  {
  }

  public void onSelect(int offset, int x)
  {
  }

  public void onStop()
  {
  }

  public void onResize(int left, int top)
  {
  }

  public void onResume()
  {
  }

  public void onDestroy()
  {
  }

}
