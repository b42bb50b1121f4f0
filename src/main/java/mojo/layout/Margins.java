package mojo.layout;

import mojo.Element;

/**
 * Layout parameters of a view: size and size mode, paddings and alignment on each axis.
 */
public final class Margins extends Element
{
    public static final Margins NONE;
    public static final Margins FILL;

    public int width;
    public int height;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;
    /**
     * Size modes default to 2 (a share of the space left) on both axes.
     */
    public int widthMode = 2;
    public int heightMode = 2;
    public int alignX;
    public int alignY;

    static {
        NONE = of(0, 0);
        FILL = of(5, 5);
    }

    /**
     * Sets only the alignments; width, height and paddings stay 0 and the modes stay 2. NONE and
     * FILL are shared instances, so changing one affects every view using it.
     */
    public static Margins of(int alignX, int alignY)
    {
        Margins m = new Margins();
        m.alignX = alignX;
        m.alignY = alignY;
        return m;
    }

    public final void setPaddingAll(int padding)
    {
        paddingTop = padding;
        paddingRight = padding;
        paddingBottom = padding;
        paddingLeft = padding;
    }

    public final void setWidthAndMode(int width, int widthMode)
    {
        this.width = width;
        this.widthMode = widthMode;
    }

    public final void setCompact(int offsetx, int offsety)
    {
        height = (16 + 2);
        heightMode = 0;
    }
}
