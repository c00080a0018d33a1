/*
 * Loads a menu XML document into MenuNode objects and writes an HTML page that draws it with
 * menucode.js. The constructor reads the title, width and icon attributes from the root and makes
 * a MenuNode for each element child, passing itself so nodes can reach the request. outputHtml
 * then sets the script's global width and icon variables, builds a top-level variable named menu
 * from those nodes and calls displayMenu(menu) when the page loads.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class MenuTree {
	protected XNode xmlNode;	
	protected HttpServletRequest request;
	
	protected String title;
	protected String width;
	protected String blankIcon;
	protected String terminatorIcon;
	protected String extentableIcon;
	protected String extendedIcon;
	
	ArrayList subNodes; // ArrayList<MenuNode>
	
	public MenuTree(XDocument xdoc, HttpServletRequest request) {
		subNodes = new ArrayList();
		xmlNode = xdoc.getRootNode();
		this.request = request;
		
		title = xmlNode.getAttribute("Title");
		width = xmlNode.getAttribute("Width");
		blankIcon = xmlNode.getAttribute("BlankIconFile");
		terminatorIcon = xmlNode.getAttribute("TerminatorIconFile");
		extentableIcon = xmlNode.getAttribute("ExtentableIconFile");
		// The ExtentedIconFile attribute later sets the script variable extentedIcon.
		extendedIcon = xmlNode.getAttribute("ExtentedIconFile");
		
		// process the main nodes
		XNode child = xmlNode.getFirstChild();
		while (child != null)
		{
			if (child.isElement())
			{				
				// Prints each top-level element name to standard output.
				System.out.println(child.getNodeName());
				subNodes.add(new MenuNode(child, this));
			}
			child = child.getNextSibling();
		}
	}
	
	public void outputHtml(PrintWriter pw) {
		pw.println(
			"<html>\r\n" + 
			"<head><title>");
		
		// The title is written as is; a missing title prints the text "null".
		pw.print(title);
		
		pw.println(
			"</title>\r\n" +				
			"<script type=\"text/javascript\" src=\"/commoncgi/scripts/menucode.js\"></script>"
		);		
		
		pw.println(
			"<script type=\"text/javascript\">"
		);
		
		// only the settings given in the menu file are written out
		if (width != null)
		{
			// Width is written unquoted, so the attribute must be a valid script expression such
			// as a number.
			pw.print("width = ");
			pw.print(width);
			pw.println(";");
		}
		
		if (extentableIcon != null)
		{
			pw.print("extentableIcon = \"");
			pw.print(CCGIServlet.constructURL(request, extentableIcon, false));
			pw.println("\";");
		}
		
		if (extendedIcon != null)
		{
			pw.print("extentedIcon = \"");
			pw.print(CCGIServlet.constructURL(request, extendedIcon, false));
			pw.println("\";");
		}
		
		if (terminatorIcon != null)
		{
			pw.print("terminatorIcon = \"");
			pw.print(CCGIServlet.constructURL(request, terminatorIcon, false));
			pw.println("\";");
		}
		
		if (blankIcon != null)
		{
			pw.print("blankIcon = \"");
			pw.print(CCGIServlet.constructURL(request, blankIcon, false));
			pw.println("\";");
		}
		
		// add the nodes
		StringBuffer sb = new StringBuffer();
		
		sb.append("\r\n");
		sb.append("var menu = null;");
		sb.append("menu = new Menu();\r\n");
		// Top-level submenus are numbered from 1, so the first becomes v1 and its children v101
		// onward.
		int newIdentifier = 1;
		for (int i = 0; i < subNodes.size(); i++)
		{
			MenuNode n = (MenuNode)subNodes.get(i);
			if (n.isNode)
			{
				sb.append("menu.addItem(new MenuItem(\"" + n.xmlNode.getAttribute("MenuTitle") + "\"));\r\n");
				sb.append(n.toString(newIdentifier));
				// Attaches the submenu variable just emitted to the item added at the same index.
				sb.append("menu.items[" + i + "].makeSubmenu(" + 'v' + newIdentifier + ");\r\n");
			}
			else
			{
				sb.append("menu.addItem(" + n.toString(newIdentifier) + ");\r\n");
			}
			
			newIdentifier++;
		}
		
		pw.println(sb.toString());		
		
		pw.println(
			"</script>\r\n" +
			"</head>\r\n" + 
			
			"<body onLoad=\"displayMenu(menu)\">" +
			"</body>\r\n" + 
			"</html>");
	}
}
