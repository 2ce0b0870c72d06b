/*
 * Holds one recipient's encrypted key along with identifying values: a recipient name with a
 * serial number, or a subject key identifier. Decryption is handed to the
 * KeyAgreeRecipientInfoImpl the object was built with. The getters return the stored objects
 * exactly as they were passed to the constructor.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

  public class RecipientIdentifier
  {
    private KeyAgreeRecipientInfoImpl transport;
    private final byte[] encryptedKey;
    private final byte[] subjectKeyIdentifier;
    private final X500Principal recipientName;
    private final BigInteger serialNumber;

    /**
     * Note the argument order: the encrypted key comes second and the subject key identifier comes
     * last.
     */
    protected RecipientIdentifier(KeyAgreeRecipientInfoImpl paramKeyAgreeRecipientInfoImpl, byte[] paramArrayOfByte, X500Principal paramX500Principal, BigInteger paramBigInteger, byte[] paramArrayOfByte1)
    {
      this.transport = paramKeyAgreeRecipientInfoImpl;
      this.encryptedKey = paramArrayOfByte;
      this.subjectKeyIdentifier = paramArrayOfByte1;
      this.recipientName = paramX500Principal;
      this.serialNumber = paramBigInteger;
    }

    public X500Principal getRecipientName() {
      return this.recipientName;
    }

    public byte[] decryptKey(PrivateKey paramPrivateKey)
      throws CMSException
    {
      // Both decrypt methods pass the stored encrypted key to the transport; this one needs only
      // the recipient's private key, while the next one also takes the originator's public key.
      return this.transport.derivePairwiseKey(paramPrivateKey, this.encryptedKey);
    }

    public byte[] decryptKeyWithOriginator(PublicKey paramPublicKey, PrivateKey paramPrivateKey)
      throws CMSException
    {
      return this.transport.derivePairwiseKeyWith(paramPublicKey, paramPrivateKey, this.encryptedKey);
    }

    public BigInteger getSerialNumber()
    {
      return this.serialNumber;
    }

    public byte[] getSubjectKeyIdentifier()
    {
      return this.subjectKeyIdentifier;
    }
  }
