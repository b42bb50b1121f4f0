package mojo.util;

import mojo.TextBuilder;

public final class StringUtil {

  /**
   * Digits for bases up to 36; toHex uses only the first 16.
   */
  private static final char[] DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
      'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
      'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
      'w', 'x', 'y', 'z'
  };

  public static boolean isBlank( String string ) {
    if( string != null ) {
      int len = string.length();
      for( int i = 0; i < len; i++ ) {
        // Any char at or below space counts as blank, control chars included; null and empty
        // strings are blank.
        if( string.charAt( i ) > ' ' ) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Decodes the len UTF-8 bytes from off into a string.
   *
   * UTF-8 has a simple rule: if the most significant bit of a byte is set, another byte will follow, otherwise, the
   * 'char' is decoded within a single byte.
   */
  public static String decodeUtf8( byte[] bytes, int off, int len ) {
    // -------------------------------------------------------
    // Calculate the exact number of characters to be allocated
    // -------------------------------------------------------
    int c = off;
    int l = off + len;
    int charCount = 0;
    // The first pass only counts chars so the array can be sized exactly. Lead-byte high nibble
    // 0-7 means one byte, 12-13 two, 14 three; any other byte is stepped over alone. Chars above
    // U+FFFF are not formed.
    while( c < l ) {
      charCount++;
      int prefix = ( bytes[ c++ ] & 0xff ) >> 4;
      switch( prefix ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          break;
        case 12:
        case 13:
          c += 1;
          break;
        case 14:
          c += 2;
          break;
      }
    }
    // -------------------------------------------------------
    // Decode UTF-8 data and fill the character buffer
    // -------------------------------------------------------
    char[] chars = new char[ charCount ];
    c = off;
    int pos = 0;
    while( c < l ) {
      int b = bytes[ c++ ] & 0xff;
      int prefix = b >> 4;
      switch( prefix ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chars[ pos++ ] = (char)b;
          break;
        case 12:
        case 13:
          // Two-byte form: 5 bits from the lead, 6 from the next; 0xC3 0xA9 gives 0xE9.
          chars[ pos++ ] = (char)( ( ( b & 0x1f ) << 6 ) | ( bytes[ c++ ] & 0x3f ) );
          break;
        case 14:
          chars[ pos++ ] = (char)( ( ( b & 0x0f ) << 12 ) | ( ( bytes[ c++ ] & 0x3f ) << 6 ) | ( bytes[ c++ ] & 0x3f ) );
          break;
      }
    }
    return new String( chars );
  }

  /**
   * end is an index, not a count. chars must have room for the output. Returns the position
   * after the last char written.
   */
  public static int decodeUtf8Into( char[] chars, int pos, byte[] bytes, int off, int end ) {
    // Decode UTF-8 data from off up to index end and fill the character buffer
    int c = off;
    while( c < end ) {
      int b = bytes[ c++ ] & 0xff;
      int prefix = b >> 4;
      switch( prefix ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chars[ pos++ ] = (char)b;
          break;
        case 12:
        case 13:
          chars[ pos++ ] = (char)( ( ( b & 0x1f ) << 6 ) | ( bytes[ c++ ] & 0x3f ) );
          break;
        case 14:
          chars[ pos++ ] = (char)( ( ( b & 0x0f ) << 12 ) | ( ( bytes[ c++ ] & 0x3f ) << 6 ) | ( bytes[ c++ ] & 0x3f ) );
          break;
      }
    }
    return pos;
  }

  /**
   * Replaces non-overlapping matches left to right; when from never occurs the same instance is
   * returned.
   */
  public static String replace( String string, String from, String to ) {
    String result;
    int idx = string.indexOf( from, 0 );
    if( idx == -1 ) {
      result = string;
    } else {
      int fromLen = from.length();
      TextBuilder builder = new TextBuilder( string.length() );
      int copyFrom = 0;
      while( idx != -1 ) {
        builder.append( string, copyFrom, idx );
        builder.append( to );
        copyFrom = idx + fromLen;
        idx = string.indexOf( from, copyFrom );
      }
      if( copyFrom < string.length() ) {
        builder.append( string, copyFrom, string.length() );
      }
      result = builder.toString();
    }
    return result;
  }

  public static String toHex( byte[] bytes ) {
    char[] hexChars = new char[ bytes.length * 2 ];
    for( int i = 0; i < bytes.length; i++ ) {
      int value = bytes[ i ];
      // Masking after the shift drops sign extension, so byte -1 gives "ff".
      hexChars[ i * 2 ] = DIGITS[ ( value >> 4 ) & 0x0F ];
      hexChars[ i * 2 + 1 ] = DIGITS[ value & 0x0F ];
    }
    return new String( hexChars );
  }

  /**
   * Clears out, then writes m:ss with hours dropped: 3725 seconds gives "2:05". Minutes get no
   * leading zero.
   */
  public static void appendClock( TextBuilder out, int seconds ) {
    int minutes = ( seconds / 60 ) % 60;
    int sec = seconds % 60;
    out.reset();
    if( minutes > 9 ) {
      out.appendChar( (char)( minutes / 10 + '0' ) );
    }
    out.appendChar( (char)( minutes % 10 + '0' ) );
    out.appendChar( ':' );
    out.appendChar( (char)( sec / 10 + '0' ) );
    out.appendChar( (char)( sec % 10 + '0' ) );
  }
}
