/*
 * Represents a public key that lives on a PKCS #11 device, exposing a manufacturer ID, a key ID, a
 * label and an algorithm through both the crypto and the provider key interfaces. The encoded form
 * is not kept; getEncoded asks ModuleFactory2 for it on each call, and the format is always
 * PKCS11Key.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11Key;

public final class NativePublicKey implements PublicKey, PKCS11Key {

    private CryptoModule cryptoModule;

    private byte[] manufacturerId;

    private byte[] encoded;

    private String label;

    private byte[] type;

    NativePublicKey(CryptoModule cryptoModule, byte[] encoded, byte[] params,
	    String keyLabel, byte[] type) {
	this.cryptoModule = cryptoModule;
	// The encoded argument is stored as the manufacturer ID and the params argument as the key ID;
	// getManufacturerId and getKeyId return clones of these.
	this.manufacturerId = encoded;
	this.encoded = params;
	this.label = keyLabel;
	this.type = type;
    }

    public void clearSensitiveData() {
    }

    @Override
    public Object clone() {
	NativePublicKey ret;
	try {
	    ret = (NativePublicKey) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new SecurityException(e);
	}

	ret.cryptoModule = this.cryptoModule;
	ret.manufacturerId = ArrayCopier.cloneBytes(this.manufacturerId);
	ret.encoded = ArrayCopier.cloneBytes(this.encoded);
	ret.label = this.label;
	ret.type = this.type;

	return ret;
    }

    public String getFormat() {
	return "PKCS11Key";
    }

    public byte[] getEncoded() {
	return ModuleFactory2.encodeKeyIfEmpty(null, this);
    }

    public String getAlg() {
	// As with the private key, type is matched by reference; any value other than the two
	// constants maps to EC.
	if (type == KeyConverter.BE_INT_0) {
	    return "RSA";
	} else if (type == KeyConverter.BE_INT_1) {
	    return "DSA";
	}
	return "EC";
    }

    public String getAlgorithm() {
	return getAlg();
    }

    public CryptoModule getCryptoModule() {
	return cryptoModule;
    }

    public boolean isValid(SecureRandom random) {
	return true;
    }

    public void delete() {
    }

    public byte[] getKeyId() {
	return encoded.clone();
    }

    public byte[] getManufacturerId() {
	return manufacturerId.clone();
    }

}
