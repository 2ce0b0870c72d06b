/*
 * Holds a client certificate chain and its private key, letting the chain be set whole or appended
 * to. Once both are present, it turns them into encoded byte arrays for a ClientCertificateBuffer.
 */
package net.jalnero.junos.pulse.android.util;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class ClientCertificate {

	private static final String TAG = "ClientCertificate";
	private X509Certificate[] mCertArray = null;
	private PrivateKey mPrivateKey = null ;

	public ClientCertificate() {
	}

	public void addCertArray(List<X509Certificate> certList){
		X509Certificate[] newCertArray = certList.toArray(new X509Certificate[0]);
		// A null or empty chain is replaced by the new list's array; otherwise the new
		// certificates go after the existing ones, so 2 held plus 1 added gives 3 with the new one
		// last.
		if(mCertArray == null || mCertArray.length == 0){
			mCertArray = newCertArray;
		}else{
			//Append the new certificates to a copy of the existing array
			X509Certificate[] tempCertArray = new X509Certificate[mCertArray.length + certList.size()];
			System.arraycopy(mCertArray, 0, tempCertArray, 0, mCertArray.length);
			System.arraycopy(newCertArray, 0, tempCertArray, mCertArray.length, newCertArray.length);
			mCertArray = tempCertArray;
		}
	}
	
	//Gets the client certificate chain
	public X509Certificate[] getCertArray(){
		// Returns the held array itself, so changes a caller makes to it show up here.
		return mCertArray;
	}

	public void setCertArray(X509Certificate[] certArray){
		mCertArray = certArray;
	}

	public void setPrivateKey(PrivateKey privateKey){
		mPrivateKey = privateKey;
	}

	//Gets the client private key
	public PrivateKey getPrivateKey(){
		return mPrivateKey;
	}
	public ClientCertificateBuffer getCertificateAndPrivateKeyBuff() throws CertificateEncodingException {
        //return certificate and private key in bytes
		if(mCertArray == null || mCertArray.length <= 0 || mPrivateKey == null){
			return null;
		}
		byte[][] certKeyBytes = new byte[mCertArray.length][];
		for (int i = 0; i< mCertArray.length; i++) {
			// Encodes each certificate in chain order, so index i of the result matches
			// mCertArray[i].
			certKeyBytes[i] = mCertArray[i].getEncoded();
		}
		return new ClientCertificateBuffer(certKeyBytes, mPrivateKey.getEncoded());
	}
}
