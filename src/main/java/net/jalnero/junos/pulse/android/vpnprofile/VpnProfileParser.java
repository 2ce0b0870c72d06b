/*
 * Parses an XML profile of VPN commands into a list of VpnCommand objects, using this class as the
 * SAX content handler. parseXml resets the list and drives the parse. startElement opens a fresh
 * text buffer for every tag and creates a command on each command tag, characters collects the
 * text, and endElement decodes five XML entities, trims the text and stores it in the matching
 * field of the current command. Key and certificate tags are turned into Base64 text, read from
 * files through readKeyMaterial or taken inline, and failures set a negative error code on the
 * command instead of stopping the parse. A command is validated only if no error code was set, and
 * it is added to the list either way.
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
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VpnProfileParser extends DefaultHandler {

    /**
     * Selectors passed to readKeyMaterial to say whether a private key or a certificate is
     * expected; they are only compared with each other, so their values just need to differ.
     */
    private static int              keyType = 1;
    private static int              certType = 2;

    /** List of VPN Commands */
    private List<VpnCommand>        commands;

    /** VPN command currently processed */
    private VpnCommand              currentCommand = null;

    /** Are we currently capturing text */
    private boolean                 capturing = false;

    /** Text of the element currently being captured */
    private StringBuffer            textBuffer = null;

    /**
     * Each entity is replaced by the character at the same index of XML_CHARACTERS, so the two
     * arrays must keep equal length and matching order.
     */
    static final String[] XML_ENTITIES = {
        "&amp;",
        "&lt;",
        "&gt;",
        "&quot;",
        "&apos;",
    };

    static final String[] XML_CHARACTERS = {
        "&",
        "<",
        ">",
        "\"",
        "'",
    };

    /**
     * Rewrites textBuffer in place, searching again from the start after every replacement until
     * that entity no longer occurs, so "a &lt;b&gt;" becomes "a <b>".
     */
    private void decodeEntities()
    {
        for (int i = 0; i < XML_ENTITIES.length; i++) {
            int pos = 0;

            while (pos != -1) {
                pos = textBuffer.indexOf(XML_ENTITIES[i], 0);

                if (pos != -1) {
                    int len = XML_ENTITIES[i].length();
                    textBuffer.replace(pos, pos + len, XML_CHARACTERS[i]);
                }
            }
        }
    }

    /** Return list of VPN commands that were parsed
     */
    public List<VpnCommand> getCommands()
    {
        return commands;
    }

    /**
     * SAX may deliver one element's text in several chunks, so chunks are appended; text is kept
     * only while capturing is on, from an opening tag until a closing tag is handled inside a
     * command.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (capturing) {
            textBuffer.append(ch, start, length);
        }
    }

    /** Stores the captured text in the field of the current command
     * that matches the closed element.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Closing tags outside any command are ignored and leave the buffer untouched; the root
        // commands tag is the only one that closes here without a log line.
        if (currentCommand == null)
        {
            if (!qName.equals("commands"))
            {
                Log.d("VpnProfile", "Got " + qName + " when params is null");
            }
            return;
        }

        capturing = false;
        // Entities are decoded before trimming, so "  x&amp;y " ends up as "x&y".
        decodeEntities();
        String text = textBuffer.toString();

        if (text != null)
        {
            text = text.trim();
        }

        // Because textBuffer is renewed on every opening tag, the text seen at a command close is
        // only what followed its last child, and it is not used.
        if (qName.equals("command"))
        {
            // Command is complete
            if (currentCommand.errorCode == 0)
            {
                currentCommand.validate();
            }
            // Commands with an error code are still added, so callers must check errorCode;
            // clearing currentCommand sends later stray closing tags into the null branch above.
            commands.add(currentCommand);
            currentCommand = null;
        }
        else if (qName.equals("commandName"))
        {
            currentCommand.commandName = text;
        }
        else if (qName.equals("connectionName"))
        {
            currentCommand.connectionName = text;
        }
        else if (qName.equals("url"))
        {
            currentCommand.url = text;
        }
        else if (qName.equals("username"))
        {
            currentCommand.username = text;
        }
        else if (qName.equals("realm"))
        {
            currentCommand.realm = text;
        }
        else if (qName.equals("role"))
        {
            currentCommand.role = text;
        }
        else if (qName.equals("aliasName"))
        {
            currentCommand.aliasName = text;
        }
        else if (qName.equals("makeDefault"))
        {
            // Only "true" or "yes", in any case, set the flag; any other value, including empty
            // text, leaves setAsDefault unchanged.
            if (text.equalsIgnoreCase("true") ||
                text.equalsIgnoreCase("yes"))
            {
                currentCommand.setAsDefault = true;
            }
        }
        else if (qName.equals("derKeyFile"))
        {
            // DER tags reject files holding a PEM key or certificate. Data is stored only if no
            // key was set yet by derKeyFile, pemKeyFile or base64Key, otherwise error -17. An
            // unreadable or rejected file gives -16, and a later tag can overwrite an earlier
            // error code.
            String b64data = readKeyMaterial(text, true, keyType);
            if (!TextUtils.isEmpty(b64data))
            {
                if (TextUtils.isEmpty(currentCommand.keyData))
                {
                    currentCommand.keyData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "private key already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error reading derKeyFile " + text);
                currentCommand.errorCode = -16;
            }
        }
        else if (qName.equals("derCertFile"))
        {
            // Same rules as derKeyFile, but filling certData, which pemCertFile and base64Cert
            // also fill.
            String b64data = readKeyMaterial(text, true, certType);

            if (!TextUtils.isEmpty(b64data))
            {
                if (TextUtils.isEmpty(currentCommand.certData))
                {
                    currentCommand.certData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "certificate already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error reading derCertFile " + text);
                currentCommand.errorCode = -16;
            }
        }
        else if (qName.equals("pemKeyFile"))
        {
            // readKeyMaterial returns the Base64 of the PEM private key block, or the Base64 of
            // the whole file when no PEM block is found.
            String b64data = readKeyMaterial(text, false, keyType);

            if (!TextUtils.isEmpty(b64data))
            {
                if (TextUtils.isEmpty(currentCommand.keyData))
                {
                    currentCommand.keyData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "private key already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error reading pemKeyFile " + text);
                currentCommand.errorCode = -16;
            }
        }
        else if (qName.equals("pemCertFile"))
        {
            String b64data = readKeyMaterial(text, false, certType);

            if (!TextUtils.isEmpty(b64data))
            {
                if (TextUtils.isEmpty(currentCommand.certData))
                {
                    currentCommand.certData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "certificate already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error reading pemCertFile " + text);
                currentCommand.errorCode = -16;
            }
        }
        else if (qName.equals("base64Key"))
        {
            // Whitespace is stripped so a value split over lines, such as "QUJD\n  RA==", becomes
            // "QUJDRA=="; that stripped text, not a re-encoding, is what keyData keeps.
            String b64data = text;
            b64data = b64data.replace(" ", "");
            b64data = b64data.replace("\t", "");
            b64data = b64data.replace("\r", "");
            b64data = b64data.replace("\n", "");

            // The decoded bytes only serve as a check; a null or empty result records error -15.
            byte[] binData = Base64.decode(b64data);

            if ((null != binData) && (binData.length > 0))
            {
                if (TextUtils.isEmpty(currentCommand.keyData))
                {
                    currentCommand.keyData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "private key already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error processing base64Key");
                currentCommand.errorCode = -15;
            }
        }
        else if (qName.equals("base64Cert"))
        {
            // Same handling as base64Key, feeding certData.
            String b64data = text;
            b64data = b64data.replace(" ", "");
            b64data = b64data.replace("\t", "");
            b64data = b64data.replace("\r", "");
            b64data = b64data.replace("\n", "");

            byte[] binData = Base64.decode(b64data);
            if ((null != binData) && (binData.length > 0))
            {
                if (TextUtils.isEmpty(currentCommand.certData))
                {
                    currentCommand.certData = b64data;
                }
                else
                {
                    Log.d("VpnProfile", "certificate already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error processing base64Cert");
                currentCommand.errorCode = -15;
            }
        }
        else if (qName.equals("passwordProtectedCertFile"))
        {
            // Only the path is stored, once CertUtil.isValidFilePath accepts it; the file is not
            // read here.
            if (CertUtil.isValidFilePath(text))
            {
                if (TextUtils.isEmpty(currentCommand.certPath))
                {
                    currentCommand.certPath = text;
                }
                else
                {
                    Log.d("VpnProfile", "passwordProtectedCertFile already seen");
                    currentCommand.errorCode = -17;
                }
            }
            else
            {
                Log.d("VpnProfile", "Error reading passwordProtectedCertFile " + text);
                currentCommand.errorCode = -16;
            }
        }
        else
        {
            // Unknown tags are logged and skipped, leaving the command as it was.
            Log.d("VpnProfile", "Ignoring unexpected field " + qName);
        }
    }

    /** Called when an XML tag opens.
     * Starts capturing text and begins a new command on a command tag.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // A new buffer on every opening tag gives each field fresh text, and any text of a parent
        // tag that comes before a child is dropped.
        textBuffer = new StringBuffer();
        capturing = true;
        if (qName.equals("command"))
        {
            // A command tag that opens before the previous one closed replaces it, and the
            // unfinished command is never added.
            currentCommand = new VpnCommand();
        }
    }


    /** Fetch key material from a file and return it Base64 encoded.
     */
    private String readKeyMaterial(String path, boolean binary, int expectedType)
    {
        // A null or empty path yields null, which endElement treats as a read failure.
        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        // check if argument is a PEM encoded file
        if (expectedType == keyType)
        {
            // For a key, a file holding a certificate PEM block is rejected first; a private key
            // PEM block is accepted only for PEM tags, where binary is false, and the bytes
            // CertUtil returns are encoded to Base64.
            byte[] cert = CertUtil.parsePEMFile(path, " CERTIFICATE-----");
            if ((null != cert)&&(cert.length>0))
            {
                Log.d("VpnProfile", "Expecting key but got a cert");
                return null;
            }

            byte[] key = CertUtil.parsePEMFile(path, " PRIVATE KEY-----");
            if ((null != key) && (key.length > 0))
            {
                if (binary)
                {
                    Log.d("VpnProfile", "Expecting DER but got a PEM");
                    return null;
                }

                String b64data = null;
                try
                {
                    b64data = Base64.encode(key);
                    return b64data;
                }
                catch (Exception e)
                {
                    Log.d("VpnProfile", "Base64 encode exception: " + e);
                    return null;
                }
            }
        }
        else if (expectedType == certType)
        {
            // Mirror of the key case: a private key block rejects the file, and a certificate
            // block is accepted only when binary is false.
            byte[] key = CertUtil.parsePEMFile(path, " PRIVATE KEY-----");
            if ((null != key)&&(key.length>0))
            {
                Log.d("VpnProfile", "Expecting cert but got a key");
                return null;
            }

            byte[] cert = CertUtil.parsePEMFile(path, " CERTIFICATE-----");
            if ((null != cert)&&(cert.length>0))
            {
                if (binary)
                {
                    Log.d("VpnProfile", "Expecting DER but got a PEM");
                    return null;
                }

                String b64data = null;
                try
                {
                    b64data = Base64.encode(cert);
                    return b64data;
                }
                catch (Exception e)
                {
                    Log.d("VpnProfile", "Base64 encode exception: " + e);
                    return null;
                }
            }
        }


        // Reached when no matching PEM block was found, for DER and PEM tags alike: the whole file
        // is encoded as is, so a pemKeyFile naming a raw file still yields data.
        File inputFile = new File(path);

        if (inputFile.isFile() && inputFile.exists())
        {
            FileInputStream source = null;
            String b64data = null;

            try
            {
                source = new FileInputStream(inputFile);
                // The buffer is sized from available() and filled by a single read call.
                int len = source.available();
                byte []data = new byte[len];

                source.read(data);
                b64data = Base64.encode(data);
                return b64data;
            }

            catch (Exception e)
            {
                // Errors while opening, reading or encoding fall through to the null return once
                // the stream is closed.
                Log.d("VpnProfile", "Base64 encode exception: " + e);
                // Intentionally fall thru'
            }
            finally
            {
                if (source != null)
                {
                    try {
                        source.close();
                    }
                    catch (Exception e)
                    {
                        Log.d("VpnProfile", "Error closing input stream");
                    }
                }
            }
        }
        return null;
    }

    /** Parse XML containing VPN commands
     *
     * @param xml - Data containing an XML file
     * @return - Returns true for success or false on failure
     */
    public boolean parseXml(String xml)
    {
        // Each call replaces the list, so commands from an earlier parse are dropped; on failure
        // the list keeps whatever was parsed before the error.
        commands = new Vector<VpnCommand>();

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespaces off, qName is the raw tag name that the handler methods compare
            // against.
            factory.setNamespaceAware(false);
            factory.setValidating(false);

            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            // External entities resolve to empty content
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(this);
            reader.parse(new InputSource(new StringReader(xml)));
            // True only means no exception escaped; problems with single commands are reported
            // through each command's errorCode.
            return true;
        }
        catch (Exception e)
        {
            Log.e("VpnProfile", "processXML exception: " + e);
        }
        return false;
    }

}
