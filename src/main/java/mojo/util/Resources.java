/*
 * Loads the sprite sheet named "image" and the lines of the "raws" asset on first use, then serves
 * frames and strings from them by index.
 */
package mojo.util;

import mojo.Platform;
import mojo.Image;
import mojo.SpriteSheet;

public final class Resources {

  private static SpriteSheet images;
  private static String[] strings;

  public static Image getImage( int index ) {
    if( images == null ) {
      images = SpriteSheet.findByName( "image" );
    }
    return images.getCachedFrame( index );
  }

  public static String getString( int index ) {
    if( strings == null ) {
      strings = Platform.readAsset( "raws" ).readLines();
    }
    return strings[ index ];
  }
}
