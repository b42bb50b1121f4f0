package mojo;

/** A strategy for formatting and measuring a string of text. */
public abstract class TextWrapper extends BaseLoader
{
	private static TextWrapper[] wrappers;
	/**
	 * One shared buffer: each toSharedBuffer or measureRange call overwrites what the last one
	 * returned.
	 */
	private static final TextBuilder sharedBuffer = new TextBuilder(128);

	/** Width of the gap placed between two words. */
	protected int spaceWidth;

	/** Returns a new text renderer for laying out text with this wrapper. */
	public abstract TextWriter newRenderer();

	/** Returns the vertical height of line of text. */
	public abstract int getHeight();

	/** Copies a string into the shared buffer and returns that buffer. */
	static TextBuilder toSharedBuffer(String text)
	{
		sharedBuffer.reset();
		sharedBuffer.append(text, 0, text.length());
		return sharedBuffer;
	}

	/** Returns the index of the first line break in the range, or the range end if there is none. */
	static int findLineEnd(char[] chars, int start, int end)
	{
		// Returns end when the range holds no '\n'.
		for (; start < end; start++)
		{
			if (chars[start] == '\n')
			{
				return start;
			}
		}
		start = end;
		return start;
	}

	/** Returns the width of a specific range within a string of text. */
	public int measureRange(String text, int start, int length)
	{
		sharedBuffer.reset();
		sharedBuffer.append(text, start, start + length);
		return measureBuffer(sharedBuffer);
	}

	/** Returns the width of the buffer's contents. */
	public int measureBuffer(TextBuilder buf)
	{
		return measureChars(buf.chars, 0, buf.length);
	}

	/** Returns the width of a range of characters. */
	public abstract int measureChars(char[] buf, int start, int len);

	/** Reads a collection of wrappers from the named asset. */
	public static void initWrappers(String fname)
	{
		ByteReader reader = Platform.readAsset(fname);
		int count = reader.readShort();
		// The asset lists every type id first, then each wrapper's properties in the same order,
		// so all wrappers are created before any is loaded.
		wrappers = new TextWrapper[count];

		// Construct wrapper objects.
		WrapperFactory factory = WrapperFactory.instance;

		for (int i = 0; i < count; i++)
		{
			int id = reader.readShort();
			wrappers[i] = (TextWrapper)factory.createWrapper(id);
		}

		// Read each wrapper's properties.
		for (int i = 0; i < count; i++)
		{
			wrappers[i].load(reader);
		}
		reader.release();
	}

	/** Returns the text wrapper at the given index. */
	public static TextWrapper getWrapper(int index)
	{
		// index must be below the count read by initWrappers, which must run first.
		return wrappers[index];
	}

	/** Returns the string of text formatted to fit the given window width. */
	public String wrapText(int maxWidth, String text)
	{
		return wrapTextRange(maxWidth, text, 0, text.length());
	}

	/** Returns the {@code length} characters of the text from {@code offset}
	 * formatted to fit the given window width. */
	public String wrapTextRange(int maxWidth, String text, int offset, int length)
	{
		TextBuilder buf = new TextBuilder(length);

		int position = offset;
		int end = offset + length;
		int lineWidth = 0;
		int wordWidth, wordMargin, wordPos = 0;
		char ch;

		// Read each word in turn, final item is EOF.
		for (;;)
		{
			wordMargin = 0;

			// Advance to the next word, skipping whitespace.
			while (position < end)
			{
				ch = text.charAt(position);
				if (ch > ' ')
				{
					break;
				}
				// Any whitespace before a word earns a one-gap margin; a '\n' clears it since the
				// word then starts a fresh line.
				wordMargin = spaceWidth;

				// Hit a line break, reset the current line.
				if (ch == '\n')
				{
					buf.appendChar('\n');
					wordMargin = 0;
					lineWidth = 0;
				}
				position++;
			}
			// Empty or all-whitespace text returns the line breaks seen so far, or "".
			if (position >= end)
			{
				// Hit the end of the string; stop formatting.
				return buf.toString();
			}
			wordPos = position + 1;

			// Find where the current word ends.
			while (wordPos < end)
			{
				ch = text.charAt(wordPos);
				boolean isVisibleChar;

				if (ch <= ' ')
				{
					isVisibleChar = false;
				}
				else {
					// Characters below 0x200 and these small kana and
					// punctuation marks continue the word; any other
					// character ends it.
					if (ch < 0x200)
					{
						isVisibleChar = true;
					}
					else if ("ヽヾーァィゥェォッャュョヮヵヶぁぃぅぇぉっゃゅょゎゕゖㇰㇱㇲㇳㇴㇵㇶㇷㇸㇹㇺㇻㇼㇽㇾㇿ々〻。〜—…‥〳〴〵".indexOf(ch) != -1)
					{
						isVisibleChar = true;
					}
					else {
						isVisibleChar = false;
					}
				}
				// The word ends at the first char that cannot continue it.
				if (!isVisibleChar)
				{
					break;
				}
				wordPos++;
			}

			// Work out if we can fit this next word on the line.
			wordWidth = measureRange(text, position, wordPos - position);

			// Not enough space for the word, add a line-break.
			if (lineWidth + wordMargin + wordWidth >= maxWidth)
			{
				// The break uses >=, so a word that exactly reaches maxWidth still wraps. E.g.
				// line 100, gap 4, word 50 and maxWidth 150 give 154 and a break. A word at the
				// start of a line adds no blank line.
				if (lineWidth > 0)
				{
					buf.appendChar('\n');
				}
				// The new line starts with this word and drops its gap; a word wider than maxWidth
				// is placed anyway, unsplit.
				lineWidth = wordWidth;
			}
			else {
				// Enough space on the line, append the word
				// and move the line cursor along.
				if (wordMargin > 0)
				{
					buf.appendChar(' ');
				}
				lineWidth += wordMargin + wordWidth;
			}
			
			// Copy the substring.
			buf.append(text, position, wordPos);
			position = wordPos;
		}
	}
}
