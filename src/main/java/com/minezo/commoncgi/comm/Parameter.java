package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.DataType;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.CoderFactory;
import com.minezo.commoncgi.util.DataFormatter;
import com.minezo.commoncgi.util.Encoder;
import com.minezo.commoncgi.xml.XNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Encapsulate the key value pair in the MsgDefinition
 *
 */
public class Parameter implements DataType,MsgDefinition {
    private String id; //!< name of the property
    private String value; //!< value of the property
    private String encoding; //!< encoding method
    /**
     * Holds an index into typeStr, or -1 while no type is set; toString skips the Type attribute
     * only for -1.
     */
    private int type = UNKNOWN_TYPE; //!< value type
    private boolean noProcess;
    private ArrayList options; //!< Option child nodes of the parameter

    /**
     * The position of each name is the type code: "Date" is 0 and "String" is 4, so setType(0)
     * marks a date.
     */
    private static String[] typeStr={ "Date", "Time", "Currency", "Number", "String" }; //!< all data types string names
    /**
     * Set the id. 
     * 
     * @param id the parameter id
     * 
     */
    public Parameter(String id) {
        this(id, null, null);
    }
    /**
     * Encode value according to Encoding, and set to the value
     * Set the value to be first encoded according to encoding 
     * 
     * @param id the parameter id
     * @param value the parameter value
     * @param encoding the parameter encoding
     */
    public Parameter(String id, String value, String encoding) {
        this.id = id;
        this.encoding = encoding;
        if (null == encoding)
            this.value = value;
        else {
            // The value is turned into UTF-8 bytes before encoding, so a null value with a known
            // encoding throws NullPointerException.
            Encoder coder = CoderFactory.getEncoder(encoding);
            if (null != coder) {
                try {
                    this.value = coder.encode(value.getBytes( "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // When UTF-8 is unavailable or the encoder is not found, value stays null
                    // while encoding keeps the requested name.
                    Logger.log( "CCGI", "Could not get UTF-8 bytes", e, 4 );
                }
            } else {
                Logger.log( "CCGI", "Unsupported encoding: " + encoding, 4 );
            }
        }
    }

    /**
     * Set the parameter id and value.
     *  
     * @param id the parameter id
     * @param value the parameter value
     */
    public Parameter(String id, String value) {
        this(id, value, null);
    }

    /**
     * Create an parameter with specified xml node
     * 
     * @param node xml node that store marshalled parameter. 
     * 
     */
    public Parameter(XNode node) {
        String typeAttr;

        id = node.getAttribute("ID");
        if (null == id) {
            // A missing ID becomes "" rather than null, so equals and getParameter can call
            // id.equals without a null check.
            id = "";
            Logger.log("CCGI", "ID of Parameter is null", 1);
        }
        value = node.getAttribute("Value");
        typeAttr = node.getAttribute("Type");
        noProcess = "yes".equalsIgnoreCase(node.getAttribute("NoProcess"));
        // With NoProcess="yes" the element's text content replaces any Value attribute.
        if (noProcess)
            value = node.getNodeValue();
        encoding = node.getAttribute("Encoding");
        if (null != typeAttr) {
            // An unknown Type name leaves type at -1; matching is case sensitive.
            for (int i = 0; i < typeStr.length; i++) {
                if (typeStr[i].equals(typeAttr)) {
                    type = i;
                    break;
                }
            }
        }

        // Only children named exactly "Option" are kept; options stays null, not empty, when there
        // are none.
        for (XNode child = node.getFirstChild(); null != child; child = child.getNextSibling()) {
            if (child.getNodeName().equals("Option")) {
                if (null == options)
                    options = new ArrayList();
                options.add(child);
            }
        }
    }

    /**
     * Set value of this parameter to be a string 
     * Set value of this parameter to be a new string, and unset its encoding status.
     * 
     * @param value the parameter value to be set, one string
     */
    public void setValue(String value) {
        this.value = value;
        // The new value is taken as plain text, so the encoding name is dropped to keep it from
        // being decoded again.
        encoding = null;
    }
    /**
     * Set the data type of the parameter value.
     * Set the data type of the parameter value; out of range types are ignored. 
     * 
     * @param type the datatype of the parameter value 
     */
    public void setType(int type) {
        // Out of range codes are ignored, so type always stays within typeStr or at -1.
        if (type >= 0 && type < typeStr.length)
            this.type = type;
    }
    
    public void setNoProcess(boolean f) {
    	noProcess = f;
    }
    /**
     * Return the Parameter id.
     * Return the Parameter ID.
     * 
     * @return parameter id
     */
    public String getID() {
        return id;
    }
    /**
     * Return the Parameter value.
     * Return the Parameter value.
     * 
     * @return parameter value, one string
     */
    public String getValue() {
        return value;
    }
    /**
     * Return the Parameter encoding method.
     * Return the Parameter encoding method.
     * 
     * @return parameter encoding method, one string
     */

    public String getEncoding() {
        return encoding;
    }
    /**
     * Return the Parameter datatype.
     * Return the Parameter datatype.
     * 
     * @return parameter datatype, see DataType
     */
    public int getType() {
        return type;
    }
    public boolean getNoProcess() {
    	return noProcess;
    }
    /**
     * Return options.
     * Return options.
     * 
     * @return options, in an array list
     */
    public ArrayList getOptions() {
        return options;
    }

    /**
     * Return this parameter in string.
     * Return this parameter in string, XML format.
     *
     * @return XML string containing this parameter
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<Parameter ID=\"").append(id).append("\"");
        if (null != value)
            sb.append(" Value=\"").append(encodeCharEntity(value)).append("\"");
        if (null != encoding) 
            sb.append(" Encoding=\"").append(encoding).append("\"");
        if (UNKNOWN_TYPE != type)
            sb.append(" Type=\"").append(typeStr[type]).append("\"");
        sb.append("/>");

        return sb.toString();
    }

    /**
     *  Compare this parameter with other parameter.
     *  Compare this parameter with the other parameter object 
     * 
     * @param o the other parameter object to be compared
     * @return true if the other object equals to this one, false otherwise
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Parameter))
            return false;
        Parameter p = (Parameter)o;
        // Throws NullPointerException if this id is null, which only the id-taking constructors
        // allow.
        if (!id.equals(p.getID()))
            return false;

        String v = p.getValue();
        if (null == value && null != v || null != value && null == v)
            return false;
        if (null != value && !value.equals(v)) {
            return false;
        }
        if (type != p.getType()) {
            return false;
        }
        String enc = p.getEncoding();
        if (null == encoding && null != enc || null != encoding && null == enc) {
            return false;
        }
        // Encoding names compare without regard to case, while ids and values compare exactly.
        if (null != encoding && !encoding.equalsIgnoreCase(enc)) {
            return false;
        }
        return true;
    }

    /**
     * Escapes the markup characters, quotes, and tab, LF and CR as numeric references, so the
     * value survives inside a double-quoted XML attribute with its whitespace intact. For example
     * a<"b" becomes a&lt;&quot;b&quot;. Returns null for null.
     */
    public static String encodeCharEntity(String str) {
    	
    	if ( str == null )
    		return null;
    	
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            switch (c) {
            case 9: //09 is Unicode:009, Horizontal Tab
                result.append("&#9;");
                break;
            case 10: //10 is Unicode:010 Line Feed
                result.append("&#10;");
                break;
            case 13: //13 is Unicode:013 Carriage Return
                result.append("&#13;");
                break;
            case 39: //39 is Unicode:039, '
                result.append("&#39;");
                break;
            case 34: //34 is Unicode:034, "
                result.append("&quot;");
                break;
            case 60: //60 is Unicode:060, <
                result.append("&lt;");
                break;
            case 62: //62 is Unicode:062, >
                result.append("&gt;");
                break;
            case 38: //38 is Unicode:038, &
                result.append("&amp;");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }

    public void format(DataFormatter formatter) {
    	// Replaces the value in place, so formatting twice formats the already formatted text.
    	value = formatter.format(value, type);
    }

    public static void main(String args[]) {
        Parameter parameter1 = new Parameter("id1");
        Parameter parameter2 = new Parameter("id2", "value2");
        parameter1.setValue("value1");
        parameter2.setType(DATE_TYPE);
        System.out.println(parameter1);
        System.out.println(parameter2);       
    }

}
