/*
 * Buffers IMC messages for one handshake and packs them into nested Diameter AVPs for transport.
 * sendMessage wraps each message with its type and appends it to a shared sequence.
 * getAccumulatedMessages later nests that sequence with a language preference inside a user-data
 * AVP and returns the bytes, while clear empties the buffer. Retry requests are forwarded to the
 * handshake given at construction.
 */
package net.jalnero.tnc.HttpNAR;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.jalnero.tnc.interfaces.JuniperIMCConnection;
import net.jalnero.tnc.interfaces.JuniperIMCParams;

import org.trustedcomputinggroup.tnc.TNCException;

public class TncConnection implements JuniperIMCConnection 
{
    private static final String cls = "TncConnection: ";
    
    // Vendor and mandatory AVP flags
    private static final int AVP_FLAGS = 0xC0000000;
    private static final int VENDOR_ID = 1411;
    
    /**
     * Only close() changes this, setting it to 5; otherwise it appears only in the retry error
     * log.
     */
    private long mState = 0; 
    private TncHandshake mHandshake = null;
    
    private JuniperIMCParams mIMCParams = null;
    
    /**
     * Holds the messages from sendMessage until clear(); getAccumulatedMessages reads it without
     * emptying it.
     */
    private DiameterAVPSequence mAvpSequence = new DiameterAVPSequence();
    
    public TncConnection(TncHandshake ptr) {
        mHandshake = ptr;
    }

    /* (non-Javadoc)
	 * @see org.trustedcomputinggroup.tnc.ifimc.IMCConnection#sendMessage(long, byte[])
	 *
	 *  Append the message to an internal list of messages.
	 *  These messages will be assembled when getAccumulatedMessages() is called and the handshake message will be sent.
	 */
    @Override
    public void sendMessage(long messageType, byte[] message) throws TNCException {
    	try {
    		final int IMC_PLATFORM_AND_VERSION = 3303;
    		
        	// {IMC_MESSAGE: IMC_PLATFORM_AND_VERSION, IMC_MESSAGE_TYPE , IMC_MESSAGE_CONTENT}
	    	ByteBuffer b = ByteBuffer.allocate(4 + message.length);
	    	// The type goes first as a 4-byte big-endian int, and the cast keeps only its low 32
	    	// bits. A 10-byte message therefore yields a 14-byte payload.
	    	b.putInt((int)messageType);
	    	b.put(message);
	    	
	    	DiameterAVP imcMessage = new DiameterAVP(IMC_PLATFORM_AND_VERSION, 
													AVP_FLAGS, 
													VENDOR_ID, 
													b.array());
	
	    	mAvpSequence.addAVP(imcMessage);
    	}
    	catch (Exception e) { 
    		// Any failure, including a null message, surfaces as a TNCException with code 9.
    		throw new TNCException(e.getMessage(), 9L);
    	}
    }

    /* (non-Javadoc)
	 * @see org.trustedcomputinggroup.tnc.ifimc.IMCConnection#requestHandshakeRetry(long)
	 */
    @Override
    public void requestHandshakeRetry(long minute) throws TNCException {
        // The requested delay in minutes is not passed on to the handshake.
        if(null != mHandshake) {
            mHandshake.retryHandshake();
        } else {
            NARUtil.logError(cls + "handshake requested on invalid connection: state(" + mState + "), ptr " + mHandshake);
        }
        
    }
    
    public void clear()
    {
    	mAvpSequence.clear();
    }

    public void close()
    {
    	NARUtil.logInfo(cls + "connection closed.");
    	mState = 5;
    }
    
    public byte[] getAccumulatedMessages() throws TNCException {
    	final int IMC_FRAMEWORK_MESSAGE_LIST = 3300;
    	final int IMC_LANGUAGE_PREFERENCE = 3301;
    	final int AVPCODE_USER_DATA = 19;
    	
    
    	// Resulting layout: a user-data AVP (19) containing the message-list AVP (3300) followed
    	// by the language AVP (3301).
    	DiameterAVPSequence imcFramework = new DiameterAVPSequence(); 
    	
    	// {IMC_FRAMEWORK: IMC_LANGUAGE_PREFERENCE, IMC_MESSAGE_LIST}
    	
    	String acceptLang = "Accept-Language: "+Locale.getDefault().getLanguage();
    	
    	// The language AVP carries a header-style string such as "Accept-Language: en", encoded by
    	// getBytes with the platform default charset.
    	try {
    		//-------------------------------------------
    		// Assemble all the IMC messages in an AVP
	    	DiameterAVP IMCMessageList = new DiameterAVP(IMC_FRAMEWORK_MESSAGE_LIST, 
	    												AVP_FLAGS, 
	    												VENDOR_ID, 
	    												mAvpSequence.toByteArray());
	    	imcFramework.addAVP(IMCMessageList);
	    	//-------------------------------------------
	    	// Set the language in an AVP
	    	DiameterAVP language = new DiameterAVP(IMC_LANGUAGE_PREFERENCE, 
	    											AVP_FLAGS, 
	    										    VENDOR_ID, 
	    										    acceptLang.getBytes());
	    	imcFramework.addAVP(language);
	    	//-------------------------------------------
	    	// Put the contents of the IMC_FRAME in a diameter AVP
	    	DiameterAVP imcFrame = new DiameterAVP(AVPCODE_USER_DATA, 
	    											AVP_FLAGS, 
	    											VENDOR_ID, 
	    											imcFramework.toByteArray());
	    	
	    	// This method never calls clear(), so emptying the buffer between handshakes is left
	    	// to the caller.
	    	return imcFrame.toByteArray();
    	}
    	catch (Exception e) {
    		throw new TNCException(e.getMessage(), 9L);
    	}
    }

    @Override
    public void setIMCParams(JuniperIMCParams params) {
    	mIMCParams = params;
    }
    
    public JuniperIMCParams getmIMCParams() {
    	return mIMCParams;
    }

}
