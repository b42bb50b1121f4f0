package mojo;

import android.text.InputFilter;
import android.text.Spanned;

/** An input filter used by EditText views to restrict input characters. */
public final class AlphaNumericFilter implements InputFilter
{
	/** Checks source text and restricts input characters. */
	@Override
	public final CharSequence filter(CharSequence src, int srcStart, int srcEnd, Spanned dst, int dstStart, int dstEnd)
	{
		int srcLen = srcEnd - srcStart;
		if (srcLen != 0)
		{
			for (int i = 0; i < srcLen; i++)
			{
				char chr = src.charAt(srcStart + i);
				boolean isValid = (chr >= 'a' && chr <= 'z') ||
				                  (chr >= 'A' && chr <= 'Z') ||
				                  (chr >= '0' && chr <= '9') ||
				                  " .,*+-".indexOf(chr) != -1;
				if (!isValid)
				{
					// Returning "" rejects the whole inserted chunk, so a paste with one bad char
					// inserts nothing.
					return "";
				}
			}
			// null keeps the source text as typed.
			return null;
		}
		return null;
	}
}
