/*
 * One queued request: an ID, a type code that indexes CommAgent.typeStr, and a parameter list
 * created on first use. toString renders the request element placed inside the message, and writes
 * it as an empty element when no parameter was ever added.
 */
package com.minezo.commoncgi.comm;

import java.util.ArrayList;

class Operation
{
  private String id;
  private int type;
  /**
   * Stays null until the first addParam; a parameter equal to one already present is not added
   * twice.
   */
  ArrayList parameters;

  Operation(String id, int type)
  {
    this.id = id;
    this.type = type;
  }

  void addParam(Parameter param)
  {
    if (null == parameters)
      parameters = new ArrayList();

    if (!parameters.contains(param))
    {
      parameters.add(param);
    }
  }

  ArrayList getParameters()
  {
    return parameters;
  }
  
  /**
   * Compares parameter IDs, so at least one addParam must come first, since that call creates the
   * list.
   */
  boolean contains(String id)
  {
    for ( int i = 0; i < parameters.size(); i++)
    {
      if ( ((Parameter)parameters.get(i)).getID().equals(id) )
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * <Get ID="reqeust id">
   * <Parameter ID="paramid">
   * ......
   * </Get>
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append('<');
    buffer.append(CommAgent.typeStr[type]);
    buffer.append(" ");
    buffer.append("ID");
    buffer.append("=\"");
    buffer.append(id);

    // For example, type SET with ID x and no parameters yields <Set ID="x"/>.
    if (null == parameters)
    {
      buffer.append("\"/>");
    }
    else
    {
      buffer.append("\">\n");

      for (int i = 0; i < parameters.size(); i++)
      {
        buffer.append(((Parameter) parameters.get(i)).toString());
        buffer.append("\n");
      }

      buffer.append("</");
      buffer.append(CommAgent.typeStr[type]);
      buffer.append(">");
    }

    return buffer.toString();
  }
  
  public int getType()
  {
    return type;  
  }

  /**
   * Prints a sample Set element holding two parameters.
   */
  public static void main(String[] args)
  {
    Operation oper = new Operation("id", CommAgent.SET);
    oper.addParam(new Parameter("paramID1", "Value1"));
    oper.addParam(new Parameter("paramID2", "Value2"));

    System.out.println(oper);
  }
}
