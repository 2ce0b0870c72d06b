/*
 * Keeps one shared instance that forwards initialize and encryptNonce to a CryptoProvider2
 * delegate. The delegate must be set through setDelegate first; until then the forwarding calls
 * throw CryptoInitializationException. Once the delegate reports available, it cannot be replaced.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CryptoProvider implements CryptoProvider2
{
	private static CryptoProvider instance = null;
	private CryptoProvider2 delegate;
	
	private CryptoProvider(){}
	
	public static synchronized CryptoProvider getInstance()
	{
		if(null == instance)
		{
			instance = new CryptoProvider();
		}
		return instance;
	}
	
	@Override
	public boolean isAvailable()
	{
		if(null != delegate)
		{
			if(true == delegate.isAvailable())
			{
				return true;
			}
		}
		return false;
	}
	
	public void setDelegate(CryptoProvider2 delegate) throws CryptoInitializationException
	{

		if(isAvailable())
		{
			throw(new CryptoInitializationException());
		}

		// Storing the instance itself would make isAvailable and the forwarding calls recurse
		// without end, so that argument leaves the delegate unchanged.
		if(this != delegate)
		{		
			this.delegate = delegate; 
		}
	}
	
	@Override
	public void initialize(byte[] initData)
		throws CryptoInitializationException, EncryptFailException
	{
		if(null == delegate)
		{
			throw(new CryptoInitializationException());
		}
		delegate.initialize(initData);
	}
	
	@Override
	public byte[] encryptNonce(byte[] derivedSecret,BigNumber subkeyDgst,BigNumber serverNonce)
		throws CryptoInitializationException, InvalidParameterException
	{
		// The arguments are checked before the delegate, so a null digest or nonce is reported
		// even when no delegate is set.
		if(null == subkeyDgst || null == serverNonce)
		{
			throw(new InvalidParameterException());
		}
		
		if(null == delegate)
		{
			throw(new CryptoInitializationException());
		}
		
		return delegate.encryptNonce(derivedSecret, subkeyDgst, serverNonce);
	}	
}
