package mojo.layout;

import mojo.Element;

/**
 * Struct representing margins and paddings for a control.
 */
public final class Margins extends Element
{
    public static final Margins NONE;
    public static final Margins DEFAULT;

    public int width;
    public int height;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;
    /**
     * Gaps default to 2 on both axes.
     */
    public int gapX = 2;
    public int gapY = 2;
    public int offsetX;
    public int offsetY;

    static {
        NONE = of(0, 0);
        DEFAULT = of(5, 5);
    }

    /**
     * Sets only the offsets; width, height and paddings stay 0 and the gaps stay 2. NONE and
     * DEFAULT are shared instances, so changing one affects every view using it.
     */
    public static Margins of(int width, int height)
    {
        Margins m = new Margins();
        m.offsetX = width;
        m.offsetY = height;
        return m;
    }

    public final void setPaddingAll(int padding)
    {
        paddingTop = padding;
        paddingRight = padding;
        paddingBottom = padding;
        paddingLeft = padding;
    }

    public final void setWidthAndGap(int width, int gapX)
    {
        this.width = width;
        this.gapX = gapX;
    }

    public final void setCompact(int offsetx, int offsety)
    {
        height = (16 + 2);
        gapY = 0;
    }
}
