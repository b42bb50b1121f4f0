/*
 * A horizontal bar whose value follows presses and drags. The touch's x offset from the left edge
 * is scaled to 0..maximum, clamped, and sent to listeners as the event code when it changes. draw
 * paints the track image, then the fill image cut to a width in proportion to progress. measure
 * asks for the track size plus vertical padding, so setTracks must come before measure or draw.
 */
package mojo.layout;

import mojo.Bounds;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.Image;
import mojo.util.RandomUtil;

/**
 * A bar the player drags to set a value from minimum to maximum.
 */
public final class Slider extends View
{
    private Image track;
    private Image fill;
    private int progress;
    private int minimum;
    private int maximum;
    /**
     * Empty space in pixels above and below the track. draw moves the track and fill down by this
     * amount.
     */
    private int padding;

    public Slider()
    {
        setVisible(true);
        minimum = 0;
        maximum = 100;
    }

    /**
     * Maps a pixel offset in the bar to progress, with bounds.right as the bar width. Width 200,
     * maximum 100 and offset 50 give 25, plus 1 for any positive offset, so 26. A zero-width bar
     * divides by zero.
     */
    private void updateFromOffset(int offset)
    {
        int value = offset * maximum / bounds.right + minimum;
        setProgress((offset > 0) ? (value + 1) : value);
    }

    public final void setPadding(int padding)
    {
        this.padding = padding;
    }

    @Override
    public final void onPress(int controlX, int controlY)
    {
        // Subtracting bounds.left turns the touch x into an offset from the bar's left edge.
        updateFromOffset(controlX - bounds.left);
    }

    @Override
    public final void measure(Bounds out_sz,
                              int max_width,
                              int max_height)
    {
        out_sz.left = track.getWidth();
        // Padding is added above and below the track.
        out_sz.top = track.getHeight() + (padding * 2);
    }

    public final void setTracks(Image track, Image fill)
    {
        this.track = track;
        this.fill = fill;
    }

    public final void setMaximum(int max)
    {
        this.maximum = max;
    }

    @Override
    public final void onDrag(int controlX, int controlY)
    {
        updateFromOffset(controlX - bounds.left);
    }

    public final void setProgress(int prog)
    {
        // Clamped to 0..maximum. Listeners get the new value as the event code, and only when it
        // changes.
        prog = RandomUtil.clamp(prog, 0, maximum);
        if (progress != prog) {
            progress = prog;
            dispatch(progress, null);
        }
    }

    @Override
    public final void draw()
    {
        QuadRenderer renderer = Platform.getRenderer();
        // Fill width is proportional to progress: width 200 with progress 26 of 100 gives 52
        // pixels.
        int fillWidth = (bounds.right * progress / maximum);
        int x = bounds.left;
        int y = bounds.top + padding;

        // paint track
        track.drawAt(x, y, 0);

        // At progress 0 the width is 0, and the fill is skipped.
        if (fillWidth > 0) {
            // paint fill
            renderer.setColor(fill.getColor());
            // Source rectangle 0,0 with width fillWidth, so only the left part of the fill image
            // is drawn, at the track's position.
            renderer.drawSprite(fill, 0, 0, fillWidth, fill.getHeight(),
                                0, x, y, 0);
        }
    }
}
