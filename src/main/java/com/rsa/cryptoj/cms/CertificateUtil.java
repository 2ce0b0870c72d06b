package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Utility classes for dealing with DERs
 */
public class CertificateUtil {
  
  /**
   * This instant is the start of 2050 UTC in milliseconds, the boundary between UTCTime and
   * GeneralizedTime encoding.
   */
  private static final long UTC_TIME_LIMIT = 2524608000000L;
  
  /**
   * Parses an extension into an ASN1 structure according to the OID
   * value provided.
   * @param cert
   *    The certificate from which the extension is extracted.
   * @param oid
   *    The ID of the extension to be parsed.
   * @return The parsed extension
   */
  public static Asn1Node2 parseExtension(X509Extension cert, AlgorithmOid oid) {
    byte[] bytes = extensionBytes(cert, oid);
    if(bytes == null){
      return null;
    }
    return Asn1Builder.decode(AlgorithmOids.TYPES.get(oid), bytes, 0);
  }
  
  public static Asn1Node2 toAsnTime(Date date){
    //compare the date against 2050.
    if(date.getTime() < UTC_TIME_LIMIT){
      return new UtcTimeValue(date);
    }else {
      return new AsnTime(date);
    }
  }
  
  /**
   * Parses the encoded principal into an RDN sequence.
   * 
   * @param name
   *          The principal to parse
   * @return The parsed principal
   */
  public static Asn1Node2 encodeName(X500Principal name) {
    
    return Asn1Builder.decode("RDNSequence", name.getEncoded(), 0);
  }
  
  /**
   * Decodes the extension value to a node set.  
   * 
   * @param value
   *          The extension value to be decoded
   *          
   * @param extId
   *          The extension OID
   * 
   * @return The decoded extension value
   */
  public static Asn1Node2 decodeExtensionValue(byte[] value, AlgorithmOid extId) {
    // The value is an OCTET STRING wrapping the real extension encoding, so the outer layer is
    // stripped first.
    Asn1OctetString string = (Asn1OctetString)Asn1Builder.decode(Asn1Tag.OCTET_STRING, value, 0);
    byte[] rawValue = string.getContent();
    return Asn1Builder.create(AlgorithmOids.TYPES.get(extId), rawValue);
  }
  
  /**
   * Generates a hex string representation of 32 random bytes.
   * 
   * @return
   *    Random hex string representation
   */
  private static String randomHex(){
    byte[] random_array = new byte[32];
    ModuleRandomUtil.getRandom().nextBytes(random_array);
    return ArrayUtil.toHex(random_array);
  }
  
  /**
   * Takes an encrypted PrivateKeyInfo and returns its decryption.
   * 
     * @param ctxState
     *          The FipsContextState.
   * @param key
   *          The key to decrypt the private key info.
   * @param encInfo
   *          The encrypted private key info.
   * @param algo
   *          The algorithm of the decrypted private key info.
   * @return The decrypted private key.
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeySpecException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public static PrivateKey decryptPrivateKey(FipsContextState ctxState, 
         final PrivateKey key, final Asn1Node2 encInfo, final String algo)
    throws InvalidAlgorithmParameterException,
    InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    
    byte[] encoding = decryptContent(ctxState, key, encInfo);
    return ServiceFactories.newKeyFactory(algo, ctxState, ProviderServices.allServices, null)
        .engineGeneratePrivate(new PKCS8EncodedKeySpec(encoding));
  }
  
  /**
   * Returns the next certificate in a cert path
   * 
   * @param path
   *      A cert path in which the current certificate belongs to.
   * @param current
   *      The current cert.
   * @return The next cert in the cert path.
   */
  public static X509Certificate nextCertificate(final CertPath path, 
                              final X509Certificate current){
    List<? extends Certificate> certs = path.getCertificates();
    int index = certs.indexOf(current);
    // If current is absent, indexOf gives -1 and the first certificate is returned; for the last
    // certificate null is returned.
    if(index == certs.size() - 1){
      return null;
    }else{
      return (X509Certificate)certs.get(index+1);
    }
  }
  
