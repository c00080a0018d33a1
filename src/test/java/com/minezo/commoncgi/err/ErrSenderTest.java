/*
 * Tests the error pages ErrSender writes. The helper puts a code and a message into Properties
 * under ErrSender's own keys and renders with a fixed request and the US locale. It collects the
 * output in a string that the assertions search. One test passes no template directory and expects
 * the built-in page. The other writes a template into a temporary folder and expects its TM_Text
 * elements to be filled.
 */
package com.minezo.commoncgi.err;

import static org.junit.Assert.assertTrue;

import com.minezo.commoncgi.TestRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ErrSenderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String output(ErrSender sender, String code, String message, String redirect) throws Exception
    {
        Properties prop = new Properties();
        prop.setProperty(ErrSender.ERROR_CODE, code);
        prop.setProperty(ErrSender.MESSAGE, message);
        StringWriter out = new StringWriter();
        // The request carries ApHost and CGIAlias; writing through a PrintWriter over a
        // StringWriter keeps the whole page as searchable text.
        sender.output(new PrintWriter(out), prop, -1, redirect, TestRequest.get("ApHost=Demo&CGIAlias=tmi"), Locale.US);
        return out.toString();
    }

    @Test
    public void withoutATemplateAPlainPageShowsTheMessage() throws Exception
    {
        // With null as the directory, the expected page has the message between strong tags on
        // lines of its own and defines the RedirectWithDelay script.
        String html = output(ErrSender.getInstance(null, "errtemplate.xhtml"), "300", "The page was not found.", null);
        assertTrue(html, html.contains("<strong>\nThe page was not found.\n</strong>"));
        assertTrue(html, html.contains("function RedirectWithDelay(url,interval)"));
    }

    @Test
    public void theTemplateShowsTheLocalizedMessageCodeAndRedirectLink() throws Exception
    {
        File dir = folder.getRoot();
        Files.write(new File(dir, "errtemplate.xhtml").toPath(), ("<html><head><title>Error</title></head><body>"
                + "<h1>Error <TM_Text ID='ErrorCode'/></h1><p><TM_Text ID='Message'/></p></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        // The real US text for code 200 is used, so the assertion below checks how that text comes
        // out once the redirect URL is put into it.
        String message = com.minezo.commoncgi.res.LocalizedMessage.getString(Locale.US, 200);
        String html = output(ErrSender.getInstance(dir.getPath(), "errtemplate.xhtml"), "200", message, "/commoncgi/ccgi?Page=x");

        assertTrue(html, html.contains("<h1>Error 200</h1>"));
        // The expected paragraph shows the message holding a link that calls RedirectWithDelay
        // with the redirect URL and a delay of 0.
        assertTrue(html, html.contains("<p>You are not logged in. Click <a href=\"javascript:RedirectWithDelay('/commoncgi/ccgi?Page=x', 0);\">here</a> to go on.</p>"));
        // The redirect script block is expected even though the template itself contains no
        // script.
        assertTrue(html, html.contains("<script language=\"JavaScript\"><!--\nfunction Redirect(url)"));
    }
}
