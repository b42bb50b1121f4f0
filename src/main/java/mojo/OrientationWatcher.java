/*
 * Forwards every raw orientation reading from Android's OrientationListener to the owning GameView
 * through setOrientationRaw.
 */
package mojo;

import android.view.OrientationListener;

final class OrientationWatcher extends OrientationListener
{
  private GameView owner;

  public OrientationWatcher(GameView owner)
  {
    super(owner.getContext());
    this.owner = owner;
  }

  @Override
  public final void onOrientationChanged(int orientation)
  {
    owner.setOrientationRaw(orientation);
  }
}
