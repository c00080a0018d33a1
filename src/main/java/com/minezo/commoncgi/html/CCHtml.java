/*
 * Acts as the root renderer for a page. It wraps the output in html tags and sends each child of
 * the root node through the inherited genHtml, which copies plain markup and hands TM_ elements to
 * their handler classes. The root node's own attributes are not written.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XNode;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML element handler. HTML handler, handles both XHTML and normal HTML element.
 */

public class CCHtml extends CCHtmlElement
{
    static final String DEFAULT_ID = "CCGI";

    public CCHtml (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid, Locale loc)
    {
        super(xmlNode, r, dm, mid, loc);
        // The default applies only when no message ID is given. An ID attribute overrides either
        // value, and the result is the key that child handlers use to find their data.
        if (null == mid)
            messageID = DEFAULT_ID;
        String id = xmlNode.getAttribute("ID");
        if (id != null)
            messageID = id;
    }

    public CCHtml (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid)
    {
        this(xmlNode, r, dm, mid, Locale.getDefault());
    }

    public void outputHtml(PrintWriter out)
    {
        genStartTag(out);
        for (XNode cn = xmlNode.getFirstChild(); cn != null; cn = cn.getNextSibling())
            genHtml(out, cn);
        genEndTag(out);
    }

    protected void genStartTag(PrintWriter out)
    {
        out.print("<html>");
    }

    protected void genEndTag(PrintWriter out)
    {
        out.print("</html>");
    }

    public static void main(String[] args) throws Exception {
        PrintWriter out = new PrintWriter(System.out);

        XNode xNode = new XDocument(new FileInputStream("d:\\select.xhtml")).getRootNode();
        DataManager dm = new DataManager();
        dm.addParameter("ccgi", "text", "text value");
        dm.addParameter("ccgi", "link", "http://home");
        dm.addParameter("ccgi", "server_port", "8080");
        dm.addParameter("ccgi", "select", "1;3;2;4");

        CCHtml html = new CCHtml(xNode, null, dm, "ccgi", Locale.getDefault());
        html.outputHtml(out);
        // Needed because this writer wraps System.out without automatic flushing, so nothing would
        // appear otherwise.
        out.flush();
    }
}
