package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
* This class provides the functionality to import a token using the CT-KIP protocol.
*
* @see com.rsa.ctkip.client.ProvisioningListener
*/
public class TokenImporter 
{
	private CryptoProvider2 cryptoProvider;
	private ProvisioningListener callback;
	private Connection transport;
	private DeviceKeyProvider keyStore;
	private TokenContext deviceStore;
	private TokenValidator tokenStore;
	
	/**
	* A new TokenImporter instance.
	* 
	* @param cryptoProvider	A CryptoProvider2 instance in order to receive cryptographic functionality.
	* @param callback		Receives the server responses and the provisioning data.
	* @param transport		The Connection used to talk to the server.
	* @param keyStore		A DeviceKeyProvider used to initialize the crypto engine.
	* @param deviceStore	A TokenContext providing the version and form factor sent to the server.
	* @param tokenStore 	A TokenValidator the imported token is passed to.
	* 						
	* @throws InvalidParameterException		Occurs when any one of the parameters is null.
	* 		
	*/
	public TokenImporter(CryptoProvider2 cryptoProvider, ProvisioningListener callback,
						 Connection transport, 
						 DeviceKeyProvider keyStore,
						 TokenContext deviceStore,
						 TokenValidator tokenStore)
	throws InvalidParameterException
	{
	     if(cryptoProvider == null || callback == null || transport == null ||
	        keyStore == null || deviceStore == null || tokenStore == null)
	     {
	        throw (new InvalidParameterException());
	     }
	     this.cryptoProvider = cryptoProvider;
	     this.callback = callback;
	     this.transport = transport;
	     this.keyStore = keyStore;
	     this.deviceStore = deviceStore;	                                           
	     this.tokenStore = tokenStore;
	}
	
	/**
	 * Unescapes the five XML entities first, then escapes them again, so input that is already
	 * escaped is not double-escaped: "&amp;lt;" becomes "&lt;", then "<", then "&lt;".
	 */
	private String escapeXml(String xml)
	{
            String esc = xml;
            
            esc = esc . replaceAll("&lt;","<");  // in case has been escaped already
            esc = esc . replaceAll("&gt;",">");
            esc = esc . replaceAll("&quot;","\"");
            esc = esc . replaceAll("&apos;","\'");
            esc = esc . replaceAll("&amp;","&");
            
            // '&' must be escaped before the other characters, otherwise the '&' in the entities
            // just added would be escaped again.
            esc = esc . replace("&","&amp;"); // must do first before losing '&' chars
            esc = esc . replace("<","&lt;");
            esc = esc . replace(">","&gt;");
            esc = esc . replace("\"","&quot;");
            esc = esc . replace("\'","&apos;");
            return ( esc );
        }

	/**
	* Import a token using the provided activation parameters.
	*
	* @param authUrl				The URL of the CT-KIP service.
	*
	* @param activationCode		The activation code, sent as authorization data.
	*                           
	* @return com.rsa.securidlib.tokenstorage.EncryptedToken The imported token.
	* 		
	* @throws InvalidParameterException		Occurs when any one of the parameters is null or the
	*                                       crypto engine cannot be initialized.
	* @throws CTKIPException				General CTKIP exception, also thrown for an empty URL or
	*                                       activation code.
	* @throws DeviceIDInaccessibleException
     * @throws ExpiredTokenException
     * @throws InvalidDeviceBindingException
     * @throws TokenImportFailureException Thrown if the token data cannot be encrypted.
     * @throws UnsupportedTokenFormatException
     * 		
	*/
        public com.rsa.securidlib.tokenstorage.EncryptedToken importToken(String authUrl, String activationCode)
        throws CTKIPException, DeviceIDInaccessibleException,
               ExpiredTokenException, InvalidDeviceBindingException,
               InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException
        {
            // verify if the input parameters are valid or not
            if(authUrl == null || activationCode == null)
            {
                throw(new InvalidParameterException());
            }
            // verify the parameters are not invalid in general
            if (activationCode.length() == 0)
            {
                throw (new CtkipInvalidActivationCodeLengthException());
            }

            if (authUrl.length() == 0)
            {
                throw (new CtkipInvalidUrlLengthException());
            }

            // Device info and extensions are built from the TokenContext before the exchange and
            // sent as ProvisioningData and the request body.
            DeviceInfo2 deviceInfo = new DeviceInfo2(this, deviceStore);
            DeviceExtensions extensions =  new DeviceExtensions(this, deviceStore);
            SoapClient soapClient;

            try
            {
                soapClient = new SoapClient(transport, cryptoProvider, callback);
            }
            catch (InvalidCryptoException e)
            {
                // A crypto provider that SoapClient rejects is reported to the caller as a
                // parameter error.
                throw(new InvalidParameterException());
            }
            try
            {
                // Runs the whole two-round exchange. After it returns, the getters below read
                // values the engine stored during applyConfig.
                soapClient.activate(authUrl, escapeXml(activationCode), deviceInfo.toString(),
                                    extensions.toString());


                String nickname = soapClient.getNickname();
                if (nickname == null)
                {
                    nickname = "";
                }

                // set information into encrypted token
                String keyId = soapClient.getKeyId();
                int otpLength = soapClient.getOtpLength();
                int timeInterval = soapClient.getTimeInterval();
                int otpMode = soapClient.getOtpMode();
                int status = soapClient.getProvisioningStatus();
                String deviceSerialNumber = soapClient.getDeviceSerialNumber();
                if (deviceSerialNumber == null)
                {
                    deviceSerialNumber = "";
                }
                long tExpTime = 0;
                
                // getUserId returns the key expiry date. It is parsed as a GMT date at midnight,
                // and an expiry shorter than 10 characters leaves tExpTime at 0.
                String expString = soapClient.getUserId();
                // only the date part (yyyy-MM-dd) is used
                if(expString != null && expString.length() >= 10)
                {
                    expString = expString.substring(0,10);
                    TimeZone gmtTZ = TimeZone.getTimeZone("GMT-0");

                    DateFormat ds = new SimpleDateFormat("yyyy-MM-dd");
                    ds.setTimeZone(gmtTZ);
                
                    Date d = ds.parse(expString);
                    tExpTime = d.getTime();
                }
                
                // The raw secret is copied into a SecureBuffer and wiped right away, so only the
                // buffer holds the key after this point.
                byte[] secret = soapClient.getSecret(); // need to use and erase ASAP!
                               
                // The shared crypto engine has to be initialized with the device key provider
                // before an EncryptedToken can be built.
                CryptoEngine engine = CryptoEngine.getInstance();
                if(!engine.isInitialized())
                {
                    try
                    {
                        engine.initialize(keyStore);
                    }
                    catch(CryptoInitializationException e)
                    {
                        throw new InvalidParameterException();
                    }
                }
                SecureBuffer buf = new SecureBuffer(secret);
                SecureBuffer.wipe(secret);
                
                // The nickname is cut to its first 32 characters.
                if(nickname.length() > 32)
                    nickname = nickname.substring(0,32);

                EncryptedToken token = new EncryptedToken (buf, nickname, keyId,
                                               tExpTime, otpLength, timeInterval, otpMode,
                                               status, deviceSerialNumber);
                
                // The token is passed to the validator before it is returned; exceptions from the
                // validator reach the caller.
                tokenStore.validate(token);
                return token;

            }
            catch (EncryptFailException e)
            {
                throw(new TokenImportFailureException());
            }
            catch(ParseException e)
            {
                throw(new CTKIPException());
            }

        }
}