  /**
   * Finds the trust anchors that are used when verifying the provided cert.
   * @param cert
   *      The cert whose trust anchors are to be found.
   * @param tas
   *      A set of trust anchors
   * @return A set of trust anchors that are used when verifying the provided
   * cert.
   */
  public static Set<TrustAnchor> findTrustAnchors(final X509Certificate cert, 
                                                  final Set tas){
    Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
    X500Principal issuer = cert.getIssuerX500Principal();
    // Anchors match on issuer name only, so several anchors with the same name can all be
    // returned.
    for(TrustAnchor ta : (Set<TrustAnchor>)tas){
      X509Certificate anchorCert = ta.getTrustedCert();
      if(anchorCert != null){
       boolean match =
         anchorCert.getSubjectX500Principal().equals(issuer);
        if(match){
          trustAnchors.add(ta);
        }
      }else{
        boolean match = ta.getCA().equals(issuer);
        if(match){
          trustAnchors.add(ta);
        }
      }
    }
    return trustAnchors;
  }
  
  
  public static Set<GeneralNameEntry>
  getGeneralNames(X509Extension cert, boolean isIssuer){
    AlgorithmOid extensionId = isIssuer ? 
        AlgorithmOid.ISSUER_ALT_NAME: AlgorithmOid.SUBJECT_ALT_NAME;
    Asn1Node2 allNames = parseExtension(cert, extensionId);
    Set<GeneralNameEntry> generalNames = new HashSet<GeneralNameEntry>();
    // A missing extension yields an empty set rather than null.
    int size = allNames == null ? 0 : allNames.size();
    for(int i = 0; i < size; i++){
      generalNames.add(new GeneralNameEntry(allNames.getComponent(i)));
    }
    return generalNames;
  }
  
  /**
   * Finds a directory name in the provided general names sequence.
   * @param names
   *      The general names sequence to search for a directory name.
   * @return the directory name.
   */
  public static X500Principal findDirectoryName(Asn1Node2 names){
    for(int i = 0; i < names.size(); i++){
      GeneralNameEntry e = 
        new GeneralNameEntry(names.getComponent(i));
      // Tag 4 is directoryName in the GeneralName choice; only the first such entry is returned.
      if(e.getType() == 4){
        return e.getDirectoryName();
      }
    }
    return null;
  }
  
  /**
   * Appends a relative distinguished name to the given principal.
   *  
   * @param principal
   *        The principal to append an RDN to.
   * @param rdns
   *        The RDN to append.
   * @return A new principal with the applied RDN.
   */
  public static X500Principal 
  appendRdn(
    final X500Principal principal, 
    final Asn1Node2 rdns){
    Asn1Node2 name = Asn1Builder.decode("RDNSequence", principal.getEncoded(), 0);
    // The components are copied into a new list so the decoded name is not modified by the append.
    List<Asn1Node2> nodes = new ArrayList<Asn1Node2>(((ObjectTypeSequence) name).getComponents());
    nodes.add(Asn1Builder.create(
        "RelativeDistinguishedName", ((SetOfValue) rdns).getComponents()));
    name = Asn1Builder.create("RDNSequence", nodes);
    return new X500Principal(Asn1Builder.encode(name));
  }

