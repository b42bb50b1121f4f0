package app.game;

import mojo.Bounds;
import mojo.ByteReader;
import mojo.FixedMatrix;
import mojo.FontBank;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.Image;
import mojo.TextWrapper;
import mojo.TextWriter;
import mojo.layout.Container;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.util.RandomUtil;
import mojo.util.Resources;

/** Paged scene.  Page sprites slide along a curve,
 *  each with a darker mirrored copy beneath it, and a
 *  wrapped text panel shows the current page's text. */
public final class PageScene extends MenuScreen
{
	// The most recently loaded instance.
	static PageScene instance;

	/**
	 * scrollPos and targetPos are 16.16 fixed-point page positions; the integer part is the page
	 * index, so 0x18000 is halfway between pages 1 and 2.
	 */
	private int scrollPos;
	private int targetPos;
	private int[] imageIds;
	private String[] bodies;
	private Image[] pages;
	private String[] titles;
	private String[] links;
	private TextWriter textPanel;

	private static FixedMatrix tempMatrix = new FixedMatrix();
	private final FixedMatrix viewMatrix = new FixedMatrix();
	private final FixedMatrix projection = new FixedMatrix();

	private int lastPage = -1;
	private int dragBase;
	private int dragStartX;

	// Five curve slots of five values each: x offset,
	// y offset, rotation in degrees, scale in percent
	// and grey level.  drawPage interpolates between
	// adjacent slots using the fractional part of the
	// fixed-point position.
	private static final int[] curveTable = new int[] {
		0xFFFFFF38, 0xFFFFFFD8, 0x00000064, 0x00000032, 0x00000064,
		0xFFFFFF74, 0xFFFFFFEC, 0x0000004B, 0x0000003C, 0x000000B4,
		0x00000000, 0x00000000, 0x00000000, 0x00000064, 0x000000FF,
		0x0000008C, 0xFFFFFFEC, 0xFFFFFFB5, 0x0000003C, 0x000000B4,
		0x000000C8, 0xFFFFFFD8, 0xFFFFFF9C, 0x00000032, 0x00000064,
	};

	// Eases scrollPos toward targetPos by at most
	// 0x1000 per frame.
	@Override
	public final void update()
	{
		// A full page step of 0x10000 therefore takes 16 frames to complete.
		scrollPos += RandomUtil.clamp(targetPos - scrollPos, -0x1000, 0x1000);
	}

	// Keys 17 and 18 step one page back or forward;
	// key 19 switches to the main menu.
	@Override
	public final void onKeyDown(int key)
	{
		if (key == 17)
		{
			// Never scrolls before page 0.
			targetPos = Math.max(targetPos - 0x10000, 0);
		}
		else if (key == 18)
		{
			int pageCount = titles.length;
			// The cap parses as (pageCount - 1) << 16 because shift binds looser than minus; with
			// 5 pages it is 0x40000.
			targetPos = Math.min(targetPos + 0x10000, pageCount - 1 << 16);
		}
		else if (key == 19)
		{
			GameMain.instance.switchScreen(MainMenu.instance);
		}
	}

	@Override
	public final void load(ByteReader r)
	{
		instance = this;
		// The starting page byte becomes a 16.16 position; targetPos matches it so the scene opens
		// without a scroll animation.
		scrollPos = r.readByte() << 16;
		targetPos = scrollPos;
		int pageCount = r.readShort();
		links = new String[pageCount];
		titles = new String[pageCount];
		imageIds = new int[pageCount];
		bodies = new String[pageCount];
		pages = new Image[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			links[i] = r.readString();
			titles[i] = r.readString();
			imageIds[i] = r.readShort();
			// Bodies are only word-wrapped later in loadAssets, so load must run before it.
			bodies[i] = Platform.encodeName(r.readString());
		}
	}

	@Override
	protected final Bounds createBackdrop()
	{
		return new Bounds(0, 0, 0, 0);
	}

	@Override
	public final void onHide()
	{
		super.onHide();
		int fullW = Platform.getTargetWidth() << 16;
		int fullH = Platform.getTargetHeight() << 16;
		int halfW = fullW / 2;
		int halfH = fullH / 2;
		// Orthographic view centred on the origin; the Y flip and half-display shift below move
		// that origin to a screen corner.
		viewMatrix.setProjection(-halfW, halfW, -halfH, halfH, -0x10000, 0x10000);
		projection.reset();
		projection.applyFixedScale(0x10000, -0x10000, 0x10000);
		projection.translate(-halfW, -halfH, 0);
		viewMatrix.multiply(viewMatrix, projection);
		GlRenderer.loadProjection(viewMatrix);
		for (int i = 0, len = titles.length; i < len; i++)
		{
			Image s = pages[i];
			if (s != null)
			{
				s.dispose();
				pages[i] = null;
			}
			pages[i] = s;
		}
	}

