/*
 * Element names of the request and response message schema, shared through implements by the
 * agents, the parser and the record classes.
 */
package com.minezo.commoncgi.comm;

interface MsgDefinition
{
  // Names of the message elements
  public static final String DTD_SESSION = "Session";
  public static final String DTD_REDIRECT = "Redirect";
  public static final String DTD_RESULT = "Result";
  public static final String DTD_MSG = "Msg";
  public static final String DTD_PARAMETER = "Parameter";
  public static final String DTD_OPTION = "Option";
  public static final String DTD_TABLE = "Table";
  public static final String DTD_RECORDFIELDLIST = "RecordFieldList";
  public static final String DTD_RECORDGROUP = "RecordGroup";
  public static final String DTD_FIELDDESCRIPTOR = "FieldDescriptor";
  public static final String DTD_RECORD = "Record";
  public static final String DTD_FIELD = "Field";
}
