/*
 * Round-trip test of HTMLG10NTool. With "-x" it reads a page and writes a keyed copy plus a
 * resource file of texts. With "-c" it merges a resource file back into a keyed page. Both calls
 * take the mode, the input page, the output page, the resource file and the encoding. The test
 * edits two translations between the calls and checks that the edited and unedited texts both
 * return in place.
 */
package com.minezo.commoncgi.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTMLG10NToolTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private String path(String name)
    {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void extractsTextsAndMergesEditedOnesBack() throws Exception
    {
        // The page mixes a script string, a comment, a title attribute, text with an entity, a
        // string inside onclick, a repeated paragraph and text spanning two lines.
        Files.write(new File(folder.getRoot(), "page.xhtml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html><head><script type=\"text/javascript\">function hi() { /* greet **/ alert(\"Good day\"); }</script></head>\n"
                + "<body><!-- keep me --><p title=\"A tip\" class=\"c\">Hello world &amp; all</p>"
                + "<input type=\"button\" onclick=\"say('Clicked it'); return false;\"/><p>Hello world &amp; all</p><p>Two\nlines</p></body></html>")
                .getBytes(StandardCharsets.UTF_8));

        HTMLG10NTool.main(new String[] {"-x", path("page.xhtml"), path("keyed.xhtml"), path("page.res"), "UTF-8"});
        String keyed = read("keyed.xhtml");
        String res = read("page.res");
        // Keys are numbered in document order. The repeated paragraph reuses G10N_3, the entity is
        // stored decoded as '&', and the line break is stored as \n. CRLF is normalised before
        // comparing so the check passes on any platform line ending.
        assertEquals(res, "G10N_1 \"Good day\"\nG10N_2 \"A tip\"\nG10N_3 \"Hello world & all\"\nG10N_4 \"Clicked it\"\nG10N_5 \"Two\\nlines\"\n",
                res.replace("\r\n", "\n"));
        // The expected output lists the attributes as class then title, the reverse of their order
        // in the input.
        assertTrue(keyed, keyed.contains("<p class=\"c\" title=\"G10N_2\">G10N_3</p>"));
        // The quotes around the onclick string are written as &apos;.
        assertTrue(keyed, keyed.contains("onclick=\"say(&apos;G10N_4&apos;); return false;\""));
        assertTrue(keyed, keyed.contains("<p>G10N_3</p>"));
        assertFalse(keyed, keyed.contains("Hello"));

        // Only two texts are changed. Both occurrences of G10N_3 share one entry, so one edit
        // reaches both paragraphs.
        Files.write(new File(folder.getRoot(), "page.res").toPath(), res.replace("Hello world", "Bonjour le monde")
                .replace("Good day", "Bonne journée").getBytes(StandardCharsets.UTF_8));
        HTMLG10NTool.main(new String[] {"-c", path("keyed.xhtml"), path("fr.xhtml"), path("page.res"), "UTF-8"});
        String merged = read("fr.xhtml");
        // The script string returns with its quotes written as &quot;, and the accented text
        // survives as UTF-8.
        assertTrue(merged, merged.contains("alert(&quot;Bonne journée&quot;)"));
        assertTrue(merged, merged.contains("<!-- keep me --><p class=\"c\" title=\"A tip\">Bonjour le monde &amp; all</p>"));
        // The stored \n turns back into a real line break.
        assertTrue(merged, merged.contains("<p>Two\nlines</p>"));
        assertTrue(merged, merged.contains("onclick=\"say(&apos;Clicked it&apos;); return false;\" type=\"button\"/>"));
    }
}
