/*
 * Base of the layout tree. A view keeps its bounds, parent container, margins, name, integer tag
 * and visible and enabled flags. It offers empty press, drag, measure and draw hooks for
 * subclasses to override. Layouts place a view with setBounds and read its wanted size through
 * measure's output Bounds, and hitTest lets a container route a touch to a view.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Element;

public class View extends Element
{
    private String name;
    /**
     * left/top are the position; right/bottom are used as width and height by the layouts and
     * Container.hitTest.
     */
    protected Bounds bounds;
    private Container parent;
    protected Margins layoutParams;
    private int tag;
    private boolean visible;
    /**
     * Container.draw checks enabled, not visible.
     */
    protected boolean enabled = true;

    public View()
    {
        bounds = new Bounds();
        // Every view starts sharing Margins.NONE; assign a separate Margins instead of changing
        // it.
        layoutParams = Margins.NONE;
    }

    public void onPress(int controlX, int controlY)
    {
    }

    /**
     * Stores the values as given; Container overrides this to lay out its children again.
     */
    public void setBounds(int left, int top, int right, int bottom)
    {
        Bounds bounds = this.bounds;
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public void setBounds(Bounds bounds)
    {
        // The four ints are copied, so later changes to the argument do not move the view.
        setBounds(bounds.left, bounds.top,
                  bounds.right, bounds.bottom);
    }

    /**
     * Implementations write the wanted width into out_sz.left and the height into out_sz.top, as
     * LinearLayout reads them. The base leaves out_sz unchanged.
     */
    public void measure(Bounds out_sz, int maxWidth, int maxHeight)
    {
    }

    public final void setParent(Container value)
    {
        this.parent = value;
    }

    public final void setLayoutParams(Margins value)
    {
        this.layoutParams = value;
    }

    public void onDrag(int controlX, int controlY)
    {
    }

    public final void setVisible(boolean value)
    {
        this.visible = value;
    }

    /**
     * A leaf view takes the hit itself; Container overrides this to descend into its children.
     */
    public View hitTest(int x, int y)
    {
        return this;
    }

    public final void setTag(int tag)
    {
        this.tag = tag;
    }

    public final int getTag()
    {
        return tag;
    }

    public void draw()
    {
    }

    public final String getName()
    {
        return name;
    }

    public final Margins getLayoutParams()
    {
        return layoutParams;
    }

    public final Container getParent()
    {
        return parent;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final Bounds getBounds()
    {
        return bounds;
    }

}
