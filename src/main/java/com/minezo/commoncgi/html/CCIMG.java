package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler for &lt;TM_IMG&gt;. Generally, &lt;TM_IMG&gt; allows one to specify image URL
 * by two ways. First: specifying image URL directly with an explicit URL, written explicitly
 * in ccXHTML page. Second: using AP host data to determine which image to render. In
 * this case, the image URL is got from AP host data. Legal attributes are summarized
 * in the following table.
 * <pre>
 *   attributes name        meaning
 *     URL              the URL of image is explicitly specified in ccXHTML.
 *     File / Src       the image url is a path located in local CGI directory.
 *     ID               the image URL is gained by AP host data according to ID.
 * </pre>
 */
class CCIMG extends CCHtmlElement
{
    /**
     * These attributes choose the image source and are not repeated on the img tag.
     */
    private static ArrayList knownAttrs = new ArrayList();
    static
    {
        knownAttrs.add("URL");
        knownAttrs.add("ID");
        knownAttrs.add("File");
        knownAttrs.add("Src");
    }

    CCIMG (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid, Locale loc)
    {
        super(xmlNode, r, dm, mid, loc);
        // Other attributes go out unchanged through genAttributes.
        resolveBaseID();
    }

    protected void genStartTag(PrintWriter out)
    {
        // The first of URL, File, Src and ID present wins. URL is used as given, while File and
        // Src go through constructURL. ID reads the parameter of that name from this message's
        // ResultUnit.
        String url = null;
        if (null != xmlNode.getAttribute("URL"))
            url = xmlNode.getAttribute("URL"); //no need to translate
        else if (null != xmlNode.getAttribute("File"))
        {
            url = xmlNode.getAttribute("File");
            url = CCGIServlet.constructURL(request, url, false);
        }
        else if (null != xmlNode.getAttribute("Src"))
        {
            url = xmlNode.getAttribute("Src");
            url = CCGIServlet.constructURL(request, url, false);
        }
        else if (null != xmlNode.getAttribute("ID"))
        {
            String id = xmlNode.getAttribute("ID");
            ResultUnit rUnit = this.dm.getResultUnit(messageID);
            if (null != rUnit && null != rUnit.getParameter(id))
            {
                Parameter para = rUnit.getParameter(id);
                url = para.getValue();
                url = CCGIServlet.constructURL(request, url, false);
            }
            else
            {
                // The lookup failed; the img tag is still written, with an empty src.
                Logger.log("CCGI", xmlNode.toXML() + " can't retrieve data from aphost", 1);
            }
        }
        else
        {
            // With none of the four attributes, nothing is written at all.
            Logger.log("CCGI", "Wrong syntax " + xmlNode.toXML(), 1);
            return;
        }
        out.print("<img src=\"");
        // A null URL gives an empty src.
        out.print((null == url) ? "" : Utilities.encodeCharacterEntity(url));
        out.print("\"");
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");
    }
}
