/*
 * Static random helpers driven by one generator seeded from uptime when the class loads, plus
 * plain interpolation and clamping.
 */
package mojo.util;

import mojo.Platform;

public final class RandomUtil {

  private static long seed = Platform.uptimeMillis();

  public static int nextUpTo( int max ) {
    return nextRaw( 31 ) % ( max + 1 );
  }

  public static int nextInRange( int min, int max ) {
    // Raw values are non-negative, so min 5 and max 8 take raw mod 4 plus 5, giving 5 to 8.
    return nextRaw( 31 ) % ( max - min + 1 ) + min;
  }

  public static int lerpFixed( int min, int max, int cf ) {
    // cf is 16.16, so cf 0x8000 between 10 and 30 gives 20.
    return ( ( max - min ) * cf >> 16 ) + min;
  }

  public static int lerp( int min, int max, int cf, int cfMax ) {
    return ( max - min ) * cf / cfMax + min;
  }

  public static Object pickAny( Object[] things ) {
    return things[ nextUpTo( things.length - 1 ) ];
  }

  public static int randomSpread( int center, int range ) {
    int half = Math.abs( range );
    return nextInRange( center - half, center + half );
  }

  public static int clamp( int value, int min, int max ) {
    return Math.max( min, Math.min( max, value ) );
  }

  public static boolean rollPercent( int percentChance ) {
    // rollPercent(100) is always true and rollPercent(0) never.
    return nextInRange( 0, 99 ) < percentChance;
  }

  private static int nextRaw( int bits ) {
    // 48-bit linear congruential generator
    seed = ( seed * 0x5DEECE66DL + 0xBL ) & ( ( 1L << 48 ) - 1 );
    // Keeps the top 31 of the 48 bits, so the result is never negative.
    return (int)( seed >>> 17 );
  }
}
