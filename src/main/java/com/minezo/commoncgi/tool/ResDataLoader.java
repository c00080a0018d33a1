package com.minezo.commoncgi.tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Load a resource file and initiate string map
 */

class ResDataLoader{
    
    //use Properties as the string Map
    private Properties strMap = new Properties();
    
    private BufferedReader in;

    public ResDataLoader(String file, String encoding) throws IOException{
        InputStreamReader fin = new InputStreamReader(new FileInputStream(file), encoding);
        in = new BufferedReader(fin);
        loadData();
    }
    
     String getRes(String key){
        return strMap.getProperty(key);
    }
    
    /**
     * convert one byte to a String of Hex digit
     */
    private String byteToHex(byte b){
        char[] hexDigit = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        char[] out = new char[2];
        
        out[0] = hexDigit[ (b >> 4) & 0x0f];
        out[1] = hexDigit[b & 0x0f];
        
        return new String(out);
    }
    
    /**
     * Load the resource file into the string map
     */
    private void loadData() throws IOException{
        String str;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        
        while((str = in.readLine()) != null){
            str = str.trim();
            int i = 0;
            key.delete(0, key.length());
            value.delete(0, value.length());
            
            // A line reads: key, whitespace, then a quoted value; the first value char and the
            // last char are dropped as the quotes.
            while(i < str.length() && ! Character.isWhitespace(str.charAt(i)))
                key.append(str.charAt(i++));
            while(i < str.length() && Character.isWhitespace(str.charAt(i)))
                i++;
            //skip the opening double quote
            i++;
            while(i < str.length()){
                value.append(str.charAt(i++));
            }
            
            // A line with no key or no value, blank lines included, is skipped.
            if(key.length() > 0 && value.length() > 0){
                //remove the last double quote
                value.deleteCharAt(value.length() - 1);
                // encode as \\u escapes from the UTF-16 bytes, skipping the byte order mark
                byte[] b = value.toString().getBytes("UTF-16");
                StringBuffer sb = new StringBuffer();
                for(int j = 2; j < b.length; j++) {
                    if(j % 2 == 0) sb.append("\\u");
                    sb.append(byteToHex(b[j]));
                }
                strMap.setProperty(key.toString(), sb.toString());
            }
        }
        
        in.close();
    }

};
