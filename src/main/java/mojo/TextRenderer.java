/*
 * Renders text into an OpenGL texture with an Android Paint. The font settings read by load are
 * turned into a Paint on first use, and that Paint also supplies line height, ascent and space
 * width. drawText measures each line, draws them onto a bitmap, uploads it to a new texture and
 * hands that texture to the mesh for layout.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import javax.microedition.khronos.opengles.GL11;

/**
 * Writes flat-textured text using {@link Paint}.
 */
public final class TextRenderer extends TextWrapper {

    private int fontFamily;
    private int fontStyle;
    private int fontSize;

    // paint-derived
    private Paint paint;
    private int ascent;
    private int lineHeight;

    /**
     * Builds the Paint once, on first use; every measuring or drawing method calls this first, so
     * the font fields from load must already be set.
     */
    private void ensurePaint() {
        if (paint == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The text size is 85 percent of the stored size, rounded, e.g. 20 becomes 17.
            float size = fontSize * 0.85f;

            Typeface family = Typeface.SANS_SERIF;
            // Family 0 is monospace and 2 is serif; any other value stays sans serif.
            switch (fontFamily) {
                case 0:
                    family = Typeface.MONOSPACE;
                    break;
                case 2:
                    family = Typeface.SERIF;
                    break;
            }
            int style = Typeface.NORMAL;
            // Style 1 is bold and 2 is italic; any other value is normal.
            switch (fontStyle) {
                case 1:
                    style = Typeface.BOLD;
                    break;
                case 2:
                    style = Typeface.ITALIC;
                    break;
            }
            Typeface font = Typeface.create(family, style);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG
                    | Paint.DEV_KERN_TEXT_FLAG);
            paint.setTypeface(font);
            paint.setTextSize(Math.round(size));
            paint.setColor(0xFFFFFFFF);
            paint.getFontMetrics();
            this.paint = paint;
            lineHeight = (int) Math.ceil(paint.getFontSpacing());
            // Paint reports the ascent as a negative offset above the baseline, so it is negated
            // to give a positive height.
            ascent = (int) Math.ceil(-paint.ascent());
            // The inherited spaceWidth is set to the width of one space.
            spaceWidth = (int) Math.ceil(paint.measureText(" "));
        }
    }

    @Override
    public final int measureChars(char[] text, int start, int count) {
        ensurePaint();
        // The width is rounded up, so a measured 10.2 becomes 11.
        return (int) Math.ceil(paint.measureText(text, start, count));
    }

    @Override
    public final void load(ByteReader reader) {
        // Reads size, style and family in that order, then skips one byte, which must match the
        // layout of the data.
        fontSize = reader.readByte();
        fontStyle = reader.readByte();
        fontFamily = reader.readByte();
        reader.readByte();
    }

    @Override
    public final int getHeight() {
        ensurePaint();
        return lineHeight;
    }

    @Override
    public final TextWriter newRenderer() {
        ensurePaint();
        return new TextMesh(this);
    }

    final void drawText(TextMesh mesh, char[] chars, int start, int count, int flags) {
        ensurePaint();
        int end = start + count;

        // measure each line of the text
        int width = 0, height = 0;
        // findLineEnd gives the index of the line break, and skipping one past it leaves the break
        // character out of both measuring and drawing.
        for (int i = start; i < end; ) {
            int endOfLine = findLineEnd(chars, i, end);
            width = Math.max(width, measureChars(chars, i, endOfLine - i));
            height += lineHeight;
            i = endOfLine + 1;
        }

        int xOffset = 0;
        int textureWidth = QuadRenderer.nextPowerOfTwo(width);
        int textureHeight = QuadRenderer.nextPowerOfTwo(height);
        // Because + binds tighter than &, each side is min(extent + 2, texture size) rounded up to
        // a multiple of 4: a width of 61 gives 63, then 66 & ~3 = 64.
        Bitmap bitmap = Bitmap.createBitmap(Math.min(width + 2, textureWidth) + 3 & ~3, Math.min(height + 2, textureHeight) + 3 & ~3, Bitmap.Config.ARGB_8888);
        // The first baseline sits one ascent down, so the tops of the first line's glyphs touch
        // the top of the bitmap.
        int y = ascent;
        // Flag bit 0x10 centers each line within the widest line's width.
        boolean center = (flags & 0x10) != 0;
        Canvas canvas = new Canvas(bitmap);
        for (int i = start; i < end; ) {
            int endOfLine = findLineEnd(chars, i, end);
            if (center) {
                xOffset = (width - measureChars(chars, i, endOfLine - i)) / 2;
            }
            canvas.drawText(chars, i, endOfLine - i, xOffset, y, paint);
            i = endOfLine + 1;
            y += lineHeight;
        }

        Texture texture = GlRenderer.createTexture(
                textureWidth, textureHeight, 4);
        // Clamping stops linear filtering from sampling texels wrapped in from the opposite edge.
        texture.setWrapS(GL11.GL_CLAMP_TO_EDGE);
        texture.setWrapT(GL11.GL_CLAMP_TO_EDGE);
        texture.setMinFilter(GL11.GL_LINEAR);
        texture.setMagFilter(GL11.GL_LINEAR);

        texture.uploadBitmap(bitmap);
        mesh.layout(texture, width, height);
    }
}
