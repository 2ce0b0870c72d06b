/*
 * Parses an XML document of command elements into a list of VpnProfileParams, one per command,
 * through SAX callbacks on this handler. processXML creates the list and drives the parse.
 * startElement opens a new params object at each command and a new text buffer at every element,
 * characters fills the buffer, and endElement stores the trimmed text in the matching field. Key
 * and certificate values come either from files, read and Base64-encoded by processKeyOrCertFile,
 * or from inline Base64 text. Problems are recorded in errCode rather than thrown, and
 * verifyParams runs at the end of a command only when no such error was recorded.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jalnero.junos.pulse.android.util.Base64;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VpnProfileXMLHandler extends DefaultHandler
{

    /**
     * Tell processKeyOrCertFile which PEM type is wanted, so that a file of the other type is
     * rejected.
     */
    private static int FILE_TYPE_KEY=1;
    private static int FILE_TYPE_CERT=2;

    // Entities to detect and replace in the element text
    final static String[] characters = {
        "&amp;",
        "&lt;",
        "&gt;",
        "&quot;",
        "&apos;",
    };

    /**
     * Same length and order as characters; each entry replaces the entity at the same index.
     */
    final static String[] replacements = {
        "&",
        "<",
        ">",
        "\"",
        "'",
    };

    /**
     * True from an element's start until an end tag inside a command is processed; characters
     * buffers text only while it is set.
     */
    private boolean currentElement = false;
    /**
     * Holds only the text of the most recently started element, because every startElement
     * replaces it.
     */
    private StringBuffer currentValue = null;

    /**
     * Non-null only between a command start tag and its end tag; fields met outside a command are
     * dropped.
     */
    private VpnProfileParams params = null;
    private List<VpnProfileParams> commandList = null;

    /**
     * Null until processXML has run; afterwards it holds every command closed before the parse
     * ended, including ones with a non-zero errCode.
     */
    public List<VpnProfileParams> getVpnProfileCommandList() {
        return commandList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // With nested tags a parent's end tag sees only the last child's text; this does no harm
        // because the command end tag never reads the value.
        currentValue = new StringBuffer();
        currentElement = true;

        if (qName.equals("command")) {
            params = new VpnProfileParams();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // params is only set between the start and end of a "command" element
        if(params == null) {
            // The root commands end tag is expected here; any other tag outside a command is
            // logged and ignored.
            if(!qName.equals("commands")) {
                Log.d(TAG, "Got " + qName + " when params is null");
            }
            return;
        }

        currentElement = false;

        // Entity text still left in the buffer after the parser's own decoding is turned into
        // plain characters before the value is used.
        replaceSpecialChars();

        String val = currentValue.toString();
        if (val != null) {
            val = val.trim();
        }

        if (qName.equals("command")) {
            // A recorded error skips verifyParams, so such a command keeps commandId -1 and the
            // code from its last failing field; it is still added so the caller can report it.
            if (params.errCode == 0) {
                params.verifyParams();
            }

            commandList.add(params);
            params = null;
        }
        else if (qName.equals("commandName"))
            params.command = val;
        else if (qName.equals("connectionName"))
            params.connectionName = val;
        else if (qName.equals("url"))
            params.url = val;
        else if (qName.equals("username"))
            params.username = val;
        else if (qName.equals("realm"))
            params.realm = val;
        else if (qName.equals("role"))
            params.role = val;
        else if (qName.equals("aliasName"))
            params.aliasName = val;
        else if (qName.equals("makeDefault")) {
            // Only true or yes, in any case, set the flag; any other text, including empty, leaves
            // it false.
            if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) {
                params.makeDefault = true;
            }
        } else if (qName.equals("derKeyFile")) {

            // The DER tag passes expectDER true, so a PEM private key is rejected; a repeated key
            // element sets -17, and an unreadable or wrong-type file sets -16.
            String blob = processKeyOrCertFile(val, true, FILE_TYPE_KEY);

            if (TextUtils.isEmpty(blob) == false) {
                if (TextUtils.isEmpty(params.key)) {
                    params.key = blob;
                } else {
                    Log.d(TAG, "private key already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error reading derKeyFile " + val);
                params.errCode = -16;
            }
        } else if (qName.equals("derCertFile")) {

            String blob = processKeyOrCertFile(val, true, FILE_TYPE_CERT);

            if (TextUtils.isEmpty(blob) == false) {
                if (TextUtils.isEmpty(params.cert)) {
                    params.cert = blob;
                } else {
                    Log.d(TAG, "certificate already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error reading derCertFile " + val);
                params.errCode = -16;
            }
        } else if (qName.equals("pemKeyFile")) {

            // With expectDER false a PEM key is accepted, and a non-PEM file still falls through
            // to the raw read, so DER content under this tag is accepted too.
            String blob = processKeyOrCertFile(val, false, FILE_TYPE_KEY);

            if (TextUtils.isEmpty(blob) == false) {
                if (TextUtils.isEmpty(params.key)) {
                    params.key = blob;
                } else {
                    Log.d(TAG, "private key already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error reading pemKeyFile " + val);
                params.errCode = -16;
            }
        } else if (qName.equals("pemCertFile")) {

            String blob = processKeyOrCertFile(val, false, FILE_TYPE_CERT);

            if (TextUtils.isEmpty(blob) == false) {
                if (TextUtils.isEmpty(params.cert)) {
                    params.cert = blob;
                } else {
                    Log.d(TAG, "certificate already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error reading pemCertFile " + val);
                params.errCode = -16;
            }
        } else if (qName.equals("base64Key")) {
            String decodeString = val;
            // Whitespace is removed so that Base64 split over several lines still decodes. The
            // stripped text, not the decoded bytes, is stored, matching the Base64 form the file
            // branches produce; text that decodes to nothing sets -15.
            decodeString = decodeString.replace(" ", "");
            decodeString = decodeString.replace("\t", "");
            decodeString = decodeString.replace("\r", "");
            decodeString = decodeString.replace("\n", "");
            byte[] resultVal = Base64.decode(decodeString);
            if ( (resultVal != null) && (resultVal.length > 0)) {
                if (TextUtils.isEmpty(params.key)) {
                    params.key = decodeString;
                } else {
                    Log.d(TAG, "private key already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error processing base64Key");
                params.errCode = -15;
            }
        } else if (qName.equals("base64Cert")) {
            String decodeString = val;
            decodeString = decodeString.replace(" ", "");
            decodeString = decodeString.replace("\t", "");
            decodeString = decodeString.replace("\r", "");
            decodeString = decodeString.replace("\n", "");
            byte[] resultVal = Base64.decode(decodeString);
            if ( (resultVal != null) && (resultVal.length > 0)) {
                if (TextUtils.isEmpty(params.cert)) {
                    params.cert = decodeString;
                } else {
                    Log.d(TAG, "certificate already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error processing base64Cert");
                params.errCode = -15;
            }
        } else if (qName.equals("passwordProtectedCertFile")) {
            // Only the path is checked and stored; the file is not read here.
            if (CertUtil.isValidFilePath(val)) {
                if (TextUtils.isEmpty(params.passwordProtectedCertFile)) {
                    params.passwordProtectedCertFile = val;
                } else {
                    Log.d(TAG, "passwordProtectedCertFile already seen");
                    params.errCode = -17;
                }
            } else {
                Log.d(TAG, "Error reading passwordProtectedCertFile " + val);
                params.errCode = -16;
            }

        } else {
            Log.d(TAG, "Ignoring unexpected field " + qName);
        }
    }

    /**
     * Returns the key or certificate as a Base64 string, or null on any failure. PEM is tried
     * first: finding the other type rejects the file, and finding the wanted type encodes the
     * bytes parsePEMFile returns, unless expectDER forbids PEM. Otherwise the whole file is read
     * as raw DER. Example: a PEM certificate given as derCertFile returns null, but given as
     * pemCertFile returns its encoded bytes.
     */
    private String processKeyOrCertFile (String fileName, boolean expectDER, int fileType) {
        // An empty path yields null, which the caller records as -16.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        //First check if this is a proper PEM file
        if (fileType == FILE_TYPE_KEY) {

            //check if we got a cert instead
            byte[] resultVal = CertUtil.parsePEMFile(fileName, " CERTIFICATE-----");
            if ( (resultVal != null) && (resultVal.length > 0)) {
                Log.d(TAG, "Expecting key but got a cert");
                return null;
            }

            resultVal = CertUtil.parsePEMFile(fileName, " PRIVATE KEY-----");
            if ( (resultVal != null) && (resultVal.length > 0)) {
                if (expectDER) {
                    Log.d(TAG, "Expecting DER but got a PEM");
                    return null;
                } else {
                    try {
                        String encodedBlob = Base64.encode(resultVal);
                        return encodedBlob;
                    } catch (Exception e1) {
                        Log.d(TAG, "Base64 encode exception: " + e1);
                        return null;
                    }
                }
            }
        } else if (fileType == FILE_TYPE_CERT) {

            //check if we got a key instead
            byte[] resultVal = CertUtil.parsePEMFile(fileName, " PRIVATE KEY-----");
            if ( (resultVal != null) && (resultVal.length > 0)) {
                Log.d(TAG, "Expecting cert but got a key");
                return null;
            }

            resultVal = CertUtil.parsePEMFile(fileName, " CERTIFICATE-----");
            if ( (resultVal != null) && (resultVal.length > 0)) {
                if (expectDER) {
                    Log.d(TAG, "Expecting DER but got a PEM");
                    return null;
                } else {
                    try {
                        String encodedBlob = Base64.encode(resultVal);
                        return encodedBlob;
                    } catch (Exception e1) {
                        Log.d(TAG, "Base64 encode exception: " + e1);
                        return null;
                    }
                }
            }
        }

        //Not a PEM file, may be a DER file?
        File certFile = new File(fileName);
        FileInputStream fin = null;
        // Any existing regular file not recognised as PEM is accepted as DER without its content
        // being checked.
        if (certFile.isFile() && certFile.exists()) {
            try {
                fin = new FileInputStream(certFile);
                byte buf[]= new byte[fin.available()];
                fin.read(buf);
                String encodedBlob = Base64.encode(buf);
                return encodedBlob;
            } catch (Exception e1) {
                Log.d(TAG, "Base64 encode exception: " + e1);
                return null;
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception e2) {
                        Log.d(TAG, "Error closing input stream");
                    }
                }
            }
        }

        return null;
    }

    private void replaceSpecialChars()
    {
        // Each entity is replaced until none remains before the next one is tried, and each
        // replacement shortens the buffer, so the loop ends. Example: &amp;amp;gt; becomes
        // &amp;gt;, then &gt; on the &amp; pass, and > on the &gt; pass.
        for (int i=0; i < characters.length; i++)
        {
            // replace every occurrence of this entity
            int start = 0;
            while (start != -1)
            {
                // Searching from 0 each time means "&amp;lt;" becomes "&lt;" and then "<", since
                // "&amp;" is handled before "&lt;".
                start = currentValue.indexOf(characters[i], 0);
                if (start != -1)
                {
                    int end = start + characters[i].length();
                    currentValue.replace(start, end, replacements[i]);
                }
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException
    {
        // Text can arrive in several chunks per element, so it is appended rather than assigned.
        if (currentElement)
        {
            currentValue.append(ch, start, length);
        }
    }


    /**
     * Returns false only when parser setup or parsing throws, and commands closed before the
     * failure stay in the list. True does not mean every command is valid, so each errCode must
     * still be checked.
     */
    public boolean processXML(String xml) {

        // Initialize vector which keeps a list of all of the commands
        commandList = new Vector<VpnProfileParams>();

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness is off, so qName carries the tag name as written, which is why
            // endElement compares qName.
            spf.setNamespaceAware(false);
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities
            try {
                // Turning off external entities stops the parser from loading files or URLs named
                // in the document; if the parser lacks these features, parsing continues anyway.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.d(TAG, "External entity features not supported: " + e);
            }
            xr.setContentHandler(this);
            // Parsing is synchronous, so every callback has run by the time parse returns; the
            // callbacks share params and the text buffer, so one instance cannot serve two parses
            // at once.
            xr.parse(new InputSource(new StringReader(xml)));

        } catch (Exception e) {
            Log.e(TAG, "processXML exception: " + e);
            return false;
        }

        return true;
    }

    private static final String TAG  = "VpnProfile";
}
