/*
 * Shared sizing and placement for layouts that subclass it. measureChild turns a child's Margins
 * into an outer size, taking fixed or percent sizes and asking the child to measure itself when
 * either axis resolves to zero. layoutChild then places the child inside a given area by its
 * alignment and padding. Measured sizes travel in Bounds.left and Bounds.top, and both methods
 * share the static scratch Bounds.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Element;

public abstract class AbstractLayout extends Element {

  private static final Bounds scratch = new Bounds();

  ////////////////////
  // Static interface

  private static int resolveSize( int mode, int size, int available ) {
    int result = 0;
    switch( mode ) {
      case 0:
        result = Math.min( size, available );
        break;
      case 1:
        result = size * available / 100;
        break;
    }
    return result;
  }

  public static void layoutChild( View child,
                                  int areaLeft,
                                  int areaTop,
                                  int areaWidth,
                                  int areaHeight )
  {
    // Measures the child, then aligns it inside the area by alignX and alignY; an unknown
    // alignment returns without setting bounds.
    measureChild( child, scratch, areaWidth, areaHeight );
    Margins layoutParam = child.layoutParams;
    int sizeXClipped = scratch.left;
    int sizeYClipped = scratch.top;
    // Clipping only feeds the alignment offsets, so an oversized child centred in a smaller area
    // starts at the area's edge instead of at a negative offset; sizeX and sizeY still come from
    // the unclipped size.
    if( sizeXClipped > areaWidth || sizeYClipped > areaHeight ) {
      sizeXClipped = Math.min( areaWidth, sizeXClipped );
      sizeYClipped = Math.min( areaHeight, sizeYClipped );
    }
    // scratch.left already includes padding from measureChild, so it is taken off again to get the
    // content width.
    int sizeX = scratch.left - layoutParam.paddingLeft - layoutParam.paddingRight;
    switch( layoutParam.alignX ) {
      case 0:
        // Centering: area 100 wide and child 40 shifts the child right by 30.
        areaLeft += ( areaWidth - sizeXClipped ) / 2;
        break;
      case 1:
        break;
      case 2:
        areaLeft += areaWidth - sizeXClipped;
        break;
      case 5:
        // Stretch ignores the measured width and fills the area less padding.
        sizeX = areaWidth - layoutParam.paddingLeft - layoutParam.paddingRight;
        break;
      default:
        return;
    }
    areaLeft += layoutParam.paddingLeft;
    int sizeY = scratch.top - layoutParam.paddingBottom - layoutParam.paddingTop;
    switch( layoutParam.alignY ) {
      case 0:
        areaTop += ( areaHeight - sizeYClipped ) / 2;
        break;
      case 3:
        break;
      case 4:
        areaTop += areaHeight - sizeYClipped;
        break;
      case 5:
        sizeY = areaHeight - layoutParam.paddingBottom - layoutParam.paddingTop;
        break;
      default:
        return;
    }
    areaTop += layoutParam.paddingTop;
    child.setBounds( areaLeft, areaTop, sizeX, sizeY );
  }

  public static void measureChild( View child, Bounds result, int width, int height ) {
    Margins itemLayout = child.layoutParams;
    int paddedHeight = itemLayout.paddingBottom + itemLayout.paddingTop;
    int paddedWidth = itemLayout.paddingLeft + itemLayout.paddingRight;
    int childWidth = resolveSize( itemLayout.widthMode, itemLayout.width, width - paddedWidth );
    int childHeight = resolveSize( itemLayout.heightMode, itemLayout.height, height - paddedHeight );
    // Padding is added back so result holds the outer size: width mode 0, size 50, padding 4 and 4
    // in a 200 area gives 58.
    if( childWidth == 0 || childHeight == 0 ) {
      child.measure( result, width - paddedWidth, height - paddedHeight );
    }
    if( childWidth != 0 ) {
      result.left = childWidth;
    }
    if( childHeight != 0 ) {
      result.top = childHeight;
    }
    result.left += paddedWidth;
    result.top += paddedHeight;
  }

  /////////////////
  // Element methods

  public void layout( Container container ) {
    // override if needed
  }

  public void measure( Container container, Bounds result, int width, int height ) {
    // override if needed
  }
}