  /**
   * Appends a relative distinguished name to the given principal with the 
   * exception of the attribute types denied.
   *  
   * @param principal
   *        The principal to append an RDN to.
   * @param rdns
   *        The RDNs to append.
   * @return A new principal with the applied RDNs with the exception of
   *         any denied attribute of the original principal.
   */
  public static X500Principal 
  filterAndAppendRdns(
    final X500Principal principal, 
    final List<Asn1Node2> rdns,
    final Set<ObjectIdentifier> allowedAttributes){
    
    List<Asn1Node2> nodes = new ArrayList<Asn1Node2>();
    Asn1Node2 name = Asn1Builder.decode("RDNSequence", principal.getEncoded(), 0);
    
    for(int i = 0; i < name.size(); i++){
      Asn1Node2 rdn = name.getComponent(i);
      // Only include the rdn if the attribute type is allowed
      if(allowedAttributes.contains(rdn.getComponent(0).getComponent(0))){
          nodes.add(rdn);
      }
    }
    
    // Add the rdns
    for(Asn1Node2 rdn: rdns){
      nodes.add(Asn1Builder.create(
          "RelativeDistinguishedName", ((SetOfValue)rdn).getComponents()));
    }
    
    name = Asn1Builder.create("RDNSequence", nodes);
    return new X500Principal(Asn1Builder.encode(name));
  }
  
  /**
   * Determines whether a certificate is a CA certificate or not.
   * @param cert
   *      The cert to be checked.
   * @return Whether the certificate is a CA certificate.
   */
  public static boolean isCa(X509Certificate cert){
    boolean isCa = false;
    Asn1Node2 bc = parseExtension(cert, AlgorithmOid.BASIC_CONSTRAINTS);
    if(bc != null){
      // A missing cA field counts as not a CA, matching its DEFAULT FALSE.
      AsnBoolean bool = (AsnBoolean) bc.get("cA");
      if(bool != null){
        isCa = bool.booleanValue();
      }
    }
    return isCa;
  }
  
