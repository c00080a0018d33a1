/*
 * Parses a reply message string into the result units, session actions and redirect target that an
 * agent applies after a send. All the work happens in the constructor, which reads the XML and
 * walks the root's direct children once; the getters only return what it collected. Both parse and
 * I/O failures surface as ERROR_COMM_INVALID_RESPONSE.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;
import com.minezo.commoncgi.xml.XNode;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

class MsgParser
        implements CCGIConstants,
        MsgDefinition
{

    private ArrayList resultList;
    private ArrayList sessionActionList;
    private String redirect;

    MsgParser(String msg) throws CommException
    {
        resultList = new ArrayList();
        sessionActionList = new ArrayList();

        StringReader reader = new StringReader(msg);
        XNode rootNode = null;
        try
        {
            XDocument xdoc = new XDocument(reader);
            rootNode = xdoc.getRootNode();
        }
        catch (XMLException e)
        {
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, e.getMessage());
        }
        catch (IOException ex)
        {
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, ex.getMessage());
        }

        // Only direct children of the root are examined, and names other than Result, Session and
        // Redirect are ignored; results and session actions keep document order.
        for (XNode node = rootNode.getFirstChild(); node != null; node = node.getNextSibling())
        {
            String nodeName = node.getNodeName();


            if (nodeName.equals("Result"))
            {
                resultList.add(new ResultUnit(node));
            }
            else if (nodeName.equals("Session"))
            {
                sessionActionList.add(new SessionAction(node));
            }
            else if (nodeName.equals("Redirect"))
            {
                // With several Redirect elements the last one wins. redirect stays null when no
                // Redirect is present, which commit treats the same as no redirect.
                redirect = node.getNodeValue();
                if (null == redirect)
                    redirect = "";

                //there is no carriage return character allowed in redirect page.
                if ((redirect.indexOf('\r') != -1) || (redirect.indexOf('\n') != -1))
                {
                    // Line breaks are removed rather than rejected, and the rest is then trimmed,
                    // so "page.jsp\r\n" becomes "page.jsp"; trimming happens only when a break was
                    // found.
                    Logger.log("CCGI", "Redirect page can't contain carriage return(s)", 2);
                    StringBuffer sRedirect = new StringBuffer();
                    for (int i = 0; i < redirect.length(); i++)
                    {
                        char c = redirect.charAt(i);
                        if ((c != '\r') && (c != '\n'))
                        {
                            sRedirect.append(c);
                        }
                    }
                    redirect = sRedirect.toString().trim();
                }
            }

        }// end for
    }// end constructor

    ArrayList getResults()
    {
        return resultList;
    }

    ArrayList getSessionActions()
    {
        return sessionActionList;
    }

    String getRedirect()
    {
        return redirect;
    }
}
