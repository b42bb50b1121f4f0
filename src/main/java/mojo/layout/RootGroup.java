/*
 * Routes pointer input from the root. A press goes to the view hitTest returns, or to that view's
 * nearest visible ancestor. Drags follow that target and search again only while the target is the
 * root.
 */
package mojo.layout;

public final class RootGroup extends Container {

  private View target;

  public RootGroup() {
    setVisible( true );
    target = this;
  }

  private View findTarget( int x, int y ) {
    View target = hitTest( x, y );
    while( !target.isVisible() ) {
      target = target.getParent();
    }
    return target;
  }

  @Override
  public final void onPress( int x, int y ) {
    target = findTarget( x, y );
    if( target != this ) {
      target.onPress( x, y );
    }
  }

  @Override
  public final void onDrag( int x, int y ) {
    if( target == this ) {
      target = findTarget( x, y );
    }
    if( target != this ) {
      target.onDrag( x, y );
    }
  }
}
