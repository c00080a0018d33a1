/*
 * Collects the TM_ColumnHeader children of a header list node in document order and renders them
 * between the node's Prefix and Suffix text. The overload taking field descriptors renders only
 * the headers whose ID matches a field ID.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.FieldDescriptor;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

class CCColumnHeaderList{
    private ArrayList chList=new ArrayList();
    private String prefix, suffix;

    /**
     * A null node gives an empty list with empty prefix and suffix, so genHtml then returns just
     * two newlines.
     */
    public CCColumnHeaderList(XNode tList){
        if(null != tList){
            prefix=tList.getAttribute("Prefix");
            suffix=tList.getAttribute("Suffix");

            XNode child=tList.getFirstChild();

            while(child!=null){
                if(child.getNodeName().equals("TM_ColumnHeader")){
                    chList.add(new CCColumnHeader(child));
                }
                child=child.getNextSibling();
            }

        }

        if(null == prefix)
            prefix="";
        if(null == suffix)
            suffix="";
    }

    String genHtml(){
        StringBuffer strbuff=new StringBuffer();
        strbuff.append(prefix);
        strbuff.append("\n");
        int i=0, size=chList.size();
        for(; i<size; i++){
            strbuff.append(((CCColumnHeader)chList.get(i)).genHtml());
        }
        strbuff.append(suffix);
        strbuff.append("\n");
        return strbuff.toString();
    }


    /**
     * Generate html based on the fields of the resultUnit.
     * @param fieldList list of FieldDescriptor
     */
    String genHtml(ArrayList fieldList){

        // A null list falls back to rendering every header, whereas an empty list renders none.
        if(null==fieldList)
            return genHtml();

        StringBuffer strbuff=new StringBuffer();
        strbuff.append(prefix);
        strbuff.append("\n");

        int i=0, size=chList.size();

        CCColumnHeader ch;

        // Order follows the template headers, not the field list. For headers a, b, c and fields
        // c, a, the output holds a and then c.
        for(i=0; i<size; i++){
            ch=(CCColumnHeader)chList.get(i);
            if(getFieldDesp(ch.getID(), fieldList)!=null)
            strbuff.append(ch.genHtml());
        }
        strbuff.append(suffix);
        strbuff.append("\n");
        return strbuff.toString();
    }

    /**
     * Linear search returning the first descriptor whose ID equals colID exactly, case included,
     * or null when none does.
     */
    private FieldDescriptor getFieldDesp(String colID, ArrayList fieldDespList){
        FieldDescriptor fieldDesp;
        for(int i=0; i<fieldDespList.size(); i++){
            fieldDesp=(FieldDescriptor)fieldDespList.get(i);
            if(fieldDesp.getID().equals(colID))
                return fieldDesp;
        }

        return null;
    }
}