	// Sets up the perspective projection and loads
	// the image of every page.
	@Override
	public final void onEnter()
	{
		super.onEnter();
		int fullW = Platform.getTargetWidth() << 16;
		int fullH = Platform.getTargetHeight() << 16;
		int quarterH = fullH / 4;
		int quarterW = fullW / 4;
		int halfH = fullH / 2;
		viewMatrix.setWindow(quarterW, quarterH, halfH, halfH * 3);
		projection.reset();
		projection.applyFixedScale(0x10000, -0x10000, 0x10000);
		// Pushes the scene back by one full display height (2 * halfH), which lies between the
		// halfH and halfH * 3 values given to setWindow.
		projection.translate(-(fullW / 2), -halfH, halfH * -2);
		viewMatrix.multiply(viewMatrix, projection);
		GlRenderer.loadProjection(viewMatrix);
		for (int i = 0, len = titles.length; i < len; i++)
		{
			Image image = Platform.loadBitmapTexture(Resources.getString(imageIds[i]));
			Image page = QuadRenderer.offsetRegion(image, 0, 0, image.getWidth() - 1, image.getHeight() - 1);
			pages[i] = page;
		}
	}

	@Override
	protected final void layoutItems(RootGroup root, Container body)
	{
	}

	@Override
	public final void onEvent(int ev, Object src, Object payload)
	{
		View btn = (View)src;
		switch (btn.getTag())
		{
			case 1:
				UiHelper.playClick();
				GameMain.instance.switchScreen(MainMenu.instance);
				return;

			case 2:
			{
				// Adding 0x8000 before the shift rounds to the nearest page: 0x18000 gives 2,
				// 0x17FFF gives 1.
				int idx = scrollPos + 0x8000 >> 16;
				String url = links[idx];
				UiHelper.playClick();
				Platform.openUrl(url);
				return;
			}
		}
	}

	// Draws a page at the given point on the curve,
	// then again mirrored vertically at a third of
	// the grey level, as a reflection beneath it.
	private static void drawPage(int centerX, int centerY, int scrollValue, Image page)
	{
		// scrollValue runs 0..0x40000 over curve slots 0..4, and slot 2 is the centre position.
		int fromIdx = scrollValue >> 16;
		// At exactly 0x40000 slot 4 blends with itself, so no read goes past the table.
		int toIdx = Math.min(fromIdx + 1, 4);
		int fromTableIdx = (fromIdx * 5);
		int toTableIdx = (toIdx * 5);
		int blend = scrollValue & 0xFFFF;

		// FP-interpolate between two adjacent curve-
		// table entries based on the in-between blend
		// fraction.
		int dx = RandomUtil.lerpFixed(curveTable[fromTableIdx + 0], curveTable[toTableIdx + 0], blend) + centerX;
		int dy = RandomUtil.lerpFixed(curveTable[fromTableIdx + 1], curveTable[toTableIdx + 1], blend) + 190;
		// Degrees to 16.16 radians; 205887 is pi in 16.16, so 90 degrees gives about 102943.
		int rotation = RandomUtil.lerpFixed(curveTable[fromTableIdx + 2], curveTable[toTableIdx + 2], blend) * 205887 / 180;
		// Percent to 16.16 scale: 60 gives 0x10000 * 60 / 100 = 0x9999.
		int scale = 0x10000 * RandomUtil.lerpFixed(curveTable[fromTableIdx + 3], curveTable[toTableIdx + 3], blend) / 100;
		int alpha = RandomUtil.lerpFixed(curveTable[fromTableIdx + 4], curveTable[toTableIdx + 4], blend);
		// Anchors the sprite at its bottom centre, so the mirrored copy hangs from the same bottom
		// edge.
		int hw = -(page.getWidth() / 2);
		int hh = -page.getHeight();

		// First pass — upright, rotated and scaled
		// page tinted to the grey level.
		tempMatrix.reset();
		tempMatrix.setRotation(rotation);
		tempMatrix.setTranslation(dx << 16, dy << 16, 0);
		tempMatrix.scale(scale, scale, scale);
		tempMatrix.translate(hw << 16, hh << 16, 0);
		page.setColor(grayColor(alpha));
		page.drawWithMatrix(tempMatrix);

		// Second pass — Y-mirrored and darker
		// (grey level ÷ 3); creates the reflection.
		tempMatrix.reset();
		tempMatrix.setRotation(rotation);
		tempMatrix.setTranslation(dx << 16, dy << 16, 0);
		// The negative Y scale flips the page about that anchor row.
		tempMatrix.scale(scale, -scale, scale);
		tempMatrix.translate(hw << 16, hh << 16, 0);
		page.setColor(grayColor(alpha / 3));
		page.drawWithMatrix(tempMatrix);
	}

