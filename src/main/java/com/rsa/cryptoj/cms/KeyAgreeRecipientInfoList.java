/*
 * Decodes one KeyAgreeRecipientInfo node into a KeyAgreeRecipientInfoImpl per element of
 * recipientEncryptedKeys. The constructor reads the originator under [0], optional ukm under [1]
 * and keyEncryptionAlgorithm, then derives the KDF digest OID, the wrap algorithm nested in its
 * parameters and, for RC2, the effective key bits. Every recipient shares these values and differs
 * only in its encrypted key and identifier. Any Throwable raised while parsing propagates
 * unchanged through sneakyThrow.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyAgreeRecipientInfoList {

  private final List<KeyAgreeRecipientInfoImpl> recipients;
  
  public KeyAgreeRecipientInfoList( Asn1Node keyAgreeRecipientInfo,
                                    FipsContextState context )
  {
    try
    {
    Asn1Node noderep  = keyAgreeRecipientInfo.getTaggedChild (Asn1Builder.tag (0));
    Asn1OctetString octet = (Asn1OctetString)keyAgreeRecipientInfo.getTaggedChild (Asn1Builder.tag(1));
    byte[] ukm = null;
    // Absent ukm stays null and is handed to each recipient as such.
    if (octet != null)
       ukm = octet.toByteArray ();
       
    AlgorithmIdentifier alg = new AlgorithmIdentifier 
      (keyAgreeRecipientInfo.getChild ("keyEncryptionAlgorithm"));
    
    String algName = alg.getName ();
    // Only agreement OIDs in ALGORITHM_NAMES are accepted; each recipient still receives algName
    // from the identifier, not this mapped name.
    String algorithmName = KeyAgreeRecipientInfoList.ALGORITHM_NAMES.get (alg.getAlgorithmOid ());
    if (algorithmName == null) {
        throw new CmsWrapperException ( "This key agreement algorithm " + algName + " is not supported");
    }
    AlgorithmOid kdoid = AlgorithmOids.keyDerivationDigest (alg.getAlgorithmOid ());
    
    
    // The wrap AlgorithmIdentifier is DER-encoded inside the agreement algorithm's parameters.
    byte[] params = alg.getParameters (); 
    AlgorithmIdentifier algWrap = 
      new AlgorithmIdentifier ( Asn1Builder.decode ("AlgorithmIdentifier", params, 0));
    String keyWrapAlgorithm =  AlgorithmOids.nameOf ( algWrap.getAlgorithmOid (), null);
    
    AlgorithmOid wrapOid =  algWrap.getAlgorithmOid ();
    int rc2_param = 0;
    // Only RC2 carries an integer parameter, converted to effective key bits; other wraps leave 0.
    if (wrapOid == AlgorithmOid.RC2_KEY_WRAP) {
      Asn1Integer param = (Asn1Integer)Asn1Builder.parse ( ParameterTypes.INTEGER,
          algWrap.getParameters());
      int keyLen = param.intValue();
      rc2_param = Rc2ParameterVersions.toEffectiveKeyBits (keyLen);
    }
    
    
    Asn1Node recipientInfo = keyAgreeRecipientInfo.getChild ("recipientEncryptedKeys");
    Asn1Node recipientNode = null;
    int count = recipientInfo.size();
    recipients = new ArrayList<KeyAgreeRecipientInfoImpl>( count );
    
    // Each element becomes its own recipient with the shared originator node and settings.
    for ( int i = 0; i < count; i++ ) {
      recipientNode = recipientInfo.getElement ( i ); 
      recipients.add (new KeyAgreeRecipientInfoImpl
       ( noderep, algName, ukm, kdoid, keyWrapAlgorithm, wrapOid, rc2_param, recipientNode, context ));
    }
    }
    catch ( Throwable throwable ) {
      throw sneakyThrow( throwable );
    }
  }
  /**
   * Maps every supported agreement OID to its family name; the map is unmodifiable after building.
   */
  private static final Map<AlgorithmOid, String> ALGORITHM_NAMES = buildAlgorithmNames();
  
  private static Map<AlgorithmOid, String> buildAlgorithmNames() {
    Map<AlgorithmOid, String> map = new HashMap<AlgorithmOid, String>();
    
    map.put( AlgorithmOid.ECDH_STD_SHA1KDF, "ECDH" );
    map.put( AlgorithmOid.ECDH_STD_SHA224KDF, "ECDH" );
    map.put( AlgorithmOid.ECDH_STD_SHA256KDF, "ECDH" );
    map.put( AlgorithmOid.ECDH_STD_SHA384KDF, "ECDH" );
    map.put( AlgorithmOid.ECDH_STD_SHA512KDF, "ECDH" );
    
    map.put( AlgorithmOid.ECDH_COFACTOR_SHA1KDF, "ECDHC" );
    map.put( AlgorithmOid.ECDH_COFACTOR_SHA224KDF, "ECDHC" );
    map.put( AlgorithmOid.ECDH_COFACTOR_SHA256KDF, "ECDHC" );
    map.put( AlgorithmOid.ECDH_COFACTOR_SHA384KDF, "ECDHC" );
    map.put( AlgorithmOid.ECDH_COFACTOR_SHA512KDF, "ECDHC" );
     map.put( AlgorithmOid.DH_EPHEMERAL_STATIC, "DH" );
    map.put( AlgorithmOid.DH_STATIC_STATIC, "DH" );

    return Collections.unmodifiableMap( map );
  }
  
  /**
   * Returns the internal list itself, in encoded order.
   */
  public List<KeyAgreeRecipientInfoImpl> getRecipients()
  {
      return recipients;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
      throw (T) thrown;
  }

}
