/*
 * Stores items in items[0..count); clear nulls the used slots so the list drops its references.
 */
package mojo.util;

import mojo.Platform;

/**
 * A minimal growable list of objects.
 */
public final class ObjectList {

  private int count;
  private Object[] items;

  public ObjectList() {
    this( 16 );
  }

  public ObjectList( int size ) {
    items = new Object[ size ];
  }

  public void add( Object o ) {
    int newCount = count + 1;
    // Grows when an add would fill the last slot: the 16th add to a fresh list reallocates to 34
    // slots.
    if( newCount >= items.length ) {
      Object[] old = items;
      items = new Object[ Math.max( newCount, count * 2 + 4 ) ];
      Platform.copyObjects( old, 0, items, 0, count );
    }
    items[ count++ ] = o;
  }

  public void clear() {
    for( int i = 0; i < count; i++ ) {
      items[ i ] = null;
    }
    count = 0;
  }

  public int size() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public Object get( int i ) {
    return items[ i ];
  }
}
