/*
 * Checks that the Utilities encoders escape HTML entities, spaces, JavaScript quotes, a repeated
 * separator and URL text, and that encodeSpace returns null for null.
 */
package com.minezo.commoncgi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilitiesTest
{
    @Test
    public void htmlAndScriptEncodingKeepTheTextIntact()
    {
        assertEquals("a &amp; &lt;b&gt; &quot;c&quot; 'd'", Utilities.encodeCharacterEntity("a & <b> \"c\" 'd'"));
        // A leading space and the second of two spaces become &nbsp;, and both \r\n and \n become
        // <br>.
        assertEquals("&nbsp;a b &nbsp;c<br>&nbsp;d<br>e", Utilities.encodeSpace(" a b  c\r\n d\ne"));
        assertEquals("a&nbsp;b", Utilities.encodeSpace("a b", true));
        assertEquals("it\\'s \\x22x\\x22\\\\y\\n", Utilities.encodeQuoteInJS("it's \"x\"\\y\n"));
        assertEquals("a;;b;;;;c", Utilities.escapeChar("a;b;;c", ';'));
        // ü is written as its two UTF-8 bytes, %C3%BC, and the space becomes +.
        assertEquals("x%3Dy+%C3%BC%26", Utilities.urlEncode("x=y ü&"));
        assertNull(Utilities.encodeSpace(null));
    }
}
