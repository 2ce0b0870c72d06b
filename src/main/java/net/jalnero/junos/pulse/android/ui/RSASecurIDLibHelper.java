/*
 * Wraps a single AndroidSecurIDLib instance to list, look up, import, rename and delete software
 * tokens and to produce token codes. getInstance must be called first; it builds the one shared
 * helper, which keeps the first Context for resource strings and Toasts. Calls that fail return
 * null, false, an empty string or an empty list instead of throwing. Some lookups also show a
 * Toast through displayError, while imports, code generation, deletion and renaming only log the
 * failure. The nickname helpers build on getTokenList, getTokenMetadata and getTokenSNList, so one
 * lookup may walk the token list many times.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

/**
 * RSA SecurID Library Helper. This class is essentially a wrapper for the
 * AndroidSecurIDLib class.
 */
public class RSASecurIDLibHelper
{
    private final String TAG = RSASecurIDLibHelper.class.getName();
    /**
     * Formats dates as month/day/year in zero-offset GMT, so every device shows the same calendar
     * day for a given timestamp.
     */
    private DateFormat m_usersDateFormat;
    private Context m_context;
    private AndroidSecurIDLib m_lib;
    /**
     * Shared instance created lazily by getInstance and kept for the life of the process.
     */
    private static RSASecurIDLibHelper m_instance;

    /**
     * If AndroidSecurIDLib fails to open, the exception reaches getInstance before m_instance is
     * assigned, so the next getInstance call tries again.
     */
    private RSASecurIDLibHelper(Context ctx) throws SecurIDLibException
    {
        m_lib = new AndroidSecurIDLib(ctx);
        m_context = ctx;

        TimeZone tz = TimeZone.getTimeZone("GMT-0");
        m_usersDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        m_usersDateFormat.setTimeZone(tz);
    }

    /**
     * Only the first successful call uses its ctx; later calls return the existing helper and
     * ignore the argument.
     */
    public static RSASecurIDLibHelper getInstance(Context ctx) throws SecurIDLibException
    {
        if(m_instance == null)
        {
            m_instance = new RSASecurIDLibHelper(ctx);
        }
        return m_instance;
    }

