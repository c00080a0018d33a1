package com.minezo.commoncgi.tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The resource file of HTMLG10NTool: one entry a line, a key, white space and the text in double
 * quotes, as ResDataLoader reads it. A backslash, CR and LF in the text are written as \\, \r and
 * \n, so that an entry stays on one line.
 */
class Resource
{
	static final String KEY_PREFIX = "G10N_";

	private String file;
	private String encoding;
	private ArrayList keys = new ArrayList();
	private HashMap textByKey = new HashMap();
	private HashMap keyByText = new HashMap();

	Resource(String file, String encoding)
	{
		this.file = file;
		this.encoding = encoding;
	}

	void load() throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), encoding));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			int quote = line.indexOf('"');
			// Skipped lines are those with no quote, a quote in the first column (no key), no
			// closing quote, or a single quote that is also the last character. `G10N_2 ""` is
			// kept, with empty text.
			if (quote < 1 || !line.endsWith("\"") || line.length() == quote + 1)
				continue;
			// Only the first and last quotes delimit the text, so quotes inside it are kept as
			// they stand.
			put(line.substring(0, quote).trim(), unescape(line.substring(quote + 1, line.length() - 1)));
		}
		in.close();
	}

	void save() throws IOException
	{
		// The file is rewritten from scratch, in the order of keys.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(file), encoding));
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.get(i);
			out.println(key + " \"" + escape((String)textByKey.get(key)) + "\"");
		}
		out.close();
	}

	/**
	 * Extract mode: the key that stands for the text in the page, the same key for the same text.
	 */
	String add(String text)
	{
		String key = (String)keyByText.get(text);
		if (null == key)
		{
			// Keys are numbered from the count of keys. After loading three, the next new text
			// gets G10N_4.
			key = KEY_PREFIX + (keys.size() + 1);
			put(key, text);
		}
		return key;
	}

	/**
	 * Merge mode: the text stored for the key, or s itself when it is no key.
	 */
	String get(String s)
	{
		String text = (String)textByKey.get(s);
		return (null == text) ? s : text;
	}

	private void put(String key, String text)
	{
		// A key put again keeps its first place in keys, so save keeps load order and writes no
		// duplicates.
		if (!textByKey.containsKey(key))
			keys.add(key);
		textByKey.put(key, text);
		// For a text stored under several keys, the last one put wins in add.
		keyByText.put(text, key);
	}

	private static String escape(String text)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\')
				buf.append("\\\\");
			else if (c == '\r')
				buf.append("\\r");
			else if (c == '\n')
				buf.append("\\n");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	private static String unescape(String text)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A backslash before any other character yields that character: "\\\\" gives "\" and
			// "\\q" gives "q". A lone trailing backslash stays.
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				if (c == 'r')
					c = '\r';
				else if (c == 'n')
					c = '\n';
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
