/*
 * Wraps one DOM node together with the XDocument that created it and provides navigation,
 * attribute access, tree edits and serialization. Navigation and child lists see only element,
 * text (which includes CDATA) and entity-reference children, skipping comments and processing
 * instructions, and each call wraps the DOM node found in a new XNode. Tag-name search walks that
 * filtered tree depth first. Serialization writes markup recursively to a PrintWriter, escaping
 * attribute values and text with normalize, while CDATA, comments and processing instructions are
 * written as stored.
 */
package com.minezo.commoncgi.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XNode {
    /**
     * Passed to every XNode this node hands out, so each wrapper stays tied to one document.
     */
    private XDocument document;

    private Node node;

    /**
     * Package-private: wrappers are made only by XDocument and by XNode itself.
     */
    XNode(XDocument document, Node node) {
        this.document = document;
        this.node = node;
    }

    /**
     * get owner document
     * 
     * @return owner document
     */
    public XDocument getOwnerDocument() {
        return document;
    }

    /**
     * get first child node
     * 
     * @return node
     */
    public XNode getFirstChild() {
        Node firstChild;
        // Skips comments, processing instructions and other node kinds until a kept child is
        // found; CDATA sections count because CDATASection extends Text.
        for (firstChild = node.getFirstChild(); firstChild != null;) {
            if (firstChild instanceof Element || firstChild instanceof Text
                    || firstChild instanceof EntityReference) {
                break;
            }
            firstChild = firstChild.getNextSibling();
        }

        if (firstChild != null) {
            return new XNode(document, firstChild);
        } else {
            // Null when the node has no children of the kept kinds.
            return null;
        }
    }

    /**
     * get the Next Sibling node
     * 
     * @return node
     */
    public XNode getNextSibling() {
        Node nextSibling;
        // Uses the same filter as getFirstChild, so getFirstChild followed by repeated
        // getNextSibling visits exactly the nodes of getChildNodeList, in the same order.
        for (nextSibling = node.getNextSibling(); nextSibling != null;) {
            if (nextSibling instanceof Element || nextSibling instanceof Text
                    || nextSibling instanceof EntityReference) {
                break;
            }
            nextSibling = nextSibling.getNextSibling();
        }

        if (nextSibling != null) {
            return new XNode(document, nextSibling);
        } else {
            return null;
        }
    }

    /**
     * get child node list
     */
    public ArrayList getChildNodeList() {
        // Builds a new list of new wrappers in document order; later DOM edits do not change a
        // list already returned.
        ArrayList nodes = new ArrayList();
        Node node = this.node.getFirstChild();
        while (node != null) {
            if (node instanceof Element || node instanceof Text
                    || node instanceof EntityReference) {
                nodes.add(new XNode(document, node));
            }
            node = node.getNextSibling();
        }
        return nodes;
    }

    /**
     * get node name
     * 
     * @return node name
     */
    public String getNodeName() {
        return node.getNodeName();
    }

    /**
     * get the value of this node
     * 
     * @return node value else null
     */
    public String getNodeValue() {
        // For an element, joins the values of its direct Text children (CDATA included) and
        // decodes the five predefined entity references, e.g. children "a", &amp; and "b" give
        // "a&b"; other entity references and nested elements add nothing.
        if (node instanceof Element) {
            StringBuffer buffer = new StringBuffer();
            Node child = node.getFirstChild();
            while (child != null) {
                if (child instanceof EntityReference) {
                    String name = child.getNodeName();
                    if (name.equals("amp")) {
                        buffer.append('&');
                    } else if (name.equals("lt")) {
                        buffer.append('<');
                    } else if (name.equals("gt")) {
                        buffer.append('>');
                    } else if (name.equals("apos")) {
                        buffer.append('\'');
                    } else if (name.equals("quot")) {
                        buffer.append('\"');
                    }
                } else if (child instanceof Text) {
                    buffer.append(child.getNodeValue());
                }
                child = child.getNextSibling();
            }
            // An element with no text children, or only empty ones, yields null rather than "".
            if (buffer.length() == 0) {
                return null;
            } else {
                return buffer.toString();
            }
        } else if (node instanceof EntityReference) {
            // An apos reference comes back as a numeric character reference; any other name comes
            // back as "&name;", e.g. "&lt;".
            if (node.getNodeName().equals("apos")) {
                return "&#39;";
            }
            return new StringBuffer().append("&").append(node.getNodeName())
                    .append(";").toString();
        } else if (node instanceof Text) {
            return node.getNodeValue();
        } else {
            // Comments, processing instructions and other node kinds give null.
            return null;
        }
    }

    /**
     * is this an element node
     * 
     * @return true is it is.
     */
    public boolean isElement() {
        return node instanceof Element;
    }

    /**
     * is this an CDATA node
     * 
     * @return true is it is.
     */
    public boolean isCDATA() {
        return node instanceof CDATASection;
    }

    /**
     * is this an Entity Reference
     * 
     * @return true is it is.
     */
    public boolean isEntityReference() {
        return node instanceof EntityReference;
    }

    /**
     * get node size
     */
    public int getNodeSize() {
        // Counts only element, text and entity-reference children, so comments and processing
        // instructions do not add to the size.
        ArrayList list = getChildNodeList();
        return list.size();
    }

    /**
     * get an attribute value
     * 
     * @param name
     *            attribute name
     * @return attribute value
     */
    public String getAttribute(String name) {
        // Needs an Element node, or the cast throws ClassCastException. The DOM returns "" for a
        // missing attribute, so a missing attribute and an empty one both give null.
        String value = ((Element) node).getAttribute(name);
        if (value.equals("")) {
            return null;
        }
        return value;
    }

    /**
     * get an attribute
     * 
     * @param name
     *            attribute name
     * @param defaultValue
     *            default value if the attribute doesn't exist
     * @return attribute value
     */
    public String getAttribute(String name, String defaultValue) {
        // A missing attribute and an empty one both give defaultValue.
        String value = ((Element) node).getAttribute(name);
        if (value.equals("")) {
            return defaultValue;
        }
        return value;
    }

    /**
     * get all attribute name list
     * 
     * @return attribute's name
     */
    public ArrayList getAttributeNameList() {
        ArrayList attrNames = new ArrayList();
        // The DOM does not define an order for a NamedNodeMap, so the names need not follow the
        // order they have in the source.
        NamedNodeMap attrs = node.getAttributes();
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
            attrNames.add(attrs.item(i).getNodeName());
        }
        return attrNames;
    }

    /**
     * Lets one XNode reach another's DOM node for appendChild and removeChild.
     */
    private Node getDOMNode() {
        return node;
    }

    /**
     * append child node
     * 
     * @param node
     */
    public void addChildNode(XNode node) {
        // The DOM node must belong to the same Document; appending a node already in the tree
        // first removes it from its old parent.
        this.node.appendChild(node.getDOMNode());
    }

    /**
     * remove child node
     * 
     * @param node
     */
    public void removeChildNode(XNode node) {
        // The argument must be a direct child of this node, or the DOM throws a DOMException.
        this.node.removeChild(node.getDOMNode());
    }

    /**
     * set node value
     * 
     * @param value
     */
    public void setNodeValue(String value) {
        // For an element the DOM defines setting the node value as having no effect; it changes
        // only text, CDATA, comment and processing-instruction nodes.
        node.setNodeValue(value);
    }

    /**
     * set node attribute
     * 
     * @param key
     * @param value
     */
    public void setAttribute(String key, String value) {
        ((Element) node).setAttribute(key, value);
    }

    /**
     * remove an attribute
     */
    public void removeAttribute(String key) {
        ((Element) node).removeAttribute(key);
    }

    /**
     * get parent node
     * 
     * @return parent node
     */
    public XNode getParentNode() {
        // For the root element the parent is the DOM Document node, which is wrapped like any
        // other node.
        Node parentNode = node.getParentNode();
        if (parentNode == null) {
            return null;
        } else {
            return new XNode(document, parentNode);
        }
    }

    /**
     * get all node with the naem
     * 
     * @param nodeName
     * @return a ArrayList of xnode
     */
    public ArrayList getNodeByTagName(String nodeName) {
        ArrayList nodeList = new ArrayList();
        // The search starts at this node's children, so this node is never in the result even when
        // its name matches.
        treeWalker(this, nodeList, nodeName);
        return nodeList;
    }

    /**
     * Pre-order depth-first walk: a matching child is added before its own descendants are
     * searched, giving document order. Text nodes are named "#text", so passing that name collects
     * text nodes too.
     */
    private static void treeWalker(XNode root, ArrayList nodeList,
            String nodeName) {
        ArrayList list = root.getChildNodeList();
        for (int i = 0; i < list.size(); i++) {
            XNode node = (XNode) list.get(i);
            if (node.getNodeName().equals(nodeName)) {
                nodeList.add(node);
            }
            treeWalker(node, nodeList, nodeName);
        }
    }

    /**
     * get xml string of this node.
     * 
     * @return xml string.
     */
    public String toXML() {
        // The PrintWriter encodes with the platform default charset, and toString decodes the
        // bytes with that same charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out);
        toXML(node, writer);
        try {
            // Closing flushes the writer's buffered text into the byte stream before it is read;
            // closing a ByteArrayOutputStream has no effect.
            writer.close();
            out.close();
        } catch (IOException e) {
        }
        return out.toString();
    }

    public void toXML(PrintWriter writer) {
        // Neither flushes nor closes, so the caller owns the writer.
        toXML(node, writer);
    }

    private static void toXML(Node node, PrintWriter writer) {
        // Recursive serializer. Node types without a case below, such as a document type
        // declaration, write nothing.
        int type = node.getNodeType();
        switch (type) {
        // print element
        case Node.ELEMENT_NODE: {
            writer.print('<');
            writer.print(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                writer.print(' ');
                writer.print(attr.getNodeName());
                writer.print("=\"");
                writer.print(normalize(attr.getNodeValue()));
                writer.print('"');
            }
            // Only a node with no children at all prints self-closing, e.g. <br/>; an element
            // whose only child is an empty text node still prints as <a></a>.
            if (!node.hasChildNodes()) {
                writer.print("/>");
                break;
            }
            writer.print('>');
            NodeList children = node.getChildNodes();
            int len = children.getLength();
            for (int i = 0; i < len; i++) {
                // Every child is written here, comments and processing instructions included,
                // unlike the filtered child lists.
                toXML(children.item(i), writer);
            }
            writer.print("</");
            writer.print(node.getNodeName());
            writer.print('>');
            break;
        }
        // handle entity reference nodes
        case Node.ENTITY_REFERENCE_NODE: {
            // The reference is written by name and not expanded, so a parsed &name; comes out as
            // &name;.
            writer.print('&');
            writer.print(node.getNodeName());
            writer.print(';');
            break;
        }
        // print cdata sections
        case Node.CDATA_SECTION_NODE: {
            writer.print("<![CDATA[");
            // CDATA content is written unescaped between its own delimiters.
            writer.print(node.getNodeValue());
            writer.print("]]>");
            break;
        }
        // print text
        case Node.TEXT_NODE: {
            writer.print(normalize(node.getNodeValue()));
            break;
        }
        // print processing instruction
        case Node.PROCESSING_INSTRUCTION_NODE: {
            writer.print("<?");
            writer.print(node.getNodeName());
            String data = node.getNodeValue();
            if (data != null && data.length() > 0) {
                writer.print(' ');
                writer.print(data);
            }
            // A processing instruction is the only kind of node followed by a line break.
            writer.println("?>");
            break;
        }
        // print comment
        case Node.COMMENT_NODE: {
            writer.print("<!--");
            // Comment text is written as stored, without escaping.
            writer.print(node.getNodeValue());
            writer.print("-->");
            break;
        }
    }
}

    /**
     * Escapes the five XML special characters, e.g. a<"b" becomes a&lt;&quot;b&quot;. Null gives
     * "".
     */
    public static String normalize(String s) {
        StringBuffer str = new StringBuffer();
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            // Works one UTF-16 char at a time; both halves of a surrogate pair pass through
            // unchanged because neither is special.
            char ch = s.charAt(i);
            switch (ch) {
            case '<': {
                str.append("&lt;");
                break;
            }
            case '>': {
                str.append("&gt;");
                break;
            }
            case '&': {
                str.append("&amp;");
                break;
            }
            case '"': {
                str.append("&quot;");
                break;
            }
            case '\'': {
                // An apostrophe becomes &apos;, while getNodeValue reports an apos reference as
                // &#39;; both stand for the same character.
                str.append("&apos;");
                break;
            }
            default: {
                str.append(ch);
            }
            }
        }
        return (str.toString());
    }

}
