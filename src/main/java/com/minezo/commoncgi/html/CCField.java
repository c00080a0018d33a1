package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.DataType;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Field;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XNode;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This class wrappers the content of field element. The content might be normal
 * data or sub-table data. One field instance is corresponding to one field element
 * in HTML result.
 * <pre>
 * Generally, the layout of most tabular data is that each data is a cell. One
 * record contains logically data and is represented as a row. Dataset cotains
 * multiple records. Table header can be considered as a special row.
 * Cell: typically, a cell displays string data. The view of a cell is
 *       determined by the &lt;TM_Template&gt; children of the field element.
 *       One field in ccXHTML is corresponding to one cell in CCGI result.
 * Record: the definition of record is same to that in &lt;TM_DataSet&gt;
 *       element.
 * DataSet: typically, a sub-table contains one dataset. And one field
 *       element can contain one sub-table.
 * TableHeader: this is a special row which doesn't require recID
 * </pre>
 * @see XNode
 */
class CCField implements CCGIConstants
{
    /**
     * The ID attribute of relative field in CCGI result.
     */
    private String id;

    /**
     * field type. Generally each cell is a piece of string, and might has some
     * style such as color. But for some data, it's more convenience that a cell
     * is dealed with something special, such as image, hyper link, and so on.
     * The recognized types for <code>setType(int)</code> are
     * <pre>
     * type value    type name
     *    0          checkbox
     *    1          image
     *    2          link
     *    3          radio
     * </pre>
     */
    private int type = CCColumnHeader.UNKNOWN_TYPE;

    /**
     * the data type that is used to format field value before output to HTML
     * for readability.
     */
    private int dataType = DataType.STRING_TYPE;

    private DataManager dm;

    /**
     * One field in CCGI result can be presented in form of multiple templates,
     * keyed by template ID. Here contains all of them.
     */
    private HashMap templates = new HashMap();

    /**
     * the XNode corresponding to the &lt;TM_Table&gt; node that is the son
     * of relative field element.
     */
    private XNode subtableNode = null;
    private HttpServletRequest request;
    protected Locale locale = null;

    /**
     * Reads the field ID (default ""), then maps Type case-insensitively. A missing or
     * unrecognised Type keeps UNKNOWN_TYPE, which genHtml renders as plain text. Later TM_Table
     * children replace earlier ones. Later TM_Template children with the same ID replace earlier
     * ones.
     */
    CCField (XNode node, HttpServletRequest r, DataManager dm, Locale loc)
    {
        request = r;
        locale = loc;
        this.dm = dm;
        this.id = node.getAttribute("ID", "");
        String type = node.getAttribute("Type");
        if (null != type)
        {
            if (type.equalsIgnoreCase("checkbox"))
                this.type = CCColumnHeader.CHECKBOX_TYPE;
            if (type.equalsIgnoreCase("image"))
                this.type = CCColumnHeader.IMAGE_TYPE;
            if (type.equalsIgnoreCase("link"))
                this.type = CCColumnHeader.LINK_TYPE;
            if (type.equalsIgnoreCase("radio"))
                this.type = CCColumnHeader.RADIO_TYPE;
        }
        boolean hasTemplate = false;
        for (XNode cn = node.getFirstChild(); cn != null;)
        {
            if ("TM_Table".equals(cn.getNodeName()))
                subtableNode = cn;
            else if ("TM_Template".equals(cn.getNodeName()))
            {
                hasTemplate = true;
                String template = cn.getNodeValue();
                if (template == null)
                    template = "";
                else
                    template = template.trim();
                // A TM_Template without an ID attribute is stored under the null key and becomes
                // the default template.
                templates.put(cn.getAttribute("ID"), template);
            }
            cn = cn.getNextSibling();
        }
        // With no TM_Template child, the element's own text is the default template.
        if (!hasTemplate)
            templates.put(null, node.getNodeValue());
    }
    String getID()
    {
        return id;
    }

    void setType(int type) {
        this.type = type;
    }

    void setDataType(int t)
    {
        this.dataType = t;
    }

