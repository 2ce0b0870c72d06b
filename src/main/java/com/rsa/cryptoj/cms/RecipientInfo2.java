/*
 * Declares what a recipient-info type provides: building an Asn1Node2 that carries a secret key
 * for one recipient, recovering key data from a KeyContainer, and two shared name strings.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

public interface RecipientInfo2 {
    static final String cmsRecipientInfoName = "CMSRecipientInfo";
    static final String keyTransRecipientInfoName = "KeyTransRecipientInfo";
  
    public abstract Asn1Node2 createRecipientInfo(SecretKey paramSecretKey, String paramString, int paramInt, SecureRandom paramSecureRandom, ProviderConfig paramProviderConfig)
      throws CMSException;
  
    public abstract byte[] extractKeyData(KeyContainer paramKeyContainer)
      throws CMSException;
}
