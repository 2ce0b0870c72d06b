/*
 * Declares the checks a FIPS state tracker runs before key and parameter use; FipsPolicy
 * implements them by throwing on failure, and KeyChecker dispatches to them by operation ID.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

public interface FipsStateTracker extends ObjectCreationListener {


    public FipsContextState getContext();

    public void checkMaxCofactor(AlgInputParams params);


    public void checkSignKey(PrivateKey key);


    public void checkEncryptKey(PublicKey key);

    public void checkCipherKey(SecretKey key);

    public void checkKeyGenParams(AlgInputParams params);


    public void checkDecryptKey(PrivateKey key);


    public void checkSha1Disallowed(String alg);


}
