/*
 * Parses a FieldDescriptor element into its required ID and a type code. The type is the position
 * of the Type attribute in typeStr, so Currency gives 2; a missing or unmatched Type leaves
 * UNKNOWN_TYPE.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.DataType;
import com.minezo.commoncgi.xml.XNode;

public class FieldDescriptor
        implements DataType, CCGIConstants, MsgDefinition
{
  private static String[] typeStr = {"Date", "Time", "Currency", "Number", "String"};

  private String id;
  private int type;

  public FieldDescriptor(XNode node) throws CommException
  {
    type = UNKNOWN_TYPE;

    id = node.getAttribute("ID");
    // A descriptor without an ID makes the whole response count as invalid.
    if (null == id)
      throw new CommException(ERROR_COMM_INVALID_RESPONSE, "ID of FieldDescriptor is null");

    String typeString = node.getAttribute("Type");

    if (null != typeString)
    {
      for (int i = 0; i < typeStr.length; i++)
      {
        if (typeStr[i].equals(typeString))
        {
          type = i;
          return;
        }
      }
    }
  }

  public String getID()
  {
    return id;
  }

  public int getType()
  {
    return type;
  }
}
