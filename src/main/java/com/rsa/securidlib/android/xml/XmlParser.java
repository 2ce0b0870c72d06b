/*
 * Parses an XML byte array into a DOM Document kept in the document field, then answers lookups
 * against it by tag name. parseXml must run first: until then the lookups that check document
 * return null, and listAttributes needs it. The encoding field starts as UTF-8, may be set by the
 * constructor and is overwritten by an encoding= declaration found in the first 128 bytes.
 * getDeviceId returns that encoding, and collectLeaves re-encodes leaf text with it.
 * listAttributes walks selected subtrees recursively into Attribute2 objects keyed by dotted
 * element paths.
 */
package com.rsa.securidlib.android.xml;

import com.rsa.ctkip.client.XmlReader;
import com.rsa.securidlib.device.DeviceInfoProvider;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.Attribute2;
import com.rsa.securidlib.sdtid.AttributeSource;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParser implements XmlReader, DeviceInfoProvider, AttributeSource {
	
	protected Document document = null;
	protected String encoding = "UTF-8";
	
	public XmlParser() {
	}
	
	/**
	 * A null or empty name keeps the UTF-8 default.
	 */
	public XmlParser(String encoding) {
		if (encoding != null && !encoding.equals("")) {
			this.encoding = encoding;
		}
	}
	
	/**
	 * For each non-null selector tag, leaves are collected from the first matching element only,
	 * or from every match when isEnrollmentSelector is true. That flag also makes collectLeaves
	 * keep elements whose names end in MAC. Results from all selectors build up in one Vector in
	 * selector order. A tag with no match adds nothing, and a null name fails in collectLeaves
	 * only once some tag matches.
	 */
	@Override
	public Vector listAttributes(String name, String[] selectors,
			boolean isEnrollmentSelector) throws InvalidParameterException {

		if (selectors == null) {
			throw new InvalidParameterException();
		}

		int len = selectors.length;

		Vector attributes = new Vector();
		
		for (int i = 0; i < len; i++) {
			String selector = selectors[i];
			
			if (selector == null) {
				continue;
			}
			
			NodeList nodes = document.getElementsByTagName(selector);
			
			int length = nodes.getLength();

			if (length > 0) {
				if (!isEnrollmentSelector) {
					Node node = nodes.item(0);
					collectLeaves(name, node, isEnrollmentSelector, attributes);

				} else {
					for (int j = 0; j < length; j++) {
						Node node = nodes.item(j);
						collectLeaves(name, node, isEnrollmentSelector,
								attributes);
					}
				}
			}

		}
		
		return attributes;
	}
	
	/**
	 * Joins only the direct text children of the occurrence-th element with this tag, so text
	 * inside nested elements is skipped. An element with no children gives null, and one with only
	 * element children gives an empty string.
	 */
	@Override
	public String getDeviceInfo(String name, int occurrence) {
		
		String info = null;

		if (document != null) {
			Element element = getElement(name, occurrence);
			
			if (element != null) {
				NodeList nodeList = element.getChildNodes();
				
				StringBuffer strBuffer = null;

				if (nodeList.getLength() > 0) {
					strBuffer = new StringBuffer();
					int nodeLen = nodeList.getLength();

					for (int i = 0; i < nodeLen; i++) {
						Node node = nodeList.item(i);
						if (Node.TEXT_NODE == node.getNodeType()) {
							
							strBuffer.append(node.getNodeValue());
						}
					}
					
					info = strBuffer.toString();
				}
			}
		}

		return info;
	}
	
	/**
	 * Returns the value of the first entry in the first matching element's attribute map, or null.
	 * A DOM NamedNodeMap has no guaranteed order, so with several attributes the one returned
	 * depends on the parser.
	 */
	@Override
	public String lookupValue(String path) {

		String term = path;
		
		if (this.document != null) {
			
			Element target = getElement(term, 0);
			
			if (target != null) {
				NamedNodeMap map = target.getAttributes();
				if (map != null && map.getLength() > 0) {
					Node attributeNode = map.item(0);

					if (attributeNode != null) {
						return attributeNode.getNodeValue();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the current encoding name, which collectLeaves uses as a charset name.
	 */
	@Override
	public String getDeviceId() {
		return encoding;
	}

	/**
	 * Recurses through element nodes, adding each non-leaf element's tag to the dotted path. An
	 * element whose only child is a text node becomes Attribute2(path, tag, text). For example,
	 * name "" and <a><b>x</b></a> give path "a" and attribute ("a", "b", "x"). Non-element nodes,
	 * such as whitespace text between elements, are skipped. An element with no children fails the
	 * single-child test before first is read, so it recurses over nothing.
	 */
	private void collectLeaves(String name, Node n,
			boolean isEnrollmentSelector, Vector attributes)
			throws InvalidParameterException {
		if (name == null || n == null) {
			throw new InvalidParameterException();
		}

		String attrPath = name;

		if (n.getNodeType() == Node.ELEMENT_NODE) {
			String nodeName = n.getNodeName();

			// The MAC element and its whole subtree are left out unless collecting for enrollment.
			if (nodeName.endsWith("MAC") && !isEnrollmentSelector) {
				return;
			}

			NodeList nodeList = n.getChildNodes();
			int nodeListLen = nodeList.getLength();
			Node first = nodeList.item(0);

			if (nodeListLen == 1 && first.getNodeType() == Node.TEXT_NODE) {

				String prefix = attrPath;

				String strValue = first.getNodeValue();

				String deviceId = getDeviceId();
				try {
					// Encodes and decodes the text with the same charset; an unknown charset name
					// leaves the text as parsed.
					byte[] byteValue = strValue.getBytes(deviceId);

					strValue = new String(byteValue, deviceId);
				} catch (UnsupportedEncodingException exc) {
					// ... use unconverted string
				}

				Attribute2 attribute = new Attribute2(prefix, n
						.getNodeName(), strValue);

				attributes.add(attribute);

			} else {

				if (attrPath.length() > 0) {
					attrPath += ("." + n.getNodeName());
				} else {
					attrPath = n.getNodeName();
				}

				for (int i = 0; i < nodeListLen; i++) {
					Node child = nodeList.item(i);

					collectLeaves(attrPath, child, isEnrollmentSelector,
							attributes);
				}
			}
		}
	}
	
	/**
	 * Decodes up to the first 128 bytes with the platform default charset and looks for the first
	 * encoding=. The character right after it is taken as the delimiter, and the value runs to
	 * that character's next occurrence, so encoding="ISO-8859-1" sets ISO-8859-1. With no
	 * encoding= present, the previous value stays. If no second delimiter follows within those
	 * bytes, indexOf gives -1 and substring throws StringIndexOutOfBoundsException, which parseXml
	 * does not catch.
	 */
	private void detectEncoding(byte[] xmlData) {
		if (xmlData == null) {
			return;
		}
		
		String test = new String(xmlData, 0, Math.min(xmlData.length, 128));

		int start = test.indexOf("encoding=");
		if (start >= 0) {
			// the character after "encoding=" is the quote that closes the value
			String quote = test.substring(start + 9, start + 9 + 1);
			String rest = test.substring(start + 9 + 1);
			
			String terminator = rest.substring(0, rest.indexOf(quote));

			this.encoding = terminator;
		}
	}

	@Override
	public void parseXml(byte[] xmlData) throws InvalidParameterException, XmlParseException {
		if (xmlData == null || xmlData.length == 0) {
			throw new InvalidParameterException();
		}
		
		detectEncoding(xmlData);

		ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlData);
		
		InputSource inputSource = new InputSource(inputStream);

		// An encoding set on an InputSource over a byte stream is used by the parser to decode it.
		inputSource.setEncoding(this.encoding);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
			try {
				// keep the parser from loading external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// This is not tried if the first setFeature throws, since both calls share one
				// try.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException exc) {
				// feature not supported by this parser
			}
			DocumentBuilder builder;

			builder = factory.newDocumentBuilder();
			this.document = builder.parse(inputSource);
			
		} catch (Exception exc) {
			// Any failure, including parse errors and I/O or builder configuration problems,
			// becomes XmlParseException, and document keeps its previous value.
			throw new XmlParseException();
		}
	}

	/**
	 * Returns the occurrence-th element (zero-based, document order) with this tag, or null when
	 * there is no document, occurrence is negative or there are too few matches.
	 */
	private Element getElement(String term, int occurrence) {
		if (document != null && occurrence >= 0) {
			NodeList list = document.getElementsByTagName(term);
			if (list != null && occurrence < list.getLength()) {
				return (Element) list.item(occurrence);
			}
		}
		return null;
	}

	/**
	 * Returns the trimmed text of the first element with this tag when its only child is a text
	 * node, else null; <t> 123 </t> gives "123". Unlike collectLeaves, the text is not re-encoded.
	 */
	@Override
	public String getDeviceIdFor(String term) {
		String deviceId = null;
		
		if (document != null) {
			NodeList list = document.getElementsByTagName(term);
			
			if (list.getLength() > 0) {
				Node node = list.item(0);
				
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NodeList nodeList = node.getChildNodes();
					int nodeListLen = nodeList.getLength();
					Node first = nodeList.item(0);
					
					if (nodeListLen == 1 && first.getNodeType() == Node.TEXT_NODE) {
						deviceId = first.getNodeValue().trim();
					}
				}
			}
			
		}
		return deviceId;
	}
}
