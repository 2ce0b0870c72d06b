/*
 * Assembles the table of cryptographic services the package can hand out. Each ServiceDescriptor
 * couples a service type string such as "Cipher" or "KeyStore", a primary name, optional alias
 * names, and a ServiceFactory whose create method builds a new engine from a FipsContextState, a
 * list of ProviderMode values and a CryptoModule. Class initialization runs in declaration order:
 * it first fills the map of random-generator factories, then the list that getServices returns,
 * which reads that map to wire its default SecureRandom entry. The two public builders allocate a
 * new list on every call, and the only static state they touch is that map, read by
 * buildDigestAndCipherServices. The digest-and-cipher builder forwards the CryptoModule argument
 * to its engines. The list behind getServices instead passes null in that slot or calls
 * constructors without it, except for its RSA and DSA key pair generators.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members. Every create method registered here constructs a new object on each
 * call, so this class shares no engine instance between callers; what is shared is the descriptor
 * and factory objects themselves.
 */
public class ServiceRegistry {
   /**
    * The value "DefaultRandom" is not a service type: below it serves as the alias on the default
    * SecureRandom entries. The other constants equal the type strings passed to ServiceDescriptor.
    * The builders write those strings as literals instead of reading these fields, so editing a
    * constant's value here changes no registration made in this class.
    */
   public static final String defaultRandomType = "DefaultRandom";
   public static final String certPathBuilderType = "CertPathBuilder";
   public static final String certPathValidatorType = "CertPathValidator";
   public static final String certStoreType = "CertStore";
   public static final String certificateFactoryType = "CertificateFactory";
   public static final String keyStoreType = "KeyStore";
   public static final String secureRandomType = "SecureRandom";
   public static final String signatureType = "Signature";
   public static final String macType = "Mac";
   public static final String cipherType = "Cipher";
   public static final String algorithmParameterGeneratorType = "AlgorithmParameterGenerator";
   public static final String algorithmParametersType = "AlgorithmParameters";
   public static final String secretKeyFactoryType = "SecretKeyFactory";
   public static final String keyGeneratorType = "KeyGenerator";
   public static final String keyPairGeneratorType = "KeyPairGenerator";
   public static final String keyFactoryType = "KeyFactory";
   public static final String keyAgreementType = "KeyAgreement";
   public static final String messageDigestType = "MessageDigest";
   /**
    * "HardwareStore" is used as a type only by buildDigestAndCipherServices; the list behind
    * getServices registers nothing under it.
    */
   public static final String hardwareStoreType = "HardwareStore";
   // Must be initialized before the service list, which looks up the default random factory.
   private static final Map<String, ServiceFactory> defaultRandomFactories = buildDrbgFactories();
   /**
    * Built once by buildLegacyServices during class initialization and never reassigned. Its
    * initializer calls defaultRandomFactories.get, so if this field were declared above the map,
    * the builder would run while the map was still null. That NullPointerException would surface
    * as an ExceptionInInitializerError, and the class would then be unusable.
    */
   private static final List<ServiceDescriptor> services = buildLegacyServices();

   /**
    * Returns the field itself rather than a copy or an unmodifiable view. Every caller therefore
    * receives the same ArrayList, and an add or remove made through one reference is seen by all
    * later callers.
    */
   public static List<ServiceDescriptor> getServices() {
      return services;
   }

