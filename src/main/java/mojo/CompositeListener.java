package mojo;

/**
 * Forwards each event to two listeners in turn.
 */
final class CompositeListener extends Listener {

    private final Listener first, second;

    /** Hide the constructor for static creation. */
    private CompositeListener(Listener first, Listener second) {
        this.first = first;
        this.second = second;
    }

    static Listener combine(Listener first, Listener second) {
        // Null on either side returns the other unchanged, so two nulls give null and no wrapper
        // ever holds a null.
        return first == null ? second : second == null ? first : new CompositeListener(first, second);
    }

    @Override
    public final void onEvent(int id, Object data1, Object data2) {
        // The order is fixed: first runs before second.
        first.onEvent(id, data1, data2);
        second.onEvent(id, data1, data2);
    }
}
