/*
 * Toggles between two icons on press and reports the new state through dispatch as 1 or 0.
 * setIcons must run before measure or draw, since both dereference the icons.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Image;

/**
 * Clickable checkbox
 */
public final class Checkbox extends View
{
    private Image uncheckedIcon;
    private Image checkedIcon;
    private boolean checked;

    public Checkbox()
    {
        setVisible(true);
    }

    @Override
    public final void onPress(int controlX, int controlY)
    {
        setChecked(!checked);
    }

    @Override
    public final void measure(Bounds out_sz,
                              int max_width,
                              int max_height)
    {
        // Both states are sized by the checked icon, with left and top carrying width and height.
        out_sz.left = checkedIcon.getWidth();
        out_sz.top = checkedIcon.getHeight();
    }

    public final void setIcons(Image checkedIcon,
                               Image uncheckedIcon)
    {
        this.uncheckedIcon = uncheckedIcon;
        this.checkedIcon = checkedIcon;
    }

    public final void setChecked(boolean val)
    {
        // Setting the state already held dispatches nothing.
        if (checked != val) {
            checked = val;
            dispatch(checked ? 1 : 0, null);
        }
    }

    @Override
    public final void onDrag(int controlX, int controlY)
    {
    }

    @Override
    public final void draw()
    {
        int x = bounds.left;
        int y = bounds.top;
        Image icon = checked ? checkedIcon : uncheckedIcon;
        icon.drawAt(x, y, 0);
    }
}
