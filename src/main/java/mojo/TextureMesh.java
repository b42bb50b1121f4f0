/*
 * Draws text as indexed glyph quads. The font's layoutChars fills it through setGeometry with the
 * texture image, text size and vertex data. setGeometry keeps a pooled vertex region, which the
 * releaser holds as a handle registered for cleanup, and fetches the shared quad index buffer.
 * drawAt and drawMatrix then bind both buffers and issue a single triangle draw.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;

public final class TextureMesh extends TextWriter
{
	private Image image;
	private int width;
	private int height;
	private GlBuffer vertexBuffer;
	/**
	 * Picks linear or nearest filtering; it is applied to the texture on every draw.
	 */
	boolean smooth;
	private int tint;
	private GlBuffer indexBuffer;
	private int vertexOffset;
	/**
	 * Size in bytes of the pooled vertex region held now; it only grows.
	 */
	private int capacity;
	private final BufferReleaser releaser;
	private BitmapFont font;
	/**
	 * Six per glyph; zero turns both draw methods into no-ops.
	 */
	private int indexCount;

	private void applyFilter(Texture tex)
	{
		if (smooth)
		{
			tex.setMinFilter(GL10.GL_LINEAR);
			tex.setMagFilter(GL10.GL_LINEAR);
		}
		else {
			tex.setMinFilter(GL10.GL_NEAREST);
			tex.setMagFilter(GL10.GL_NEAREST);
		}
	}

	static
	{
		new Matrix();
	}

	public TextureMesh(BitmapFont font)
	{
		releaser = new BufferReleaser();
		tint = -1;
		smooth = true;
		this.font = font;
		Platform.registerCleanup(this, releaser);
	}

	@Override
	public final TextWriter appendChars(char[] buf, int pos, int end, int extra)
	{
		font.layoutChars(this, buf, pos, end, extra);
		return this;
	}

	@Override
	public final void setColor(int color)
	{
		tint = color;
	}

	@Override
	public final void drawAt(int x, int y, int align)
	{
		if (indexCount != 0)
		{
			Texture texture = image.texture;
			applyFilter(texture);
			int drawX;
			// Bit 0x10 centres horizontally and bit 2 right-aligns, with 0x10 checked first; for x
			// 100 and width 40 these give 80 and 60.
			if ((align & 0x10) != 0)
			{
				drawX = x - (width >> 1);
			}
			else if ((align & 2) != 0)
			{
				drawX = x - width;
			}
			else {
				drawX = x;
			}
			int drawY;
			// Vertically, bit 0x20 centres and bit 8 aligns to the bottom.
			if ((align & 0x20) != 0)
			{
				drawY = y - (height >> 1);
			}
			else if ((align & 8) != 0)
			{
				drawY = y - height;
			}
			else {
				drawY = y;
			}
			GlRenderer renderer = GlRenderer.instance;
			renderer.setColor(tint);
			renderer.setTexture(0, texture);
			renderer.setTexEnv(0, TexEnvMode.MODULATE);
			// The renderer takes 16.16 fixed point, hence the shifts.
			renderer.setTranslation(drawX << 16, drawY << 16, 0);
			renderer.bindIndexBuffer(indexBuffer, 0, GL10.GL_UNSIGNED_SHORT);
			renderer.bindArrayBuffer(vertexBuffer, vertexOffset, VertexLayout.POSITION_TEX_COORD);
			// Six indices, two triangles, per glyph quad.
			renderer.drawElements(GL10.GL_TRIANGLES, 0, indexCount);
		}
	}

	@Override
	public final int getHeight()
	{
		return height;
	}

	@Override
	public final int getWidth()
	{
		return width;
	}

	@Override
	public final void drawMatrix(Matrix mat)
	{
		if (indexCount != 0)
		{
			applyFilter(image.texture);
			GlRenderer renderer = GlRenderer.instance;
			renderer.setColor(tint);
			// The matrix alone places the text; the alignment bits of drawAt are not applied here.
			renderer.loadModelMatrix(mat);
			renderer.setTexture(0, image.texture);
			renderer.setTexEnv(0, TexEnvMode.MODULATE);
			renderer.bindIndexBuffer(indexBuffer, 0, GL10.GL_UNSIGNED_SHORT);
			renderer.bindArrayBuffer(vertexBuffer, vertexOffset, VertexLayout.POSITION_TEX_COORD);
			renderer.drawElements(GL10.GL_TRIANGLES, 0, indexCount);
		}
	}

	final void setGeometry(Image src, int textWidth, int textHeight, int[] vertices, int glyphCount)
	{
		image = src;
		width = textWidth;
		height = textHeight;
		BufferPool pool = BufferPool.instance;
		// Each glyph takes 4 vertices of 4 ints of 4 bytes, that is 64 bytes; 10 glyphs need 640.
		int size = glyphCount * 4 * 4 << 2;
		if (size > capacity)
		{
			// A handle of 0 means no region is held yet; the old region goes back to the pool
			// before a larger one is taken.
			if (releaser.handle != 0)
			{
				pool.releaseBuffer(releaser.handle);
			}
			capacity = QuadRenderer.nextPowerOfTwo(size);
			// A region holds at least 256 bytes, which is room for four glyphs.
			capacity = Math.max(capacity, 256);
			releaser.handle = pool.allocate(capacity);
			vertexBuffer = pool.getBuffer(releaser.handle);
			vertexOffset = pool.getOffset(releaser.handle);
		}
		indexCount = glyphCount * 6;
		if (indexCount > 0)
		{
			indexBuffer = pool.ensureQuadBuffer(glyphCount);
			// The byte offset is divided by 4 because uploadInts indexes by int.
			vertexBuffer.uploadInts(vertices, 0, vertexOffset / 4, size / 4);
		}
	}
}
