package app.game;

import mojo.Bounds;
import mojo.ByteReader;
import mojo.FontBank;
import mojo.Platform;
import mojo.TextWrapper;
import mojo.layout.BoxLayout;
import mojo.layout.Container;
import mojo.layout.Label;
import mojo.layout.Margins;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.util.StringUtil;

/** Scene showing a panel of word-wrapped text lines.
 *  Each line's style (font, margins, colour) is picked
 *  by a parallel `flags[]` byte array; lines holding an
 *  http: link can be clicked to open it. */
public final class InfoScene extends MenuScreen
{
	// Version string appended to the first loaded line.
	private static String versionTag = " 1.27-155";

	private String[] lines;
	private byte[] flags;

	@Override
	protected final void layoutItems(RootGroup root, Container body)
	{
		// The wrap width is the right edge of the body bounds.
		int contentWidth = body.getBounds().right;

		body.setLayout(new BoxLayout(0, 2));

		// Three row styles, selected per line by
		// `flags[i]`; each has its own font, margins
		// and text colour.
		TextWrapper[] styleFonts = new TextWrapper[3];
		int[] styleColors = new int[3];
		Margins[] styleMargins = new Margins[3];
		Margins m0 = new Margins(); m0.alignX = 1; m0.paddingTop = 3; m0.paddingBottom = 3; styleMargins[0] = m0;
		Margins m1 = new Margins(); m1.alignX = 1; m1.paddingTop = 3; m1.paddingBottom = 3; styleMargins[1] = m1;
		Margins m2 = new Margins(); m2.alignX = 1; m2.paddingTop = 3; m2.paddingBottom = 3; styleMargins[2] = m2;
		styleFonts[0] = FontBank.fontAt(1);
		styleFonts[1] = FontBank.fontAt(2);
		styleFonts[2] = FontBank.fontAt(2);
		// -1 is 0xFFFFFFFF, opaque white.
		styleColors[0] = 0xFFDDDDDD; styleColors[1] = 0xFFFF8000; styleColors[2] = -1;

		// Walk each line, skip-blank, wrap, and add
		// as a Label.
		for (int i = 0; i < lines.length; i++)
		{
			String text = lines[i];
			// Blank lines add no label, but i still indexes flags for the lines that follow.
			if (StringUtil.isBlank(text))
			{
				continue;
			}
			text = text.replace('|', '\n');
			// flags values must be 0..2; any other value, negative included, throws
			// ArrayIndexOutOfBoundsException.
			int style = flags[i];
			TextWrapper font = styleFonts[style];
			String wrapped = font.wrapText(contentWidth, text);
			Label lbl = new Label();
			lbl.setLayoutParams(styleMargins[style]);
			lbl.setText(wrapped, font);
			lbl.setColor(styleColors[style]);
			body.addChild(lbl);

			// Only the first "http:" counts, and a line with "https:" does not match it.
			int urlIdx = text.indexOf("http:");
			String url;
			if (urlIdx == -1)
			{
				url = null;
			}
			else
			{
				// Substring up to the next whitespace or
				// control char, scanning from `urlIdx + 5`.
				int end = urlIdx + 5;
				int len = text.length();
				// The URL ends at the first char <= ' ', including a '\n' made from '|'.
				while (end < len && text.charAt(end) > ' ')
				{
					end++;
				}
				url = text.substring(urlIdx, end);
			}
			if (url != null)
			{
				lbl.setTag(2);
				lbl.setName(url);
				lbl.setVisible(true);
				lbl.attach(this);
			}
		}
	}

	@Override
	public final void load(ByteReader r)
	{
		int lineCount = r.readShort();
		flags = new byte[lineCount];
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++)
		{
			flags[i] = (byte)r.readByte();
			lines[i] = Platform.encodeName(r.readString());
		}
		// Needs at least one line; with zero lines this throws.
		lines[0] = lines[0] + versionTag;
	}

	// Tag 1 goes back; tag 2 opens the URL stored
	// in the clicked label.
	@Override
	public final void onEvent(int ev, Object src, Object payload)
	{
		View btn = (View)src;
		switch (btn.getTag())
		{
			case 1:
				goBack();
				return;

			case 2:
			{
				String url = btn.getName();
				UiHelper.playClick();
				Platform.openUrl(url);
				return;
			}
		}
	}

	@Override
	protected final void onLayoutHook(RootGroup root, Container body)
	{
		// Single back button.
		View back = addMenu(body);
		back.setTag(1);
		back.attach(this);
	}

	@Override
	protected final void loadAssets()
	{
		setScene(buildScene(0));
	}

	@Override
	protected final Bounds createBackdrop()
	{
		// Centred panel 90% of screenWidth wide, 4px
		// from the top and 40px short of the bottom.
		Bounds b = new Bounds();
		// E.g. a screenWidth of 480 gives a panel 432 wide starting at x 24.
		int panelW = screenWidth * 90 / 100;
		b.set(
			(screenWidth - panelW) / 2,
			4,
			panelW,
			screenHeight - 40 - 4);
		return b;
	}
}
