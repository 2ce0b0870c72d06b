package com.rsa.securidlib.android.tdp;

import com.rsa.securidlib.android.xml.XmlParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a transaction data payload: an XML document whose root holds one element per field, the
 * token's serial number among them as SerialNumber.
 */
public class TdpParser extends XmlParser {
    private final byte[] data;
    private boolean validating = true;
    /**
     * Maps element name to trimmed text. When a name repeats, its last value wins.
     */
    private final HashMap fields = new HashMap();

    public TdpParser(byte[] data) throws InvalidParameterException {
        if (data == null || data.length == 0) {
            throw new InvalidParameterException();
        }
        this.data = data;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * Only direct children of the root become fields. Deeper elements only add their text to the
     * enclosing child's value.
     */
    public void parse() throws InvalidParameterException, XmlParseException {
        parseXml(data);
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        // With validation off, a payload without SerialNumber is accepted and getSerialNumber
        // returns null.
        if (validating && getSerialNumber() == null) {
            throw new XmlParseException();
        }
    }

    public String getSerialNumber() {
        return (String) fields.get("SerialNumber");
    }

    /**
     * Returns the live map, not a copy, and a second parse adds to it.
     */
    public HashMap getFields() {
        return fields;
    }
}
