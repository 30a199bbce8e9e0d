/*
 * Converts license plate lists between DOM nodes and LicensePlateList objects. parseFromXML takes
 * each LicensePlateList element directly under a node, reads its ListID attribute and its Name,
 * IgnoreSeparators, Tolerance and LicensePlates children. toXML writes the same layout back and
 * leaves out fields that are null. The class has only static helpers and cannot be instantiated.
 */
package melletra.nornera.snap.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import melletra.nornera.snap.api.LicensePlateList;
import melletra.nornera.snap.api.SNAPException;

public class XMLLicensePlateList {

    private XMLLicensePlateList() {
    }

    /**
     * Only direct children are scanned; text, comments and other element names are skipped, so a
     * node without LicensePlateList children gives an empty list, and the first malformed list
     * aborts the whole parse with SNAPException.
     */
    public static List<LicensePlateList> parseFromXML(Node node) throws SNAPException {
        List<LicensePlateList> result = new ArrayList<>();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node licensePlateListNode = childNodes.item(i);
            if (licensePlateListNode.getNodeType() == Node.ELEMENT_NODE && "LicensePlateList".equals(licensePlateListNode.getNodeName())) {
                result.add(parseLicensePlateList(licensePlateListNode));
            }

        }
        return result;
    }

    private static LicensePlateList parseLicensePlateList(Node node) throws SNAPException {
        LicensePlateList licensePlateList = new LicensePlateList();
        // A missing ListID becomes an empty string, which fails Integer.parseInt and is reported
        // like a non-numeric value, so ListID is effectively required.
        String listIDAttr = XMLUtils.getAttribute(node, "ListID", "");
        try {
            licensePlateList.setID(Integer.parseInt(listIDAttr));
        } catch (NumberFormatException e) {
            throw new SNAPException(10, "invalid 'ListID' attribute: '" + listIDAttr + "'");
        }

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node current = nodes.item(i);
            // Child elements may come in any order; unknown names are ignored, and a repeated name
            // overwrites the earlier value.
            if (current.getNodeType() == Node.ELEMENT_NODE) {
                if ("Name".equals(current.getNodeName())) {
                    licensePlateList.setName(current.getTextContent());
                } else if ("IgnoreSeparators".equals(current.getNodeName())) {
                    // Boolean.parseBoolean never fails: any text other than true, in any letter
                    // case, gives false, so yes becomes false.
                    licensePlateList.setIgnoreSeparators(Boolean.parseBoolean(current.getTextContent()));
                } else if ("Tolerance".equals(current.getNodeName())) {
                    // Unlike IgnoreSeparators, a non-numeric Tolerance aborts parsing.
                    licensePlateList.setTolerance(getIntValue(current));
                } else if ("LicensePlates".equals(current.getNodeName())) {
                    licensePlateList.setLicensePlates(parseLicensePlates(current));
                }
            }
        }

        return licensePlateList;
    }

    /**
     * Integer.parseInt does not trim, so text with surrounding whitespace such as " 3 " fails and
     * is reported with the element name and the raw value.
     */
    private static Integer getIntValue(Node node) throws SNAPException {
        String value = node.getTextContent();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SNAPException(10, "invalid '" + node.getNodeName() + "' value: '" + value + "'");
        }

    }

    /**
     * Collects the text of each direct LicensePlate child in document order; an empty
     * LicensePlates element yields an empty list rather than null, and duplicates are kept.
     */
    private static List<String> parseLicensePlates(Node licensePlatesNode) {
        List<String> plates = new ArrayList<>();
        NodeList childNodes = licensePlatesNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node current = childNodes.item(i);
            if (current.getNodeType() == Node.ELEMENT_NODE
                    && "LicensePlate".equals(current.getNodeName())) {
                plates.add(current.getTextContent());
            }
        }
        return plates;
    }

    /**
     * Builds a detached LicensePlateList element that the caller must append itself; ListID is
     * written unconditionally and children follow in the order Name, IgnoreSeparators, Tolerance,
     * LicensePlates.
     */
    public static Node toXML(Document doc, LicensePlateList licensePlateList) {
        Element xmlLicensePlateList = doc.createElement("LicensePlateList");
        xmlLicensePlateList.setAttribute(
                "ListID",
                String.valueOf(licensePlateList.getID()));

        // Each optional field is written only when non-null, so parsing the output leaves those
        // fields unset.
        Optional.ofNullable(licensePlateList.getName())
                .ifPresent(name -> xmlLicensePlateList.appendChild(createTextNode(doc, "Name", name)));
        Optional.ofNullable(licensePlateList.getIgnoreSeparators())
                .ifPresent(ignore -> xmlLicensePlateList.appendChild(createTextNode(doc, "IgnoreSeparators", ignore.booleanValue())));
        Optional.ofNullable(licensePlateList.getTolerance())
                .ifPresent(tolerance -> xmlLicensePlateList.appendChild(createTextNode(doc, "Tolerance", tolerance.intValue())));
        // An empty plate list still produces an empty LicensePlates element, which parses back to
        // an empty list rather than null.
        Optional.ofNullable(licensePlateList.getLicensePlates())
                .ifPresent(plates -> {
                    Element xmlLicensePlates = doc.createElement("LicensePlates");
                    xmlLicensePlateList.appendChild(xmlLicensePlates);
                    for (String plate : licensePlateList.getLicensePlates()) {
                        xmlLicensePlates.appendChild(
                                createTextNode(doc, "LicensePlate", plate));
                    }
                });

        return xmlLicensePlateList;
    }

    /**
     * Creates one element holding the given text; the boolean and int overloads below write
     * String.valueOf, for example true or 5, which parseLicensePlateList reads back.
     */
    private static Element createTextNode(Document doc, String textNodeTagName, String textNodeContent) {
        Element element = doc.createElement(textNodeTagName);
        element.setTextContent(textNodeContent);
        return element;
    }

    private static Element createTextNode(Document doc, String textNodeTagName, boolean textNodeContent) {
        Element element = doc.createElement(textNodeTagName);
        element.setTextContent(String.valueOf(textNodeContent));
        return element;
    }

    private static Element createTextNode(Document doc, String textNodeTagName, int textNodeContent) {
        Element element = doc.createElement(textNodeTagName);
        element.setTextContent(String.valueOf(textNodeContent));
        return element;
    }
}
