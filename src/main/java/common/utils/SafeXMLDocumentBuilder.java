package common.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates DocumentBuilders that load no external entities and no DTDs. With validation, the
 * document is checked against the W3C schema {@code <xsdPrefix>/config/SNAP.xsd} (JAXP 1.2
 * schema source), the only external resource such a builder reads.
 */
public class SafeXMLDocumentBuilder {
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String SCHEMA_PATH = "/config/SNAP.xsd";

	/**
	 * @throws IllegalArgumentException if the parser does not support JAXP 1.2 schema validation
	 */
	public static DocumentBuilder createBuilder(boolean namespaceAware, String xsdPrefix, boolean validate)
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setExpandEntityReferences(false);
		factory.setXIncludeAware(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		if (validate) {
			factory.setValidating(true);
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.setAttribute(JAXP_SCHEMA_SOURCE, xsdPrefix + SCHEMA_PATH);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "http,https");
		} else {
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		return factory.newDocumentBuilder();
	}
}
