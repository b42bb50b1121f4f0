package mojo.layout;

import mojo.Bounds;
import mojo.Platform;
import mojo.QuadRenderer;

/**
 * A dividing line between two vertical or horizontal things.
 */
public final class Divider extends View
{
    private int thickness;
    private int color;

    public Divider()
    {
        thickness = 1;
        color = 0xFFFFFFFF;
    }

    public final void setColor(int val)
    {
        color = val;
    }

    @Override
    public final void measure(Bounds out_sz,
                              int max_width,
                              int max_height)
    {
        // Takes the full available width; the reported height is the thickness, 1 by
        // default.
        out_sz.left = max_width;
        out_sz.top = thickness;
    }

    @Override
    public final void draw()
    {
        int x1 = bounds.left;
        int y1 = bounds.top;
        // bounds.right holds a width, so x2 is the x of the right edge.
        int x2 = bounds.right + x1;
        QuadRenderer renderer = Platform.getRenderer();
        renderer.setArgb(color);
        if (thickness == 1) {
            renderer.drawLine(x1, y1, x2, y1);
        } else {
            renderer.fillRect(x1, y1, x2 - x1, thickness);
        }
    }
}
