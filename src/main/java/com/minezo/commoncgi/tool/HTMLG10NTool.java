/*
 * Rewrites an XHTML file for localization in one of two modes. With extract set, each translatable
 * text run, selected attribute value and JavaScript string literal is passed to Resource.add and
 * the returned value is written in its place, and the resource file is saved afterwards; otherwise
 * the resource is loaded up front and Resource.get supplies the replacements. process parses the
 * input into a DOM tree, writes an XML declaration naming the chosen encoding, and then walk
 * writes the tree out again depth first. Adjacent text nodes and references to reserved entities
 * are merged into one string before lookup, and script content and event-handler attributes go
 * through JSParser so that only their string literals change.
 */
package com.minezo.commoncgi.tool;

import com.minezo.commoncgi.xml.XNode;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HTMLG10NTool
{
	/**
	 * Used as a set of event-handler attribute names: every value is null and only containsKey is
	 * consulted, so these attributes are rewritten through JSParser instead of being written
	 * verbatim.
	 */
	private static final HashMap jsAttrs;
	static {
		jsAttrs = new HashMap();
		jsAttrs.put("onload", null);
		jsAttrs.put("onunload", null);
		jsAttrs.put("onclick", null);
		jsAttrs.put("ondblclick", null);
		jsAttrs.put("onmousedown", null);
		jsAttrs.put("onmouseup", null);
		jsAttrs.put("onmouseover", null);
		jsAttrs.put("onmousemove", null);
		jsAttrs.put("onmouseout", null);
		jsAttrs.put("onfocus", null);
		jsAttrs.put("onblur", null);
		jsAttrs.put("onkeypress", null);
		jsAttrs.put("onkeydown", null);
		jsAttrs.put("onkeyup", null);
		jsAttrs.put("onsubmit", null);
		jsAttrs.put("onreset", null);
		jsAttrs.put("onselect", null);
		jsAttrs.put("onchange", null);
	}
	
	String infile;
	String outfile;
	String encoding;
	
	/**
	 * Shared by every JSParser created during the walk, so text, attribute and script strings all
	 * go to one resource.
	 */
	Resource resource;
	/**
	 * True for -x; selects Resource.add versus Resource.get at every place a string is replaced.
	 */
	boolean extract; 
	/**
	 * Set by processElement on a script or TM_Script element and cleared after any element's
	 * closing tag is written; while set, text and CDATA are parsed as JavaScript instead of being
	 * treated as one resource string.
	 */
	boolean inScript; 
	
	public HTMLG10NTool(String infile,String outfile,String resourceFile,String encoding,boolean extract) throws Exception
	{
		this.infile = infile;
		this.outfile = outfile;
		this.encoding = encoding;
		this.extract = extract;
		
		resource = new Resource(resourceFile,encoding);
        
		// The resource file is read only when replacing strings; in extract mode it is filled by
		// add calls during the walk and written by process.
		if( ! this.extract)
			resource.load();
	}
	
    public void  process() throws Exception
    {
    	FileInputStream in = new FileInputStream(infile);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(in);
        in.close();
        
        FileOutputStream fos = new FileOutputStream(outfile);
        PrintWriter out = new PrintWriter(new java.io.BufferedWriter(
        		new java.io.OutputStreamWriter(fos,encoding)));
        // Written by hand because walk starts at the root element and never emits a declaration.
        out.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        
        Element root = doc.getDocumentElement();
        
        walk(root, out);
        
        // Saved after the walk so that every string added while walking is included.
        if(extract)
        	resource.save();
        
        out.close();
        fos.close();
    }
    
    void walk(Node node, PrintWriter out)
    {
        switch(node.getNodeType()) 
        {
	        case Node.DOCUMENT_TYPE_NODE:
	        case Node.DOCUMENT_FRAGMENT_NODE:
	        case Node.ATTRIBUTE_NODE:
	            break;
            case Node.ELEMENT_NODE:
                {
                	// Runs first so that the attributes it replaces on the DOM element are the
                	// ones written out below.
                	processElement((Element)node);
                	
                	out.print('<');
                    out.print(node.getNodeName());
                    
                    NamedNodeMap attributes = node.getAttributes();
                    for (int i = 0; i < attributes.getLength (); i++)
                    {
                        Attr attr = (Attr) attributes.item (i);
                        String nodeName = attr.getNodeName();
                        String attrVal = attr.getNodeValue();
                        // Event-handler values are treated as JavaScript: for
                        // onclick="alert('Save')" only the literal Save is looked up or added, and
                        // the surrounding code is kept.
                        if (jsAttrs.containsKey(nodeName))
                        {
                        	 JSParser p = new JSParser(attrVal,resource,extract);
                        	 attrVal = p.processJS();
                        }
                        out.print(' ');
                        out.print(nodeName);
                        out.print("=\"");
                        out.print(XNode.normalize(attrVal));
                        out.print('"');
                    }
                    
                    // A childless element is written in self-closing form, e.g. <br/>.
                    if(!node.hasChildNodes()) {
                        out.print("/>");
                    } else {
                    	out.print('>');
                    	
						// visit every child node, and do not process two adjacent text nodes
						for (Node child = node.getFirstChild(); child != null; child = child
								.getNextSibling()) {
	
							int childType = child.getNodeType();
							walk(child, out);
	
							// walk on the first text node has already merged it with the following
							// text nodes and reserved entity references in processText, so child
							// is moved to the last node of that run to avoid writing them twice;
							// for children "a", &amp;, "b" one string a&b is emitted and the loop
							// resumes after "b".
							if (childType == Node.TEXT_NODE) {
								// skip all the next adjacent text node, ONLY process the last one
								for (Node n = child.getNextSibling(); n != null; n = n.getNextSibling()) 
								{
									int nType = n.getNodeType();
									if (nType == Node.TEXT_NODE)
										child = n;
									else if (nType == Node.ENTITY_REFERENCE_NODE && isReservedEntity(n))
										child = n;
									else
										break;
								}
							} 
							else if (childType == Node.ENTITY_REFERENCE_NODE && isReservedEntity(child))
							{
								// processEntity merges only when a non-empty text node directly
								// follows, so the skip here uses the same test; otherwise the
								// entity was written on its own and nothing is skipped.
								Node nextTextNode = child.getNextSibling();
								// the following nodes were only combined when a non-empty text node follows
								if (nextTextNode != null && nextTextNode.getNodeType() == Node.TEXT_NODE
										&& !isEmptyString(nextTextNode.getNodeValue()))
								{
									// skip all the next adjacent text node, ONLY process the last one
									for (; nextTextNode != null; nextTextNode = nextTextNode.getNextSibling()) 
									{
										int nType = nextTextNode.getNodeType();
										if (nType == Node.TEXT_NODE)
											child = nextTextNode;
										else if (nType == Node.ENTITY_REFERENCE_NODE && isReservedEntity(nextTextNode))
											child = nextTextNode;
										else
											break;
									}
								}
							}
						}
                    	
						out.print("</");
						out.print(node.getNodeName());
						out.print('>');
                    }  
                    if (inScript)
                    	inScript = false;

                    break;
            	}
            case Node.TEXT_NODE:
                {
                    processText(node,out);
                    break;
                }
            case Node.CDATA_SECTION_NODE:
                processCdata(node.getNodeValue(), out);
                break;
            case Node.ENTITY_REFERENCE_NODE:
                processEntity(node, out);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                {
                	out.print("<?");
                    out.print(node.getNodeName());
                    String data = node.getNodeValue();
                    if (data!=null && data.length()>0)
                    {
                    	out.print(' ');
                    	out.print(data);
                    }
                    out.println("?>");
                    break;
                }
            case Node.COMMENT_NODE:
            	out.print("<!--");
                out.print(node.getNodeValue());
                out.print("-->");
            	break;
        }
    }
    
    void processElement(Element e)
    {
		// Replaces translatable attributes in place before the element is written: a per-tag
		// attribute chosen below, plus title and alt on every element. The TM_ tags use
		// capitalized attribute names such as Type, Value and Status.
		String nodeName = e.getNodeName();
		if (nodeName.equals("script") || nodeName.equals("TM_Script"))
			inScript = true;
		else if (nodeName.equals("table") || nodeName.equals("TM_Table"))
			replaceAttribute(e, "summary");
		else if (nodeName.equals("th") || nodeName.equals("td"))
			replaceAttribute(e, "abbr");
		else if (nodeName.equals("input")) {
			String type = e.getAttribute("type");
			if ("text".equals(type) || "submit".equals(type)
					|| "reset".equals(type) || "button".equals(type))
				replaceAttribute(e, "value");
		} else if (nodeName.equals("TM_Input")) {
			String type = e.getAttribute("Type");
			if ("text".equals(type) || "submit".equals(type)
					|| "reset".equals(type) || "button".equals(type)) {
				replaceAttribute(e, "Value");
				String status = e.getAttribute("Status");
				// A Status that is empty or exactly $ is left untouched; any other value is
				// replaced.
				if (!status.equals("") && !status.equals("$"))
					replaceAttribute(e, "Status");
			}
		} else if (nodeName.equals("TM_TextArea")) {
			String status = e.getAttribute("Status");
			if (!status.equals("") && !status.equals("$"))
				replaceAttribute(e, "Status");
		} else if (nodeName.equals("button"))
			replaceAttribute(e, "value");
		else if (nodeName.equals("optgroup") || nodeName.equals("option")) {
			replaceAttribute(e, "label");
		}
		replaceAttribute(e, "title"); 
		replaceAttribute(e, "alt");
    }
    
    void replaceAttribute(Element e, String attrToReplace) {
		// getAttribute returns an empty string for an absent attribute, so absent and empty
		// attributes are both skipped and never set.
		String value = e.getAttribute(attrToReplace);
		if (!value.equals("")) {
			if (extract)
				e.setAttribute(attrToReplace, resource.add(value));
			else
				e.setAttribute(attrToReplace, resource.get(value));
		}
	}

    void processCdata(String text, PrintWriter out) {
        // Null or whitespace-only content is dropped, leaving an empty section; inside a script
        // the content goes through JSParser, elsewhere it is copied unchanged and never added to
        // the resource.
        out.print("<![CDATA[");
        if (isEmptyString(text)) {
            out.print("]]>");
            return;
        }
        if (inScript) {
            JSParser p = new JSParser(text,resource,extract);
            out.print(p.processJS());
        } else {
            out.print(text);
        }
        out.print("]]>");
    }
    
	void processText(Node textNode, PrintWriter out) {
		// Reserved entities are merged as the text of their child node, so "a&amp;b" becomes one
		// resource string "a&b" rather than three pieces.
		StringBuffer textBuf = new StringBuffer(textNode.getNodeValue());

		// visit next sibling node, if entity reference or text node are 
		// adjacent, entity reference and text nodes must be combined together
		for (Node n = textNode.getNextSibling(); n != null; n = n.getNextSibling()) {
			int type = n.getNodeType();
			if (type == Node.TEXT_NODE)
				textBuf.append(n.getNodeValue());
			else if (type == Node.ENTITY_REFERENCE_NODE && isReservedEntity(n))
				textBuf.append(n.getFirstChild().getNodeValue());  // one more level
			else
				break;
		}

		String str = textBuf.toString();

		// text node is empty string
		if (isEmptyString(str)) {
			// Whitespace-only runs are written as they are and never reach the resource, so
			// indentation between tags is not extracted.
			out.print(str);
			return;
		}

		// Inside a script only the string literals of the merged text change; outside it, extract
		// mode prints the add result without XNode.normalize, while replacement mode normalizes
		// the looked-up text.
		if (inScript) {
			JSParser p = new JSParser(str, resource, extract);
			out.print(XNode.normalize(p.processJS()));
		} else {
			if (extract)
				out.print(resource.add(str));
			else
				out.print(XNode.normalize(resource.get(str)));
		}
	}
    
    void processEntity(Node e, PrintWriter out) {
		if (!isReservedEntity(e)) {
			out.print('&');
			out.print(e.getNodeName());
			out.print(';');
			return;
		}

		// A reserved reference without non-empty text right after it is also echoed as is, so a
		// lone &amp; stays &amp;; walk uses the same condition before skipping siblings.
		Node nextSibling = e.getNextSibling();
		if (nextSibling == null || nextSibling.getNodeType() != Node.TEXT_NODE
				|| isEmptyString(nextSibling.getNodeValue())) {
			out.print('&');
			out.print(e.getNodeName());
			out.print(';');
			return;
		}

		// The merged string starts with the reference's replacement text taken from its first
		// child; for &lt;, "b", &gt; the string is <b>.
		StringBuffer textBuf = new StringBuffer(e.getFirstChild().getNodeValue());

		// visit next sibling node, if entity reference or text node are 
		// adjacent, entity reference and text nodes must be combined together
		Node child = nextSibling;
		do {
			int type = child.getNodeType();
			if (type == Node.TEXT_NODE)
				textBuf.append(child.getNodeValue());
			else if (type == Node.ENTITY_REFERENCE_NODE && isReservedEntity(child))
				textBuf.append(child.getFirstChild().getNodeValue());  // one more level
			else
				break;
			child = child.getNextSibling();
		} while (child != null);

		String str = textBuf.toString();
		if (extract)
			out.print(resource.add(str));
		else
			out.print(XNode.normalize(resource.get(str)));
    }
    
    /**
     * Only the five XML predefined entities count, matched by node name alone.
     */
    static boolean isReservedEntity(Node n) {
		String name = n.getNodeName();
		if (name.equals("amp") || name.equals("apos") || name.equals("quot")
				|| name.equals("lt") || name.equals("gt"))
			return true;
		else
			return false;
	}

    /**
     * Null counts as empty, and so does any string made only of whitespace, e.g. "\n  \t".
     */
    static boolean isEmptyString(String str) {
		if (str == null) return true;
		for (int i = 0; i < str.length(); i++)
			if (!Character.isWhitespace(str.charAt(i)))
				return false;
		return true;
	}
    
   	public static void usage(){
   		System.out.println("Usage: HTMLG10NTool [Options] in-file out-file resource-file encoding");
   		System.out.println("Options: ");
   		System.out.println("        -x extract text from XHTML file");
   		System.out.println("        -c put those string in resource file back into XHTML file");
   		System.out.println("        encoding encoding of the resource file and XHTML file");
   	}
    
	/**
	 * Expects exactly five arguments: the -x or -c mode flag, then the input file, output file,
	 * resource file and the encoding used for the resource and the output; any other count or flag
	 * prints usage and exits with status 1.
	 */
	public static void main(String[] args) throws Exception
	{
		if(args.length != 5)
		{
			usage();
			System.exit(1);
		}
		
		HTMLG10NTool tool = null;
			
		if(args[0].equals("-x"))
		{
			tool = new HTMLG10NTool(args[1], args[2], args[3], args[4], true);
		}
		else if(args[0].equals("-c"))
		{
			tool = new HTMLG10NTool(args[1], args[2], args[3], args[4], false);
		}
		else
		{
			usage();
			System.exit(1);
		}
		
		tool.process();
	}
}
