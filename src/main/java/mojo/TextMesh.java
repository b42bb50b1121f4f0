package mojo;

public final class TextMesh extends TextWriter
{
	private Image buffer = new Image();
	private TextRenderer font;
	private int glyphCount;
	private int lineCount;

	@Override
	public final TextWriter appendChars(char[] chars, int offset, int length, int extra)
	{
		// Each append replaces the previous text rather than adding to it.
		glyphCount = 0;
		lineCount = 0;
		buffer.dispose();

		// Empty input leaves glyphCount 0, so later draw calls do nothing.
		if (length != 0)
		{
			font.drawText(this, chars, offset, length, extra);
		}
		return this;
	}

	@Override
	public final int getHeight()
	{
		return lineCount;
	}

	@Override
	public final int getWidth()
	{
		return glyphCount;
	}

	TextMesh(TextRenderer font)
	{
		this.font = font;
	}

	@Override
	public final void setColor(int color)
	{
		buffer.setColor(color);
	}

	@Override
	public final void drawAt(int x, int y, int anchor)
	{
		// Nothing draws until layout has set a positive glyphCount.
		if (glyphCount > 0)
		{
			buffer.drawAt(x, y, anchor);
		}
	}

	@Override
	public final void drawMatrix(Matrix m)
	{
		if (glyphCount > 0)
		{
			buffer.drawMatrix(m);
		}
	}

	final void layout(Texture texture, int width, int height)
	{
		// glyphCount and lineCount hold the width and height passed to layout.
		glyphCount = width;
		lineCount = height;
		buffer.setup(0, 0, width, height, texture);
	}
}
