package com.minezo.commoncgi.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers shared by the servlet, the page elements and the page sources. Every method gives
 * null back for null.
 */
public class Utilities
{
    /**
     * Turns both '/' and '\' into the separator of this platform.
     */
    public static String changeFileSeperator(String path)
    {
        if (null == path)
            return null;
        // "a/b\\c" gives "a/b/c" on Unix and "a\\b\\c" on Windows.
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * The container decodes the browser's UTF-8 input itself, so the text is handed on as it came.
     */
    public static String decodeBrowserInput(String s) throws UnsupportedEncodingException
    {
        return s;
    }

    /**
     * Escapes &amp;, &lt;, &gt; and &quot; for HTML text and attribute values.
     */
    public static String encodeCharacterEntity(String s)
    {
        if (null == s)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A single quote is not escaped, so attribute values must be in double quotes.
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else if (c == '"')
                buf.append("&quot;");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    public static String encodeSpace(String s)
    {
        return encodeSpace(s, false);
    }

    /**
     * Keeps spaces and line breaks visible in HTML: a line break (CR, LF or CRLF) becomes &lt;br&gt;
     * and a space that follows a space or starts a line becomes &amp;nbsp;. With allSpaces every
     * space becomes &amp;nbsp;.
     */
    public static String encodeSpace(String s, boolean allSpaces)
    {
        if (null == s)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        boolean lineStart = true;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n')
            {
                // CRLF counts as one break: "a\r\nb" gives "a<br>b", while "a\n\nb" gives
                // "a<br><br>b".
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n')
                    i++;
                buf.append("<br>");
                lineStart = true;
                continue;
            }
            // s.charAt(i - 1) is only read when i > 0, because lineStart is true at i = 0. "a  b"
            // gives "a &nbsp;b".
            if (c == ' ' && (allSpaces || lineStart || s.charAt(i - 1) == ' '))
                buf.append("&nbsp;");
            else
                buf.append(c);
            lineStart = false;
        }
        return buf.toString();
    }

    /**
     * Makes the text safe inside a single-quoted JavaScript string that may itself stand in an HTML
     * attribute.
     */
    public static String encodeQuoteInJS(String s)
    {
        if (null == s)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // '"' becomes \x22, so the string can also stand inside a double-quoted HTML attribute
            // without ending it.
            if (c == '\\')
                buf.append("\\\\");
            else if (c == '\'')
                buf.append("\\'");
            else if (c == '"')
                buf.append("\\x22");
            else if (c == '\n')
                buf.append("\\n");
            else if (c == '\r')
                buf.append("\\r");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Doubles each c, so that a list joined by c can be split again.
     */
    public static String escapeChar(String s, char c)
    {
        if (null == s)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            // escapeChar("a,b", ',') gives "a,,b".
            buf.append(s.charAt(i));
            if (s.charAt(i) == c)
                buf.append(c);
        }
        return buf.toString();
    }

    public static String urlEncode(String s)
    {
        if (null == s)
            return null;
        try
        {
            // Form encoding: a space becomes '+', so "a b/c" gives "a+b%2Fc". Every Java platform
            // supports UTF-8, so the catch is not reached in practice.
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }
}
