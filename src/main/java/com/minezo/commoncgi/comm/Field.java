/*
 * Read-only view of one Field element of a table record. It holds the field's value, display text,
 * style, template ID, raw-content flag and nested table node, plus a link to the owning Record
 * that supplies its record ID.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.xml.XNode;

public class Field
        implements MsgDefinition
{
  private String display;
  private String value;
  private String style;
  private String templateID;
  private boolean noProcess;
  private XNode subtableNode;
  private Record parent;

  public Field(XNode fieldNode, Record record)
  {
    parent = record;
    // Value and Display fall back to empty strings when absent; Style and TemplateID use the
    // one-argument lookup with no default.
    value = fieldNode.getAttribute("Value", "");
    display = fieldNode.getAttribute("Display", "");
    style = fieldNode.getAttribute("Style");
    templateID = fieldNode.getAttribute("TemplateID");
    String tmpAttr = fieldNode.getAttribute("NoProcess");
    noProcess = "yes".equalsIgnoreCase(tmpAttr);
    // When NoProcess is yes, in any letter case, the node's own text replaces the Value attribute,
    // and a node without text gives an empty value.
    if (noProcess)
    {
      value = fieldNode.getNodeValue();
      if (null == value)
        value = "";
    }

    // If several child Table elements are present, the last one is kept.
    for (XNode child = fieldNode.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (DTD_TABLE.equals(child.getNodeName()))
      {
        subtableNode = child;
      }
    }
  }

  public String getDisplay()
  {
    return display;
  }

  public String getValue()
  {
    return value;
  }

  public String getStyle()
  {
    return style;
  }

  public String getTemplateID()
  {
    return templateID;
  }

  public boolean getNoProcess()
          {
    return noProcess;
  }

  public XNode getSubtableNode()
  {
    return subtableNode;
  }

  public String getRecordID()
  {
    return parent.getID();
  }
}
