/*
 * All reads and writes move one cursor, position, and check it against limit first, throwing
 * RuntimeException without moving when the bytes don't fit. Multi-byte values are big-endian. The
 * no-argument constructor leaves no array and a zero limit, so wrap comes first there. wrap shares
 * the caller's array within a window, and reset reopens the whole array from index 0.
 */
package mojo.util;

/**
 * Read and write small blocks of primitives to a backing byte array.
 */
public final class ByteStream {

  private byte[] data;
  private int position;
  private int limit;

  public ByteStream() {

  }

  public ByteStream( int size ) {
    data = new byte[ size ];
    limit = size;
  }

  /**
   * Each int is checked on its own, so running out midway leaves the earlier ints written and
   * position advanced.
   */
  public void writeInts( int[] array, int offset, int length ) {
    for( int i = offset; i < offset + length; i++ ) {
      writeInt( array[ i ] );
    }
  }

  public void readInts( int[] out, int offset, int length ) {
    for( int i = offset; i < offset + length; i++ ) {
      out[ i ] = readInt();
    }
  }

  public void writeMarker( int marker ) {
    // a marker has length of 16bit
    if( position + 2 > limit ) {
      throw new RuntimeException();
    }
    // Big-endian, with bits above 16 dropped: 0x1234 becomes 0x12 then 0x34.
    int ppos = position;
    position += 2;
    data[ ppos++ ] = (byte)( marker >> 8 );
    data[ ppos ] = (byte)marker;
  }

  /**
   * Write the most significant byte first (BigEndian).
   */
  public void writeInt( int v ) {
    if( position + 4 > limit ) {
      throw new RuntimeException();
    }
    int ppos = position;
    position += 4;
    data[ ppos++ ] = (byte)( v >>> 24 );
    data[ ppos++ ] = (byte)( v >> 16 );
    data[ ppos++ ] = (byte)( v >> 8 );
    data[ ppos ] = (byte)v;
  }

  public void writeBool( boolean v ) {
    writeByte( v ? 1 : 0 );
  }

  public void writeByte( int v ) {
    if( position >= limit ) {
      throw new RuntimeException();
    }
    data[ position++ ] = (byte)v;
  }

  /**
   * Read the most significant byte first (BigEndian).
   */
  public int readInt() {
    if( position + 4 > limit ) {
      throw new RuntimeException();
    }
    int ppos = position;
    position += 4;
    // The top byte needs no mask, since shifting by 24 pushes its sign bits out.
    int i1 = ( data[ ppos++ ] << 24 );
    int i2 = ( data[ ppos++ ] & 0xff ) << 16;
    int i3 = ( data[ ppos++ ] & 0xff ) << 8;
    int i4 = ( data[ ppos ] & 0xff );
    return i1 | i2 | i3 | i4;
  }

  public boolean readBool() {
    return readByte() != 0;
  }

  /**
   * The byte comes back signed: 0xFF reads as -1.
   */
  public int readByte() {
    if( position + 1 > limit ) {
      throw new RuntimeException();
    }
    return data[ position++ ];
  }

  public int readShort() {
    if( position + 2 > limit ) {
      throw new RuntimeException();
    }
    int ppos = position;
    position += 2;
    // The high byte is sign-extended: 0xFF 0xFE reads as -2, so a marker above 0x7FFF reads back
    // negative.
    return ( data[ ppos++ ] << 8 ) | ( data[ ppos ] & 0xff );
  }

  public void wrap( byte[] bytes, int offset, int length ) {
    // The array is shared, not copied; reads start at offset and stop length bytes later.
    this.data = bytes;
    this.position = offset;
    this.limit = offset + length;
  }

  public byte[] getData() {
    return data;
  }

  public void reset() {
      this.position = 0;
      this.limit = data.length;
  }
}
