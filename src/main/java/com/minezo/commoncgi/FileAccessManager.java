/*
 * Decides whether a requested file lies in a directory listed in access.xml under the product
 * folder. The constructor reads that file once into two lists of directory names, one for any user
 * and one for authorized users only. canAccess takes the first folder name after the product path,
 * resolves each listed directory against it and compares canonical paths with the requested file's
 * parent directory. When access.xml is missing or unreadable, both lists stay empty and every
 * request is refused.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;
import com.minezo.commoncgi.xml.XNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

class FileAccessManager {
    private static final String ACCESS_CONTROL_FILE_NAME = "access.xml";
    private String productPath;
    /**
     * Holds the raw Dir attribute strings, resolved later relative to the request's first
     * subfolder.
     */
    private ArrayList allList = new ArrayList(); // list of the folder can be accessed by all users
    private ArrayList authList = new ArrayList(); // list of the folder can only be accessed by authorizated users
    
    FileAccessManager(String productPath)
    {
        this.productPath = productPath;
        String accessFileName = productPath + File.separator + ACCESS_CONTROL_FILE_NAME;
        XNode root = null;
        try
        {
            FileInputStream in = new FileInputStream(accessFileName);
            try
            {
                XDocument xdoc = new XDocument(in);
                root = xdoc.getRootNode();
            }
            finally
            {
                in.close();
            }
        }
        catch(FileNotFoundException e) { }
        catch(IOException ie)
        {
            Logger.log("CCGI", "Error read access.xml", ie, 1);
        }
        catch(XMLException xmle)
        {
            Logger.log("CCGI", "Error parse access.xml", xmle, 1);
        }
        // Root is null if access.xml was missing, could not be read or failed to parse; the lists
        // then stay empty.
        if(null == root)
        {
            return;
        }
        // Only direct children named Item count; Access is compared ignoring case, and items
        // lacking Dir or with any other Access value are skipped.
        XNode item = root.getFirstChild();
        do
        {
            if(item == null)
            {
                break;
            }
            if("Item".equals(item.getNodeName()))
            {
                String access = item.getAttribute("Access");
                String dir = item.getAttribute("Dir");
                if("all".equalsIgnoreCase(access) && null != dir)
                {
                    allList.add(dir);
                } else
                if("authorized".equalsIgnoreCase(access) && null != dir)
                {
                    authList.add(dir);
                }
            }
            item = item.getNextSibling();
        } while(true);
    }

    boolean canAccess(String path, boolean enableAuthorized)
    {
        StringBuffer subfolder = new StringBuffer();
        int index;
        // The path must start with productPath and be longer than it, or charAt throws. Example:
        // productPath "/p" and path "/p/shop/img/a.gif" skip the '/' at index 2, and the next loop
        // collects "shop" as the subfolder.
        for(index = productPath.length(); File.separatorChar == path.charAt(index); index++) { }
        while(index < path.length() && path.charAt(index) != File.separatorChar) 
        {
            subfolder.append(path.charAt(index++));
        }

        // Dropping the file name leaves the directory to match, "/p/shop/img" in the example
        // above.
        path = path.substring(0, path.lastIndexOf(File.separatorChar));
        File file = new File(path);
        String folder = null;
        for(index = 0; index < allList.size(); index++)
        {
            folder = (String)allList.get(index);
            // With folder "img" this builds "/p/shop/./img". Canonical resolution removes "." and
            // "..", so the entry must name the file's exact parent directory; deeper directories
            // do not match.
            String folderPath = Utilities.changeFileSeperator(new StringBuffer().append(productPath).append(File.separator).append(subfolder).append("/./").append(folder).toString());
            File folderFile = new File(folderPath);
            try
            {
                if(folderFile.getCanonicalPath().equals(file.getCanonicalPath()))
                {
                    return true;
                }
            }
            catch(IOException ignored) { }
        }

        // The authorized list is consulted only when the caller allows it.
        if(!enableAuthorized)
        {
            return false;
        }
        for(index = 0; index < authList.size(); index++)
        {
            folder = (String)authList.get(index);
            String folderPath = Utilities.changeFileSeperator(new StringBuffer().append(productPath).append(File.separator).append(subfolder).append("/./").append(folder).toString());
            File folderFile = new File(folderPath);
            try
            {
                if(folderFile.getCanonicalPath().equals(file.getCanonicalPath()))
                {
                    return true;
                }
            }
            catch(IOException ignored) { }
        }

        return false;
    }
}
