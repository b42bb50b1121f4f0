/*
 * Arranges a container's children along one axis. layout gives every child the same slot size: the
 * parent's size on that axis, minus the gaps, divided by the child count. It then steps the
 * position by that size plus spacing. measure reports the size needed to give each child the
 * largest measured child size. Both read the bounds' right and bottom as width and height, and
 * both return results through Bounds objects. describe adds spacing and direction to the debug
 * text.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.NumberWriter;
import mojo.TextBuilder;

/**
 * Places children in a row (direction 1) or a column (any other value), each getting an equal
 * share of the parent's size.
 */
public final class LinearLayout extends AbstractLayout
{
    public static final LinearLayout HORIZONTAL;

    /**
     * Gap in pixels between neighbouring children. It is subtracted before the split in layout and
     * added to the measured size.
     */
    private int spacing;
    private int direction;

    static {
        // A shared row layout with no spacing.
        HORIZONTAL = new LinearLayout(0, 1);
    }

    /**
     * Shared scratch bounds reused by every measure call and read right after each measureChild,
     * so measuring must stay on one thread.
     */
    private static final Bounds sChildSize = new Bounds();

    /**
     * Defaults to a row with no spacing, the same setup as HORIZONTAL.
     */
    public LinearLayout()
    {
        spacing = 0;
        direction = 1;
    }

    public LinearLayout(int spacing, int direction)
    {
        this.spacing = spacing;
        this.direction = direction;
    }

    @Override
    public final void describe(TextBuilder out)
    {
        super.describe(out);
        NumberWriter.writeDecimal(out.append(" spacing="), spacing);
        NumberWriter.writeDecimal(out.append(" direction="), direction);
    }

    @Override
    public final void layout(Container parent)
    {
        // An empty parent is skipped, which also avoids dividing by a zero child count.
        if (!parent.isEmpty()) {
            int nbChildren = 0;
            if (direction == 1) {
                // split the parent's width evenly between children
                nbChildren = parent.getChildCount();
                Bounds parentBounds = parent.getBounds();
                int x = parentBounds.left;
                int y = parentBounds.top;
                // Per-child width after the gaps: width 100, 3 children and spacing 5 give
                // (100-10)/3 = 30. The division remainder is left unused at the end.
                int width = (parentBounds.right - ((nbChildren - 1) * spacing)) / nbChildren;
                // The cross axis takes the parent's full height. The parent's left and top give
                // the origin, while right and bottom are used as sizes.
                int height = parentBounds.bottom;
                for (int i = 0; i < nbChildren; ++i) {
                    View child = parent.getChild(i);
                    layoutChild(child, x, y, width, height);
                    // Example: x 0, width 30 and spacing 5 place the children at 0, 35 and 70.
                    x += width + spacing;
                }
            } else {
                // split the parent's height evenly between children
                nbChildren = parent.getChildCount();
                Bounds parentBounds = parent.getBounds();
                int x = parentBounds.left;
                int y = parentBounds.top;
                int width = parentBounds.right;
                // The same split on height: height 100, 2 children and spacing 10 give 45 each.
                int height = (parentBounds.bottom - ((nbChildren - 1) * spacing)) / nbChildren;
                for (int i = 0; i < nbChildren; ++i) {
                    View child = parent.getChild(i);
                    layoutChild(child, x, y, width, height);
                    y += height + spacing;
                }
            }
        }
    }

    @Override
    public final void measure(Container parent,
                              Bounds out_sz,
                              int maxWidth, int maxHeight)
    {
        int nbChildren = parent.getChildCount();
        // No children need no space. Only left and top are set, since they carry width and height.
        if (nbChildren == 0) {
            out_sz.left = 0;
            out_sz.top = 0;
        } else {
            if (direction == 1) {
                // Each child is offered an equal share of the space along the main axis.
                maxWidth /= nbChildren;
            } else {
                maxHeight /= nbChildren;
            }
            Bounds childSize = sChildSize;
            int biggestWidth = 0;
            int biggestHeight = 0;
            for(int i = 0; i < nbChildren; ++i) {
                View child = parent.getChild(i);
                // measureChild writes into the shared sChildSize, so its values are copied out
                // before the next child overwrites them.
                measureChild(child, childSize, maxWidth, maxHeight);
                int childWidth = childSize.left;
                int childHeight = childSize.top;
                biggestWidth = Math.max(biggestWidth, childWidth);
                biggestHeight = Math.max(biggestHeight, childHeight);
            }
            int width = biggestWidth;
            int height = biggestHeight;
            if (direction == 1)
            {
                // Main-axis size fits every child at the largest child's size plus the gaps: 3
                // children, widest 40 and spacing 5 give 130. The cross axis uses the largest
                // child.
                width = (nbChildren * width) + ((nbChildren - 1) * spacing);
            } else {
                height = (nbChildren * height) + ((nbChildren - 1) * spacing);
            }
            out_sz.left = width;
            out_sz.top = height;
        }
    }

}
