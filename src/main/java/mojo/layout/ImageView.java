/*
 * Shows one image: measure reports the image's own size regardless of the space offered, draw sets
 * the renderer colour to white and then draws the image centred in the bounds, and a press
 * dispatches event 0. Call setImage before measure or draw.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Platform;
import mojo.Image;

public final class ImageView extends View {

  private Image image;

  @Override
  public final void onPress( int x, int y ) {
    dispatch( 0, null );
  }

  @Override
  public final void measure( Bounds result, int width, int height ) {
    result.left = image.getWidth();
    result.top = image.getHeight();
  }

  public final void setImage( Image image ) {
    this.image = image;
  }

  @Override
  public final void draw() {
    int x = bounds.left;
    int y = bounds.top;
    int w = bounds.right;
    int h = bounds.bottom;
    Platform.getRenderer().setColor( 0xffffff );
    image.drawAt( x + w / 2, y + h / 2, 48 );
  }
}
