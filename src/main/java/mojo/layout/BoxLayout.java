/*
 * Lines children up in a row when direction is ROW and in a column otherwise, with gap pixels
 * between neighbours. Both layout and measure first take the gaps off the main-axis space. They
 * then call computeWidths or computeHeights to fill the shared sizes array with one main-axis slot
 * per child, and read those slots back by index. layout places each child in its slot across the
 * full cross-axis size through layoutChild, while measure sums the slots and gaps and takes the
 * largest cross-axis size any child measures in its slot.
 */
package mojo.layout;

import mojo.Bounds;

public final class BoxLayout extends AbstractLayout {

  private static final int ROW = 1;

  private static final Bounds scratch = new Bounds();

  private int gap;
  private int direction = ROW;
  /**
   * One slot per child, reused between calls; it only grows, so entries past the child count keep
   * old values.
   */
  private int[] sizes = new int[ 0 ];

  public BoxLayout( int gap, int orientation ) {
    this.gap = gap;
    this.direction = orientation;
  }

  /**
   * Fills sizes with each child's width and returns their sum. widthMode picks the mode: 0 fixed
   * pixels, 1 percent of width, 2 a share of what is left, where share 0 means measure the child.
   * Any other widthMode leaves sizes[i] as an earlier call set it.
   */
  private int computeWidths( Container container, int width, int height ) {
    int count = container.getChildCount();
    if( sizes.length < count ) {
      this.sizes = new int[ count ];
    }
    int totalWidth = 0;
    int measuredChildren = 0;
    int dynamicWidthUnits = 0;
    for( int i = 0; i < count; i++ ) {
      Margins itemLayout = container.getChild( i ).layoutParams;
      int mode = itemLayout.widthMode;
      int size = itemLayout.width;
      switch( mode ) {
        case 0:
          sizes[ i ] = size;
          totalWidth += sizes[ i ];
          break;
        case 1:
          sizes[ i ] = width * size / 100;
          totalWidth += sizes[ i ];
          break;
        case 2:
          dynamicWidthUnits += size;
          if( size == 0 ) {
            measuredChildren++;
          }
          break;
      }
    }
    // Children with share 0 are measured one by one, and each is offered an even portion of the
    // space left by fixed and percent children plus whatever earlier measured children left
    // unused. Width 300, fixed 100 and two measured: the first is offered 100 and takes 60, the
    // second is offered 140.
    if( measuredChildren > 0 ) {
      int measuredWidthSum = 0;
      int portion = ( width - totalWidth ) / measuredChildren;
      int sum = portion;
      for( int i = 0; i < count; i++ ) {
        Margins itemLayout = container.getChild( i ).layoutParams;
        int mode = itemLayout.widthMode;
        int size = itemLayout.width;
        if( mode == 2 && size == 0 ) {
          measureChild( container.getChild( i ), scratch, sum - measuredWidthSum, height );
          sizes[ i ] = scratch.left;
          measuredWidthSum += sizes[ i ];
          sum += portion;
        }
      }
      totalWidth += measuredWidthSum;
    }
    // Weighted children split what is left after all others by their share, and integer division
    // can leave pixels over: 200 left with shares 1 and 2 gives 66 and 133.
    if( dynamicWidthUnits > 0 ) {
      int remaining = width - totalWidth;
      for( int i = 0; i < count; i++ ) {
        Margins itemLayout = container.getChild( i ).layoutParams;
        int mode = itemLayout.widthMode;
        int size = itemLayout.width;
        if( mode == 2 && size != 0 ) {
          sizes[ i ] = size * remaining / dynamicWidthUnits;
          totalWidth += sizes[ i ];
        }
      }
    }
    return totalWidth;
  }

