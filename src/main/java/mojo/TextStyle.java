package mojo;

/**
 * Holds the colour, underline, stroke width and font name of a text run. The fields are
 * package-private, so other classes in the package read them directly.
 */
public final class TextStyle {

    /**
     * The default colour is white written as 0xRRGGBB, with no alpha byte.
     */
    int color = 0xFFFFFF;
    boolean underlined;
    int strokeWidth = 0;
    String fontName;

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public final void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public final void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
