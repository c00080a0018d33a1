/*
 * Wraps a W3C DOM Document, built empty, from an input stream or from a string reader, and hands
 * out XNode wrappers that point back to it. Each parse gets a new DocumentBuilder from one shared
 * non-validating factory, with an entity resolver that serves the XHTML 1.0 Transitional DTD from
 * a classpath resource. Parser failures are printed and rethrown as XMLException, keeping only the
 * message. Serialization prepends a UTF-8 XML declaration and leaves the markup to the root XNode.
 */
package com.minezo.commoncgi.xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XDocument {
    /**
     * Shared by every instance and set up once in the static block, which runs before any
     * constructor can ask for a builder.
     */
    private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory
            .newInstance();

    static {
        // Parsed documents are not checked for validity against their DTD.
        builderFactory.setValidating(false); // not validate
    }

    /**
     * Every XNode from this object wraps a node of this tree, so nodes to be appended must come
     * from this object's create methods, since the DOM rejects children owned by another document.
     */
    private Document document;

    /**
     * create empty document.
     */
    public XDocument() throws XMLException {
        DocumentBuilder builder = getBuilder();
        // A new document has no root element, so getRootNode returns an XNode wrapping null until
        // one exists.
        document = builder.newDocument();
    }

    /**
     * create document from an xml file .
     */
    public XDocument(InputStream xmlFile) throws XMLException, IOException {
        try {
            DocumentBuilder builder = getBuilder();
            // An IOException from reading the stream passes through unchanged; only SAX errors are
            // wrapped.
            document = builder.parse(xmlFile);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new XMLException(e.getMessage());
        }
    }

    /**
     * create document from an xml string
     */
    public XDocument(StringReader xmlStringReader) throws XMLException,
            IOException {
        try {
            DocumentBuilder builder = getBuilder();
            // The InputSource lets the same parse call read characters from the reader instead of
            // bytes from a stream.
            document = builder.parse(new InputSource(xmlStringReader));
        } catch (SAXException e) {
            e.printStackTrace();
            throw new XMLException(e.getMessage());
        }
    }

    /**
     * get root node
     * 
     * @return root node
     */
    public XNode getRootNode() {
        // Each call makes a new wrapper, so two calls give distinct XNode objects over the same
        // DOM element.
        return new XNode(this, document.getDocumentElement());
    }

    /**
     * create an Element Node
     * 
     * @return an Element Node
     */
    public XNode createNode(String nodeName) {
        return new XNode(this, document.createElement(nodeName));
    }

    public XNode createCDATANode(String data) {
        // XNode.toXML writes this data inside a CDATA section exactly as given, without escaping.
        return new XNode(this, document.createCDATASection(data));
    }

    /**
     * create an Element Node with text value
     * 
     * @return an Element Node
     */
    public XNode createNode(String nodeName, String nodeValue) {
        Node node = document.createElement(nodeName);
        // The text node holds the raw value, and markup characters are escaped only when
        // serialized, e.g. "a<b" is written as a&lt;b.
        node.appendChild(document.createTextNode(nodeValue));
        return new XNode(this, node);
    }

    /**
     * get the xml strig of the DOM document
     */
    public String toXML() {
        StringBuffer buffer = new StringBuffer();
        // The declaration is added here because XNode.toXML prints only the element markup.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buffer.append(getRootNode().toXML());
        return buffer.toString();
    }

    /**
     * save or output the XMl file.
     * 
     * @param outputStream -
     *            output file or stream
     */
    public void toXML(OutputStream outputStream)
            throws UnsupportedEncodingException {
        // Characters are encoded as UTF-8, matching the declaration printed next.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                outputStream, "UTF-8"));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        getRootNode().toXML(writer);
        // The writer is flushed but not closed, so the stream stays open and the caller closes it,
        // as main does.
        writer.flush();
    }

    /**
     * Demo: parses an XHTML file, prints the root name and its count of element, text and
     * entity-reference children, appends a MenuItem element with two attributes, then prints the
     * result and writes it to a second file.
     */
    public static void main(String args[]) throws Exception {
        XDocument doc = new XDocument(new FileInputStream("c:\\temp\\demo.xhtml"));
        XNode root = doc.getRootNode();
        System.out.println(root.getNodeName());
        System.out.println(root.getNodeSize());
        XNode subNode = doc.createNode("MenuItem");
        subNode.setAttribute("MenuTitle", "Test");
        subNode.setAttribute("MenuURL", "http://www.vendor.example");
        root.addChildNode(subNode);
        System.out.println(doc.toXML());
        try {
            FileOutputStream fileOut = new FileOutputStream(
                    "c:\\temp\\demo1.xhtml");
            doc.toXML(fileOut);
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes a new DocumentBuilder from the shared factory on each call and installs the XHTML
     * resolver; a configuration failure becomes an XMLException.
     */
    private DocumentBuilder getBuilder() throws XMLException {
        DocumentBuilder builder;
        try {
            builder = builderFactory.newDocumentBuilder();
            builder.setEntityResolver(new CCGIResovler());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new XMLException(e.getMessage());
        }
        return builder;
    }

    /**
     * Matches the XHTML 1.0 Transitional DTD by its public or its system identifier and answers
     * with a bundled entity file from the classpath instead of the parser loading that identifier.
     */
    public static class CCGIResovler implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            if ("-//W3C//DTD XHTML 1.0 Transitional//EN".equals(publicId)
                    || "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd".equals(systemId)) {
                InputStream in = getClass().getClassLoader()
                        .getResourceAsStream(
                                "com/minezo/commoncgi/res/xhtml-all.ent");
                return new InputSource(in);
            }
            // Any other external entity gets an InputSource with neither a stream nor a system ID
            // set.
            return new InputSource();
        }
    }
}
