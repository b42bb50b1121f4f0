/*
 * Sizing shared by open-addressing tables: capacity stays odd and about three times the wanted
 * count, probeStep is half of it, and subclasses rehash once ensureCapacity passes threshold.
 */
package mojo.util;

public abstract class HashTableBase {

  protected int capacity;
  protected int size;
  protected int probeStep;
  private int threshold;

  public HashTableBase( int capacity ) {
    // Loading factor is 0.3
    this.capacity = Math.max( (int)( capacity / 0.3f ), 31 );
    // Force an odd capacity
    this.capacity += ( this.capacity + 1 ) % 2;
    // Capacity 16 gives 53 slots, threshold 15 and probeStep 26.
    this.threshold = (int)( this.capacity * 0.3f );
    // An odd capacity 2k+1 and a step of k share no factor, so probing reaches every slot.
    this.probeStep = this.capacity / 2;
  }

  protected final void ensureCapacity( int neededSize ) {
    if( neededSize > threshold ) {
      int newCapacity = capacity;
      int newThreshold = threshold;
      while( newThreshold < neededSize ) {
        // Doubling plus one keeps capacity odd: 53 becomes 107, with threshold 32.
        newCapacity = ( newCapacity << 1 ) + 1;
        newThreshold = (int)( newCapacity * 0.3f );
      }
      int oldCapacity = capacity;
      capacity = newCapacity;
      threshold = newThreshold;
      probeStep = capacity / 2;
      rehash( oldCapacity, newCapacity );
    }
  }

  protected abstract void rehash( int oldCapacity, int newCapacity );
}
