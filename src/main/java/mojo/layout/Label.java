/*
 * Draws text aligned inside its bounds by gravity bits and rebuilds the TextWriter lazily: setText
 * marks it dirty, and the next measure or draw recreates it from the font. setText must run before
 * either, since both need the font and layout. Pressing dispatches event 0.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.TextWrapper;
import mojo.TextWriter;

/**
 * Text label drawn with a {@link TextWrapper} font.
 */
public final class Label extends View
{
    private TextWrapper font;
    private String text;
    private TextWriter textLayout;
    private int color;
    private int gravity;
    private boolean dirty;

    public Label()
    {
        color = 0xFFFFFFFF;
        gravity = 0;
    }

    public final void setGravity(int value)
    {
        gravity = value;
    }

    @Override
    public final void onPress(int controlX, int controlY)
    {
        dispatch(0, null);
    }


    public final void setText(String text, TextWrapper font)
    {
        this.text = text;
        this.font = font;
        dirty = true;
    }

    @Override
    public final void measure(Bounds out_sz,
                              int maxWidth,
                              int maxHeight)
    {
        if (dirty) {
            dirty = false;
            textLayout = font.newRenderer().appendString(text, gravity);
        }
        out_sz.left = textLayout.getWidth();
        out_sz.top = textLayout.getHeight();

    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    @Override
    public final void draw()
    {
        if (dirty) {
            dirty = false;
            textLayout = font.newRenderer().appendString(text, gravity);
        }
        int x = bounds.left;
        int y = bounds.top;
        int width = bounds.right;
        int height = bounds.bottom;
        // Bit 0x10 centers horizontally and bit 2 right-aligns, with centering winning if both are
        // set; 0x20 and 8 do the same vertically. The matching bits become the drawAt anchor.
        // Example: width 100 with 0x10 moves x to left + 50.
        int anchor = 0;
        // horizontal alignment
        if ((this.gravity & 0x10) != 0) {
            anchor = 0x10;
            x += (width >> 1);
        } else if ((this.gravity & 2) != 0) {
            anchor = 2;
            x += width;
        }
        // vertical alignment
        if ((this.gravity & 0x20) != 0) {
            anchor |= 0x20;
            y += (height >> 1);
        } else if ((this.gravity & 8) != 0) {
            anchor |= 8;
            y += height;
        }
        textLayout.setColor(color);
        textLayout.drawAt(x, y, anchor);
    }
}