    /**
     * If templateID is null, the default template is retrieved. The second
     * argument specifies the the style class to be merged. If you don't want
     * to merge style, pass null to it.
     */
    private String getCellTemplate(String templateID, String styleClass)
    {
        // An unknown template ID falls back to the default. If there is no default either, the
        // lookup gives null and the template is "".
        if (!templates.containsKey(templateID))
            templateID = null;
        String template = (String)templates.get(templateID);
        if (null == template)
            template = "";
        if (null == styleClass)
            return template;
        /* First, merge style. Style is merged by replacing certain attribute
         * value with the styleClass.
         */
        StringBuffer buf = new StringBuffer();
        int len = template.length();
        int idx1 = 0, idx2 = 0, idx3 = 0;
        // Each single '$' marks the tag just before it, which gets the style class. Example:
        // "<TD>$" becomes "<TD class=\"testStyle\">$". "<td colspan=\"2\" class=\"test\">$"
        // becomes "<td colspan=\"2\" class=\"testStyle\">$".
        for (int i = 0; i < len; i++)
        {
            if (template.charAt(i) == '$')
            {
                // "$$" is an escaped literal. Both characters are kept here because idx1 is not
                // moved. genContent collapses them later.
                if (i + 1 < len && template.charAt(i + 1) == '$')
                {
                    i++;
                    continue;
                }
                /* We first locate the closest tag that $ belongs to. Non tag elements
                 * are neglected first.
                 */
                idx2 = i - 1;
                // The backward search stops at idx1, the end of text already handled, so no tag is
                // rewritten twice.
                while (idx2 >= idx1 && template.charAt(idx2) != '>')
                    idx2--;
                idx3 = idx2 - 1;
                while (idx3 >= idx1 && template.charAt(idx3) != '<')
                    idx3--;
                // There is no '>' or '<' before the '$' in the unhandled text, or the tag is an
                // empty "<>". The text is copied unchanged.
                if (idx2 < idx1 || idx3 < idx1 || idx2 == idx3 + 1)
                {
                    // no tag
                    buf.append(template.substring(idx1, i + 1));
                    idx1 = i + 1;
                    continue;
                }
                buf.append(template.substring(idx1, idx3 + 1));
                String tag = template.substring(idx3 + 1, idx2).trim();
                String attr = " class=\"";
                // Only the exact spelling ` class="` is matched. Any other spelling gets a new
                // class attribute added.
                int idx = tag.indexOf(attr);
                if (-1 == idx)
                {
                    //add one
                    buf.append(tag);
                    buf.append(attr);
                    buf.append(styleClass);
                    buf.append("\"");
                }
                else
                {
                    //substitute
                    idx += attr.length();
                    buf.append(tag.substring(0, idx));
                    buf.append(styleClass);
                    buf.append("\"");
                    // Skips the old class value and its closing quote, keeping any attributes that
                    // follow.
                    while (idx < tag.length() && tag.charAt(idx) != '"')
                        idx++;
                    idx++;
                    if (idx < tag.length())
                        buf.append(tag.substring(idx));
                }
                // Re-emits from '>' through the '$', so the '$' survives for genContent to fill.
                buf.append(template.substring(idx2, i + 1));
                idx1 = i + 1;
            }
        }
        buf.append(template.substring(idx1));
        return buf.toString();
    }

