package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.ctkip.util.codec.Base64Codec;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

/**
 * Keeps the state of one CT-KIP exchange: the data sent in the first request, the ProvisioningData
 * and AuthData echoed from the last response, and the protocol engine that holds the results.
 */
public class MessageHandler
{
    private static final int PIN_UNINIT = -1;
    private static final int PIN_NOT_REQUIRED = 0;
    private static final int PIN_REQUIRED = 1;

    private static final int STATUS_ERROR = -2;
    private static final int STATUS_ALERT_AND_CONTINUE = 31;
    private static final int STATUS_DEFAULT = 32;
    private static final int STATUS_WARN_VERIFY_SERVER = 33;

    private String clientAuthData = null;
    private String provisioningData = null;
    private String requestBody = null;

    private String responseProvisioningData = null;
    private String responseAuthData = null;

    private CtkipClient core;

    // throws: InvalidCryptoException
    public MessageHandler(CryptoProvider2 cryptoEngine) 
    throws InvalidCryptoException
    {
        this.core = new CtkipClient(cryptoEngine);
    }

    /**
     * Returns the status that applyConfig stored in the engine through setProvisioningStatus.
     */
    public int getProvisioningStatus()
    throws CTKIPException
    {
        return (this.core.getProvisioningStatus());
    }

    public void setAuthData(String authData)
    {
        this.clientAuthData = authData;
    }

    /**
     * Returns the key the engine derived from the exchange, which is why a caller should use it
     * and wipe it promptly.
     */
    public byte[] getSecret()
    {
        return(this.core.getDerivedKey());
    }

    public String getKeyId()
    throws CTKIPException
    {
        return(this.core.getKeyId());
    }

    public void setRequestBody(String body)
    {
        this.requestBody = body;
    }

    public int getTimeInterval()
    throws CTKIPException
    {
    	return this.core.getTimeInterval();
    }
    
    /**
     * Returns the value applyConfig stored through setDeviceSerialNumber, taken from DeviceSerialNumber.
     */
    public String getDeviceSerialNumber()
    throws CTKIPException
    {
        return(this.core.getDeviceSerialNumber());
    }

    /**
     * Returns the value applyConfig stored through setNickname, taken from Nickname.
     */
    public String getNickname()
    throws CTKIPException
    {
        return(this.core.getNickname());
    }

    public int getOtpMode()
    throws CTKIPException
    {
        return(this.core.getOtpMode());
    }

    public String getUserId()
    throws CTKIPException
    {
        return(this.core.getKeyExpiryDate());
    }

    public void setProvisioningData(String data)
    {
        this.provisioningData = data;
    }

