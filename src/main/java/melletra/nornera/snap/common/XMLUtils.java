package melletra.nornera.snap.common;

import java.io.ByteArrayOutputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML utils class for common xml dom document processing
 *
 */
public class XMLUtils {

    /**
     * Gets the text of a node element
     *
     * @param node node element
     * @return text from the node element
     */
    public static String getText(Node node) {
        // Only direct text children are joined; CDATA and text inside child elements are left out,
        // so <a>x<b>y</b>z</a> gives "xz".
        StringBuffer sb = new StringBuffer();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Gets the node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute
     * @return retrieved node attribute
     */
    public static String getAttribute(Node node, String name,
            String defaultValue) {
        // The default is used only when the attribute is absent; an empty attribute value comes
        // back as "".
        return getAttribute(node, name).orElse(defaultValue);
    }

    public static Optional<String> getAttribute(Node node, String name) {
        // Needs an element node, since DOM gives null attributes for other node types.
        return Optional.ofNullable(node.getAttributes().getNamedItem(name)).map(Node::getNodeValue);
    }

    /**
     * Gets the integer node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute for parsing error
     * @return retrieved node int attribute
     */
    public static int getIntAttribute(Node node,
            String name,
            int defaultValue) {
        // An absent attribute parses the default's own text, so absence and bad text both yield
        // defaultValue; "12a" with default -1 gives -1.
        String attr = getAttribute(node, name, Integer.toString(defaultValue));
        int retval = defaultValue;
        try {
            retval = Integer.parseInt(attr);
        } catch (NumberFormatException e) {
        }

        return retval;
    }

    /**
     * Gets the long node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute for parsing error
     * @return retrieved node long attribute
     */
    public static long getLongAttribute(Node node,
            String name,
            long defaultValue) {
        String attr = getAttribute(node, name, Long.toString(defaultValue));
        long retval = defaultValue;
        try {
            retval = Long.parseLong(attr);
        } catch (NumberFormatException e) {
        }

        return retval;
    }

    /**
     * Gets the boolean node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute for parsing error
     * @return retrieved node boolean attribute
     */
    public static boolean getBooleanAttribute(Node node,
            String name,
            boolean defaultValue) {
        // Unlike the numeric getters, a malformed value gives false, not defaultValue; only a
        // missing attribute returns the default.
        String attr = getAttribute(node, name, Boolean.toString(defaultValue));
        return Boolean.parseBoolean(attr);
    }

    /**
     * Gets the float node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute for parsing error
     * @return retrieved node float attribute
     */
    public static float getFloatAttribute(Node node,
            String name,
            float defaultValue) {
        return getFloatAttribute(node, name).orElse(defaultValue);
    }

    public static Optional<Float> getFloatAttribute(Node node, String name) {
        // An unparsable value maps to null, which Optional.map turns into empty, so the caller's
        // default applies.
        return getAttribute(node, name).map(attr -> {
            try {
                return Float.parseFloat(attr);
            } catch (NumberFormatException ex) {
                return null;
            }
        });
    }

    /**
     * Gets the double node attribute value
     *
     * @param node node element
     * @param name attribute name
     * @param defaultValue default attribute for parsing error
     * @return retrieved node double attribute
     */
    public static double getDoubleAttribute(Node node,
            String name,
            double defaultValue) {
        // Accepts forms such as "1e3" and "NaN" as valid.
        String attr = getAttribute(node, name, Double.toString(defaultValue));
        double retval = defaultValue;
        try {
            retval = Double.parseDouble(attr);
        } catch (NumberFormatException e) {
        }

        return retval;
    }

    /**
     * Returns the document as a string representation
     *
     * @param document DOM document
     * @return string representation of the document
     */
    public static String toString(Document document) {
        // The cast selects the private Object overload rather than calling this method again.
        return toString((Object) document);
    }

    /**
     * Returns the node as a string representation
     *
     * @param node node element
     * @return string representation of the node element
     */
    public static String toString(Node node) {
        return toString((Object) node);
    }

    private static String toString(Object obj) {
        String docu = null;
        // Null or other types give an error text rather than an exception; transform failures also
        // come back as text.
        if (obj != null && ((obj instanceof Document) || (obj instanceof Node))) {
            try {
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();
                DOMSource source = (obj instanceof Document) ? new DOMSource((Document) obj) : new DOMSource((Node) obj);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StreamResult result = new StreamResult(baos);

                transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // Pretty print
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                transformer.transform(source, result);
                // A trailing newline is always added after the serialized XML.
                baos.write('\n');
                baos.close();

                docu = baos.toString("UTF-8");
            } catch (Exception ex) {
                docu = "ERROR: toString exception: " + ex;
            }
        } else {
            docu = "ERROR: Uknown object in toString : " + (obj == null ? obj : obj.getClass());
        }

        return docu;
    }

    /**
     * Formats millis to a date time value
     *
     * @param stamp millis
     * @return string representing the time on the following format
     * yyyy-MM-ddTHH:mm:ss.SSS+/-HH:mm
     */
    public static String millisToDateTime(long stamp, TimeZone tz) {
        // Z writes the offset as +HHmm, always the last four characters of the result.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // A null tz keeps the JVM default time zone.
        if (tz != null) {
            sdf.setTimeZone(tz);
        }
        StringBuffer sb = new StringBuffer();
        // Inserting at length - 2 turns an offset such as +0100 into +01:00.
        sdf.format(new Date(stamp),
                sb,
                new FieldPosition(0));
        // Convert +/-HHmm to +/-HH:mm
        sb.insert(sb.length() - 2, ':');
        return sb.toString();
    }

    /**
     * Parses a SNAP date time to millis
     *
     * @param dt date time of the following format
     * yyyy-MM-ddTHH:mm:ss.SSS+/-HH:mm
     * @return millis
     * @throws Exception if the date time value was on an invalid format
     */
    public static long dateTimeToMillis(String dt) throws Exception {
        // Takes the xsd:dateTime form; toGregorianCalendar reads a value without an offset in the
        // default time zone.
        DatatypeFactory dtf = DatatypeFactory.newInstance();
        XMLGregorianCalendar dtc = dtf.newXMLGregorianCalendar(dt);
        GregorianCalendar gc = dtc.toGregorianCalendar();
        return gc.getTimeInMillis();
    }

    /**
     * Parses a SNAP XML Schema Datatype (ISO 8601) duration to millis
     *
     * @param d XML Schema Datatype (ISO 8601) duration
     * @return millis
     * @throws Exception if the duration was on an invalid format
     */
    public static long durationToMillis(String d) throws Exception {
        DatatypeFactory dtf = DatatypeFactory.newInstance();
        Duration dur = dtf.newDuration(d);
        // Months and years vary in length, so they are measured from the current time; "P1M" gives
        // a different count from month to month.
        return dur.getTimeInMillis(new Date());
    }

    /**
     * Finds the first child element from the specified node
     *
     * @param node which's child element to be searched for
     * @return node first child element, or null if none
     */
    public static Node getFirstChildElement(Node node) {
        // Returns null when there is no element child, including when the node has no children at
        // all.
        node = node.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return node;
    }
}
