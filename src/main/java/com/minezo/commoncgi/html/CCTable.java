/*
 * Renders a TM_Table template as an HTML table filled from an AP host Table node. genStartTag
 * finds the result unit for ActionID and hands its table node to genHtml. genHtml parses that
 * node, walks the template's children once to collect the row templates, and applies them to every
 * record group and record in order. The text is built in a StringWriter and returned, so it can
 * also be placed inside another element's output.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.CommException;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.Record;
import com.minezo.commoncgi.comm.RecordGroup;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.comm.Table;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Table&gt;. In a page, ActionID names the result unit whose Table
 * is shown, with a navigation bar; a TM_Table inside a TM_Field shows the field's sub-table, without
 * one.
 */
class CCTable extends CCHtmlElement
{
    /**
     * Attributes this class handles itself; genAttributes gets this list along with the template
     * node.
     */
    private static ArrayList knownAttrs = new ArrayList();
    static
    {
        knownAttrs.add("ActionID");
    }

    private String actionID;

    CCTable(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
            String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
        actionID = xmlNode.getAttribute("ActionID");
    }

    /**
     * Without ActionID, or when the data manager has no result unit for it, the failure is logged
     * at level 1 and nothing at all is written.
     */
    protected void genStartTag(PrintWriter out)
    {
        ResultUnit ru = (null == actionID) ? null : dm.getResultUnit(actionID);
        if (null == ru)
        {
            Logger.log("CCGI", "No result for table " + actionID, 1);
            return;
        }
        out.print(genHtml(ru.getTableNode()));
    }

    /**
     * Renders one Table element of an AP host response; a Table that does not parse shows nothing.
     */
    String genHtml(XNode tableNode)
    {
        if (null == tableNode)
            return "";
        Table table;
        try
        {
            table = new Table(tableNode);
        }
        catch (CommException e)
        {
            // A CommException from parsing is logged with its trace and turns the whole table into
            // an empty string, start tag included.
            Logger.log("CCGI", "Invalid table in the response", e, 1);
            return "";
        }

        StringWriter html = new StringWriter();
        PrintWriter out = new PrintWriter(html);
        out.print("<table");
        genAttributes(out, xmlNode, knownAttrs);
        out.println(">");

        ArrayList fields = table.getFieldDespList();
        XNode groupHeader = null, record = null, navBar = null;
        // Children are read from the template xmlNode, not from tableNode. A TM_ColumnHeaderList
        // is written at once, in template order. For the other three names a later sibling
        // replaces an earlier one, so only the last is used.
        for (XNode child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling())
        {
            String name = child.getNodeName();
            if (name.equals("TM_ColumnHeaderList"))
                out.print(new CCColumnHeaderList(child).genHtml(fields));
            else if (name.equals("TM_RecordGroupHeader"))
                groupHeader = child;
            else if (name.equals("TM_Record"))
                record = child;
            else if (name.equals("TM_NavBar"))
                navBar = child;
        }

        ArrayList groups = table.getRecordGroupList();
        CCRecordGroupHeader ccGroupHeader = (null == groupHeader) ? null : new CCRecordGroupHeader(groupHeader);
        CCRecord ccRecord = null;
        if (null != record)
        {
            ccRecord = new CCRecord(record, request, dm, locale);
            ccRecord.setDisplayFields(fields);
        }
        // Each group gets its header row when a header template exists, then its records. With no
        // TM_Record template the groups still get headers, but no records are written.
        for (int i = 0; i < groups.size(); i++)
        {
            RecordGroup group = (RecordGroup)groups.get(i);
            if (null != ccGroupHeader)
                out.print(ccGroupHeader.genHtml(group));
            ArrayList records = group.getRecordList();
            for (int j = 0; null != ccRecord && j < records.size(); j++)
                out.print(ccRecord.genHtml((Record)records.get(j)));
        }

        // Without ActionID no bar is written, even when the template has a TM_NavBar.
        if (null != navBar && null != actionID)
            genNavBar(out, navBar, table);
        out.println("</table>");
        out.flush();
        return html.toString();
    }

    /**
     * Rows per page come from the TM_MAX parameter. A missing result unit or parameter throws
     * inside the try, and like a non-numeric value it falls back to DEFAULT_TM_MAX.
     */
    private void genNavBar(PrintWriter out, XNode navBarNode, Table table)
    {
        long recordsPerPage;
        ResultUnit ru = dm.getResultUnit(actionID);
        Parameter max = (null == ru) ? null : ru.getParameter("TM_MAX");
        try
        {
            recordsPerPage = Long.parseLong(max.getValue());
        }
        catch (Exception e)
        {
            recordsPerPage = DEFAULT_TM_MAX;
        }

        CCNavBar navBar = new CCNavBar(navBarNode, request, dm, actionID, locale);
        // With start 6, count 2, total 7 and 5 per page, the bar shows rows 6 to 7 of 7 on page (6
        // - 1) / 5 + 1 = 2; start is 1-based.
        navBar.setStartIndex(table.getStart());
        navBar.setEndIndex(table.getStart() + table.getCount() - 1);
        navBar.setTotal(table.getTotal());
        navBar.setRecordsPerPage(recordsPerPage);
        navBar.setCurrentPage((table.getStart() - 1) / recordsPerPage + 1);
        navBar.genHtml(out);
    }
}
