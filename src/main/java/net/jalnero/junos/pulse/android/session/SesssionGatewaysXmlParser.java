/*
 * Parses an XML string describing gateways into a list of SDPGatewayProfile objects as soon as the
 * parser object is built. The constructor runs the whole parse, so callers read the success flag
 * and the list through the getters only after construction. Gateway elements are read only when
 * the raw text contains the application-policies marker; otherwise parsing still succeeds with an
 * empty list. Each sdp-gateway element yields one profile built from the text of four child
 * elements.
 */
package net.jalnero.junos.pulse.android.session;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.jalnero.junos.pulse.android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SesssionGatewaysXmlParser {
	
	private static final String TAG = "SesssionGatewaysXmlParser";
	
	/**
	 * Holds the result of processXmlData from the constructor; false for empty input or when any
	 * exception is thrown while reading the gateways.
	 */
	boolean mIsParsedSuccessfully = false;

	public SesssionGatewaysXmlParser(String xmlData) {
		mIsParsedSuccessfully = processXmlData(xmlData);

	}
	
	/**
	 * Stays null when the input is null or empty, because processXmlData returns before creating
	 * the Vector.
	 */
	List<SDPGatewayProfile> msdpGatewayProfileList = null;
	

	private Document createDocument(String xmlData) {
		Document xmlDocument = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// If the factory does not support this feature, the failure is only logged and the
		// document is still parsed without the restriction.
		try {
			// Reject DOCTYPE declarations so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "parser does not support disabling DOCTYPE: " + e.toString());
		}

		// Each parse failure is logged and leaves xmlDocument null, so callers get null instead of
		// an exception.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(xmlData));
			xmlDocument = builder.parse(source);
		} catch (ParserConfigurationException e) {
			// this parser configuration has a problem.
			Log.e(TAG, "parser configuration error: " + e.toString());
		} catch (SAXException e) {
			// this xml document has a problem with it (e.g. malformed)
			Log.d(TAG, "sax error parsing policy: " + e.toString());
		} catch (IOException e) {
			// IO exception while parsing this
			Log.d(TAG, "IO error parsing policy: " + e.toString());
		}

		if (xmlDocument == null) {
			return null;
		}
		return xmlDocument;
	}

	
    private boolean processXmlData(String xmlData) {
		
		if (TextUtils.isEmpty(xmlData)) {
			Log.d(TAG, "xmlData is empty... failed");
			return false;
		}
		Document document = createDocument(xmlData);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		msdpGatewayProfileList = new Vector<SDPGatewayProfile>();
		
		try {
			// The marker is matched against the raw string, not the parsed tree. With no marker,
			// the list stays empty and the method still returns true.
			if (xmlData.contains("sdp-application-policies")) {
				// getElementsByTagName matches at any depth, in document order. If createDocument
				// returned null, this call throws, and the catch below turns that into false.
				NodeList gatewayProfileNodeList = document
						.getElementsByTagName("sdp-gateway");
				if (gatewayProfileNodeList != null) {
					for (int i = 0; i < gatewayProfileNodeList.getLength(); i++) {
						Element activeUserProfileElement = (Element) gatewayProfileNodeList
								.item(i);
						SDPGatewayProfile SSOProfileObj = new SDPGatewayProfile();
						SSOProfileObj.setFriendlyName(getNodeValue(
								activeUserProfileElement, "friendly-name"));
						SSOProfileObj.setGatewayUri(getNodeValue(
								activeUserProfileElement, "gateway-uri"));
						SSOProfileObj.setVpnConnectionType(getNodeValue(
								activeUserProfileElement, "vpn-connection-type"));
						SSOProfileObj.setId(getNodeValue(
								activeUserProfileElement, "id"));
						msdpGatewayProfileList.add(SSOProfileObj);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG,
					"Exception while parsing gateway list profile attributes: ",
					e);
			return false;
		}
	
		return true;
	}
    	
    /**
     * Takes the first descendant element named key and returns the value of its first direct text
     * child. For example, an id element holding a comment followed by 42 yields "42". An element
     * with no such child, or no such element at all, yields an empty string.
     */
    protected String getNodeValue(Element element, String key) {
    	String retValue = "";
    	NodeList nl = element.getElementsByTagName(key);
    	Node n = nl.item(0);
    	if (n != null && n.hasChildNodes()) {
    		Node nValue = n.getFirstChild();
    		while (nValue != null) {
    			// Only TEXT_NODE children count, so CDATA sections and nested elements are
    			// skipped.
    			if (nValue.getNodeType() == Node.TEXT_NODE) {
    				retValue = nValue.getNodeValue();
    				break;
    			}
    			nValue = nValue.getNextSibling();
    		}
    	}
    	return retValue;
    }
	
	public List<SDPGatewayProfile>  getSDPGatewayProfileList() {
		return msdpGatewayProfileList;
	}
	
	public boolean isParsedSuccessfully() {
		return mIsParsedSuccessfully;
	}
}