	@Override
	public final void onPointerMove(int x, int y)
	{
		// dragBase is -1 whenever no drag is in progress.
		if (dragBase != -1)
		{
			// 200 pixels of drag move one page; dragging left (x decreasing) moves forward.
			int delta = (dragStartX - x) * 0x10000 / 200;
			int maxPage = titles.length - 1 << 16;
			targetPos = RandomUtil.clamp(dragBase + delta, 0, maxPage);
		}
	}

	@Override
	public final void onPointerUp(int x, int y)
	{
		if (dragBase != -1)
		{
			// Applies the final pointer position before snapping, e.g. 0x1C000 snaps to 0x20000.
			onPointerMove(x, y);
			// Snap to nearest page boundary.
			targetPos = ((targetPos + 0x8000) >> 16) << 16;
			dragBase = -1;
		}
	}

	@Override
	public final void onPointerDown(int x, int y)
	{
		// Presses in the bottom 64 pixels go to the menu buttons instead of starting a drag.
		if (y > screenHeight - 64)
		{
			dragBase = -1;
			super.onPointerDown(x, y);
		}
		else
		{
			dragStartX = x;
			// The drag is based on where the pages are drawn now, not on the pending target.
			dragBase = scrollPos;
		}
	}

	@Override
	protected final void onLayoutHook(RootGroup root, Container body)
	{
		// Tag 1 returns to the main menu, tag 2 opens
		// the current page's link.
		View back = addMenuItem(body, null, Resources.getImage(14));
		back.getLayoutParams().paddingLeft = 0;
		back.setTag(1);
		back.attach(this);
		View help = addSecondaryItem(body, null, Resources.getImage(16));
		help.getLayoutParams().paddingRight = 0;
		help.setTag(2);
		help.attach(this);
	}

	@Override
	protected final void loadAssets()
	{
		super.loadAssets();

		setScene(buildScene(0));
		TextWrapper tw = FontBank.fontAt(3);
		for (int i = 0, len = titles.length; i < len; i++)
		{
			String raw = bodies[i];
			// '|' in a body marks a line break; text wraps at 300.
			bodies[i] = tw.wrapText(300, raw.replace('|', '\n'));
		}
		// No drag is in progress at start.
		dragBase = -1;
		textPanel = tw.newRenderer();
	}

	@Override
	public final void draw()
	{
		Sprite.applyBlend(GlRenderer.instance, 0);

		// Only the pages within two of the current
		// one are drawn; those off the curve are
		// skipped by the offset checks.
		final int cx = screenWidth / 2;
		int pageCount = titles.length;
		// The page nearest the scroll position, rounded as in onEvent.
		int currentPage = scrollPos + 0x8000 >> 16;

		// Pages before the current one, then those
		// after it, then the current page on top.
		for (int i = Math.max(currentPage - 2, 0); i < currentPage; i++)
		{
			// Puts page i on the curve relative to the scroll; the current page sits near slot 2.
			// With scrollPos 0x30000, page 1 gets 0 and page 3 gets 0x20000.
			int dy = (i << 16) + 0x20000 - scrollPos;
			// Can be negative: with scrollPos 0x37FFF, page 1 gets -0x7FFF and lies off the curve.
			if (dy >= 0)
			{
				drawPage(cx, 190, dy, pages[i]);
			}
		}
		// Runs from the far end inward so nearer pages are drawn over farther ones.
		for (int i = Math.min(currentPage + 2, pageCount - 1); i > currentPage; i--)
		{
			int dy = (i << 16) + 0x20000 - scrollPos;
			// Positions past slot 4 (0x40000) lie off the curve.
			if (dy <= 0x40000)
			{
				drawPage(cx, 190, dy, pages[i]);
			}
		}
		drawPage(cx, 190, (currentPage << 16) + 0x20000 - scrollPos, pages[currentPage]);

		// Re-render the text panel only when the
		// page index changes (avoids re-formatting
		// every frame).
		if (lastPage != currentPage)
		{
			lastPage = currentPage;
			String body = bodies[currentPage];
			textPanel.appendString(body, 16);
		}
		int halfScreenW = screenWidth / 2;
		// The panel is redrawn every frame at half the screen width, 200 down.
		textPanel.drawAt(halfScreenW, 200, 20);
		scene.draw();
	}

	// Opaque colour with R, G and B all set to the
	// given grey level.
	private static int grayColor(int v)
	{
		// v should be 0..255; larger values spill into the neighbouring channels.
		return 0xFF000000 | (v << 16) | (v << 8) | v;
	}
}
