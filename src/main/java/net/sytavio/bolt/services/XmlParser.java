/*
 * Turns an XML string into a DOM Document and reads the text of the first element with a given
 * tag. Parsing asks the factory to reject DOCTYPE declarations where the processor supports that,
 * and turns off entity-reference expansion. Parse failures are logged and produce a null Document,
 * so callers must check for null before calling getChildText.
 */
package net.sytavio.bolt.services;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is XML Parser which will parse the XML and will returned Document object
 */

public class XmlParser {

    /**
     * getElementsByTagName searches all descendants in document order, and item(0) is null when no
     * element has the tag, which gives "".
     */
    public static String getChildText(Element element, String tag) {
        NodeList childNodes = element.getElementsByTagName(tag);
        Node childNode = childNodes.item(0);
        String result = getNodeText(childNode);
        return result;
    }

    /**
     * Returns the value of the first direct child of type TEXT_NODE only, so "<a>x<b/>y</a>"
     * yields "x" and CDATA sections are skipped. A null node, a node with no children, or a node
     * with no text child returns "".
     */
    private static String getNodeText(Node node) {
        if (node != null && node.hasChildNodes()) {
            for (Node child = node.getFirstChild(); child != null; child = child
                    .getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    String result = child.getNodeValue();
                    return result;
                }
            }
        }

        return "";
    }

    /**
     * This method is used to parse the XML and return Document object
     *
     * @param stringXML An XML in the form of String
     * @return Document object
     */
    public static Document parseXml(String stringXML) {
        Document xmlDoc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            try {
                // setFeature throws ParserConfigurationException when the processor does not know
                // the feature. The inner catch lets parsing go on without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // not every XML processor knows this feature; entity expansion stays disabled below
            }
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource inStream = new InputSource();
            StringReader reader = new StringReader(stringXML);
            inStream.setCharacterStream(reader);
            xmlDoc = db.parse(inStream);

        } catch (ParserConfigurationException e) {
            AppUtils.logError("ParserConfigurationException was thrown. The feature '" + "" + "' is probably not supported by your XML processor.");
            e.printStackTrace();
        } catch (SAXException e) {
            AppUtils.logError("A DOCTYPE was passed into the XML document");
            e.printStackTrace();
        } catch (IOException e) {
            AppUtils.logError("IOException occurred, XXE may still possible: " + e.getMessage());
            e.printStackTrace();

        }


        // Stays null when any of the three exceptions was caught above.
        return xmlDoc;
    }
}
