package mojo.layout;

/**
 * Container that fills its area (Margins.FILL) and dispatches
 * an event when pressed.
 */
public final class Panel extends Container
{

    public Panel()
    {
        setVisible(true);
        setLayoutParams(Margins.FILL);
    }

    @Override
    public final void onPress(int controlX, int controlY)
    {
        // Every press dispatches event code 0 with no data, wherever in the panel it lands.
        dispatch(0, null);
    }

    @Override
    public final void draw()
    {
        super.draw();
    }
}
