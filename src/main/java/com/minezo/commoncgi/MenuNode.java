/*
 * Builds a menu tree from SubMenu and MenuItem XML elements and renders it as JavaScript
 * statements that create Menu and MenuItem objects. The constructor recurses through every element
 * child of a SubMenu. toString(int) walks the same tree and names each submenu variable v plus an
 * identifier derived from its parent's.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

class MenuNode {
	public final static String targetFrame = "content";
	
	protected XNode xmlNode;
	protected MenuTree menuRoot;
	/**
	 * True only for SubMenu elements; any other element name leaves it false with no link URL.
	 */
	boolean isNode;
	ArrayList subNodes; // ArrayList<MenuNode>
	String linkURL;
	String iconFile;
	
	MenuNode(XNode n, MenuTree root) {
		xmlNode = n;
		menuRoot = root;
		
		// Check if subnodes exist
		if (n.getNodeName().equals("SubMenu")) {
			isNode = true;
		}
		else if (n.getNodeName().equals("MenuItem")) {
			isNode = false;
			iconFile = n.getAttribute("IconFile");
			
			// Calculate link URL
			if (xmlNode.getAttribute("MenuPage") != null) {
				linkURL = CCGIServlet.constructURL(menuRoot.request, xmlNode.getAttribute("MenuPage"), false);
			}
			else if (xmlNode.getAttribute("MenuURL") != null) {
				linkURL = n.getAttribute("MenuURL");
			}
			else if (xmlNode.getAttribute("MenuFile") != null) {
				linkURL = CCGIServlet.constructURL(menuRoot.request, xmlNode.getAttribute("MenuFile"), false);
			}
		}
		
		if (isNode)
		{
			subNodes = new ArrayList();
		
			// process the subnodes			
			XNode child = n.getFirstChild();
			while (child != null)
			{
				if (child.isElement())
				{
					subNodes.add(new MenuNode(child, menuRoot));				
				}				
				child = child.getNextSibling();
			}			
		}
	}
	
	protected String toString(int identifier)
	{
		StringBuffer buffer = new StringBuffer();
		if (isNode)
		{
			
			// declare the variable
			buffer.append("var v" + identifier + " = null;\r\n");
			
			// create the menu variable
			buffer.append("v" + identifier + " = new Menu();\r\n");
				
			// process the subnodes
			int newIdentifier = identifier * 100 + 1;
			// Child identifiers are parent times 100 plus position, so v3's children are v301 and
			// v302, and v301's first child is v30101.
			for (int i = 0; i < subNodes.size(); i++)
			{
				MenuNode n = (MenuNode)subNodes.get(i);
				if (n.isNode)
				{
					// The submenu's item is added first and its variable declared next; items[i]
					// uses the subNodes index, which lines up because each child adds exactly one
					// item.
					buffer.append("v" + identifier + ".addItem(new MenuItem(\"" + n.xmlNode.getAttribute("MenuTitle") + "\"));");
					buffer.append(n.toString(newIdentifier));
					buffer.append("v" + identifier + ".items[" + i + "].makeSubmenu(" + 'v' + newIdentifier + ");\r\n");
				}
				else
				{
					buffer.append("v" + identifier + ".addItem(" + n.toString(newIdentifier) + ");\r\n");
				}
				
				newIdentifier++;
			}
		}
		else
		{
			// A leaf yields a bare constructor expression that the parent wraps in addItem.
			buffer.append("new MenuItem(\"");
			buffer.append(xmlNode.getAttribute("MenuTitle") + "\"");
			
			if (linkURL != null)
				buffer.append(",\"" + linkURL + "\"");
			
			// targetFrame is the constant "content", so this argument is always written.
			if (targetFrame != null)
				buffer.append(",\"" + targetFrame + "\"");
			
			if (iconFile != null)
				buffer.append(",\"" + CCGIServlet.constructURL(menuRoot.request, iconFile, false) + "\"");
			
			buffer.append(")");
		}
		
		return buffer.toString();
	}
}
