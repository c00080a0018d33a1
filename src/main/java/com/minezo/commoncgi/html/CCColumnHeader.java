/*
 * Holds one table column header read from a template node: its ID, its Type and its trimmed text
 * template. genHtml returns the template as it stands for every type except checkbox. For checkbox
 * it emits a script plus a select-all checkbox that checks or clears every form field named after
 * the ID.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.xml.XNode;

class CCColumnHeader{
    /**
     * Type values are matched ignoring case; any other value, or no Type attribute, leaves
     * UNKNOWN_TYPE. Image, link and radio are recorded but render exactly like unknown.
     */
    static final int UNKNOWN_TYPE=-1,
                     CHECKBOX_TYPE=0,
                     IMAGE_TYPE=1,
                     LINK_TYPE=2,
                     RADIO_TYPE=3;

    private String id;
    private int type=UNKNOWN_TYPE;
    private String template;

    CCColumnHeader(XNode node){
        id=node.getAttribute("ID", "");
        String typeValue=node.getAttribute("Type");
        if(null!=typeValue){
            if(typeValue.equalsIgnoreCase("checkbox"))
                type=CHECKBOX_TYPE;
            if(typeValue.equalsIgnoreCase("image"))
                type=IMAGE_TYPE;
            if(typeValue.equalsIgnoreCase("link"))
                type=LINK_TYPE;
            if(typeValue.equalsIgnoreCase("radio"))
                type=RADIO_TYPE;
        }
        // A missing node value becomes an empty template, which later lets the checkbox type
        // output the bare checkbox.
        template=node.getNodeValue();
        if(null==template)
            template="";
        else
            template=template.trim();

    }

    String genHtml(){
        StringBuffer strbuff=new StringBuffer();
        if(CHECKBOX_TYPE==type)
            strbuff.append(genScript());
        strbuff.append(genContent());
        strbuff.append("\n");
        return strbuff.toString();
    }

    String getID(){
       return id;
    }

    /**
     * Defines the JavaScript function <ID>_resetall(form), which copies the checked state of the
     * <ID>_all box to the fields named ID. When the form has several such fields it loops over
     * them, when it has one it sets that field directly, and when it has none it does nothing. For
     * ID "sel" the function is sel_resetall.
     */
    private String genScript(){
        StringBuffer strbuff=new StringBuffer();
        strbuff.append("<script language=\"javascript\">\n<!--\n");

        // reset function
        strbuff.append("function ");
        strbuff.append(id);
        strbuff.append("_resetall(thisform)\n");
        strbuff.append("{\n");
        strbuff.append("var i;\n");
        strbuff.append("var state;\n");
        strbuff.append("if(null==thisform) return;\n");
        strbuff.append("if (thisform.");
        strbuff.append(id);
        strbuff.append("_all");
        strbuff.append(".checked)\n ");
        strbuff.append("state=true;\nelse\n state=false;\n");
        strbuff.append("if(thisform.");
        strbuff.append(id);
        strbuff.append("!=null)\n");
        strbuff.append("{\n");
        strbuff.append("  if(thisform.");
        strbuff.append(id);
        strbuff.append(".length!=null)\n  {\n");
        strbuff.append("    for(i=0; i<thisform.");
        strbuff.append(id);
        strbuff.append(".length; i++)\n      thisform.");
        strbuff.append(id);
        strbuff.append("[i].checked=state;\n  }\n");
        strbuff.append("  else\n    thisform.");
        strbuff.append(id);
        strbuff.append(".checked=state;\n}\n}\n");

        strbuff.append("//-->\n</script>\n");

        return strbuff.toString();
    }

    private String genContent(){
        if(type!=CHECKBOX_TYPE)
            return template;
        StringBuffer strbuff=new StringBuffer();
        strbuff.append("<input type=\"checkbox\" name=\"");
        strbuff.append(id);
        strbuff.append("_all\" onclick=\"");
        strbuff.append(id);
        strbuff.append("_resetall(this.form)\">");

        // An empty template yields just the checkbox.
        if(template.equals(""))
            return strbuff.toString();

        // '$' in the template is replaced by the checkbox, "$$" stands for a literal '$'
        char[] cArray=template.toCharArray();
        // For the template "All $ ($$)" the result is "All <checkbox> ($)". A single '$' as the
        // last char also becomes the checkbox because of the bounds check.
        StringBuffer ret=new StringBuffer();
        for(int i=0; i<cArray.length; i++){
           if(cArray[i]=='$'){
               if((i+1 < cArray.length)&&(cArray[i+1]=='$'))
                   ret.append(cArray[++i]);
               else
                   ret.append(strbuff.toString());
           }
           else
               ret.append(cArray[i]);
        }
        return ret.toString();
    }

}
