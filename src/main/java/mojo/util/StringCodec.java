/*
 * Converts hex text back into bytes, two digits per byte with the high digit first.
 */
package mojo.util;

/**
 * Turns save data kept as text in the preferences back into bytes. The text holds two lowercase
 * hex digits per byte.
 */
public final class StringCodec {

  private StringCodec() {

  }

  /**
   * Returns the bytes the text stands for, or null when it is not hex.
   */
  public static byte[] decode( String text ) {
    // An odd length cannot pair up. Empty text passes and yields an empty array.
    if( text.length() % 2 != 0 ) {
      return null;
    }

    byte[] data = new byte[ text.length() / 2 ];

    for( int i = 0; i < data.length; i++ ) {
      // Character.digit with radix 16 accepts upper and lower case and returns -1 for any other
      // character.
      int high = Character.digit( text.charAt( 2 * i ), 16 );
      int low = Character.digit( text.charAt( 2 * i + 1 ), 16 );

      if( high < 0 || low < 0 ) {
        return null;
      }

      // Example: "7f" gives 7 << 4 | 15 = 127, and "ff" gives 255, stored as byte -1.
      data[ i ] = (byte)( high << 4 | low );
    }

    return data;
  }
}