    // Reads the PIN settings, the nickname and the serial number from the
    // provisioning data of the last parsed response and stores the
    // resulting status. c, if set, receives the provisioning data.
    // throws: CtkipException
    public int applyConfig(ProvisioningListener c)
    throws CTKIPException
    {
        // Both PIN flags start as PIN_UNINIT so a missing or unreadable tag can be told apart from
        // an explicit 0.
        int pin_status = PIN_UNINIT;
        int ap_status = PIN_UNINIT;
        int status = STATUS_DEFAULT;

        // responseProvisioningData comes from parseResponse, so that must run first; if it has not
        // run, this field is still null and the call throws NullPointerException.
        if (this.responseProvisioningData.length() != 0)
        {
            byte[] xml = Base64Codec.decode(this.responseProvisioningData);

            // xml_str keeps the bytes as decoded; the tag lookups below read this string, not the
            // rewritten header.
            String xml_str = new String(xml);

            // Only a document with no "encoding" text anywhere gets a UTF-8 prolog, in place of
            // its existing prolog or in front of its root element.
            if (xml_str.indexOf("encoding") < 0)
            {
                // need to add an encoding value in the xml prolog.
                final String xml_header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                byte[] xml_header_bytes;

                try
                {
                    xml_header_bytes = xml_header.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    xml_header_bytes = xml_header.getBytes();
                }

                // If the document starts with a prolog, finds the end of it so the new header
                // replaces it; otherwise the header is put in front of the whole document.
                byte foo = 0;

                int bytes_start = xml_str.trim().startsWith("<?xml") ? -1 : 0;
                int i = 0;

                for (i = 0; bytes_start < 0 && i < xml.length; i++)
                {
                    foo = xml[i];

                    if (foo == '>')
                    {
                        bytes_start = i + 1;
                        break;
                    }
                }

                // If a prolog holds no '>', bytes_start stays -1 and the array comes out one byte
                // longer than the header plus the whole input, so the copy below throws.
                byte[] new_xml =
                    new byte[xml_header_bytes.length + xml.length - bytes_start];

                System.arraycopy(xml_header_bytes, 0, new_xml, 0, xml_header_bytes.length);

                System.arraycopy(xml, bytes_start, new_xml, xml_header_bytes.length,
                                 xml.length - bytes_start);

                xml = new_xml;
            }

            // The listener gets the rewritten bytes; anything it throws is swallowed so
            // provisioning goes on.
            if (c != null)
            {
                try
                {
                    c.process(xml);
                }
                catch (Exception e)
                 {}
            }

            // get PIN type information
            try
            {
                // Only the first character counts: '1' means a PIN is required, '0' that none is.
                // Any other value leaves pin_status unset.
                String pin_tag = this.core.findXmlElement(xml_str, "PinType", 1);

                if (pin_tag.length() != 0)
                {
                    if (pin_tag.charAt(0) == '1')
                    {
                        pin_status = PIN_REQUIRED;
                        this.core.setPinRequired(true);
                    }

                    if (pin_tag.charAt(0) == '0')
                    {
                        pin_status = PIN_NOT_REQUIRED;
                        this.core.setPinRequired(false);
                    }
                }
            }
            catch (Exception e)
            {
            }

                // get add PIN information
            try
            {
                // Same rule for AddPIN.
                String ap_tag = this.core.findXmlElement(xml_str, "AddPIN", 1);

                if (ap_tag.length() != 0 && ap_tag.charAt(0) == '1')
                {
                    ap_status = PIN_REQUIRED;
                    this.core.setAddPin(true);
                }

                if (ap_tag.length() != 0 && ap_tag.charAt(0) == '0')
                {
                    ap_status = PIN_NOT_REQUIRED;
                    this.core.setAddPin(false);
                }
            }
            catch (Exception e)
            {
            }

            // get nickname information
            try
            {
                // With a listener the nickname comes from the listener's findValue, not from
                // xml_str.
                if (c != null)
                {
                    String nickname = c.findValue("Nickname", 0);

                    this.core.setNickname(nickname);
                }
                else
                {
                    String nn_tag = this.core.findXmlElement(xml_str, "Nickname", 1);

                    // The != "" test compares references, so it is true for nearly every string;
                    // an empty nickname still ends up stored as "".
                    if (nn_tag != null && nn_tag.trim() != "")
                    {
                        this.core.setNickname(nn_tag.trim());
                    }
                    else
                    {
                        this.core.setNickname("");
                    }
                }
            }
            catch (Exception e)
            {
            }

            // get serial number of token
            try
            {
                String sn_tag = this.core.findXmlElement(xml_str, "DeviceSerialNumber",
                                                         1);

                if (sn_tag != null && sn_tag.trim() != "")
                {
                    this.core.setDeviceSerialNumber(sn_tag.trim());
                }
                else
                {
                    this.core.setDeviceSerialNumber("");
                }
            }
            catch (Exception e)
            {
            }

            // Status table: PinType missing with AddPIN 0 gives 31, with AddPIN 1 gives 33, with
            // both missing gives 32. PinType 1 always keeps 32. PinType 0 gives 33 unless AddPIN
            // is 0, which gives 31.
            if (pin_status == PIN_UNINIT)
            {
                switch (ap_status)
                {
                case PIN_UNINIT:
                    break;
                case PIN_NOT_REQUIRED:
                    status = STATUS_ALERT_AND_CONTINUE;
                    break;
                case PIN_REQUIRED:
                    status = STATUS_WARN_VERIFY_SERVER;
                    break;
                default:
                    status = STATUS_ERROR;
                }
            }
            else if (pin_status == PIN_REQUIRED)
            {
                // the default status is kept
            }
            else if (pin_status != PIN_NOT_REQUIRED)
            {
                status = STATUS_ERROR;
            }
            else
            {
                if (ap_status == PIN_UNINIT)
                {
                    status = STATUS_WARN_VERIFY_SERVER;
                }
                else
                {
                    switch (ap_status)
                    {
                    case PIN_NOT_REQUIRED:
                        status = STATUS_ALERT_AND_CONTINUE;
                        break;
                    case PIN_REQUIRED:
                        status = STATUS_WARN_VERIFY_SERVER;
                        break;
                    default:
                        status = STATUS_ERROR;
                    }
                }
            }
        }
        else
        {
            // An empty ProvisioningData in the response is reported as STATUS_ERROR, not thrown.
            status = STATUS_ERROR;
        }

        try
        {
            // The status is stored in the engine so getProvisioningStatus can read it back later;
            // any failure here is thrown as a plain CTKIPException.
            this.core.setProvisioningStatus(status);
        }
        catch (Exception e)
        {
            throw (new CTKIPException());
        }

        return(status);
    }