    /**
     * Returns false if the library throws, for example when no token has that name; no Toast is
     * shown here, so the caller must report the failure.
     */
    public boolean deleteToken(String name)
    {
        boolean ret = true;

        Log.d(TAG, "calling deleteToken");
        try
        {
            m_lib.deleteToken(name);
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "deleteToken exception - ", e);
            e.printStackTrace();
            ret = false;
        }
        Log.d(TAG, "exiting deleteToken");
        return ret;
    }

	
    /**
     * Returns an empty string when the library cannot read the device ID, after showing a Toast
     * that matches the exception type.
     */
    String getDeviceID()
    {
        String ret = "";

        Log.d(TAG, "calling getDeviceID");
        try
        {
            ret = m_lib.getDeviceId();
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "getDeviceID exception - ", e);
            e.printStackTrace();
            displayError(e);
        }
        Log.d(TAG, "exiting getDeviceID");
        return ret;
    }
    
    
    /**
     * Has no catch, so any unchecked exception from the library reaches the caller.
     */
    String getLibaryInfo()
    {
    	String ret = m_lib.getLibraryInfo();
    	return ret;
    }


    /**
     * Asks the library for the next code in the token's sequence, whereas getTokenCode asks for
     * the current one; returns null on failure without a Toast.
     */
    public Otp getNextTokenCode(String name, String pin)
    {
        Otp ret = null;

        Log.d(TAG, "calling getNextTokenCode");
        try
        {
            // A null PIN becomes an empty PIN, so tokens without a PIN can be used by passing
            // null.
            if(pin == null)
            {
                Log.d(TAG, "empty pin");
                pin = "";
            }
            // getBytes() uses the platform default charset, so PIN bytes depend on that encoding.
            ret = m_lib.getNextOtp(name, pin.getBytes());
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "getNextTokenCode exception - ", e);
            e.printStackTrace();
        }
        Log.d(TAG, "exiting getNextTokenCode");
        return ret;
    }

    
    /**
     * Returns the current code for the token named by serial number or nickname, as the library
     * resolves it, or null if the library throws.
     */
    public Otp getTokenCode(String name, String pin)
    {
        Otp ret = null;

        Log.d(TAG, "calling getTokenCode");
        try
        {
            if(pin == null)
            {
                Log.d(TAG, "empty pin");
                pin = "";
            }
            ret = m_lib.getOtp(name, pin.getBytes());
        }
        catch(SecurIDLibException e1)
        {
            Log.e(TAG, "getTokenCode exception - ", e1);
            e1.printStackTrace();
        }
        Log.d(TAG, "exiting getTokenCode");
        return ret;
    }


    /**
     * Searches the token list in order and returns the first token whose nickname or serial number
     * equals name, so one method serves both kinds of key; returns null when nothing matches or
     * the list is null.
     */
    public TokenMetadata getTokenMetadata(String name)
    {
        TokenMetadata ret = null;

        Log.d(TAG, "calling getTokenMetadata");
        try
        {
            @SuppressWarnings("rawtypes")
			Enumeration tokens = m_lib.getTokenList();

            if(tokens != null)
            {
                while(tokens.hasMoreElements())
                {
                    TokenMetadata metadata = (TokenMetadata) tokens.nextElement();

                    //search for token metadata by nickname or serial numnber
                    if(metadata.getNickname().equals(name) || metadata.getSerialNumber().equals(name))
                    {
                        ret = metadata;
                        break;
                    }
                }
                if(ret != null)
                {
                    //serial number
                    String sn = ret.getSerialNumber();
                    //expiration data
                    long tToken = ret.getExpirationDate();
                    Date tokenExpDate = new Date(tToken);
                    String tokenExpirationDate = m_usersDateFormat.format(tokenExpDate);
                    int intervalType = ret.getInterval();
                    int length = ret.getLength();
                    int type = ret.getType();
                    String nickname = ret.getNickname();
                }
                else
                    Log.d(TAG, "Metadata not found for " + name);
            }
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "getTokenMetadata exception - ", e);
            e.printStackTrace();
            displayError(e);
        }
        Log.d(TAG, "exiting getTokenMetadata");
        return ret;
    }


    /**
     * Get a default token nickname for display. If token has a nickname, return the nickname, otherwise return
     * token's serial number.
     * @param tokenSN token's serial number
     * @return String token nickname
     */
    public String getTokenNickname(String tokenSN)
    {
        String nickname = tokenSN;

        Log.d(TAG, "calling getTokenNickname");
        // getTokenMetadata also matches by nickname, so passing a nickname here returns that same
        // nickname.
        TokenMetadata metadata = getTokenMetadata(tokenSN);
        // A token with an empty nickname falls back to the serial number passed in.
        if((metadata != null) && !TextUtils.isEmpty(metadata.getNickname()))
        {
            nickname = metadata.getNickname();
        }
        Log.d(TAG, "exiting getTokenNickname");
        return nickname;
    }


    /**
     * Builds one display label per token in list order; a failure shows a Toast and returns
     * whatever was collected before the exception.
     */
    public ArrayList<String> getTokenNicknameList()
    {
    	Log.d(TAG, "calling getTokenNicknameList");
        ArrayList<String> ret = new ArrayList<String>();

        try
        {
            TokenMetadata metadata = null;
            @SuppressWarnings("rawtypes")
			Enumeration tokens = m_lib.getTokenList();

            if(tokens != null)
            {
                while(tokens.hasMoreElements())
                {
                    metadata = (TokenMetadata) tokens.nextElement();
                    String nickname = metadata.getNickname();
                    // An empty nickname is replaced by the serial number, so each entry has a
                    // visible label.
                    if(nickname.equals(""))
                    {
                        nickname = metadata.getSerialNumber();
                    }
                    ret.add(nickname);
                }
            }
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "getTokenNicknameList exception - ", e);
            e.printStackTrace();
            displayError(e);
        }
        Log.d(TAG, "exiting getTokenNicknameList");
        return ret;
    }


    /**
     * Walks every serial number and loads its metadata, which rescans the whole token list for
     * each serial; returns null if no token has this nickname.
     */
    public String getTokenNumberFromNickname(String nickname)
    {
        String serialNumber = null;
        ArrayList<String> nicknameList = getTokenSNList();
        for(String name : nicknameList)
        {
            TokenMetadata metadata = getTokenMetadata(name);
            if((metadata != null) && !TextUtils.isEmpty(metadata.getNickname()))
            {
                // The match is exact and case-sensitive, unlike the case-insensitive duplicate
                // check in isNicknameOK.
                if(nickname.equals(metadata.getNickname()))
                {
                    serialNumber = name;
                    break;
                }
            }
        }
        return serialNumber;
    }


    /**
     * Returns serial numbers in the library's list order; a Toast is shown and a partial list
     * returned if the library throws.
     */
    public ArrayList<String> getTokenSNList()
    {
    	Log.d(TAG, "calling getTokenSNList");
        ArrayList<String> ret = new ArrayList<String>();

        try
        {
            TokenMetadata metadata = null;
            @SuppressWarnings("rawtypes")
			Enumeration tokens = m_lib.getTokenList();

            if(tokens != null)
            {
                while(tokens.hasMoreElements())
                {
                    metadata = (TokenMetadata) tokens.nextElement();
                    ret.add(metadata.getSerialNumber());
                }
            }
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "getTokenSNList exception - ", e);
            e.printStackTrace();
            displayError(e);
        }
        Log.d(TAG, "exiting getTokenSNList");
        return ret;
    }


    /**
     * Returns the library's result for the imported token, or null on failure; a null passcode is
     * sent as empty bytes.
     */
    public String importTokenFromCTF(String file, String passcode)
    {
        String ret = null;

        Log.d(TAG, "calling importTokenFromCTF");
        try
        {
            if(passcode == null)
            {
                Log.d(TAG, "empty password");
                passcode = "";
            }
            ret = m_lib.importTokenFromCtf(file, passcode.getBytes());
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "importTokenFromCTF exception - ", e);
            e.printStackTrace();
        }
        Log.d(TAG, "exiting importTokenFromCTF");
        return ret;
    }

	
    /**
     * Imports a token from a CTKIP server using the given activation code; clearDeviceBinding is
     * passed to the library unchanged, and failures return null with no Toast.
     */
    public String importTokenFromCTKIP(String url, String code, boolean clearDeviceBinding)
    {
        String ret = null;

        Log.d(TAG, "calling importTokenFromCTKIP");
        try
        {
            ret = m_lib.importTokenFromCtkip(url, code, clearDeviceBinding);
        }
        catch(SecurIDLibException  e)
        {
            Log.e(TAG, "importTokenFromCTKIP exception - ", e);
            e.printStackTrace();
        }
        Log.d(TAG, "exiting importTokenFromCTKIP");
        return ret;
    }

    
    /**
     * Same pattern as importTokenFromCTF: null password becomes empty bytes, and failure returns
     * null.
     */
    public String importTokenFromFile(String file, String password)
    {
        String ret = null;

        Log.d(TAG, "calling importTokenFromFile");
        try
        {
            if(password == null)
            {
                Log.d(TAG, "empty password");
                password = "";
            }
            ret = m_lib.importTokenFromFile(file, password.getBytes());
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "importTokenFromFile exception - ", e);
            e.printStackTrace();
        }
        Log.d(TAG, "exiting importTokenFromFile");
        return ret;
    }

    
    /**
     * Checks a proposed nickname in three steps: emptiness, which depends on require_name; a
     * maximum length of 32; and a case-insensitive clash with an existing nickname.
     */
    public boolean isNicknameOK(String nickname, boolean require_name)
    {
    	boolean ret = true;
    	
    	Log.d(TAG, "calling isNicknameOK");
        if(TextUtils.isEmpty(nickname))
        {
            if(!require_name)
            {
                Log.d(TAG, "empty name is ok.");
            }
            else
            {
            	Log.d(TAG, "empty name is NOT ok.");
            	return false;
            }
        }
        else
        {
            // A 33-character name is rejected here without reading the token list; a 32-character
            // name goes on to the duplicate check.
            if(nickname.length() > 32)
            {
            	Log.d(TAG, "name [" + nickname + "] - length too long");
            	return false;
            }
            else
            {
                try
                {
                    @SuppressWarnings("rawtypes")
					Enumeration tokens = m_lib.getTokenList();
                    if(tokens != null)
                    {
                        String token = null;
                        TokenMetadata metadata = null;

                        while(tokens.hasMoreElements())
                        {
                            metadata = (TokenMetadata) tokens.nextElement();

                            token = metadata.getNickname();
                            // Comparing without regard to case means "Work" is refused when a
                            // token is already named "work".
                            if(token.equalsIgnoreCase(nickname))
                            {
                            	Log.d(TAG, "name [" + nickname + "] - duplicate");
                            	return false;
                            }
                        }
                    }
                }
                catch (SecurIDLibException e)
                {
                	Log.e(TAG, "isNicknameOK exception - ", e);
                	e.printStackTrace();
                	displayError(e);
                	// If the token list cannot be read, the name is treated as not OK, so
                	// uniqueness is never assumed.
                	ret = false;
                }
            }
            
            if(ret)
            {
            	Log.d(TAG, "name [" + nickname + "] is ok");
            }
        }

    	return ret;
    }

    
    /**
     * Maps the exception type to a localized message and shows it as a short Toast; the checks run
     * in order, so the first type that matches picks the text.
     */
    private void displayError(SecurIDLibException e)
    {
        String message;
        if(e instanceof DatabaseFullException)
        {
            message = m_context.getString(R.string.databasefullexception);
        }
        else if(e instanceof DatabaseException)
        {
            message = m_context.getString(R.string.databaseexception);
        }
        else if(e instanceof DeviceIDInaccessibleException)
        {
            message = m_context.getString(R.string.deviceidinaccessibleexception);
        }
        else if(e instanceof DuplicateTokenException)
        {
            message = m_context.getString(R.string.duplicatetokenexception);
        }
        else if(e instanceof ExpiredTokenException)
        {
            message = m_context.getString(R.string.expiredtokenexception);
        }
        else if(e instanceof InvalidDeviceBindingException)
        {
            message = m_context.getString(R.string.invaliddevicebindingexception);
        }
        else if(e instanceof TokenNotFoundException)
        {
            message = m_context.getString(R.string.tokennotfoundexception);
        }
        else if((e instanceof TokenImportFailureException)||
        		(e instanceof DecryptFailException) ||
        		(e instanceof  CtkipInvalidUrlException) ||
        		(e instanceof  CtkipInvalidActivationCodeLengthException)) {
            message = m_context.getString(R.string.tokenimportexception);
        }
        else
        {
            message = m_context.getString(R.string.general);
        }

		// Toast.makeText needs a thread with a Looper, so callers that reach here must run on such
		// a thread, normally the UI thread.
		Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();
    }

    
    /**
     * Sets the token's nickname through the library and returns false if it throws; newName is not
     * checked here, so callers should run isNicknameOK first.
     */
    public boolean renameToken(String name, String newName)
    {
        boolean ret = true;

        Log.d(TAG, "calling renameToken");
        try
        {
            m_lib.setTokenNickname(name, newName);
        }
        catch(SecurIDLibException e)
        {
            Log.e(TAG, "renameToken exception - ", e);
            e.printStackTrace();
            ret = false;
        }
        Log.d(TAG, "exiting renameToken");
        return ret;
    }
}