    /**
     * This method dealed with data in several cases: field element that contains
     * sub-table; field that is not to be processed; checkbox or radio field;
     * image or link field; normal field that contains normal text value. After the
     * data is retrieved, it is wrapped with the cell template of the field.
     */
    String genHtml(Field field)
    {
        // A null field renders the default template, unstyled, with empty content.
        if (null == field)
            return genContent(null, null, null);
        StringBuffer buf = new StringBuffer();
        String content = null;
        // Precedence: sub-table, then no-process, then checkbox or radio, then image, link and
        // plain text. A no-process value is inserted without entity encoding.
        if (null != subtableNode)
            content = new CCTable(subtableNode, request, dm, null, locale).
                            genHtml(field.getSubtableNode());
        else if(true == field.getNoProcess())
            content = field.getValue();
        else if(type == CCColumnHeader.CHECKBOX_TYPE || type == CCColumnHeader.RADIO_TYPE)
        {
            StringBuffer sb = new StringBuffer();
            if(type == CCColumnHeader.CHECKBOX_TYPE)
                sb.append("<input type=\"checkbox\" name=\"");
            else
                sb.append("<input type=\"radio\" name=\"");
            // The input's name is the field ID and its value is the record ID. A posted form
            // therefore names the chosen records. The box is checked for yes, true or on, in any
            // case.
            sb.append(id);
            sb.append("\" value=\"");
            sb.append(field.getRecordID());
            sb.append("\"");
            if ("yes".equalsIgnoreCase(field.getValue()) ||
                "true".equalsIgnoreCase(field.getValue()) ||
                "on".equalsIgnoreCase(field.getValue()))
                sb.append(" checked");
            sb.append(">");
            sb.append(Utilities.encodeSpace(Utilities.encodeCharacterEntity(field.getDisplay()), true));
            content = sb.toString();
        }
        else
        {
            if (type == CCColumnHeader.IMAGE_TYPE)
            {
                String value = field.getValue();
                value = CCGIServlet.constructURL(request, value, false);
                // If constructURL gives null, content stays null and genContent inserts "".
                if (null != value)
                    content = Utilities.encodeCharacterEntity(value);
            }
            else if (type == CCColumnHeader.LINK_TYPE)
            {
                String value = field.getValue();
                value = CCGIServlet.constructURL(request, value, false);
                content = Utilities.encodeCharacterEntity(new StringBuffer(value).toString());
            }
            else
            {
                String v = field.getValue();
                // Plain text is formatted by dataType, then entity-encoded, then space-encoded,
                // the same order as the checkbox label.
                v = dm.getDataFormatter().format(v, dataType);
                v = Utilities.encodeCharacterEntity(v);
                content = Utilities.encodeSpace(v, true);
            }
        }

        // Template ID and style come from the Field, so each record can pick its own template and
        // class.
        buf.append(genContent(field.getTemplateID(), content, field.getStyle()));
        buf.append("\n");
        return buf.toString();
    }

    /**
     * An empty template is treated as "$", giving the bare content. "$$" emits one '$'. Every
     * other '$' is replaced by the content. Example: "<TD>$$5 $" with content "x" gives "<TD>$5
     * x".
     */
    private String genContent(String templateID, String content, String styleClass)
    {
        if (null == content)
            content = "";
        String cellTemplate = getCellTemplate(templateID, styleClass);
        if ("".equals(cellTemplate))
            cellTemplate = "$";
        char templateChars[] = cellTemplate.toCharArray();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < templateChars.length; i++)
        {
            if (templateChars[i] != '$')
                buf.append(templateChars[i]);
            else if (i + 1 < templateChars.length && templateChars[i + 1] == '$')
            {
                i++;
                buf.append(templateChars[i]);
            }
            else
                buf.append(content);
        }
        return buf.toString();
    }

    /**
     * Prints the default template and Template1, each merged with style class "testStyle".
     */
    public static void main(String args[])
    {
        try {
            StringReader sr = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<TM_Field ID=\"id\">" +
                "<TM_Template>" +
                "<![CDATA[" +
                "<TD>$" +
                "]]>" +
                "</TM_Template>" +
                "<TM_Template ID=\"Template1\">" +
                "<![CDATA[" +
                "<td colspan=\"2\" class=\"test\">$" +
                "]]>" +
                "</TM_Template>" +
                "</TM_Field>");
            XDocument xd = new XDocument(sr);
            CCField field = new CCField(xd.getRootNode(), null, null, Locale.getDefault());
            XNode fieldNode = xd.createNode("Field");
            fieldNode.setAttribute("Style", "testStyle");
            fieldNode.setAttribute("TemplateID", "Template1");
            new Field(fieldNode, null);
            System.out.println(field.getCellTemplate(null, "testStyle"));
            System.out.println(field.getCellTemplate("Template1", "testStyle"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
