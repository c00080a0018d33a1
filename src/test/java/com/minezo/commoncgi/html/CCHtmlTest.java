/*
 * Tests how CCHtml renders XHTML pages that hold TM_ elements. Each page is parsed into an
 * XDocument and rendered with a DataManager, a TestRequest and the US locale, and the output is
 * searched as text. Values enter the DataManager as parameters under an action ID, "CCGI" for text
 * fields and "List" for the table. Table data enters as a ResultUnit whose table node is a parsed
 * Table document. The tests cover escaping and fallback text, text areas, a table with groups,
 * nested tables and paging links, and the logoff link built from the query.
 */
package com.minezo.commoncgi.html;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minezo.commoncgi.TestRequest;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.util.DataFormatter;
import com.minezo.commoncgi.xml.XDocument;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Locale;

import org.junit.Test;

public class CCHtmlTest
{
    /**
     * The Page value is percent-encoded, so the request decodes it to "file:list.xhtml".
     */
    private static final String QUERY = "ApHost=Demo&CGIAlias=tmi&Page=file%3Alist.xhtml";

    /** Renders the page with a DataManager filled the way the comm agents fill it. */
    private static String render(String page, DataManager dm) throws Exception
    {
        return render(page, dm, QUERY);
    }

    private static String render(String page, DataManager dm, String query) throws Exception
    {
        // The formatter is set before rendering because it shapes the field values, such as the
        // Number 1234.5 shown later as "1,234.5".
        dm.setDataFormatter(new DataFormatter(Locale.US, DateFormat.MEDIUM, DateFormat.MEDIUM));
        XDocument doc = new XDocument(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        new CCHtml(doc.getRootNode(), TestRequest.get(query), dm, null, Locale.US).outputHtml(new PrintWriter(out, true));
        return out.toString();
    }

    /** The AP host's answer to the action: a Result holding the given Table, merged as the agents do. */
    private static void addTable(DataManager dm, String id, String table) throws Exception
    {
        XDocument doc = new XDocument(new StringReader(table));
        // The unit's ID must match the ActionID of the TM_Table on the page for the table to find
        // its data.
        ResultUnit unit = new ResultUnit(id);
        unit.setTableNode(doc.getRootNode());
        dm.addResultUnit(unit);
    }

    @Test
    public void textAndTextAreaShowTheApValues() throws Exception
    {
        DataManager dm = new DataManager();
        dm.addParameter("CCGI", "Name", "Tom & <Jerry>");
        dm.addParameter("CCGI", "Note", "line \"one\"");
        String html = render("<?xml version='1.0'?>"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
                + "<html><body><p>A&nbsp;<TM_Text ID='Name'/></p><TM_Text ID='Missing'>fallback</TM_Text>"
                + "<TM_TextArea ID='Note' Status='$' rows='2'/><TM_TextArea ID='Other' Status='typed'/><br/></body></html>", dm);
        // The &nbsp; entity is expected back as the character U+00A0, the AP value comes out with
        // &, < and > escaped, and the unknown ID Missing shows the element's own body text.
        assertTrue(html, html.contains("<p>A\u00a0Tom &amp; &lt;Jerry&gt;</p>fallback"));
        // With Status '$' the AP value for Note fills the area with its quotes escaped. Other has
        // no value, so its Status text 'typed' is shown, and the empty br element is written as
        // plain <br>.
        assertTrue(html, html.contains("<textarea name=\"Note\" rows=\"2\">line &quot;one&quot;</textarea>"));
        assertTrue(html, html.contains("<textarea name=\"Other\">typed</textarea><br></body>"));
    }

    /**
     * The header list names a Hidden column that the data has no field for. The group header is
     * raw markup followed by the group's Display text, and the Parts field renders its own nested
     * table with per-record Prefix and Suffix.
     */
    private static final String TABLE_PAGE = "<html><body><TM_Table ActionID='List' border='1'>"
            + "<TM_ColumnHeaderList Prefix='&lt;tr&gt;' Suffix='&lt;/tr&gt;'>"
            + "<TM_ColumnHeader ID='Name'><![CDATA[<th>Name</th>]]></TM_ColumnHeader>"
            + "<TM_ColumnHeader ID='Price'><![CDATA[<th>Price</th>]]></TM_ColumnHeader>"
            + "<TM_ColumnHeader ID='Hidden'><![CDATA[<th>Hidden</th>]]></TM_ColumnHeader>"
            + "</TM_ColumnHeaderList>"
            + "<TM_RecordGroupHeader><![CDATA[<tr><td colspan='2'>Group ]]></TM_RecordGroupHeader>"
            + "<TM_Record Prefix='&lt;tr&gt;' Suffix='&lt;/tr&gt;'>"
            + "<TM_Field ID='Name'><TM_Template><![CDATA[<td>$</td>]]></TM_Template></TM_Field>"
            + "<TM_Field ID='Price'><TM_Template><![CDATA[<td class='n'>$</td>]]></TM_Template></TM_Field>"
            + "<TM_Field ID='Parts'><TM_Table><TM_Record Prefix='[' Suffix=']'>"
            + "<TM_Field ID='Part'><TM_Template><![CDATA[<i>$</i>]]></TM_Template></TM_Field>"
            + "</TM_Record></TM_Table></TM_Field>"
            + "</TM_Record>"
            + "<TM_NavBar><TM_PrevBtn>Prev</TM_PrevBtn><TM_NextBtn>Next</TM_NextBtn></TM_NavBar>"
            + "</TM_Table></body></html>";

    /**
     * The AP answer has three field descriptors and two record groups. Record r1 holds a nested
     * two-record Parts table, and r2 has an empty Parts field. The Total and Start attributes come
     * from the arguments so each test can set the paging.
     */
    private static String table(int total, int start)
    {
        return "<Table Total='" + total + "' Start='" + start + "'><RecordFieldList>"
                + "<FieldDescriptor ID='Name' Type='String'/><FieldDescriptor ID='Price' Type='Number'/>"
                + "<FieldDescriptor ID='Parts'/></RecordFieldList>"
                + "<RecordGroup ID='g1' Display='Fruit &amp; more'>"
                + "<Record ID='r1'><Field Value='Apple pie'/><Field Value='1234.5'/>"
                + "<Field><Table Total='2' Start='1'><RecordFieldList><FieldDescriptor ID='Part'/></RecordFieldList>"
                + "<RecordGroup><Record><Field Value='crust'/></Record><Record><Field Value='apple'/></Record></RecordGroup>"
                + "</Table></Field></Record></RecordGroup>"
                + "<RecordGroup ID='g2' Display='Other'>"
                + "<Record ID='r2'><Field Value='Tea'/><Field Value='3'/><Field/></Record></RecordGroup></Table>";
    }

    @Test
    public void tableShowsHeadersGroupsRecordsSubTablesAndNavigation() throws Exception
    {
        DataManager dm = new DataManager();
        // TM_MAX sets 2 as the page size. With Start 3 of Total 5, the test expects both a Prev
        // and a Next link.
        dm.addParameter("List", "TM_MAX", "2");
        addTable(dm, "List", table(5, 3));
        String html = render(TABLE_PAGE, dm);

        assertTrue(html, html.contains("<table border=\"1\">"));
        // The ActionID attribute is used up by rendering and not copied onto the table element.
        assertFalse(html, html.contains("ActionID"));
        // The header row omits Hidden because the data has no such field; each header is written
        // on its own line between the list's Prefix and Suffix.
        assertTrue(html, html.contains("<tr>\n<th>Name</th>\n<th>Price</th>\n</tr>"));
        assertTrue(html, html.contains("<tr><td colspan='2'>GroupFruit &amp; more"));
        // Spaces inside a value become &nbsp;, and the Number field gets US grouping: 1234.5
        // becomes "1,234.5".
        assertTrue(html, html.contains("<td>Apple&nbsp;pie</td>\n<td class='n'>1,234.5</td>"));
        // Each nested record is wrapped in its own Prefix and Suffix, in data order: crust, then
        // apple.
        assertTrue(html, html.contains("[\n<i>crust</i>\n]\n[\n<i>apple</i>\n]"));
        assertTrue(html, html.indexOf("GroupOther") > html.indexOf("Apple"));
        assertTrue(html, html.contains("<td>Tea</td>\n<td class='n'>3</td>"));
        // Each paging link carries start, total and page size as "List:value" pairs, plus the
        // direction.
        assertTrue(html, html.contains("&CCGI_TM_Start=List:3&CCGI_TM_Total=List:5&CCGI_TM_MAX=List:2&CCGI_Table_Action=List:prev\">Prev</a>"));
        assertTrue(html, html.contains("CCGI_TM_Start=List:3&CCGI_TM_Total=List:5&CCGI_TM_MAX=List:2&CCGI_Table_Action=List:next\">Next</a>"));
        assertTrue(html, html.trim().endsWith("</td></tr></table>\n</body></html>"));
    }

    @Test
    public void tableFitsOnePageWithoutNavigationAndABadTableShowsNothing() throws Exception
    {
        DataManager dm = new DataManager();
        dm.addParameter("List", "TM_MAX", "5");
        // Two records with a page size of 5 fit on one page, so no paging parameters appear at
        // all.
        addTable(dm, "List", table(2, 1));
        String html = render(TABLE_PAGE, dm);
        assertTrue(html, html.contains("<td>Tea</td>"));
        assertFalse(html, html.contains("CCGI_TM_Start"));

        dm = new DataManager();
        // Total 1 does not match the two records the data holds, and the test expects no table
        // element to be written.
        addTable(dm, "List", table(1, 1));
        assertFalse(render(TABLE_PAGE, dm).contains("<table"));
    }

    @Test
    public void logoffLinkKeepsOnlyTheProductParameters() throws Exception
    {
        String logoff = "<html><body><TM_Logoff>Log off</TM_Logoff></body></html>";
        // The logoff link keeps ApHost and CGIAlias from the query, drops Page, adds
        // CCGI_Logoff=yes and targets _top.
        assertTrue(render(logoff, new DataManager()).contains("<a href=\"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&CCGI_Logoff=yes\" target=\"_top\">Log off</a>"));
        // With no ApHost or CGIAlias in the query, or with a null query, only "&CCGI_Logoff=yes"
        // follows the '?'.
        assertTrue(render(logoff, new DataManager(), "Page=file%3Alist.xhtml").contains("<a href=\"/commoncgi/ccgi?&CCGI_Logoff=yes\""));
        assertTrue(render(logoff, new DataManager(), null).contains("<a href=\"/commoncgi/ccgi?&CCGI_Logoff=yes\""));
    }
}
