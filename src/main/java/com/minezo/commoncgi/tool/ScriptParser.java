package com.minezo.commoncgi.tool;

import java.io.IOException;
import java.io.StringReader;

/**
 * Base of the script tokenizers. c holds the character being looked at and rab gives the next one,
 * -1 at the end; jsCharTable classes the characters below 0xFF: bit 1 identifier character, bit 2
 * digit, bit 4 symbol (every other printable character, the space included).
 */
abstract class ScriptParser
{
	/**
	 * Characters below 0x20 and ISO control characters keep class 0.
	 */
	static final int[] jsCharTable = new int[0xFF];
	static
	{
		for (char ch = 0x20; ch < 0xFF; ch++)
		{
			// This skips 0x7F to 0x9F, the control characters in this range.
			if (Character.isISOControl(ch))
				continue;
			if (ch >= '0' && ch <= '9')
				jsCharTable[ch] = 2;
			else if (Character.isLetter(ch) || ch == '_' || ch == '$')
				jsCharTable[ch] = 1;
			else
				jsCharTable[ch] = 4;
		}
	}

	protected char c;
	protected StringReader rab;
	protected int endReason = 0;
	protected boolean canQuit = false;

	ScriptParser(String source)
	{
		rab = new StringReader(source);
		try
		{
			// At the end, read returns -1, which the cast turns into 0xFFFF. Compare c with
			// (char)-1, not -1. An empty source is at its end at once.
			c = (char)rab.read();
		}
		catch (IOException e)
		{
			c = (char)-1;
		}
	}

	protected abstract Token nextToken();
}
