/*
 * Runs the client side of a CT-KIP key provisioning exchange carried as XML strings:
 * buildClientHello produces the opening request, then processResponse turns a ServerHello into a
 * ClientNonce reply and afterwards checks the ServerFinished message. The state field records
 * progress, and every public getter and setter for token settings except getDerivedKey throws
 * CTKIPException until a ServerFinished has passed its MAC check. Element and attribute values are
 * found by plain string searches unless an XmlReader is set, in which case lookups go to it.
 * Encryption of the value sent in the ClientNonce is delegated to the CryptoProvider2 given at
 * construction.
 */
package com.rsa.ctkip.client;

import android.util.Base64;

import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.ctkip.protocol.util.CryptoUtil;
import com.rsa.ctkip.protocol.util.ProtocolConstants;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CtkipClient {

    /**
     * Values of state: 0 after a verified ServerFinished, -1 before any message, -2 after a
     * failure, 1 once ClientHello is built and 2 once a ClientNonce is produced.
     */
    private static final int PROTOCOL_FINISHED = 0;

    private static final int PROTOCOL_STATE_INIT = -1;

    private static final int PROTOCOL_FAILED = -2;

    private static final int PROTOCOL_ST_HELLO_RUN = 1;

    private static final int PROTOCOL_ST_NONCE_RUN = 2;

    /**
     * Values of errorCode, which starts at PROTOCOL_FAILED and is set to SUCCESS after each
     * completed step.
     */
    private static final int SUCCESS = 0;

    private static final int OTP_MODE_DEFAULT = 1;

    private static final int FAIL_PROTOCOL = -4;

    private static final int FAIL_MAC = -5;

    /**
     * Server public key taken from the ServerHello ds:Modulus and ds:Exponent elements; the raw
     * modulus bytes are also kept for key derivation in the ServerFinished step.
     */
    private BigNumber modulusKey;

    private BigNumber exponentKey;

    private byte[] exponent;

    private byte[] modulus;

    private XmlReader xmlParser;

    private byte[] keyId = null;

    private byte[]  derivedKey = null;

    private String  pendingMessage = null;

    private byte[]  tokenId = null;

    /**
     * Sixteen-byte buffer passed to the provider's initialize and encryptNonce and to key
     * derivation and MAC computation.
     */
    private byte[] key = new byte[16];

    /**
     * Replaced by the decoded ServerHello Nonce, so its length then follows the server's value
     * rather than 16.
     */
    private byte[] nonce = new byte[16];

    private String userId = null;

    private String serviceId = null;

    private byte[] mac = null;

    private String keyExpiryDate = null;
    private String otpFormat = null;

    private int otpMode = 0;
    private int timeInterval = 0;
    private int otpLength = 0;
    private int provisioningStatus = 30;

    /**
     * Cleared by buildClientHello; when true, processResponse also verifies a Mac element in the
     * ServerHello.
     */
    private boolean macRequired = false;
    private boolean pinRequired = true;
    private boolean addPin = true;

    private String nickname = null;
    private String deviceSerialNumber = null;

    private int errorCode = PROTOCOL_FAILED;
    private int state = PROTOCOL_STATE_INIT;

    private CryptoProvider2 cryptoProvider;

    /**
     * Refuses a provider whose isAvailable reports false, so an instance exists only with a
     * provider that reported itself available.
     */
    public CtkipClient(CryptoProvider2 provider)
        throws InvalidCryptoException {
        cryptoProvider = provider;
        if (!cryptoProvider.isAvailable()) {
            throw new InvalidCryptoException();
        }
    }

    /**
     * Returns the element name (including any namespace prefix) that ends
     * with the given tag, or null if the tag does not occur.
     */
    private String extractTagName(String elementTagToReturn, String messageStr) {
        String doc = messageStr;
        int ln;
        int start;

        ln = doc.indexOf(elementTagToReturn);
        if (-1 == ln) {
            return null;
        }

        // Walking back to the '<' keeps any prefix: for tag OTPFormat in "<ns:OTPFormat>" the
        // result is "ns:OTPFormat".
        start = doc.lastIndexOf('<', ln);

        return doc.substring(start + 1, elementTagToReturn.length() + ln);
    }

    /**
     * Returns an attribute value: without a parser it takes the text between the first two double
     * quotes after the first occurrence of elementId, so Status="Success" gives Success; null when
     * elementId does not occur.
     */
    private String extractValue(String elementId, String messageStr) {
        if (null != xmlParser){
            return xmlParser.lookupValue(elementId);
        }

        String doc = messageStr;
        int ln;
        int iIx1, iIx2;

        ln = doc.indexOf(elementId);
        if (-1 == ln)
        {
            return null;
        }

        iIx1 = doc.indexOf("\"", ln);
        iIx1++;
        iIx2 = doc.indexOf("\"", iIx1);

        return doc.substring(iIx1, iIx2);
    }

    /**
     * Converts the 1-based occurrence index used by findXmlElement to the 0-based index passed to
     * getDeviceInfo.
     */
    private String getXmlField(String name, int i) throws Exception {
        if (null == xmlParser){
            throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");
        }

        return xmlParser.getDeviceInfo(name, i - 1);
    }

    public int getProvisioningStatus() throws CTKIPException {
        if (state != PROTOCOL_FINISHED) {
            throw new CTKIPException();
        }

        return provisioningStatus;
    }

    public String getKeyExpiryDate() throws CTKIPException {
        if (state != 0) {
            throw new CTKIPException();
        }

        return keyExpiryDate;
    }

    /**
     * Processes the ServerHello or ServerFinished messages from the server.
     * This method validates the server response and extracts any necessary
     * information from the response to keep the protocol running between
     * the client and server.
     *
     * @param xmlMsg containing the ServerHello response (as part of the enrollment)
     * or ServerFinished response
     * @return null in the case of ServerFinished, this serves as a stop condition.
     * Otherwise, we return the ClientNonce message.
     *
     * @throws CTKIPException
     * @throws EncryptFailException
     */
    protected String processResponse(String xmlMsg)
        throws CTKIPException, EncryptFailException, InvalidParameterException {

        String response = null;
        String algorithm = ProtocolConstants.ALGORITHM;
        String value = "";
        byte byteArray[] = null;
        byte macValue[] = null;
        String protNs = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#";
        String xsiNs = "http://www.w3.org/2001/XMLSchema-instance";

        boolean same = true;

        String protVersion = null;
        String protSessionId = null;

        // A message naming neither ServerHello nor ServerFinished fails the run with
        // FAIL_PROTOCOL; ServerHello is tested first, so a message containing both words takes the
        // ServerHello path.
        if (xmlMsg.indexOf("ServerHello") < 0) {
            if (xmlMsg.indexOf("ServerFinished") < 0) {
                state = PROTOCOL_FAILED;
                errorCode = FAIL_PROTOCOL;
                throw new CTKIPException();
            }

            value = extractValue("Status", xmlMsg);
            // A string comparison: only a status that sorts before both "Continue" and "Success"
            // is rejected, so "Abort" throws while "Continue" and "Success" pass.
            if ((value.compareTo("Continue") < 0) && (value.compareTo("Success") < 0)) {
                throw new CTKIPException();
            }

            // Each lookup yields null when its element is missing, leaving that field null.
            mac = extractBytes("Mac", xmlMsg);
            tokenId = extractBytes("TokenID", xmlMsg);
            keyId = extractBytes("KeyID", xmlMsg);

            keyExpiryDate = findXmlValue("KeyExpiryDate", xmlMsg);
            serviceId = findXmlValue("ServiceID", xmlMsg);
            userId = findXmlValue("UserID", xmlMsg);

            // OTP settings may carry a namespace prefix, so the full element name is found first
            // and then used as the start tag to search for.
            String nodeName = extractTagName("OTPFormat", xmlMsg);
            otpFormat = findXmlValue(nodeName, xmlMsg);

            nodeName = extractTagName("OTPLength", xmlMsg);
            value = findXmlValue(nodeName, xmlMsg);
            if (value != null){
                otpLength = Integer.parseInt(value);
            }

            int i1, i2;
            nodeName = extractTagName("OTPMode", xmlMsg);
            value = findXmlValue(nodeName, xmlMsg);

            // The OTPMode content is scanned as text: for TimeInterval="60", i2 lands just past
            // the 12-character name and the '="' pair, and the digits up to the next quote give
            // timeInterval 60 with otpMode left unchanged; without TimeInterval, otpMode becomes
            // OTP_MODE_DEFAULT.
            i1 = value.indexOf("TimeInterval");

            if (-1 == i1){
                otpMode = OTP_MODE_DEFAULT;
            } else {
                // skip "TimeInterval" (12 chars) and the following '="'
                i2 = 12 + i1 + 2;
                i1 = value.indexOf("\"", i2);

                value = value.substring(i2, i1);
                timeInterval = Integer.parseInt(value);
            }

            mac = extractBytes("Mac", xmlMsg);

            // Both the derived key and the expected MAC come from key, the nonce and the server
            // modulus with length 16; computeMac is given key and the derived key.
            derivedKey = CtkipCrypto.deriveKey(key, nonce, modulus, 16, algorithm);
            macValue = CtkipCrypto.computeMac(key, derivedKey, 16, algorithm);

            // Only the first 16 bytes are compared; a missing or shorter Mac fails the check, and
            // setting i to 16 ends the loop at the first mismatch.
            boolean equal = (mac != null) && (mac.length >= 16);
            for (int i = 0; equal && i < 16; i ++) {
                if (macValue[i] != mac[i]) {
                    equal = false;
                    i = 16;
                }
            }
            // On mismatch the derived key is dropped, so getDerivedKey returns null, and the run
            // is marked failed with FAIL_MAC.
            if (!equal) {
                state = PROTOCOL_FAILED;
                errorCode = FAIL_MAC;
                derivedKey = null;
                throw new CTKIPException();
            }

            errorCode = SUCCESS;
            // Reaching PROTOCOL_FINISHED unlocks the getters and setters; the null return tells
            // the caller no further message is to be sent.
            state = PROTOCOL_FINISHED;

            return response;
        }

        value = extractValue("Status", xmlMsg);
        if ((value.compareTo("Continue") < 0) && (value.compareTo("Success") < 0)) {
            throw new CTKIPException();
        }

        // Version and SessionID are read as attribute values and echoed unchanged in the
        // ClientNonce.
        protVersion = extractValue("Version", xmlMsg);
        protSessionId = extractValue("SessionID", xmlMsg);

        exponent = extractBytes("ds:Exponent", xmlMsg);
        modulus = extractBytes("ds:Modulus", xmlMsg);

        modulusKey = new BigNumber(1, modulus);
        exponentKey = new BigNumber(1, exponent);

        // The server nonce replaces the 16-byte field and is later used in key derivation and in
        // the optional MAC check.
        byteArray = extractBytes("Nonce", xmlMsg);
        nonce = byteArray;

        String extensions = new String("");
        // This local string shadows the mac field, so checking a ServerHello MAC leaves the stored
        // ServerFinished MAC untouched.
        String mac = "";

        try {
            // The ServerHello must carry an Extensions element; its inner content is copied into
            // the reply, and its absence aborts with CTKIPException.
            extensions = findXmlElement(xmlMsg, "Extensions", 1);
        } catch (Exception e) {
            throw new CTKIPException();
        }

        if (macRequired) {
            try {
                mac = findXmlElement(xmlMsg, "Mac", 1);
            } catch (Exception e) {
                throw new CTKIPException();
            }

            // The Mac text is base64 decoded and its first 16 bytes must match computeKeyMac; a
            // missing or shorter value is rejected.
            byte[] tmpMac = CryptoUtil.decodeBase64(mac);

            macValue = CtkipCrypto.computeKeyMac(key, nonce,
                    derivedKey, 16, algorithm);

            same = (tmpMac != null) && (tmpMac.length >= 16);
            for (int i = 0; same && i < 16; i ++) {
                if (macValue[i] != tmpMac[i]) {
                    same = false;
                }
            }
            if (!same) {
                throw new CTKIPException();
            }
        }

        byte[] encryptedNonce = null;
        try {
            // initialize runs before encryptNonce; an initialization failure is reported as
            // EncryptFailException, while InvalidParameterException from encryptNonce propagates.
            cryptoProvider.initialize(key);
            encryptedNonce = cryptoProvider.encryptNonce(key, modulusKey, exponentKey);
        } catch (CryptoInitializationException e) {
            throw new EncryptFailException();
        }

        // The encrypted bytes go out URL-safe base64 encoded, followed by the server's Extensions
        // content rewrapped with an empty default namespace plus ds and xsi declarations.
        String protEncryptedNonce = wrapBase64Element("EncryptedNonce", "xmlns=\"\"", encryptedNonce);
        String protClientNonce =
            protEncryptedNonce + wrapXmlElement("Extensions",
                                                "xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
                                                extensions);

        // For a ServerHello with Version="1.0" and SessionID="abc", the reply opens as
        // <ClientNonce ... Version="1.0" SessionID="abc">.
        response = new String ("<" + "ClientNonce" + " xmlns=\"" + protNs + "\" xmlns:xsi=\"" + xsiNs + "\"" + " Version=\"" + protVersion + "\""
                + " SessionID=\"" + protSessionId + "\">" + protClientNonce + "</" +"ClientNonce" + ">");

        errorCode = SUCCESS;
        state = PROTOCOL_ST_NONCE_RUN;

        return response;
    }

    public void setAddPin(boolean addPin)
        throws CTKIPException {

        if (state == PROTOCOL_FINISHED){
            this.addPin = addPin;
        } else {
            throw new CTKIPException();
        }
    }

    /**
     * Returns null when the element is missing or cannot be located, otherwise the base64 decoding
     * of its text content.
     */
    protected byte[] extractBytes(String elementId, String messageStr) {
        byte[] ret         = null;
        String value = findXmlValue(elementId, messageStr);
        if (null != value){
            ret = CryptoUtil.decodeBase64(value);
        }

        return ret;
    }

    public int getOtpLength()
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED){
            throw new CTKIPException();
        }

        return otpLength;
    }

    public void setDeviceSerialNumber(String value)
        throws CTKIPException {

        if (state == PROTOCOL_FINISHED){
            deviceSerialNumber = value;
        } else {
            throw new CTKIPException();
        }
    }

    public int getTimeInterval()
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED){
            throw new CTKIPException();
        }

        return timeInterval;
    }

    public String getDeviceSerialNumber()
        throws CTKIPException {

        if (state == PROTOCOL_FINISHED){
            return deviceSerialNumber;
        }

        throw new CTKIPException();
    }

    public String getNickname()
        throws CTKIPException {

        if (state == PROTOCOL_FINISHED){
            return nickname;
        }

        throw new CTKIPException();
    }

    public String getKeyId()
        throws CTKIPException {

        if (state == PROTOCOL_FINISHED){
            // Turns the decoded KeyID bytes into text using the platform default charset.
            return new String(keyId);
        }

        throw new CTKIPException();
    }

    public void setNickname(String value)
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED) {
            throw new CTKIPException();
        }

        nickname = value;
    }

    /**
     * Builds a fixed ClientHello offering one key type, one encryption algorithm and one MAC
     * algorithm, appends the caller's extensions verbatim with null treated as empty, and moves
     * state to HELLO_RUN.
     */
    public String buildClientHello(String extensions)
    {
        String request = null;

        macRequired = false;

        String ret =
            "<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> ";

        if ((tokenId != null) && macRequired){
            ret += wrapBase64Element("TokenID", "xmlns=\"\"", tokenId);
        }

        ret +=
            "<SupportedKeyTypes xmlns=\"\"> " +
            "<Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> " +
            "</SupportedKeyTypes> " +
            "<SupportedEncryptionAlgorithms xmlns=\"\"> " +
            "<Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-1_5</Algorithm> " +
            "</SupportedEncryptionAlgorithms> " +
            "<SupportedMACAlgorithms xmlns=\"\"> " +
            "<Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</Algorithm> " +
            "</SupportedMACAlgorithms> ";

        if (extensions == null){
            extensions = "";
        }

        ret += extensions;

        ret += "</ClientHello> ";

        request = ret;

        errorCode = SUCCESS;
        state = PROTOCOL_ST_HELLO_RUN;

        return request;
    }

    /**
     * Same lookup as findXmlElement for the first occurrence, but any failure, such as a missing
     * element, yields null instead of an exception.
     */
    protected String findXmlValue(String name, String msg){
        String ret = null;

        try {
            ret = findXmlElement(msg, name, 1);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Without a parser, returns the raw text between the iIx-th start tag (1-based) and the next
     * matching end tag, so "Nonce" in <Nonce xmlns="">AbC=</Nonce> gives "AbC="; throws
     * Exception("ERR_FORMAT") when a tag or '>' is missing.
     */
    public String findXmlElement(String msg, String sElement, int iIx) throws Exception {
        String retStr = null;
        int ln = 0;
        String str;
        int i, iIx1, iIx2;

        String doc = msg;
        String xmsTag = sElement;

        i = 0;

        if (null != xmlParser){
            retStr = getXmlField(xmsTag, iIx);
        } else {
            String startTag = "<" + xmsTag;
            String endTag = "</" + xmsTag + ">";
            int slen = startTag.length();

            iIx1 = 0;
            ln = 0;

            // find the iIx-th start tag followed by a space or '>'
            while (i < iIx) {
                ln = doc.indexOf(startTag, iIx1);
                if (ln < 0) {
                    throw new Exception("ERR_FORMAT");
                }

                str = doc.substring(ln + slen, ln + slen + 1);
                // Requiring a space or '>' after the name keeps <Mac from matching <MacAlgorithm.
                if ((str.compareTo(" ") == 0) || (str.compareTo(">") == 0)) {
                    i ++;
                }

                iIx1 = ln + slen;
            }

            iIx2 = doc.indexOf(">", ln);
            if (iIx2 < 0) {
                throw new Exception("ERR_FORMAT");
            }
            iIx1 = iIx2;

            // The end tag is searched after the start tag's '>', so a nested element of the same
            // name ends the match at its first closing tag.
            ln = doc.indexOf(endTag, iIx1);
            if (ln < 0) {
                throw new Exception("ERR_FORMAT");
            }

            retStr = doc.substring(iIx1 + 1, ln);
        }

        return (retStr);
    }

    /**
     * Attributes follow a single space only when non-empty, so ("Tag", "", "x") gives
     * <Tag>x</Tag>; content is appended without escaping.
     */
    protected String wrapXmlElement(String xmlTag, String attrs, String content){
        StringBuffer sb = new StringBuffer("");

        sb.append("<");
        sb.append(xmlTag);
        if (attrs.length() != 0){
            sb.append(" ");
            sb.append(attrs);
        }
        sb.append(">");
        sb.append(content);
        sb.append("</");
        sb.append(xmlTag);
        sb.append(">");

        return sb.toString();
    }

    protected String wrapBase64Element(String xmlTag, String attrs, byte[] content){
        // Passes Android's Base64.URL_SAFE flag, which uses '-' and '_' in place of '+' and '/'.
        return wrapXmlElement(xmlTag, attrs, CryptoUtil.encodeBase64(content, Base64.URL_SAFE));
    }

    public void setProvisioningStatus(int status)
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED) {
            throw new CTKIPException();
        }

        provisioningStatus = status;
    }

    public void setPinRequired(boolean required)
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED) {
            throw new CTKIPException();
        }

        pinRequired = required;
    }

    /**
     * Not gated on state: null before any ServerFinished and after a failed MAC check.
     */
    public byte[] getDerivedKey(){
        return derivedKey;
    }

    public int getOtpMode()
        throws CTKIPException {

        if (state != PROTOCOL_FINISHED) {
            throw new CTKIPException();
        }

        return otpMode;
    }
}
