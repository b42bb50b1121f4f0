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
        // The text layout is rebuilt lazily here or in draw after setText. setText must run before
        // either, since it alone sets font and text.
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
        int nbXChars = bounds.right;
        int nbYChars = bounds.bottom;
        // Passes on one horizontal and one vertical flag, with centering winning when both are
        // set. 0x10 and 0x20 move the anchor to the middle of the bounds (width 100 gives x + 50);
        // 2 and 8 move it to the right or bottom edge.
        int gravity = 0;
        // horizontal alignment
        if ((this.gravity & 0x10) != 0) {
            gravity = 0x10;
            x += (nbXChars >> 1);
        } else if ((this.gravity & 2) != 0) {
            gravity = 2;
            x += nbXChars;
        }
        // vertical alignment
        if ((this.gravity & 0x20) != 0) {
            gravity |= 0x20;
            y += (nbYChars >> 1);
        } else if ((this.gravity & 8) != 0) {
            gravity |= 8;
            y += nbYChars;
        }
        textLayout.setColor(color);
        textLayout.drawAt(x, y, gravity);
    }
}