  /**
   * Returns whether the DN contains the given attribute.
   * @param dn
   *      The dn to be checked.
   * @param oid
   *     The objectID of the attribute to search for.
   * @return whether the DN contains the given attribute.
   */
  public static boolean hasAttribute(
      final X500Principal dn,
      final AlgorithmOid oid){
    Asn1Node2 name = 
        Asn1Builder.decode("Name", dn.getEncoded(), 0);
    for(int i = 0; i < name.size(); i++){
      Asn1Node2 rdn = name.getComponent(i);
      for(int j = 0; j < rdn.size(); j++){
        Asn1Node2 atv = rdn.getComponent(j);
        ObjectIdentifier oidValue = 
            (ObjectIdentifier) atv.get("type");
        if(oidValue.equals(oid.getObjectIdentifier())){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Decrypts the content of the given EncryptedContentInfo structure.
   * 
   * @param ctxState
   *          The FipsContextState
   * @param key
   *          The key to decrypt the info.
   * @param ci
   *          The EncryptedContentInfo.
   * @return The decrypted content.
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public static byte[] decryptContent(FipsContextState ctxState,
      final PrivateKey key, final Asn1Node2 ci)
    throws InvalidAlgorithmParameterException,
          InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException {
    //Get the symmetric algorithm info
    final Asn1Node2 symAlgoNode = ci.getComponent(1);
    if(symAlgoNode == null){
      throw new NoSuchAlgorithmException(
            "Symmetric algorithm was not specified.");
    }
    AlgorithmIdentifier symAlgoId = new AlgorithmIdentifier(symAlgoNode);
    AlgorithmOid symmetricId = symAlgoId.getAlgorithmOid();
    byte[] symParams = symAlgoId.getParameters();
    CipherAlgorithms.SymmetricInfo symInfo = CipherAlgorithms.symmetricInfo(symmetricId, symParams);
    if(symInfo == null){
      throw new NoSuchAlgorithmException(
            "Specified symmetric algorithm not supported."
            );
    }
    String[] symAlgo = symInfo.getParts();
    AlgorithmParameterSpec symSpec = CipherAlgorithms.symmetricParams(symmetricId,symParams);
    //The encrypted symmetric key
    final Asn1BitString encSymKeyInfo = (Asn1BitString) ci.getComponent(2);
    if(encSymKeyInfo == null){
      throw new InvalidAlgorithmParameterException(
            "Encrypted symmetric key was not specified.");
    }
    byte[] encSymKey = encSymKeyInfo.getContent();
    final Asn1Node2 keyAlgoIdNode = ci.getComponent(3);
    if(keyAlgoIdNode == null){
      throw new NoSuchAlgorithmException(
            "Key algorithm ID was not specified.");
    }
    AlgorithmIdentifier keyAlgoId = new AlgorithmIdentifier(keyAlgoIdNode);
    String transformation = CipherAlgorithms.keyAlgorithmName(
        keyAlgoId.getAlgorithmOid(), 
        keyAlgoId.getParameters());
    if (transformation == null) {
      throw new NoSuchAlgorithmException(
            "Asymmetric algorithm not supported.");
    }
    
    //The encrypted content
    byte[] encryptedContent = ((Asn1BitString) ci.getComponent(5)).getContent();
    
    //Now decrypt the symmetric key
    final AbstractRsaCipher avs = (AbstractRsaCipher)
                                  ServiceFactories.newCipher(
                                      transformation, 
                                      ctxState,
                                      ProviderServices.allServices);
    // The symmetric key is first unwrapped with the private key; its bytes then become the secret
    // key for the content cipher.
    avs.engineInit(
      Cipher.DECRYPT_MODE,
      key,
      null);            
    byte[] decryptedSymKey = 
      avs.engineDoFinal(encSymKey,0,encSymKey.length);
    
    //Now initialize the symmetric cipher for decryption
    SecretKeySpec secretKeySpec = 
      new SecretKeySpec(decryptedSymKey,symAlgo[0]);
    
    final BaseCipher engine = (BaseCipher)
                              ServiceFactories.newCipher(
                                symAlgo[0],
                                ctxState,
                                ProviderServices.allServices);
    // A single-part name uses the cipher's default mode and padding; with more parts, index 1 is
    // the mode and 2 the padding.
    if(symAlgo.length > 1){
      engine.engineSetMode(symAlgo[1]);
      engine.engineSetPadding(symAlgo[2]);
    }
    // Parameters such as an IV are passed only when the algorithm identifier supplied them.
    if(symSpec != null){
      engine.engineInit(
        Cipher.DECRYPT_MODE,
        secretKeySpec,
        symSpec,
        null);      
    }else{
      engine.engineInit(
        Cipher.DECRYPT_MODE,
        secretKeySpec,
        null);      
    }    
    return engine.engineDoFinal(encryptedContent,0,encryptedContent.length);
  }

  
  /**
   * Calculates the SHA1 hash of the BIT STRING value in a public key
   * info node
   * @param pubKey
   *      The public key to be hashed.
   * @param ctxState
           The FipsContextState
   * @param devices
   *          Services used to hash the key.
   * @return The SHA1 hash.
   * @throws NoSuchAlgorithmException
   */
  public static byte[] sha1KeyHash(
      final PublicKey pubKey, 
      FipsContextState ctxState,
      List<DeviceType> devices) throws NoSuchAlgorithmException {
    final DigestEngine digest = 
      ServiceFactories.newMessageDigest(
                                "SHA1", 
                                ctxState,
                                devices);
    Asn1Node2 info =
        Asn1Builder.decode("SubjectPublicKeyInfo", pubKey.getEncoded(), 0);
    // Only the key bits are hashed, not the whole SubjectPublicKeyInfo, so the algorithm
    // identifier does not affect the result.
    byte[] bits = ((Asn1BitString)info.get("subjectPublicKey")).getContent();
    digest.engineUpdate(bits,0,bits.length);
    return digest.engineDigest();
  }
  
  /**
   * Returns the encoded key identifier of the given extensions.
   * @param cert
   *      The certificate from which the key identifier is to be obtained.
   * @return The encoded key identifier
   */
  public static byte[] keyIdentifierBytes(X509Extension cert){
    Asn1Node2 subjectKeyId =
      parseExtension(cert, AlgorithmOid.KEY_IDENTIFIER);
    if(subjectKeyId == null){
      return null;
    }
    // The key identifier octets are re-wrapped and encoded on their own so callers get a
    // standalone KeyIdentifier encoding.
    Asn1Node2 ki = Asn1Builder.create("KeyIdentifier", (Object) ((Asn1OctetString)subjectKeyId.get("keyIdentifier")).getOctets());
    return Asn1Builder.encodeBytes(ki);
  }
  
  /**
   * Returns the value of the attribute with the given OID in the given
   * distinguished name.
   * @param dn
   *      The DN in which to search for the OID.
   * @param oid
   *      The OID to be found.
   * @return The value of the OID (as an ASN.1 node).
   */
  public static Asn1Constructed getAttributeValue(X500Principal dn, AlgorithmOid oid){
    Asn1Node2 name = Asn1Builder.decode("Name", dn.getEncoded(), 0);
    for(int i = 0; i < name.size(); i++){
      Asn1Node2 rdn = name.getComponent(i);
      for(int j = 0; j < rdn.size(); j++){
        Asn1Node2 atv = rdn.getComponent(j);
        ObjectIdentifier oidValue = 
          (ObjectIdentifier) atv.get("type");
        if(oidValue.equals(oid.getObjectIdentifier())){
          // Only the first matching attribute is returned, searching RDNs in encoded order.
          return (Asn1Constructed) atv.get("value");
        }
      }
    }
    return null;
  }
  
  /**
   * Decrypts and returns an X509 Certificate
   * @param ctxState
          The FipsContextState
   * @param k
   *          THe key to decrypt the certificate
   * @param n
   *          The encrypted data structure
   * @return The decrypted certificate
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public static X509Certificate 
  decryptCertificate(FipsContextState ctxState, 
                      PrivateKey k,
                      Asn1Node2 n) 
    throws InvalidAlgorithmParameterException, InvalidKeyException, 
      NoSuchAlgorithmException, CertificateException, BadPaddingException, 
      IllegalBlockSizeException, NoSuchPaddingException {
    byte[] dec = decryptContent(ctxState, k, n);
    ByteBuffer bBuf = ByteBuffer.wrap(dec);
    return CertificateDecoder.decode(
      ctxState, ProviderServices.allServices, bBuf);
  }
  
  /**
   * Append a common name attribute with a random value.
   * @param dn
   *          The dn to append the common name to.
   * @return The updated dn.
   */
  public static X500Principal addRandomCommonName(X500Principal dn){
   // Appends a new RDN with a single common-name value of 64 random hex characters from 32 random
   // bytes.
   return 
     CertificateUtil.appendRdn(
     dn,
     Asn1Builder.create(
        "RelativeDistinguishedName", 
        new Object[]{
         new Object[]{
           AlgorithmOid.COMMON_NAME.getObjectIdentifier(),
           Asn1Builder.create(Asn1StringTypes.STRING_TYPE,randomHex())
         }
       }
    ));
  }
  
  /**
   * Determines whether an X509Extension has both critical and non critical
   * extension sets.
   * @param ext
   *      The extension to be checked.
   * @return whether an X509Extension has both critical and non critical
   *    extension sets.
   */
  public static boolean hasExtensionSets(X509Extension ext){
    Set<String> critical = ext.getCriticalExtensionOIDs();
    Set<String> nonCritical = ext.getNonCriticalExtensionOIDs();
    // True only when both sets are non-null, even if either is empty.
    return critical != null && nonCritical != null;
  }


  /**
   * Extracts the bytes of the given OID from the provided X509Extension.
   * @param ext
   *          The X509Extension from which the OID is to extracted.
   * @param id
   *          The ID of the OID to search for
   * @return The bytes of the OID
   */
  public static byte[] extensionBytes(X509Extension ext, AlgorithmOid id){
    byte[] bytes = ext.getExtensionValue(id.toString());
    if(bytes == null){
      return null;
    }
    Asn1OctetString os = (Asn1OctetString)
          Asn1Builder.decode(Asn1Tag.OCTET_STRING, bytes, 0);
    return os.getContent();
  }
  
  /**
   * Converts an X.509 extension instance into an ASN node.
   * @param ext
   *        The Extension to convert
   * @return an ASN sequence of extensions.
   */
  public static Asn1Node2 encodeExtensions(X509Extension ext) {
    if(ext == null) {
      return null;
    }
    
    List<Asn1Node2> extensions = new ArrayList<Asn1Node2>();
    Set<String> critical = ext.getCriticalExtensionOIDs();
    Set<String> nonCritical = ext.getNonCriticalExtensionOIDs();
    
    // Both sets are used without null checks, so callers should check hasExtensionSets first;
    // critical extensions are written before non-critical ones.
    for (String s : critical) {      
      Asn1Node2 extension = Asn1Builder.create("Extension", 
          new Object[] { s, true, ext.getExtensionValue(s) });
      extensions.add(extension);
    }

    for (String s : nonCritical) {
      Asn1Node2 extension = Asn1Builder.create("Extension",
          new Object[] { s, false, ext.getExtensionValue(s) });
      extensions.add(extension);
    }
    
    return Asn1Builder.create("Extensions", extensions);
  }
  /**
   * Determines whether an extension is critical or not.
   * @param ext
   *      The X509Extension to be checked for criticality.
   * @param oid
   *      The oid of the extension to be checked.
   *      
   * @return whether an extension is critical or not.
   */
  public static boolean isCritical( 
      final X509Extension ext, final AlgorithmOid oid){
    Set<String> critical = ext.getCriticalExtensionOIDs();
    return critical != null && critical.contains(oid.toString());
  }
  
  /**
   * Determines whether an extension is non-critical.
   * @param ext
   *      The X509Extension to be checked for non-criticality.
   * @param oid
   *      The oid of the extension to be checked.
   *      
   * @return whether an extension is non-critical or not.
   */
  public static boolean isNonCritical( 
      final X509Extension ext, final AlgorithmOid oid){
    Set<String> nonCritical = ext.getNonCriticalExtensionOIDs();
    
    return nonCritical != null && nonCritical.contains(oid.toString());
  }
  
  /**
   * Determines whether an extension is present (critical or non-critical).
   * @param ext
   *      The X509Extension to be checked for presence.
   * @param oid
   *      The oid of the extension to be checked.
   *      
   * @return whether an extension is present or not.
   */
  public static boolean isPresent( 
          final X509Extension ext, final AlgorithmOid oid){
        return isCritical(ext, oid) || isNonCritical(ext, oid);
  }  
  
 /**
   * Formats IP address represented as a byte array to string.
   * 
   * @param ipAddress
   *      byte representation of IP address
   *      
   * @return formatted IP address
   */
  public String formatIpAddress(byte[] ipAddress) {
    StringBuffer address = new StringBuffer();
    
    // IPv4 format 
    if (ipAddress.length == 4) {
      // Masking with 0xFF prints bytes as 0 to 255; without it a byte such as 0xC0 would print as
      // -64.
      address.append(ipAddress[0] & 0xFF);
      address.append(".");
      address.append(ipAddress[1] & 0xFF);
      address.append(".");
      address.append(ipAddress[2] & 0xFF);
      address.append(".");
      address.append(ipAddress[3] & 0xFF);
    }
    // IPv6 format
    else if (ipAddress.length == 16) {
      // IPv6 is written as eight groups of two bytes in hex, for example 20 01 0d b8 ... becomes
      // 2001:0db8:..., with no zero compression.
      for (int i = 0; i < 16; i+=2) {
        address.append(ArrayUtil.toHex(ipAddress, i, 2));
        if (i != 14) {
          address.append(":");
        }
      }
    }
    else {
      // Only 4- and 16-byte addresses are accepted.
      throw new InvalidIpAddressException("Invalid IPAddress");
    }
    return address.toString();
  }
}