  /**
   * Mirrors computeWidths along y, using heightMode and height.
   */
  private int computeHeights( Container container, int width, int height ) {
    int count = container.getChildCount();
    if( sizes.length < count ) {
      sizes = new int[ count ];
    }
    int totalHeight = 0;
    int measuredChildren = 0;
    int dynamicHeightUnits = 0;
    for( int i = 0; i < count; i++ ) {
      Margins itemLayout = container.getChild( i ).layoutParams;
      int mode = itemLayout.heightMode;
      int size = itemLayout.height;
      switch( mode ) {
        case 0:
          sizes[ i ] = size;
          totalHeight += sizes[ i ];
          break;
        case 1:
          sizes[ i ] = height * size / 100;
          totalHeight += sizes[ i ];
          break;
        case 2:
          dynamicHeightUnits += size;
          if( size == 0 ) {
            measuredChildren++;
          }
          break;
      }
    }
    if( measuredChildren > 0 ) {
      int measuredHeightSum = 0;
      int portion = ( height - totalHeight ) / measuredChildren;
      int sum = portion;
      for( int i = 0; i < count; i++ ) {
        Margins itemLayout = container.getChild( i ).layoutParams;
        int mode = itemLayout.heightMode;
        int size = itemLayout.height;
        if( mode == 2 && size == 0 ) {
          // Measured children get the full width and their own slice of the height.
          measureChild( container.getChild( i ), scratch, width, sum - measuredHeightSum );
          sizes[ i ] = scratch.top;
          measuredHeightSum += sizes[ i ];
          sum += portion;
        }
      }
      totalHeight += measuredHeightSum;
    }
    if( dynamicHeightUnits > 0 ) {
      int remaining = height - totalHeight;
      for( int i = 0; i < count; i++ ) {
        Margins itemLayout = container.getChild( i ).layoutParams;
        int mode = itemLayout.heightMode;
        int size = itemLayout.height;
        if( mode == 2 && size != 0 ) {
          sizes[ i ] = size * remaining / dynamicHeightUnits;
          totalHeight += sizes[ i ];
        }
      }
    }
    return totalHeight;
  }

  /////////////////
  // Element methods

  @Override
  public final void layout( Container container ) {
    if( !container.isEmpty() ) {
      Bounds bounds = container.getBounds();
      if( direction == ROW ) {
        int count = container.getChildCount();
        // Gaps come off the width first, so three children with gap 10 in 320 pixels share 300;
        // bounds.right serves as the width and bounds.bottom as the height.
        int gapSum = ( count - 1 ) * gap;
        int remainingWidth = bounds.right - gapSum;
        computeWidths( container, remainingWidth, bounds.bottom );
        int x = bounds.left;
        int y = bounds.top;
        int height = bounds.bottom;
        for( int i = 0; i < count; i++ ) {
          View child = container.getChild( i );
          int childWidth = sizes[ i ];
          // Each child gets its slot width and the full height, and x moves past the slot and one
          // gap.
          layoutChild( child, x, y, childWidth, height );
          x += gap + childWidth;
        }
      } else {
        // Same steps along y: slots come from computeHeights, and y advances by slot plus gap.
        int count = container.getChildCount();
        int gapSum = ( count - 1 ) * gap;
        int remainingHeight = bounds.bottom - gapSum;
        computeHeights( container, bounds.right, remainingHeight );
        int x = bounds.left;
        int y = bounds.top;
        int width = bounds.right;
        for( int i = 0; i < count; i++ ) {
          View child = container.getChild( i );
          int childHeight = sizes[ i ];
          layoutChild( child, x, y, width, childHeight );
          y += gap + childHeight;
        }
      }
    }
  }

  @Override
  public final void measure( Container container, Bounds result, int width, int height ) {
    // An empty container measures as 0 by 0.
    if( container.isEmpty() ) {
      result.left = 0;
      result.top = 0;
    } else if( direction == ROW ) {
      int count = container.getChildCount();
      int gapSum = ( count - 1 ) * gap;
      int remainingWidth = width - gapSum;
      int totalWidth = computeWidths( container, remainingWidth, height );
      Bounds childSize = scratch;
      int maxHeight = 0;
      for( int i = 0; i < count; i++ ) {
        View child = container.getChild( i );
        int childWidth = sizes[ i ];
        measureChild( child, childSize, childWidth, height );
        maxHeight = Math.max( maxHeight, childSize.top );
      }
      // Result width counts every slot plus the gaps; result height is the tallest child measured
      // within its slot width.
      result.left = totalWidth + gapSum;
      result.top = maxHeight;
    } else {
      int count = container.getChildCount();
      int gapSum = ( count - 1 ) * gap;
      int remainingHeight = height - gapSum;
      int totalHeight = computeHeights( container, width, remainingHeight );
      Bounds childSize = scratch;
      int maxWidth = 0;
      for( int i = 0; i < count; i++ ) {
        View child = container.getChild( i );
        int childHeight = sizes[ i ];
        measureChild( child, childSize, width, childHeight );
        maxWidth = Math.max( maxWidth, childSize.left );
      }
      // Column result: the widest child across, and slot heights plus gaps down.
      result.left = maxWidth;
      result.top = totalHeight + gapSum;
    }
  }
}
