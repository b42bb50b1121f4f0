/*
 * Holds laid-out text as one textured image: appendChars clears the size and image, then passes
 * itself to the font's drawText. The package-private layout records the text size and points the
 * image at a texture; until it sets a positive width, draw calls do nothing.
 */
package mojo;

public final class TextMesh extends TextWriter
{
	private Image image = new Image();
	private TextRenderer font;
	private int textWidth;
	private int textHeight;

	@Override
	public final TextWriter appendChars(char[] chars, int offset, int length, int extra)
	{
		textWidth = 0;
		textHeight = 0;
		// The previous image is disposed before the new text is rendered, including when the new
		// text is empty.
		image.dispose();

		// Empty input leaves textWidth 0, so later draw calls do nothing.
		if (length != 0)
		{
			font.drawText(this, chars, offset, length, extra);
		}
		return this;
	}

	@Override
	public final int getHeight()
	{
		return textHeight;
	}

	@Override
	public final int getWidth()
	{
		return textWidth;
	}

	TextMesh(TextRenderer font)
	{
		this.font = font;
	}

	@Override
	public final void setColor(int color)
	{
		image.setColor(color);
	}

	@Override
	public final void drawAt(int x, int y, int anchor)
	{
		// Nothing draws until layout has set a positive textWidth.
		if (textWidth > 0)
		{
			image.drawAt(x, y, anchor);
		}
	}

	@Override
	public final void drawMatrix(Matrix m)
	{
		if (textWidth > 0)
		{
			image.drawMatrix(m);
		}
	}

	/**
	 * Width and height become the image's bounds at the origin, over the given texture.
	 */
	final void layout(Texture texture, int width, int height)
	{
		textWidth = width;
		textHeight = height;
		image.setup(0, 0, width, height, texture);
	}
}
