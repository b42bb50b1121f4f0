/*
 * Keeps children in an array that grows in multiples of four and hands measuring and placement to
 * a replaceable layout, horizontal linear by default. Changing bounds re-runs that layout once
 * there are children. Hit-testing and drawing walk the children in insertion order.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Platform;

/**
 * Base container control. Children are laid out by the
 * container's layout, based on their measured size.
 * <p>
 * This view implements hit-testing and draw by iterating
 * over all of its children.
 */
public class Container extends View
{
    private static final View[] EMPTY_CHILDREN = {};

    private View[] children;
    private int count;
    private AbstractLayout layout;

    public Container()
    {
        children = EMPTY_CHILDREN;
        // Default layout is the shared horizontal LinearLayout.
        layout = LinearLayout.HORIZONTAL;
    }

    public final View getChild(int index)
    {
        return children[index];
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom)
    {
        super.setBounds(left, top, right, bottom);
        // An empty container skips the layout pass.
        if (count > 0) {
            invalidate();
        }
    }

    @Override
    public final void setBounds(Bounds _bounds)
    {
        setBounds(_bounds.left, _bounds.top,
                  _bounds.right, _bounds.bottom);
    }

    @Override
    public final void measure(Bounds out_sz, int maxWidth, int maxHeight)
    {
        layout.measure(this, out_sz, maxWidth, maxHeight);
    }

    public final void addChild(View child)
    {
        int size = (count + 1);
        int currentSize = children.length;
        if (currentSize < size) {
            // Adding 3 before clearing the low two bits keeps the new length a multiple of four
            // and at least size. Example: a fifth child in 4 slots gives (1 + 3 + 5) & ~3 = 8, and
            // the first child in an empty array gives 4.
            int nextSize = (currentSize / 4) + 3 + size;
            nextSize &= ~0x3;
            View[] _children = new View[nextSize];
            Platform.copyObjects(children, 0, _children, 0, currentSize);
            children = _children;
        }
        children[count++] = child;
        child.setParent(this);
    }

    public final void setLayout(AbstractLayout value)
    {
        this.layout = value;
    }

    public final boolean isEmpty()
    {
        return (count == 0);
    }

    public final int getChildCount()
    {
        return count;
    }

    @Override
    public final View hitTest(int x, int y)
    {
        View[] _children = children;
        int count = this.count;
        for (int i = 0; i < count; ++i) {
            View child = _children[i];
            Bounds bounds = child.getBounds();
            // Offsets from left and top are compared against right and bottom, so those hold width
            // and height here. The first child in insertion order containing the point is asked
            // recursively; with no hit the container itself is returned.
            boolean pastLeft = (x >= bounds.left);
            boolean pastTop = (y >= bounds.top);
            int dx = x - bounds.left;
            int dy = y - bounds.top;
            boolean beforeRight = (dx < bounds.right);
            boolean beforeBottom = (dy < bounds.bottom);
            boolean intersects = (pastLeft && pastTop && beforeRight && beforeBottom);
            if (intersects) {
                return child.hitTest(x, y);
            }
        }
        return this;
    }

    public final void invalidate()
    {
        layout.layout(this);
    }

    @Override
    public void draw()
    {
        View[] _children = children;
        int count = this.count;
        for (int i = 0; i < count; ++i) {
            View child = _children[i];
            // Disabled children are skipped, and the rest draw in insertion order.
            if (child.enabled) {
                child.draw();
            }
        }
    }

}
