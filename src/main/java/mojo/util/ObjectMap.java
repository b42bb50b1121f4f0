/*
 * Maps objects to objects by open addressing over parallel keys and values arrays, stepping by
 * probeStep from the hash slot until the key or an empty slot turns up. Keys match by equals, and
 * each insert first lets ensureCapacity grow and rehash the table.
 */
package mojo.util;

public final class ObjectMap extends HashTableBase {

  private Object[] keys;
  private Object[] values;

  public ObjectMap() {
    this( 16 );
  }

  public ObjectMap( int capacity ) {
    super( capacity );
    this.keys = new Object[ this.capacity ];
    this.values = new Object[ this.capacity ];
  }

  private int hashSlot( Object key ) {
    int hash = key.hashCode();
    // Masking off the sign bit keeps the slot non-negative.
    return ( hash & 0x7FFFFFFF ) % this.keys.length;
  }

  private int findSlot( Object key ) {
    int slot = hashSlot( key );
    while( keys[ slot ] != null ) {
      if( keys[ slot ].equals( key ) ) {
        return slot;
      }
      slot = nextSlot( slot );
    }
    // A missing key returns its empty slot encoded as negative: slot 4 gives -5, which put
    // decodes.
    return -1 * slot - 1;
  }

  private int nextSlot( int slot ) {
    return ( this.probeStep + slot ) % this.capacity;
  }

  public Object put( Object key, Object value ) {
    // Growing first matters, because rehash moves keys and a slot found before it would be stale.
    ensureCapacity( size + 1 );
    Object old;
    int slot = findSlot( key );
    if( slot >= 0 ) {
      old = values[ slot ];
      values[ slot ] = value;
    } else {
      size++;
      slot = -1 * slot - 1;
      keys[ slot ] = key;
      values[ slot ] = value;
      old = null;
    }
    return old;
  }

  public Object get( Object key ) {
    int slot = findSlot( key );
    // A stored null value reads the same as a missing key.
    return slot >= 0 ? values[ slot ] : null;
  }

  @Override
  protected final void rehash( int oldCapacity, int newCapacity ) {
    Object[] oldKeys = keys;
    Object[] oldValues = values;
    this.keys = new Object[ newCapacity ];
    this.values = new Object[ newCapacity ];
    for( int i = 0; i < oldCapacity; i++ ) {
      if( oldKeys[ i ] != null ) {
        Object key = oldKeys[ i ];
        Object value = oldValues[ i ];
        // probe for a free slot in the new table
        int idx = hashSlot( key );
        while( this.keys[ idx ] != null ) {
          idx = nextSlot( idx );
        }
        this.keys[ idx ] = key;
        this.values[ idx ] = value;
      }
    }
  }
}