   /**
    * Builds a new list of fourteen descriptors: three key stores, one certificate factory, two
    * cert stores, four path validators and four path builders, in a fixed order. None of these
    * factories uses the CryptoModule argument. Each call creates fresh factory objects and a fresh
    * list. The same entries reappear at the end of the list behind getServices, which also adds a
    * PKCS15 key store.
    */
   public static List<ServiceDescriptor> buildCertificateServices() {
      List<ServiceDescriptor> list = new ArrayList();
      // "P12" is an alias, so a KeyStore request by either "PKCS12" or "P12" reaches this factory.
      // The two variants that follow have no aliases and are reachable only by their exact names.
      list.add(new ServiceDescriptor("KeyStore", "PKCS12", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12KeyStore(state, preserveList);
         }
      }, new String[]{"P12"}));
      // PKCS12Compat and CaseExactPKCS12 build different key store classes from the same two
      // arguments; the name requested is the only thing that selects between the three PKCS12
      // flavours.
      list.add(new ServiceDescriptor("KeyStore", "PKCS12Compat", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12CompatKeyStore(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyStore", "CaseExactPKCS12", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new CaseExactPkcs12KeyStore(state, preserveList);
         }
      }));
      // "X509" lets a request without the dot find the same factory. The certificate factory
      // ignores the algorithm and CryptoModule arguments and receives only the state and
      // ProviderMode list.
      list.add(new ServiceDescriptor("CertificateFactory", "X.509", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new JavaCertificateFactory(state, preserveList);
         }
      }, new String[]{"X509"}));
      // For cert stores the algorithm argument carries the CertStoreParameters. The cast throws
      // ClassCastException for any other type; null passes the cast and reaches the
      // CollectionCertStore constructor. An InvalidAlgorithmParameterException from that
      // constructor propagates out of create, which is why this override declares it.
      list.add(new ServiceDescriptor("CertStore", "Collection", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) throws InvalidAlgorithmParameterException {
            return new CollectionCertStore((CertStoreParameters)algorithm, state);
         }
      }));
      // Same cast rule as the Collection store, but the LDAP store also receives the ProviderMode
      // list, which the Collection store is not given.
      list.add(new ServiceDescriptor("CertStore", "LDAP", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) throws InvalidAlgorithmParameterException {
            return new LdapCertStore((CertStoreParameters)algorithm, state, preserveList);
         }
      }));
      // The three PKIX validator variants are separate entries with no aliases. "PKIX-SuiteB" and
      // "PKIX-SuiteBTLS" must therefore be named exactly, and a request for "PKIX" never yields a
      // Suite B validator.
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixCertPathValidator(state, preserveList);
         }
      }));
      // The Suite B and Suite B TLS validators take the same two arguments as the plain PKIX one;
      // the differing class is the only variation the registry introduces.
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX-SuiteB", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBCertPathValidator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX-SuiteBTLS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBTlsCertPathValidator(state, preserveList);
         }
      }));
      // "X509V1" is the dotless spelling. The path builders below reuse these four names and this
      // alias under their own type.
      list.add(new ServiceDescriptor("CertPathValidator", "X.509V1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new X509V1CertPathValidator(state, preserveList);
         }
      }, new String[]{"X509V1"}));
      // Path builders share names with the validators but carry the "CertPathBuilder" type. Two
      // descriptors named "PKIX" therefore exist side by side, one per type.
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX-SuiteB", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX-SuiteBTLS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBTlsCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "X.509V1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new X509V1CertPathBuilder(state, preserveList);
         }
      }, new String[]{"X509V1"}));
      // Returned as a mutable ArrayList. A caller may append to it without affecting getServices
      // or any other list built here.
      return list;
   }

   /**
    * Builds a new list of digests, signatures, key pair generators, key factories, key generators,
    * secret key factories, ciphers, MACs, random generators and PKCS11 stores. Unlike the list
    * behind getServices, it forwards the CryptoModule given to create into the engine
    * constructors. Spellings that the static list registers as separate descriptors, such as the
    * RSA transformation strings, are aliases here. The default SecureRandom entry reads
    * defaultRandomFactories, so a call made from a static initializer placed above that field
    * would find it null.
    */
   public static List<ServiceDescriptor> buildDigestAndCipherServices() {
      List<ServiceDescriptor> list = new ArrayList();
      // Each OID alias is listed twice, once bare and once with an "OID." prefix, so both
      // spellings are present as literal strings. Every OID alias in this class follows that
      // pairing, and new ones should as well.
      list.add(new ServiceDescriptor("MessageDigest", "MD2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Md2Digest(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.113549.2.2", "OID.1.2.840.113549.2.2"}));
      list.add(new ServiceDescriptor("MessageDigest", "MD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Md5Digest(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.113549.2.5", "OID.1.2.840.113549.2.5"}));
      // "SHA" and "SHA-1" both name this SHA-1 digest, so a MessageDigest request for "SHA" gets
      // Sha1Digest and never a SHA-2 variant.
      list.add(new ServiceDescriptor("MessageDigest", "SHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha1Digest(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-1", "SHA", "1.3.14.3.2.26", "OID.1.3.14.3.2.26"}));
      // The SHA-2 digests each carry the hyphenated name and one OID pair. SHA-224 and the
      // truncated SHA-512 forms are absent from this list and registered only in the static one.
      list.add(new ServiceDescriptor("MessageDigest", "SHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha256Digest(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha384Digest(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-384", "2.16.840.1.101.3.4.2.2", "OID.2.16.840.1.101.3.4.2.2"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha512Digest(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-512", "2.16.840.1.101.3.4.2.3", "OID.2.16.840.1.101.3.4.2.3"}));
      // Registered without aliases, so only the exact name "NONEwithRSA" reaches it. The signature
      // engines in this list all receive the state, the ProviderMode list and the CryptoModule.
      list.add(new ServiceDescriptor("Signature", "NONEwithRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneWithRsa(state, preserveList, ecTable);
         }
      }));
      // The "MD5/RSA" slash spelling and the OID pair are the only alternatives. This list has no
      // MD2withRSA and no SHA224withRSA; those appear only in the static list.
      list.add(new ServiceDescriptor("Signature", "MD5withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Md5WithRsa(state, preserveList, ecTable);
         }
      }, new String[]{"MD5/RSA", "1.2.840.113549.1.1.4", "OID.1.2.840.113549.1.1.4"}));
      list.add(new ServiceDescriptor("Signature", "SHA1withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha1WithRsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA/RSA", "SHA-1/RSA", "SHA1/RSA", "1.2.840.113549.1.1.5", "OID.1.2.840.113549.1.1.5"}));
      list.add(new ServiceDescriptor("Signature", "SHA256withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha256WithRsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-256/RSA", "SHA256/RSA", "1.2.840.113549.1.1.11", "OID.1.2.840.113549.1.1.11"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha384WithRsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-384/RSA", "SHA384/RSA", "1.2.840.113549.1.1.12", "OID.1.2.840.113549.1.1.12"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512WithRsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-512/RSA", "SHA512/RSA", "1.2.840.113549.1.1.13", "OID.1.2.840.113549.1.1.13"}));
      list.add(new ServiceDescriptor("Signature", "NONEwithDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.NoneWithDsa(state, preserveList, ecTable);
         }
      }));
      // The bare alias "DSA" makes a Signature request for "DSA" return the SHA-1 engine, just as
      // the alias "ECDSA" below resolves to SHA1withECDSA. Two different OIDs, each in both
      // spellings, also map here.
      list.add(new ServiceDescriptor("Signature", "SHA1withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha1WithDsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA/DSA", "SHA1/DSA", "DSA", "1.2.840.10040.4.3", "OID.1.2.840.10040.4.3", "1.3.14.3.2.27", "OID.1.3.14.3.2.27"}));
      list.add(new ServiceDescriptor("Signature", "SHA1withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha1WithEcdsa(state, preserveList, ecTable);
         }
      }, new String[]{"ECDSA", "SHA-1/ECDSA", "SHA/ECDSA", "SHA1/ECDSA", "ecdsa-with-SHA1", "1.2.840.10045.4.1", "OID.1.2.840.10045.4.1"}));
      list.add(new ServiceDescriptor("Signature", "SHA224withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha224WithEcdsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-224/ECDSA", "SHA224/ECDSA", "1.2.840.10045.4.3.1", "OID.1.2.840.10045.4.3.1"}));
      // The ECDSA signatures from SHA-224 to SHA-512 each take a hyphenated slash form, an
      // unhyphenated slash form and one OID pair. This list has no NONE, raw or truncated SHA-512
      // ECDSA variants.
      list.add(new ServiceDescriptor("Signature", "SHA256withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha256WithEcdsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-256/ECDSA", "SHA256/ECDSA", "1.2.840.10045.4.3.2", "OID.1.2.840.10045.4.3.2"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha384WithEcdsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-384/ECDSA", "SHA384/ECDSA", "1.2.840.10045.4.3.3", "OID.1.2.840.10045.4.3.3"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha512WithEcdsa(state, preserveList, ecTable);
         }
      }, new String[]{"SHA-512/ECDSA", "SHA512/ECDSA", "1.2.840.10045.4.3.4", "OID.1.2.840.10045.4.3.4"}));
      // RSA key pair generation has no aliases here. This list has no Diffie-Hellman key pair
      // generator, key factory or key agreement; those exist only in the static list.
      list.add(new ServiceDescriptor("KeyPairGenerator", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaKeyPairGenerator(state, preserveList, ecTable);
         }
      }));
      // Its aliases are the same four strings as the DSA key factory below. They do not clash
      // because the two descriptors carry different types.
      list.add(new ServiceDescriptor("KeyPairGenerator", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaKeyPairGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));
      // The EC aliases cover ECDSA, ECDH, ECDHC, ECIES and ECAES plus two OID pairs. Whichever of
      // these is requested, the same EcKeyPairGenerator is built.
      list.add(new ServiceDescriptor("KeyPairGenerator", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyPairGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "ECAES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));
      // The RSA key factory's only aliases are one OID pair, so "RSA" is the sole plain-text name
      // that reaches it.
      list.add(new ServiceDescriptor("KeyFactory", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaKeyFactory(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1"}));
      list.add(new ServiceDescriptor("KeyFactory", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaKeyFactory(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));
      // The curve-name aliases only choose this factory; the constructor never sees the name used.
      // A request for "P256" and one for "EC" therefore create identical EcKeyFactory objects. The
      // static list repeats this alias array as a separate literal, so an edit here is not
      // reflected there.
      list.add(new ServiceDescriptor("KeyFactory", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyFactory(state, preserveList, ecTable);
         }
      }, new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "ECAES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2", "P192", "p-192", "ECsecp192r1", "1.2.840.10045.3.1.1", "OID.1.2.840.10045.3.1.1", "P256", "p-256", "ECsecp256r1", "1.2.840.10045.3.1.7", "OID.1.2.840.10045.3.1.7", "P224", "p-224", "ECsecp224r1", "1.3.132.0.33", "OID.1.3.132.0.33", "P384", "p-384", "ECsecp384r1", "1.3.132.0.34", "OID.1.3.132.0.34", "P521", "p-521", "ECsecp521r1", "1.3.132.0.35", "OID.1.3.132.0.35", "K163", "k-163", "ECsect163k1", "1.3.132.0.1", "OID.1.3.132.0.1", "B163", "b-163", "ECsect163r2", "1.3.132.0.15", "OID.1.3.132.0.15", "K233", "k-233", "ECsect233k1", "1.3.132.0.26", "OID.1.3.132.0.26", "B233", "b-233", "ECsect233r1", "1.3.132.0.27", "OID.1.3.132.0.27", "K283", "k-283", "ECsect283k1", "1.3.132.0.16", "OID.1.3.132.0.16", "B283", "b-283", "ECsect283r1", "1.3.132.0.17", "OID.1.3.132.0.17", "K409", "k-409", "ECsect409k1", "1.3.132.0.36", "OID.1.3.132.0.36", "B409", "b-409", "ECsect409r1", "1.3.132.0.37", "OID.1.3.132.0.37", "K571", "k-571", "ECsect571r1", "1.3.132.0.38", "OID.1.3.132.0.38", "B571", "b-571", "ECsect571r1", "1.3.132.0.39", "OID.1.3.132.0.39"}));
      // "Rijndael" is the only alias, so a KeyGenerator request under that name yields the AES
      // generator.
      list.add(new ServiceDescriptor("KeyGenerator", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.AesKeyGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"Rijndael"}));
      // HMAC key generators exist here only for MD5 and SHA-1; the SHA-2 HMAC generators are
      // registered solely in the static list.
      list.add(new ServiceDescriptor("KeyGenerator", "HmacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacMd5KeyGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"HMacWithMD5"}));
      // "Hmac" without a digest resolves to the SHA-1 key generator. The SecretKeyFactory named
      // "Hmac" below is a separate descriptor and is not reached through this alias.
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha1KeyGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"HMacWithSHA1", "Hmac"}));
      // The two secret key factories here pass the CryptoModule through, while the static list
      // passes null for the same classes.
      list.add(new ServiceDescriptor("SecretKeyFactory", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesSecretKeyFactory(state, preserveList, ecTable);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "Hmac", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, ecTable);
         }
      }));
      // In this list the RSA transformation strings are aliases. "RSA/NONE/NoPadding" and
      // "RSA/ECB/NoPadding" reach the same NoPaddingCipher as "RSAWithNoPad", and the PKCS1
      // spellings below reach Pkcs1Cipher.
      list.add(new ServiceDescriptor("Cipher", "RSAWithNoPad", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.NoPaddingCipher(state, preserveList, ecTable);
         }
      }, new String[]{"RSA/NONE/NoPadding", "RSA/ECB/NoPadding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs1Cipher(state, preserveList, ecTable);
         }
      }, new String[]{"RSA/NONE/PKCS1Padding", "RSA/ECB/PKCS1Padding"}));
      // The second constructor argument is ProviderServices.secondaryServices, not the
      // preserveList handed to create. Whatever ProviderMode list the caller supplies therefore
      // has no effect on this AES cipher. The static list's AES entry makes the opposite choice in
      // both slots.
      list.add(new ServiceDescriptor("Cipher", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesCiphers.AesCipher(state, ProviderServices.secondaryServices, ecTable);
         }
      }));
      // The HMAC MACs here cover MD5 and SHA-1 only. The SHA-1 MAC carries an OID pair; the MD5
      // MAC has no aliases.
      list.add(new ServiceDescriptor("Mac", "HmacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacMd5Mac(state, preserveList, ecTable);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha1Mac(state, preserveList, ecTable);
         }
      }, new String[]{"1.3.6.1.5.5.8.1.2", "OID.1.3.6.1.5.5.8.1.2"}));
      // The display name is built while the list is assembled. For example, if
      // FipsConfig.getDefaultRandomName() returns "CTRDRBG", the entry is "DefaultRandom: CTRDRBG"
      // and its factory builds CtrDrbg128, while the alias stays "DefaultRandom". The factory
      // comes from a case-sensitive HashMap.get, so a name that is not one of the keys put in
      // buildDrbgFactories yields a null factory for this descriptor.
      list.add(new ServiceDescriptor("SecureRandom", "DefaultRandom: " + FipsConfig.getDefaultRandomName(), defaultRandomFactories.get(FipsConfig.getDefaultRandomName()), new String[]{"DefaultRandom"}));
      // Unlike the DRBG entries, RngSecureRandom receives only the state and the CryptoModule; the
      // ProviderMode list is not passed.
      list.add(new ServiceDescriptor("SecureRandom", "RNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.RngSecureRandom(state, ecTable);
         }
      }));
      // "P11" aliases three PKCS11 entries of different types: KeyStore, CertStore and
      // HardwareStore. The requested type decides which one a lookup reaches.
      list.add(new ServiceDescriptor("KeyStore", "PKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs11KeyStore(state, preserveList, ecTable);
         }
      }, new String[]{"P11"}));
      // Unlike the Collection and LDAP stores, this factory ignores the algorithm argument and
      // passes null as the store's first constructor argument. CertStoreParameters supplied by the
      // caller therefore never reach DeviceCertStore.
      list.add(new ServiceDescriptor("CertStore", "PKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) throws InvalidAlgorithmParameterException {
            return new DeviceCertStore(null, state, preserveList, ecTable);
         }
      }, new String[]{"P11"}));
      // The only "HardwareStore" registration in this class, so Pkcs11HardwareStore can be built
      // only through a list produced by this method.
      list.add(new ServiceDescriptor("HardwareStore", "PKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs11HardwareStore(state, preserveList, ecTable);
         }
      }, new String[]{"P11"}));
      // Returned as a fresh mutable ArrayList, separate from the services field.
      return list;
   }

   /**
    * Builds the list stored in services; it is called once, from the static initializer. Entries
    * are appended in a fixed order: digests, key agreements, key factories, key pair generators,
    * key generators, secret key factories, algorithm parameters, parameter generators, ciphers,
    * MACs, signatures, SecureRandom variants, PKCS11-specific engines, and finally key stores and
    * certificate services. Most engines receive null or no CryptoModule. Several names that the
    * other builder treats as aliases are separate descriptors here, each with its own factory.
    */
   private static List<ServiceDescriptor> buildLegacyServices() {
      List<ServiceDescriptor> list = new ArrayList();
      // Null is passed where the other builder forwards ecTable, so this digest is constructed
      // without the CryptoModule handed to create.
      list.add(new ServiceDescriptor("MessageDigest", "MD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Md5Digest(state, preserveList, null);
         }
      }, new String[]{"1.2.840.113549.2.5", "OID.1.2.840.113549.2.5"}));
      list.add(new ServiceDescriptor("MessageDigest", "MD2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Md2Digest(state, preserveList, null);
         }
      }, new String[]{"1.2.840.113549.2.2", "OID.1.2.840.113549.2.2"}));
      // RIPEMD160, SHA224 and the two truncated SHA-512 digests exist only in this list.
      // RipeMd160Digest and Sha224Digest use two-argument constructors, so they receive no
      // CryptoModule slot at all.
      list.add(new ServiceDescriptor("MessageDigest", "RIPEMD160", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.RipeMd160Digest(state, preserveList);
         }
      }, new String[]{"1.3.36.3.2.1", "OID.1.3.36.3.2.1"}));
      // SHA1 keeps the same aliases as in the other builder, so "SHA" and "SHA-1" behave
      // identically in both lists.
      list.add(new ServiceDescriptor("MessageDigest", "SHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha1Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-1", "SHA", "1.3.14.3.2.26", "OID.1.3.14.3.2.26"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha224Digest(state, preserveList);
         }
      }, new String[]{"SHA-224", "2.16.840.1.101.3.4.2.4", "OID.2.16.840.1.101.3.4.2.4"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha256Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha384Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-384", "2.16.840.1.101.3.4.2.2", "OID.2.16.840.1.101.3.4.2.2"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha512Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-512", "2.16.840.1.101.3.4.2.3", "OID.2.16.840.1.101.3.4.2.3"}));
      // The "SHA-512/224" alias contains a slash, the same character that separates the parts of
      // Cipher transformation strings; here it is simply part of a digest name.
      list.add(new ServiceDescriptor("MessageDigest", "SHA512-224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha512_224Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-512/224", "2.16.840.1.101.3.4.2.5", "OID.2.16.840.1.101.3.4.2.5"}));
      list.add(new ServiceDescriptor("MessageDigest", "SHA512-256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DigestEngine.Sha512_256Digest(state, preserveList, null);
         }
      }, new String[]{"SHA-512/256", "2.16.840.1.101.3.4.2.6", "OID.2.16.840.1.101.3.4.2.6"}));
      // All four aliases, including both OID spellings, lead to DhKeyAgreement. The DH key
      // factory, key pair generator, parameters and parameter generator below register "DH" and
      // "Diffie-Hellman" under their own types.
      list.add(new ServiceDescriptor("KeyAgreement", "DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DhKeyAgreement(state, preserveList);
         }
      }, new String[]{"DH", "Diffie-Hellman", "1.2.840.113549.1.3.1", "OID.1.2.840.113549.1.3.1"}));
      // The alias "EC" makes a KeyAgreement request for "EC" yield plain ECDH. ECDHC below has no
      // alias and must be requested by its exact name.
      list.add(new ServiceDescriptor("KeyAgreement", "ECDH", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyAgreement.EcdhKeyAgreement(state, preserveList);
         }
      }, new String[]{"EC", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));
      list.add(new ServiceDescriptor("KeyAgreement", "ECDHC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyAgreement.EcdhcKeyAgreement(state, preserveList);
         }
      }));
      // The RSA and DSA key factories pass null in the CryptoModule slot, whereas the same classes
      // in the other builder receive ecTable.
      list.add(new ServiceDescriptor("KeyFactory", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaKeyFactory(state, preserveList, null);
         }
      }, new String[]{"1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1"}));
      list.add(new ServiceDescriptor("KeyFactory", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaKeyFactory(state, preserveList, null);
         }
      }, new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));
      // Diffie-Hellman key factories exist only in this list; the constructor takes no
      // CryptoModule.
      list.add(new ServiceDescriptor("KeyFactory", "DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DiffieHellmanKeyFactory(state, preserveList);
         }
      }, new String[]{"DH", "Diffie-Hellman"}));
      // Uses the two-argument constructor, so EcKeyFactory gets no CryptoModule slot here, not
      // even null. The alias array is a separate copy of the one used in the other builder.
      list.add(new ServiceDescriptor("KeyFactory", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyFactory(state, preserveList);
         }
      }, new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "ECAES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2", "P192", "p-192", "ECsecp192r1", "1.2.840.10045.3.1.1", "OID.1.2.840.10045.3.1.1", "P256", "p-256", "ECsecp256r1", "1.2.840.10045.3.1.7", "OID.1.2.840.10045.3.1.7", "P224", "p-224", "ECsecp224r1", "1.3.132.0.33", "OID.1.3.132.0.33", "P384", "p-384", "ECsecp384r1", "1.3.132.0.34", "OID.1.3.132.0.34", "P521", "p-521", "ECsecp521r1", "1.3.132.0.35", "OID.1.3.132.0.35", "K163", "k-163", "ECsect163k1", "1.3.132.0.1", "OID.1.3.132.0.1", "B163", "b-163", "ECsect163r2", "1.3.132.0.15", "OID.1.3.132.0.15", "K233", "k-233", "ECsect233k1", "1.3.132.0.26", "OID.1.3.132.0.26", "B233", "b-233", "ECsect233r1", "1.3.132.0.27", "OID.1.3.132.0.27", "K283", "k-283", "ECsect283k1", "1.3.132.0.16", "OID.1.3.132.0.16", "B283", "b-283", "ECsect283r1", "1.3.132.0.17", "OID.1.3.132.0.17", "K409", "k-409", "ECsect409k1", "1.3.132.0.36", "OID.1.3.132.0.36", "B409", "b-409", "ECsect409r1", "1.3.132.0.37", "OID.1.3.132.0.37", "K571", "k-571", "ECsect571r1", "1.3.132.0.38", "OID.1.3.132.0.38", "B571", "b-571", "ECsect571r1", "1.3.132.0.39", "OID.1.3.132.0.39"}));
      // One of only two factories in this list that forward the CryptoModule argument; the DSA key
      // pair generator below is the other.
      list.add(new ServiceDescriptor("KeyPairGenerator", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaKeyPairGenerator(state, preserveList, ecTable);
         }
      }));
      // The Diffie-Hellman key pair generator accepts "DH" and "Diffie-Hellman", matching the key
      // agreement and key factory spellings.
      list.add(new ServiceDescriptor("KeyPairGenerator", "DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DhKeyPairGenerator(state, preserveList);
         }
      }, new String[]{"DH", "Diffie-Hellman"}));
      list.add(new ServiceDescriptor("KeyPairGenerator", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaKeyPairGenerator(state, preserveList, ecTable);
         }
      }, new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));
      // Uses the two-argument EcKeyPairGenerator constructor, unlike the RSA and DSA generators
      // around it, which forward the CryptoModule.
      list.add(new ServiceDescriptor("KeyPairGenerator", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcKeyPairGenerator(state, preserveList);
         }
      }, new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "ECAES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));
      // AES is the only symmetric cipher key generator here given a CryptoModule slot, and it
      // receives null.
      list.add(new ServiceDescriptor("KeyGenerator", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.AesKeyGenerator(state, preserveList, null);
         }
      }, new String[]{"Rijndael"}));
      // The DES, DESX, RC2, RC5 and SSS key generators have no aliases. Only DESede, as
      // "TripleDES" and "3DES", and RC4, as "ARCFOUR", accept other names.
      list.add(new ServiceDescriptor("KeyGenerator", "DES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.DesKeyGenerator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyGenerator", "DESX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.DesXKeyGenerator(state, preserveList);
         }
      }));
      // "TripleDES" and "3DES" also alias the DESede secret key factory and cipher, so one
      // spelling reaches the matching engine of each type.
      list.add(new ServiceDescriptor("KeyGenerator", "DESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.DesEdeKeyGenerator(state, preserveList);
         }
      }, new String[]{"TripleDES", "3DES"}));
      list.add(new ServiceDescriptor("KeyGenerator", "HmacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacMd5KeyGenerator(state, preserveList, null);
         }
      }, new String[]{"HMacWithMD5"}));
      // The HMAC key generators from SHA-224 to SHA-512 each accept only a "HMacWith…" alias and
      // take no CryptoModule. MD5 and SHA-1 pass null in that slot.
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha1KeyGenerator(state, preserveList, null);
         }
      }, new String[]{"HMacWithSHA1", "Hmac"}));
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha224KeyGenerator(state, preserveList);
         }
      }, new String[]{"HMacWithSHA224"}));
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha256KeyGenerator(state, preserveList);
         }
      }, new String[]{"HMacWithSHA256"}));
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha384KeyGenerator(state, preserveList);
         }
      }, new String[]{"HMacWithSHA384"}));
      list.add(new ServiceDescriptor("KeyGenerator", "HmacSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.HmacSha512KeyGenerator(state, preserveList);
         }
      }, new String[]{"HMacWithSHA512"}));
      list.add(new ServiceDescriptor("KeyGenerator", "RC2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.Rc2KeyGenerator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyGenerator", "RC4", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.Rc4KeyGenerator(state, preserveList);
         }
      }, new String[]{"ARCFOUR"}));
      list.add(new ServiceDescriptor("KeyGenerator", "RC5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.Rc5KeyGenerator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyGenerator", "SSS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SymmetricKeyGenerators.SssKeyGenerator(state, preserveList);
         }
      }));
      // "IbmTlsPrf" maps to the same TlsPrfKeyGenerator, while "SunTls12Prf" below is a separate
      // descriptor with its own Tls12PrfKeyGenerator.
      list.add(new ServiceDescriptor("KeyGenerator", "SunTlsPrf", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new TlsPrfKeyGenerator(state, preserveList);
         }
      }, new String[]{"IbmTlsPrf"}));
      list.add(new ServiceDescriptor("KeyGenerator", "SunTls12Prf", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Tls12PrfKeyGenerator(state, preserveList);
         }
      }));
      // Here the "SunTls12…" spelling is only an alias, so it yields the same
      // TlsRsaPremasterSecretKeyGenerator as the base name. The master secret and key material
      // generators below follow the same pattern.
      list.add(new ServiceDescriptor("KeyGenerator", "SunTlsRsaPremasterSecret", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new TlsRsaPremasterSecretKeyGenerator(state, preserveList);
         }
      }, new String[]{"IbmTlsRsaPremasterSecret", "SunTls12RsaPremasterSecret"}));
      list.add(new ServiceDescriptor("KeyGenerator", "SunTlsMasterSecret", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new TlsMasterSecretKeyGenerator(state, preserveList);
         }
      }, new String[]{"IbmTlsMasterSecret", "SunTls12MasterSecret"}));
      list.add(new ServiceDescriptor("KeyGenerator", "SunTlsKeyMaterial", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new TlsKeyMaterialKeyGenerator(state, preserveList);
         }
      }, new String[]{"IbmTlsKeyMaterial", "SunTls12KeyMaterial"}));
      // The AES secret key factory receives null for the CryptoModule, while the DES-family and RC
      // factories below use two-argument constructors.
      list.add(new ServiceDescriptor("SecretKeyFactory", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "DES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DesSecretKeyFactory(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "DESX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DesXSecretKeyFactory(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "DESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DesEdeSecretKeyFactory(state, preserveList);
         }
      }, new String[]{"TripleDES", "3DES"}));
      // Seven SecretKeyFactory names, HmacMD5 through HmacSHA512 and the bare "Hmac", all build
      // HmacSecretKeyFactory with identical arguments. The registered name is not passed to the
      // constructor, so all seven create objects of one class.
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "HmacSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "Hmac", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacSecretKeyFactory(state, preserveList, null);
         }
      }));
      // The RC2, RC4 and RC5 secret key factories have no aliases, although the RC4 key generator
      // accepts "ARCFOUR".
      list.add(new ServiceDescriptor("SecretKeyFactory", "RC2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc2SecretKeyFactory(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "RC4", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc4SecretKeyFactory(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "RC5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc5SecretKeyFactory(state, preserveList);
         }
      }));
      // The two OID spellings here match the aliases on the Cipher and AlgorithmParameters entries
      // of the same name, so one OID reaches the matching engine of each type.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBEWithMD5AndDES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.PbeMd5AndDes(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));
      // The "PBEWithSHAAndRC2" alias and the OID pair are repeated on the AlgorithmParameters and
      // Cipher entries named "PBLAcmkDLZ4OzmGX7", so the three types stay reachable by the same
      // strings.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBLAcmkDLZ4OzmGX7", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.PbeSha1AndRc2(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));
      // Every name and OID in this alias array resolves to Pkcs12PbeDesEde, whatever cipher the
      // name mentions. For example, a SecretKeyFactory request for "PKWO79BMMHjckAVG8FruWT0_77"
      // returns that same engine class. The Cipher entries later keep those names apart as
      // separate descriptors. "HmacPKCS12PBESHA1" is also a Mac name below, and the type keeps the
      // two apart.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PKCS12PBE", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.Pkcs12PbeDesEde(state, preserveList);
         }
      }, new String[]{"PKCS12PBEWithSHA1AndDESede", "PKCS12PBEWithSHA1And3keyDESede", "OID.1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.3", "PKCS12PBEWithSHA1And2keyDESede", "OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4", "PKCS12PBLAcmkDLZ4OzmGX7_128", "OID.1.2.840.113549.1.12.1.5", "1.2.840.113549.1.12.1.5", "PKCS12PBLAcmkDLZ4OzmGX7_40", "OID.1.2.840.113549.1.12.1.6", "1.2.840.113549.1.12.1.6", "PKWO79BMMHjckAVG8FruWT0_77", "OID.1.2.840.113549.1.12.1.2", "1.2.840.113549.1.12.1.2", "PKCS12PBEWithSHA1AndRC4_128", "OID.1.2.840.113549.1.12.1.1", "1.2.840.113549.1.12.1.1", "HmacPKCS12PBESHA1", "PBEWithSHA1AndDESede"}));
      // "PBMHmacSHA1" is both an alias here and the primary name of a Mac entry below; the
      // requested type decides which engine is built.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBM", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.PbmHmacSha1(state, preserveList);
         }
      }, new String[]{"PBMHmacSHA1", "OID.1.2.840.113533.7.66.13", "1.2.840.113533.7.66.13"}));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PKCS12PBLAcmkDLZ4OzmGX7", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.Pkcs12PbeSha1AndRc2(state, preserveList);
         }
      }));
      // "PBEWithSHAAndDES" and the OID pair reach PbeSha1AndDes here, and the same strings alias
      // the Cipher and AlgorithmParameters entries of this name.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBEWithSHA1AndDES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSecretKeyFactories.PbeSha1AndDes(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));
      // The alias "PBEWithSHAAnd3KeyTripleDES" points to a different primary name under each type.
      // Here it is PBEWithHmacSHA1AndDESede, under AlgorithmParameters it is
      // PKCS12PBEWithSHA1AndDESede, and under Cipher it is PKCS12PBEWithSHA1And3keyDESede. Editing
      // one entry does not move the others.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBEWithHmacSHA1AndDESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeHmacSha1SecretKeyFactory(state, preserveList);
         }
      }, new String[]{"PBEWithSHAAnd3KeyTripleDES"}));
      // Only the SHA-1 variant accepts a "PBKDF2WithHmac…" spelling. The SHA-2 variants below are
      // reachable solely by their "PBKDF2WithSHA…" names.
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha1(state, preserveList);
         }
      }, new String[]{"PBKDF2WithHmacSHA1"}));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha224(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha256(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha384(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha512(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA512-224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha512_224(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "PBKDF2WithSHA512-256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pbkdf2SecretKeyFactories.Pbkdf2Sha512_256(state, preserveList);
         }
      }));
      // The scrypt factory has no alias, and its name is the only lower-case primary name in this
      // list.
      list.add(new ServiceDescriptor("SecretKeyFactory", "scrypt", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new ScryptSecretKeyFactory(state, preserveList);
         }
      }));
      // The SSS secret key factory uses the three-argument constructor with null for the
      // CryptoModule, unlike the SSS key generator, which uses two arguments.
      list.add(new ServiceDescriptor("SecretKeyFactory", "SSS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SssSecretKeyFactory(state, preserveList, null);
         }
      }));
      // "KDFTLS10WithSHA1andMD5" is the only alias among the TLS KDF factories. The KDFTLS12
      // variants are named by digest only and have no aliases.
      list.add(new ServiceDescriptor("SecretKeyFactory", "KDFTLS10", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KdfTlsSecretKeyFactories.KdfTls10(state, preserveList);
         }
      }, new String[]{"KDFTLS10WithSHA1andMD5"}));
      list.add(new ServiceDescriptor("SecretKeyFactory", "KDFTLS12WithSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KdfTlsSecretKeyFactories.KdfTls12Sha256(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "KDFTLS12WithSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KdfTlsSecretKeyFactories.KdfTls12Sha384(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecretKeyFactory", "KDFTLS12WithSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KdfTlsSecretKeyFactories.KdfTls12Sha512(state, preserveList);
         }
      }));
      // Parameter objects here take none of the create arguments, so these factories ignore all
      // four. The AES entry uses the nested AesParameters of IvAlgorithmParameters, while the
      // generic "IV" entry below uses the outer class.
      list.add(new ServiceDescriptor("AlgorithmParameters", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new IvAlgorithmParameters.AesParameters();
         }
      }, new String[]{"OID.2.16.840.1.101.3.4.1", "2.16.840.1.101.3.4.1"}));
      // The RC2 and RC5 parameter OID pairs equal the aliases on the RC2 and RC5 Cipher entries,
      // so one OID string finds both the cipher and its parameters.
      list.add(new ServiceDescriptor("AlgorithmParameters", "RC2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc2AlgorithmParameters();
         }
      }, new String[]{"OID.1.2.840.113549.3.2", "1.2.840.113549.3.2"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "RC5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc5Parameters();
         }
      }, new String[]{"OID.1.2.840.113549.3.9", "1.2.840.113549.3.9"}));
      // One factory instance backs six AlgorithmParameters names. Each create call still returns a
      // new PbeAlgorithmParameters, so sharing the factory shares no parameter state between
      // callers.
      ServiceFactory pbeFactory = new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeAlgorithmParameters();
         }
      };
      list.add(new ServiceDescriptor("AlgorithmParameters", "PBE", pbeFactory));
      list.add(new ServiceDescriptor("AlgorithmParameters", "PBEWithMD5AndDES", pbeFactory, new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "PBEWithSHA1AndDES", pbeFactory, new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "PBLAcmkDLZ4OzmGX7", pbeFactory, new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));
      // Three of these aliases also name Cipher entries. An AlgorithmParameters lookup for
      // "PBEWithSHA1AndDESede" therefore gets plain PbeAlgorithmParameters, not the extended form
      // registered for PBEWithHmacSHA1AndDESede.
      list.add(new ServiceDescriptor("AlgorithmParameters", "PKCS12PBEWithSHA1AndDESede", pbeFactory, new String[]{"PKCS12PBEWithSHA1And3keyDESede", "PBEWithSHA1AndDESede", "PBEWithSHAAnd3KeyTripleDES", "OID.1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.3"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "PKCS12PBEWithSHA1And2keyDESede", pbeFactory, new String[]{"OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4"}));
      // ExtendedPbeAlgorithmParameters is reached by its primary name, by
      // "PBEWithHmacSHA1AndDESede", or by the OID pair that the Cipher of that name also carries.
      list.add(new ServiceDescriptor("AlgorithmParameters", "ExtendedPBE", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new ExtendedPbeAlgorithmParameters();
         }
      }, new String[]{"PBEWithHmacSHA1AndDESede", "OID.1.2.840.113549.1.5.14", "1.2.840.113549.1.5.14"}));
      // PSS, IV, GCM, CCM, XTS and BPS parameters have no aliases and take no constructor
      // arguments.
      list.add(new ServiceDescriptor("AlgorithmParameters", "PSS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PssParameters();
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "IV", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new IvAlgorithmParameters();
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "GCM", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new GcmAlgorithmParameters();
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "CCM", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new CcmAlgorithmParameters();
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "XTS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new XtsAlgorithmParameters();
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "BPS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new BpsAlgorithmParameters();
         }
      }));
      // DiffieHellman parameters accept "DH" and "Diffie-Hellman"; X942DH below is a separate
      // class with no alias.
      list.add(new ServiceDescriptor("AlgorithmParameters", "DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DiffieHellmanAlgorithmParameters();
         }
      }, new String[]{"DH", "Diffie-Hellman"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "X942DH", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new X942DhParameters();
         }
      }));
      // EciesAlgorithmParameters receives only the FipsContextState. DsaAlgorithmParameters and
      // the EC entry below also receive the ProviderMode list.
      list.add(new ServiceDescriptor("AlgorithmParameters", "ECIES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesAlgorithmParameters(state);
         }
      }));
      list.add(new ServiceDescriptor("AlgorithmParameters", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaAlgorithmParameters(state, preserveList);
         }
      }));
      // AlgorithmParameters "EC" is served by CurveNameMapper. Its aliases cover ECDSA, ECDH and
      // ECDHC plus two OID pairs, and any of those names yields the same class.
      list.add(new ServiceDescriptor("AlgorithmParameters", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new CurveNameMapper(state, preserveList);
         }
      }, new String[]{"ECDSA", "1.2.840.10045.4.1", "OID.1.2.840.10045.4.1", "ECDH", "ECDHC", "1.2.840.10045.2.2", "OID.1.2.840.10045.2.2"}));
      list.add(new ServiceDescriptor("AlgorithmParameters", "OAEP", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new OaepAlgorithmParameters();
         }
      }));
      // Two parameter generators come from one type. "DiffieHellman" builds the nested
      // DiffieHellmanGenerator, while "X942DiffieHellman" builds the enclosing
      // DiffieHellmanParameterGenerators itself.
      list.add(new ServiceDescriptor("AlgorithmParameterGenerator", "DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DiffieHellmanParameterGenerators.DiffieHellmanGenerator(state, preserveList);
         }
      }, new String[]{"DH", "Diffie-Hellman"}));
      list.add(new ServiceDescriptor("AlgorithmParameterGenerator", "X942DiffieHellman", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DiffieHellmanParameterGenerators(state, preserveList);
         }
      }, new String[]{"X942DH", "X942Diffie-Hellman"}));
      list.add(new ServiceDescriptor("AlgorithmParameterGenerator", "DSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaParamGenerator(state, preserveList);
         }
      }));
      // Only "ECDSA" and one OID pair alias the EC generator; "ECDH" is not an alias here, unlike
      // on AlgorithmParameters "EC".
      list.add(new ServiceDescriptor("AlgorithmParameterGenerator", "EC", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcParamGenerator(state, preserveList);
         }
      }, new String[]{"ECDSA", "1.2.840.10045.4.1", "OID.1.2.840.10045.4.1"}));
      // Here the caller's preserveList is forwarded and the CryptoModule slot gets null, the
      // reverse of the other builder's AES cipher in both slots.
      list.add(new ServiceDescriptor("Cipher", "AES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesCiphers.AesCipher(state, preserveList, null);
         }
      }, new String[]{"OID.2.16.840.1.101.3.4.1", "2.16.840.1.101.3.4.1"}));
      // The six OID strings, three OIDs in two spellings, all reach KeyWrapRfc3394Cipher. The OID
      // used is not passed to the constructor.
      list.add(new ServiceDescriptor("Cipher", "AESKeyWrapRFC3394", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KeyWrapCipher.KeyWrapRfc3394Cipher(state, preserveList);
         }
      }, new String[]{"OID.2.16.840.1.101.3.4.1.5", "2.16.840.1.101.3.4.1.5", "OID.2.16.840.1.101.3.4.1.25", "2.16.840.1.101.3.4.1.25", "OID.2.16.840.1.101.3.4.1.45", "2.16.840.1.101.3.4.1.45"}));
      // The same arrangement as the entry above, with its own three OIDs, all reaching
      // KeyWrapRfc5649Cipher.
      list.add(new ServiceDescriptor("Cipher", "AESKeyWrapRFC5649", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new KeyWrapCipher.KeyWrapRfc5649Cipher(state, preserveList);
         }
      }, new String[]{"OID.2.16.840.1.101.3.4.1.8", "2.16.840.1.101.3.4.1.8", "OID.2.16.840.1.101.3.4.1.28", "2.16.840.1.101.3.4.1.28", "OID.2.16.840.1.101.3.4.1.48", "2.16.840.1.101.3.4.1.48"}));
      // The DES-family ciphers are built from nested classes of AesCiphers. Only DESede has
      // aliases, the same "TripleDES" and "3DES" used by its key generator and secret key factory.
      list.add(new ServiceDescriptor("Cipher", "DES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesCiphers.DesCipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "DESX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesCiphers.DesXCipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "DESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new AesCiphers.DesEdeCipher(state, preserveList);
         }
      }, new String[]{"TripleDES", "3DES"}));
      list.add(new ServiceDescriptor("Cipher", "RC2", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc2Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.3.2", "1.2.840.113549.3.2"}));
      // The RC4 cipher has no aliases, so "ARCFOUR" works for the key generator but not here.
      list.add(new ServiceDescriptor("Cipher", "RC4", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc4Ciphers.Rc4Cipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RC5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Rc5Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.3.9", "1.2.840.113549.3.9"}));
      list.add(new ServiceDescriptor("Cipher", "PBEWithMD5AndDES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeMd5DesCbcCipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));
      // The PBE ciphers reuse the exact alias strings of the same-named secret key factories, so
      // PBE names resolve consistently across the two types.
      list.add(new ServiceDescriptor("Cipher", "PBEWithSHA1AndDES", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSha1DesCbcCipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));
      list.add(new ServiceDescriptor("Cipher", "PBLAcmkDLZ4OzmGX7", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSha1Rc2Cbc64Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));
      // The OID pair here is the one ExtendedPbeAlgorithmParameters also carries, so a cipher and
      // its parameters can be located from one OID.
      list.add(new ServiceDescriptor("Cipher", "PBEWithHmacSHA1AndDESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeDesEdeCbcCipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.5.14", "1.2.840.113549.1.5.14"}));
      // Has no alias. The OID aliases for the PKCS12 RC2 variants sit on the "_128" and "_40"
      // entries below.
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PbeSha1Rc2Cbc128Cipher(state, preserveList);
         }
      }));
      // The alias "PBEWithSHAAnd2KeyTripleDES" is unique to this cipher; no secret key factory or
      // parameter entry carries it.
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBEWithSHA1And2keyDESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12DesEdeCbc128Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4", "PBEWithSHAAnd2KeyTripleDES"}));
      // The alias "PKCS12PBEWithSHA1AndDESede" makes the unqualified spelling resolve to the
      // three-key engine, Pkcs12DesEdeCbc192Cipher, rather than the two-key entry above.
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBEWithSHA1And3keyDESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12DesEdeCbc192Cipher(state, preserveList);
         }
      }, new String[]{"PKCS12PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede", "PBEWithSHAAnd3KeyTripleDES", "OID.1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.3"}));
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7_128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Rc2Cbc128Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.12.1.5", "1.2.840.113549.1.12.1.5"}));
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBLAcmkDLZ4OzmGX7_40", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Rc2Cbc40Cipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.12.1.6", "1.2.840.113549.1.12.1.6"}));
      // The two PKCS12 RC4 ciphers are nested classes of BasePkcs12Cipher, each reachable by one
      // OID pair.
      list.add(new ServiceDescriptor("Cipher", "PKCS12PBEWithSHA1AndRC4_128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new BasePkcs12Cipher.Pkcs12Rc4With128BitCipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.12.1.1", "1.2.840.113549.1.12.1.1"}));
      list.add(new ServiceDescriptor("Cipher", "PKWO79BMMHjckAVG8FruWT0_77", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new BasePkcs12Cipher.Pkcs12Rc4With40BitCipher(state, preserveList);
         }
      }, new String[]{"OID.1.2.840.113549.1.12.1.2", "1.2.840.113549.1.12.1.2"}));
      // Each named OAEP cipher adds one alias that writes the digest with a hyphen, for example
      // "SHA-256" for "SHA256". "RSA/ECB/OAEPPadding" below has none.
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA1AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha1Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-1AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA224AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha224Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-224AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA256AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha256Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-256AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA384AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha384Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-384AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA512AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha512Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-512AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA512-224AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha512224Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-512-224AndMGF1Padding"}));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPWithSHA512-256AndMGF1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepSha512256Cipher(state, preserveList);
         }
      }, new String[]{"RSA/ECB/OAEPWithSHA-512-256AndMGF1Padding"}));
      // Builds OaepCipher rather than one of the digest-named classes above, and accepts no alias.
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/OAEPPadding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.OaepCipher(state, preserveList);
         }
      }));
      // These six RSA entries, RSA, RSAWithNoPad and the four "RSA/…" transformation names, are
      // separate descriptors here, whereas the other builder makes the transformation names
      // aliases. Three build Pkcs1Cipher and three build NoPaddingCipher, all with a null
      // CryptoModule. The SSL padding entry between them is unrelated to either group.
      list.add(new ServiceDescriptor("Cipher", "RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs1Cipher(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RSAWithNoPad", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.NoPaddingCipher(state, preserveList, null);
         }
      }));
      // Pkcs1SslCipher uses a two-argument constructor and has no alias.
      list.add(new ServiceDescriptor("Cipher", "RSAWithPKCS1BlockSSLPad", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs1SslCipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RSA/NONE/NoPadding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.NoPaddingCipher(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/NoPadding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.NoPaddingCipher(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RSA/NONE/PKCS1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs1Cipher(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "RSA/ECB/PKCS1Padding", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs1Cipher(state, preserveList, null);
         }
      }));
      // ECIESwithXOR has no alias, so a bare "ECIES" request never reaches it.
      list.add(new ServiceDescriptor("Cipher", "ECIESwithXOR", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesCipher.EciesXorCipher(state, preserveList);
         }
      }));
      // "ECIES" and "ECIESwithAES" both resolve to the 128-bit AES variant. The 192, 256 and
      // DESede variants must be named exactly.
      list.add(new ServiceDescriptor("Cipher", "ECIESwithAES128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesCipher.EciesAes128Cipher(state, preserveList);
         }
      }, new String[]{"ECIESwithAES", "ECIES"}));
      list.add(new ServiceDescriptor("Cipher", "ECIESwithAES192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesCipher.EciesAes192Cipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "ECIESwithAES256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesCipher.EciesAes256Cipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Cipher", "ECIESwithDESede", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EciesCipher.EciesDesEdeCipher(state, preserveList);
         }
      }));
      // The MD5 and SHA-1 HMACs pass null for the CryptoModule. The SHA-224 to SHA-512 HMACs below
      // use two-argument constructors, and each carries one OID pair.
      list.add(new ServiceDescriptor("Mac", "HmacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacMd5Mac(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha1Mac(state, preserveList, null);
         }
      }, new String[]{"1.3.6.1.5.5.8.1.2", "OID.1.3.6.1.5.5.8.1.2"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha224Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.8", "OID.1.2.840.113549.2.8"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha256Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.9", "OID.1.2.840.113549.2.9"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha384Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.10", "OID.1.2.840.113549.2.10"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha512Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.11", "OID.1.2.840.113549.2.11"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA512-224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha512_224Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.12", "OID.1.2.840.113549.2.12"}));
      list.add(new ServiceDescriptor("Mac", "HmacSHA512-256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacSha512_256Mac(state, preserveList);
         }
      }, new String[]{"1.2.840.113549.2.13", "OID.1.2.840.113549.2.13"}));
      // HmacRIPEMD160 has no alias and, like the RIPEMD160 digest, exists only in this list.
      list.add(new ServiceDescriptor("Mac", "HmacRIPEMD160", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new HmacMacs.HmacRipemd160Mac(state, preserveList);
         }
      }));
      // The PKCS12 MACs, "PBMHmacSHA1" and the SslMac entries carry no aliases; each must be
      // requested by its exact name.
      list.add(new ServiceDescriptor("Mac", "HmacPKCS12PBESHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.HmacPkcs12Sha1Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacPKCS12PBESHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.HmacPkcs12Sha224Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacPKCS12PBESHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.HmacPkcs12Sha256Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacPKCS12PBESHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.HmacPkcs12Sha384Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "HmacPKCS12PBESHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.HmacPkcs12Sha512Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "PBMHmacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12Macs.PbmHmacSha1Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "SslMacMD5", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SslMacs.SslMacMd5Mac(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Mac", "SslMacSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new SslMacs.SslMacSha1Mac(state, preserveList);
         }
      }));
      // NONEwithRSA passes null for the CryptoModule, matching the MD5, SHA-1 and SHA-256 to
      // SHA-512 RSA signatures below.
      list.add(new ServiceDescriptor("Signature", "NONEwithRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneWithRsa(state, preserveList, null);
         }
      }));
      // MD2withRSA exists only in this list and uses a two-argument constructor.
      list.add(new ServiceDescriptor("Signature", "MD2withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Md2WithRsa(state, preserveList);
         }
      }, new String[]{"MD2/RSA", "1.2.840.113549.1.1.2", "OID.1.2.840.113549.1.1.2"}));
      list.add(new ServiceDescriptor("Signature", "MD5withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Md5WithRsa(state, preserveList, null);
         }
      }, new String[]{"MD5/RSA", "1.2.840.113549.1.1.4", "OID.1.2.840.113549.1.1.4"}));
      list.add(new ServiceDescriptor("Signature", "SHA1withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha1WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA/RSA", "SHA-1/RSA", "SHA1/RSA", "1.2.840.113549.1.1.5", "OID.1.2.840.113549.1.1.5"}));
      // The X931 signatures, both digest-named and NONE variants, use two-argument constructors
      // and have no aliases.
      list.add(new ServiceDescriptor("Signature", "SHA1withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha1X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA224withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha224X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA256withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha256X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA384withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha384X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA512withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA512-224withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_224X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA512-256withX931RSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_256X931Rsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithX931RSAwithSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneX931RsaSha1(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithX931RSAwithSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneX931RsaSha224(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithX931RSAwithSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneX931RsaSha256(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithX931RSAwithSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneX931RsaSha384(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithX931RSAwithSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneX931RsaSha512(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "MD5andSHA1withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Md5Sha1RsaSignature(state, preserveList);
         }
      }));
      // Each PSS signature accepts its "…withRSAPSS" spelling as an alias; the NONE variants below
      // do not.
      list.add(new ServiceDescriptor("Signature", "SHA1withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha1RsaPss(state, preserveList);
         }
      }, new String[]{"SHA1withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA224withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha224RsaPss(state, preserveList);
         }
      }, new String[]{"SHA224withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA256withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha256RsaPss(state, preserveList);
         }
      }, new String[]{"SHA256withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha384RsaPss(state, preserveList);
         }
      }, new String[]{"SHA384withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512RsaPss(state, preserveList);
         }
      }, new String[]{"SHA512withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-224withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_224RsaPss(state, preserveList);
         }
      }, new String[]{"SHA512-224withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-256withRSAandMGF1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_256RsaPss(state, preserveList);
         }
      }, new String[]{"SHA512-256withRSAPSS"}));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha1(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha224(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha256(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA384", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha384(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA512", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha512(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA512-224", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha512_224(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAPSSwithSHA512-256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPssSha512_256(state, preserveList);
         }
      }));
      // SHA224withRSA uses the two-argument constructor, while its SHA-256 to SHA-512 neighbours
      // pass null for the CryptoModule. It also exists only in this list.
      list.add(new ServiceDescriptor("Signature", "SHA224withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha224WithRsa(state, preserveList);
         }
      }, new String[]{"SHA-224/RSA", "SHA224/RSA", "1.2.840.113549.1.1.14", "OID.1.2.840.113549.1.1.14"}));
      list.add(new ServiceDescriptor("Signature", "SHA256withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha256WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA-256/RSA", "SHA256/RSA", "1.2.840.113549.1.1.11", "OID.1.2.840.113549.1.1.11"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha384WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA-384/RSA", "SHA384/RSA", "1.2.840.113549.1.1.12", "OID.1.2.840.113549.1.1.12"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA-512/RSA", "SHA512/RSA", "1.2.840.113549.1.1.13", "OID.1.2.840.113549.1.1.13"}));
      // The truncated SHA-512 RSA signatures keep the three-argument form with null and carry an
      // OID pair, unlike their DSA and ECDSA counterparts.
      list.add(new ServiceDescriptor("Signature", "SHA512-224withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_224WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA-512-224/RSA", "SHA512-224/RSA", "1.2.840.113549.1.1.15", "OID.1.2.840.113549.1.1.15"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-256withRSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha512_256WithRsa(state, preserveList, null);
         }
      }, new String[]{"SHA-512-256/RSA", "SHA512-256/RSA", "1.2.840.113549.1.1.16", "OID.1.2.840.113549.1.1.16"}));
      // NONEwithDSA and SHA1withDSA pass null for the CryptoModule. The SHA-2 DSA signatures below
      // use two-argument constructors.
      list.add(new ServiceDescriptor("Signature", "NONEwithDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.NoneWithDsa(state, preserveList, null);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA1withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha1WithDsa(state, preserveList, null);
         }
      }, new String[]{"SHA/DSA", "SHA1/DSA", "DSA", "1.2.840.10040.4.3", "OID.1.2.840.10040.4.3", "1.3.14.3.2.27", "OID.1.3.14.3.2.27"}));
      // The SHA-224 and SHA-256 DSA signatures carry an OID pair. The SHA-384, SHA-512 and
      // truncated SHA-512 variants are reachable only by their names and slash spellings.
      list.add(new ServiceDescriptor("Signature", "SHA224withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha224WithDsa(state, preserveList);
         }
      }, new String[]{"SHA224/DSA", "SHA224/DSA", "2.16.840.1.101.3.4.3.1", "OID.2.16.840.1.101.3.4.3.1"}));
      list.add(new ServiceDescriptor("Signature", "SHA256withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha256WithDsa(state, preserveList);
         }
      }, new String[]{"SHA256/DSA", "SHA256/DSA", "2.16.840.1.101.3.4.3.2", "OID.2.16.840.1.101.3.4.3.2"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha384WithDsa(state, preserveList);
         }
      }, new String[]{"SHA384/DSA", "SHA384/DSA"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha512WithDsa(state, preserveList);
         }
      }, new String[]{"SHA512/DSA", "SHA512/DSA"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-224withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha512_224WithDsa(state, preserveList);
         }
      }, new String[]{"SHA512-224/DSA", "SHA512-224/DSA"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-256withDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha512_256WithDsa(state, preserveList);
         }
      }, new String[]{"SHA512-256/DSA", "SHA512-256/DSA"}));
      // NONEwithECDSA and RawWithECDSA are separate engines without aliases and appear only in
      // this list.
      list.add(new ServiceDescriptor("Signature", "NONEwithECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.NoneWithEcdsa(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "RawWithECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.RawWithEcdsa(state, preserveList);
         }
      }));
      // The alias "ECDSA" gives a Signature request for the bare name the SHA-1 engine, as in the
      // other builder, but here the engine gets no CryptoModule.
      list.add(new ServiceDescriptor("Signature", "SHA1withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha1WithEcdsa(state, preserveList);
         }
      }, new String[]{"ECDSA", "SHA-1/ECDSA", "SHA/ECDSA", "SHA1/ECDSA", "ecdsa-with-SHA1", "1.2.840.10045.4.1", "OID.1.2.840.10045.4.1"}));
      list.add(new ServiceDescriptor("Signature", "SHA224withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha224WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-224/ECDSA", "SHA224/ECDSA", "1.2.840.10045.4.3.1", "OID.1.2.840.10045.4.3.1"}));
      list.add(new ServiceDescriptor("Signature", "SHA256withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha256WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-256/ECDSA", "SHA256/ECDSA", "1.2.840.10045.4.3.2", "OID.1.2.840.10045.4.3.2"}));
      list.add(new ServiceDescriptor("Signature", "SHA384withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha384WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-384/ECDSA", "SHA384/ECDSA", "1.2.840.10045.4.3.3", "OID.1.2.840.10045.4.3.3"}));
      list.add(new ServiceDescriptor("Signature", "SHA512withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha512WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-512/ECDSA", "SHA512/ECDSA", "1.2.840.10045.4.3.4", "OID.1.2.840.10045.4.3.4"}));
      // The truncated SHA-512 ECDSA signatures have slash-spelling aliases but no OID pair.
      list.add(new ServiceDescriptor("Signature", "SHA512-224withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha512_224WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-512-224/ECDSA", "SHA512-224/ECDSA"}));
      list.add(new ServiceDescriptor("Signature", "SHA512-256withECDSA", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new EcdsaSignatures.Sha512_256WithEcdsa(state, preserveList);
         }
      }, new String[]{"SHA-512-256/ECDSA", "SHA512-256/ECDSA"}));
      // Read once into a local so that the DefaultRandom entry, the SeederPRNG entry when
      // FipsConfig.isAndroid() is true, and the conditional IBMSecureRandom entry share one
      // factory object. If the configured name is not a key of defaultRandomFactories, that shared
      // value is null.
      ServiceFactory defaultRandomFactory = defaultRandomFactories.get(FipsConfig.getDefaultRandomName());
      // For example, with a configured name of "HMACDRBG" this entry is named "DefaultRandom:
      // HMACDRBG" and builds HmacDrbg256, the same class as the "HMACDRBG" entry below. The two
      // coexist as separate descriptors.
      list.add(new ServiceDescriptor("SecureRandom", "DefaultRandom: " + FipsConfig.getDefaultRandomName(), defaultRandomFactory, new String[]{"DefaultRandom"}));
      // Seven names, FIPS186PRNG through OBFPRNG, all construct Fips186Prng with the same state
      // and ProviderMode list. The chosen name is not passed on, so none of them alters the
      // resulting engine.
      list.add(new ServiceDescriptor("SecureRandom", "FIPS186PRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "FIPS186PRNGXChangeNotice", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "FIPS186PRNGXChangeNoticeGeneral", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "FIPS186_PRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "MD5PRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "SHA1PRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "OBFPRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      }));
      // "HMACDRBG" without a size builds HmacDrbg256, the same class as "HMACDRBG256" below. The
      // DRBG constructors take null as their second argument and the ProviderMode list as their
      // third.
      list.add(new ServiceDescriptor("SecureRandom", "HMACDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg256(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HMACDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg128(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HMACDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg192(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HMACDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg256(state, null, preserveList);
         }
      }));
      // "HASHDRBG" without a size builds HashDrbg128, not the 256-bit variant, and "CTRDRBG" below
      // likewise builds CtrDrbg128. These defaults match the unsized keys in buildDrbgFactories.
      list.add(new ServiceDescriptor("SecureRandom", "HASHDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg128(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HASHDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg128(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HASHDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg192(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "HASHDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg256(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "CTRDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg128(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "CTRDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg128(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "CTRDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg192(state, null, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("SecureRandom", "CTRDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg256(state, null, preserveList);
         }
      }));
      // On Android the default random is reused; elsewhere the JDK seeder is preferred, with a local fallback.
      ServiceFactory seederFactory = FipsConfig.isAndroid() ? defaultRandomFactory : new ServiceFactory() {
         // The create method ignores all four arguments; the state and ProviderMode list never
         // reach the seeder object.
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            // Any Exception from loading or instantiating the JDK class is caught and replaced by
            // DrbgRandoms.FallbackSecureRandom. This covers ClassNotFoundException when the class
            // is absent, IllegalAccessException and InstantiationException, so create does not
            // throw here. Throwables that are not Exceptions still propagate.
            try {
               // Loading by name avoids a compile-time reference to the JDK-internal package. The
               // lookup runs again on every create call rather than once when the factory is
               // built.
               Class<?> clazz = Class.forName("sun.security.provider.SecureRandom");
               // Class.newInstance invokes the public no-argument constructor. The result is an
               // object of that JDK class, not an engine from this package, and the caller must
               // handle either type.
               return clazz.newInstance();
            } catch (Exception e) {
               return new DrbgRandoms.FallbackSecureRandom();
            }
         }
      };
      // SeederPRNG has no alias. It shares the default random factory only when
      // FipsConfig.isAndroid() is true; otherwise it uses the reflective factory above.
      list.add(new ServiceDescriptor("SecureRandom", "SeederPRNG", seederFactory));
      // Both checks must hold, isIbmJvm true and isJava17 false. Otherwise no "IBMSecureRandom"
      // descriptor is registered at all, so the name is absent rather than redirected.
      if (ArrayUtil.isIbmJvm() && !ArrayUtil.isJava17()) {
         list.add(new ServiceDescriptor("SecureRandom", "IBMSecureRandom", defaultRandomFactory));
      }

      // The PKCS11-named key pair generators are nested classes of the ordinary generators, take
      // two arguments and have no aliases.
      list.add(new ServiceDescriptor("KeyPairGenerator", "DSAWithPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaKeyPairGenerator.DsaWithPkcs11KeyPairGenerator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyPairGenerator", "RSAWithPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaKeyPairGenerator.RsaWithPkcs11KeyPairGenerator(state, preserveList);
         }
      }));
      // RSAWithPKCS11 is the only PKCS11 cipher and, like the signatures below, must be named
      // exactly.
      list.add(new ServiceDescriptor("Cipher", "RSAWithPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaCipher.Pkcs11Pkcs1Cipher(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA1withRSAandPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.Sha1RsaPkcs11(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "NONEwithRSAandPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new RsaSignature.NoneRsaPkcs11(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("Signature", "SHA1withDSAandPKCS11", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DsaSignatures.Sha1DsaPkcs11(state, preserveList);
         }
      }));
      // The key store and certificate entries repeat those of buildCertificateServices with fresh
      // factory objects. This list adds the PKCS15 key store and also lists "X.509" among the
      // certificate factory's aliases.
      list.add(new ServiceDescriptor("KeyStore", "PKCS12", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12KeyStore(state, preserveList);
         }
      }, new String[]{"P12"}));
      list.add(new ServiceDescriptor("KeyStore", "PKCS12Compat", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs12CompatKeyStore(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("KeyStore", "CaseExactPKCS12", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new CaseExactPkcs12KeyStore(state, preserveList);
         }
      }));
      // "P15" is the PKCS15 key store's only alias, mirroring "P12" for PKCS12.
      list.add(new ServiceDescriptor("KeyStore", "PKCS15", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new Pkcs15KeyStore(state, preserveList);
         }
      }, new String[]{"P15"}));
      list.add(new ServiceDescriptor("CertificateFactory", "X.509", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new JavaCertificateFactory(state, preserveList);
         }
      }, new String[]{"X509", "X.509"}));
      // The same CertStoreParameters cast rule applies as in buildCertificateServices: a
      // non-matching parameter object throws ClassCastException from create.
      list.add(new ServiceDescriptor("CertStore", "Collection", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) throws InvalidAlgorithmParameterException {
            return new CollectionCertStore((CertStoreParameters)algorithm, state);
         }
      }));
      list.add(new ServiceDescriptor("CertStore", "LDAP", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) throws InvalidAlgorithmParameterException {
            return new LdapCertStore((CertStoreParameters)algorithm, state, preserveList);
         }
      }));
      // Validator and builder variants are registered in the same order and with the same aliases
      // as in buildCertificateServices.
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixCertPathValidator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX-SuiteB", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBCertPathValidator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathValidator", "PKIX-SuiteBTLS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBTlsCertPathValidator(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathValidator", "X.509V1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new X509V1CertPathValidator(state, preserveList);
         }
      }, new String[]{"X509V1"}));
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX-SuiteB", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "PKIX-SuiteBTLS", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new PkixSuiteBTlsCertPathBuilder(state, preserveList);
         }
      }));
      list.add(new ServiceDescriptor("CertPathBuilder", "X.509V1", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new X509V1CertPathBuilder(state, preserveList);
         }
      }, new String[]{"X509V1"}));
      // The list returned becomes the services field; nothing in this class modifies it
      // afterwards.
      return list;
   }

   /**
    * Builds the map consulted for the configured default random, with fourteen keys, each mapped
    * to its own factory object. The unsized DRBG keys build the same classes as the matching list
    * entries: HMACDRBG the 256 variant, HASHDRBG and CTRDRBG the 128 variants. Lookups are exact,
    * case-sensitive String matches, and the map is held only in a private field.
    */
   private static Map<String, ServiceFactory> buildDrbgFactories() {
      Map<String, ServiceFactory> map = new HashMap();
      // Each key gets a separate anonymous factory, so the DefaultRandom descriptor's factory is
      // never the same object as any factory in the service lists.
      map.put("HMACDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg256(state, null, preserveList);
         }
      });
      // "HMACDRBG" and "HMACDRBG256" are separate factory objects that both construct HmacDrbg256.
      map.put("HMACDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg256(state, null, preserveList);
         }
      });
      map.put("HMACDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg128(state, null, preserveList);
         }
      });
      map.put("HMACDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HmacDrbg192(state, null, preserveList);
         }
      });
      // "HASHDRBG" defaults to HashDrbg128, so a configured default of "HASHDRBG" and one of
      // "HASHDRBG128" produce the same engine class.
      map.put("HASHDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg128(state, null, preserveList);
         }
      });
      map.put("HASHDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg128(state, null, preserveList);
         }
      });
      map.put("HASHDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg192(state, null, preserveList);
         }
      });
      map.put("HASHDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.HashDrbg256(state, null, preserveList);
         }
      });
      // "CTRDRBG" likewise defaults to CtrDrbg128, matching the unsized CTR entry in the list
      // behind getServices.
      map.put("CTRDRBG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg128(state, null, preserveList);
         }
      });
      map.put("CTRDRBG128", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg128(state, null, preserveList);
         }
      });
      map.put("CTRDRBG192", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg192(state, null, preserveList);
         }
      });
      map.put("CTRDRBG256", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.CtrDrbg256(state, null, preserveList);
         }
      });
      // No list entry carries the name "FIPS186Random"; it is reachable only as the configured
      // default name. Both FIPS186 keys build Fips186Prng.
      map.put("FIPS186Random", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      });
      map.put("FIPS186PRNG", new ServiceFactory() {
         @Override
         public Object create(Object algorithm, FipsContextState state, List<ProviderMode> preserveList, CryptoModule ecTable) {
            return new DrbgRandoms.Fips186Prng(state, preserveList);
         }
      });
      // Returned as a HashMap. The field holding it is final, but the map itself is mutable;
      // nothing in this class writes to it after construction.
      return map;
   }
}
