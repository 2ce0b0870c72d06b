package com.rsa.securidlib.android.parser;

import com.rsa.ctkip.client.ProvisioningListener;
import com.rsa.securidlib.android.xml.XmlParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

/**
 * Reads token XML for an import: the .sdtid file, or the provisioning data a CT-KIP server sends.
 */
public class ImportParser extends XmlParser implements ProvisioningListener {
    public ImportParser() {
        super();
    }

    /**
     * The encoding goes to XmlParser, so the same bytes can be parsed again under another text
     * encoding.
     */
    public ImportParser(String encoding) {
        super(encoding);
    }

    @Override
    public void process(byte[] xml) throws InvalidParameterException, XmlParseException {
        parseXml(xml);
    }

    @Override
    public String findValue(String name, int occurrence) {
        return getDeviceInfo(name, occurrence);
    }
}