    // the string that is returned should be sent directly
    // ie: no urlencoding, no fancy character encoding, etc.
    public String buildRequest()
    {
        String ret = "";
        String temp = "";

        temp = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">";
        ret += temp;

        if (this.clientAuthData != null)
        {
            temp = core.wrapXmlElement("AuthData", "", this.clientAuthData);
            ret += temp;
        }
        else
        {
            temp = core.wrapXmlElement("AuthData", "", "");
            ret += temp;
        }

        if (this.provisioningData != null)
        {
            // Sent here as base64, while parseResponse echoes the server's value without
            // re-encoding.
            temp = core.wrapBase64Element("ProvisioningData", "", (this.provisioningData).getBytes());
            ret += temp;
        }
        else
        {
            temp = core.wrapXmlElement("ProvisioningData", "", "");
            ret += temp;
        }

        // The client hello goes inside Request, base64-encoded.
        temp = core.buildClientHello(this.requestBody);

        temp = core.wrapBase64Element("Request", "", temp.getBytes());
        ret += temp;

        ret += "</ClientRequest>";

        return (ret);
    }

    // builds a request from the input response.
    // returns null if there is no additional data to send.
    public String parseResponse(String responseMessage)
    throws CTKIPException, EncryptFailException, InvalidParameterException
    {
        // save the componenets that needs to be echoed
        this.responseProvisioningData = core.findXmlValue("ProvisioningData", responseMessage);
        this.responseAuthData = core.findXmlValue("AuthData", responseMessage);

        byte[] temp = core.extractBytes("Response", responseMessage);

        if (temp == null)
        {
            // A response with no Response element stops the exchange.
            throw (new CTKIPException());
        }

        String serverHello = new String(temp);

        String clientFinished = core.processResponse(serverHello);

        if (clientFinished == null)
        {
            return (null);
        }

        String ret = "";
        String shtemp = "";

        shtemp = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">";
        ret += shtemp;

        if (this.responseAuthData != null)
        {
            shtemp = core.wrapXmlElement("AuthData", "", this.responseAuthData);
            ret += shtemp;
        }
        else
        {
            shtemp = core.wrapXmlElement("AuthData", "", "");
            ret += shtemp;
        }

        if (this.responseProvisioningData != null)
        {
            shtemp = core.wrapXmlElement("ProvisioningData", "", this.responseProvisioningData);
            ret += shtemp;
        }
        else
        {
            shtemp = core.wrapXmlElement("ProvisioningData", "", "");
            ret += shtemp;
        }

        shtemp = core.wrapBase64Element("Request", "", clientFinished.getBytes());
        ret += shtemp;

        ret += "</ClientRequest>";

        return (ret);
    }

    // throws: CtkipException
    public int getOtpLength()
    throws CTKIPException
    {
        return (this.core.getOtpLength());
    }
}
