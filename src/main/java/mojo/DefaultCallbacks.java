/*
 * Supplies empty default bodies for the lifecycle, input, sensor and event callbacks, so a
 * subclass overrides only the ones it handles.
 */
package mojo;

public abstract class DefaultCallbacks extends Element
{
  public void init()
  {
  }

  public void pause()
  {
  }

  public void update()
  {
  }

  public void draw()
  {
  }

  public void onKeyDown(int key)
  {
  }

  public void onKeyUp(int key)
  {
  }

  public void onPointerDown(int x, int y)
  {
  }

  public void onPointerMove(int x, int y)
  {
  }

  public void onPointerUp(int x, int y)
  {
  }

  public void onSensor(int x, int y, int z)
  {
  }

  /**
   * The three onEvent overloads differ only in arity, and each does nothing here, so overriding
   * one does not route calls from the others.
   */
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
