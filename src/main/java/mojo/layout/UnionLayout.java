/*
 * Leaves children where they are: layout re-places each child within its own current bounds,
 * treating right and bottom as width and height, and measure reports the box enclosing all
 * children.
 */
package mojo.layout;

import mojo.Bounds;

public final class UnionLayout extends AbstractLayout {

  /////////////////
  // Element methods

  @Override
  public final void layout( Container container ) {
    int childCount = container.getChildCount();
    for( int i = 0; i < childCount; i++ ) {
      View child = container.getChild( i );
      Bounds childBounds = child.getBounds();
      layoutChild( child, childBounds.left, childBounds.top, childBounds.right, childBounds.bottom );
    }
  }

  @Override
  public final void measure( Container container, Bounds result, int width, int height ) {
    int childCount = container.getChildCount();
    // No children measure as 0 by 0.
    if( childCount == 0 ) {
      result.left = 0;
      result.top = 0;
    } else {
      // Children at (10,0) sized 20x5 and (0,8) sized 5x5 give 30 wide and 13 tall; the offered
      // width and height are not used.
      int minTop = Integer.MAX_VALUE;
      int minLeft = Integer.MAX_VALUE;
      int boundRight = Integer.MIN_VALUE;
      int boundBottom = Integer.MIN_VALUE;
      for( int i = 0; i < childCount; i++ ) {
        View child = container.getChild( i );
        Bounds childBounds = child.getBounds();
        minLeft = Math.min( minLeft, childBounds.left );
        minTop = Math.min( minTop, childBounds.top );
        boundRight = Math.max( boundRight, childBounds.left + childBounds.right );
        boundBottom = Math.max( boundBottom, childBounds.top + childBounds.bottom );
      }
      result.left = boundRight - minLeft;
      result.top = boundBottom - minTop;
    }
  }
}
