/*
 * Holds a private key as opaque byte arrays tied to a crypto module: key data, parameters, a label
 * and a type tag that decides the reported algorithm. The data accessors return clones of the
 * arrays. clone() gives the copy arrays produced by ArrayCopier while sharing the module, label
 * and type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

public final class NativePrivateKey implements PrivateKey {

    private CryptoModule cryptoModule;

    private byte[] keyData;

    private byte[] params;

    private String keyLabel;

    private byte[] type;

    NativePrivateKey(CryptoModule cryptoModule, byte[] keyData, byte[] params,
	    String keyLabel, byte[] type) {
	this.cryptoModule = cryptoModule;
	this.keyData = keyData;
	this.params = params;
	this.keyLabel = keyLabel;
	this.type = type;
    }

    public byte[] getPrimaryData() {
	return keyData.clone();
    }

    public byte[] getSecondaryData() {
	return params.clone();
    }

    public String getLabel() {
	return keyLabel;
    }

    public void clearSensitiveData() {
    }

    @Override
    public Object clone() {
	NativePrivateKey ret;
	try {
	    ret = (NativePrivateKey) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new SecurityException(e);
	}

	ret.cryptoModule = this.cryptoModule;
	ret.keyData = ArrayCopier.cloneBytes(this.keyData);
	ret.params = ArrayCopier.cloneBytes(this.params);
	ret.keyLabel = this.keyLabel;
	ret.type = this.type;

	return ret;
    }

    public String getAlg() {
	// type is matched by reference against the two shared constants, so any other array, even one
	// with equal contents, is reported as EC.
	if (type == KeyConverter.BE_INT_0) {
	    return "RSA";
	} else if (type == KeyConverter.BE_INT_1) {
	    return "DSA";
	}
	return "EC";
    }

    public CryptoModule getCryptoModule() {
	return cryptoModule;
    }

}
