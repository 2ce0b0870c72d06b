/*
 * Decodes a CMS SignedData message as a stream and checks its signers' signatures and, on request,
 * their certificate paths. The constructor reads only as far as the start of the encapsulated
 * content and hands back a digesting content stream. Closing that stream runs the rest of the
 * decode: certificates, CRLs and SignerInfos. The verify methods read the digests gathered during
 * that pass, so callers must read and close the content before verifying. The last failure message
 * is kept for getReason.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignedDataDecoder;
import com.rsa.jsafe.cms.SignerInfo;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Relies on state inherited from SignedDataDecoder (decoder, inputStream, contentStream,
 * embeddedContent, contentType, certificates, crls, signerInfos, context), which the parse methods
 * below fill in stages.
 */
public final class SignedDataDecoderImpl extends SignedDataDecoder
{
    private final static String RSA_ALGORITHM = "RSA";
    /**
     * Serves both as the suffix tested on signature algorithm names and as the key algorithm name
     * put into RSA-PSS verification algorithm names.
     */
    private final static String RSA_PSS_ALGORITHM = "RSAPSS";

    /**
     * Reset to null at the start of each verify call and set by whichever check fails, so it stays
     * null after a successful verify.
     */
    private String failureReason;
    
    /**
     * Construction consumes the SignedData header. A DER error surfaces here as a CMSException
     * rather than on a later verify.
     */
    public SignedDataDecoderImpl(InputStream in, 
                                 InputStream embeddedContentStream,
                                 FipsContextState fcs) throws IOException
    {
        super(in, embeddedContentStream, fcs);
        
        // Stops at the encapsulated content. The trailing fields are parsed only when the content
        // stream is closed.
        parseSignedData();
    }
    
    /**
     * Builds a collection-backed store holding certificates and CRLs together. validateCertPath
     * gives it to the path builder as the source of intermediate certificates and revocation data.
     */
    private CertStore createCertStore(List<X509Certificate> certificates,
                                      List<X509CRL> crls) throws CMSException
    {
        List<Object> storeObjects = new ArrayList<Object>();
        storeObjects.addAll(certificates);
        storeObjects.addAll(crls);
        
        CertStore certStore = null;       
        CollectionCertStoreParameters params = new CollectionCertStoreParameters(storeObjects);

        try 
        {
            // Only the message of either checked exception is kept, because the CMSException is
            // built from e.getMessage() alone.
            certStore = CertStore.getInstance("Collection", params, new JsafeJCE());
        } 
        catch (NoSuchAlgorithmException e)
        {
            throw new CMSException(e.getMessage());
        } 
        catch (InvalidAlgorithmParameterException e)
        {
            throw new CMSException(e.getMessage());
        }
        
        return certStore;
    }
    
    /**
     * Returns the first certificate in list order that the signer identifier matches. When an
     * intermediate store is given, its certificates come before the message's own and so win on a
     * tie.
     */
    private X509Certificate findSignerCertificate(SignerInfoImpl signerInfo,
                                                  List<X509Certificate> certificates) throws CMSException
    {
        CertIdentifier identifier = signerInfo.getIssuerName();
        
        for (X509Certificate certificate : certificates)
        {
            if (identifier.matches(certificate))
            {
                return certificate;
            }
        }
        
        throw new CMSException("Unable to find certificate to verify signature.");
    }
    
    /**
     * A subject-key-identifier signer must carry version 3 and an issuer-and-serial signer must
     * carry version 1. For example, version 3 with an issuer-and-serial identifier throws.
     */
    private void checkSignerInfoVersion(int version,
                                        CertIdentifier identifier) throws CMSException
    {
        if ((identifier.hasSubjectKeyId() && (version != 3)) || ((!identifier.hasSubjectKeyId() && (version != 1))))
        {
            throw new CMSException("Unable to decode: Illegal SignerInfo version " + version);
        }
    }
    
    /**
     * Checks only the constructed flag at the decoder's current position. The tag name is used
     * just for the error message, and false is passed where the code expects the end of a
     * constructed element.
     */
    private void expectTag(String tagName, boolean construct) throws IOException
    {
        if (decoder.isConstructed() != construct)
        {
            throw new CMSException("Unable to decode: Expected tag " + tagName);
        }
    }
    
    /**
     * Chooses where content bytes come from and wraps them in a DigestInputStream, which computes
     * every listed digest algorithm as the caller reads.
     */
    private void setupEncapsulatedContent(List<String> digestAlgorithmNames) throws IOException
    {
        if (embeddedContent != null) 
        {
            // Caller-supplied content takes precedence, so no eContent is read from the decoder
            // here. The closer sits on the digest stream itself.
            contentStream = new DigestInputStream(embeddedContent, digestAlgorithmNames, createContentCloser(), context);
        }
        else    
        {
            if (decoder.isConstructed())
            {
                if (isExplicitTag(0))
                {
                    expectTag("eContent", true);
                    // Here the closer sits on the inner stream over the decoder, and the digest
                    // wrapper gets null.
                    ContentInputStream contentStream = new ContentInputStream(decoder, createContentCloser());
                    this.contentStream = new DigestInputStream(contentStream, digestAlgorithmNames, null, context);
                }
                else
                {
                    throw new IOException("Unable to decode: Expected explicit tag value 0 for tag eContent.");
                }
            }
            else
            {
                /**
                 * There is no content here, so the stream is empty since
                 * the content is detached, or just not provided.
                 */
                contentStream = new NullInputStream(createContentCloser());
            }
        }
    }

    /**
     * Decodes the whole SignerInfos SET in one call and turns each element into a SignerInfoImpl
     * appended to signerInfos. When revocation info was present, the decoder must first be at a
     * constructed element.
     */
    @SuppressWarnings("unchecked")
    private void parseSignerInfos(boolean revocationInfoAvailable) throws IOException
    {
        if (revocationInfoAvailable)
        {
            expectTag("SignerInfos", true);
        }
        
        Asn1Node node = 
            Asn1Builder.decode(TypeRegistry.INSTANCE.getType("SignerInfos"), decoder);
        
        int numberOfSignerInfos = node.size();

        // A message without content cannot carry signers. Any SignerInfo next to a NullInputStream
        // content is a decode error.
        if (contentStream instanceof NullInputStream && numberOfSignerInfos > 0)
        {
            throw new IOException("Unable to decode: SignerInfo found with empty eContent.");
        }
        
        for (int i = 0; i < numberOfSignerInfos; i++)
        {
            Asn1Node siNode = node.getElement(i);

            int version = ((Asn1Integer)siNode.getField("version")).toInt();
            CertIdentifier certIdentifier = parseSignerIdentifier(siNode);

            // The version is checked against the identifier form before any other field is read.
            checkSignerInfoVersion(version, certIdentifier);
            
            Asn1Node algNode = siNode.getField("digestAlgorithm");
            AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(algNode);

            byte[] signedAttributesBytes = null;
            byte [] messageDigest = null;
            
            Attribute[] signedAttributes;
            signedAttributes = parseSignedAttributes(siNode, "signedAttrs");
            
            if (signedAttributes.length > 0)
            {
                Asn1Node signedAttrNode = siNode.getField("signedAttrs");

                // The signature covers the attributes encoded as a SET (tag 17).
                Asn1Node setNode = signedAttrNode.getChildByTag(17);
                signedAttributesBytes = Asn1Builder.encode(setNode);
                // Null when the signed attributes lack a message-digest attribute. The check in
                // verifySignerInfo compares the computed digest against the value the
                // SignerInfoImpl holds.
                messageDigest = extractMessageDigest(signedAttrNode);
            }
            else if (!contentType.equals(CmsUtils.DATA_ID))
            {
                // Content types other than plain data must be signed through attributes, so a
                // signer without them is rejected while parsing.
                throw new CMSException("Signed attributes expected for " +
                                       "contentTypes other than DATA. No signed attributes were " +
                                       "present");
            }
            
            Asn1Node sigAlgNode = siNode.getField("signatureAlgorithm");
            AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(sigAlgNode);

            PSSParameterSpec paramSpec = null;
            
            byte[] params = signatureAlgorithm.getParameterBytes();
            
            // PSS parameters are parsed only when the algorithm identifier carries parameter bytes
            // and its resolved name ends in RSAPSS.
            if ((params != null) && 
                    (AlgorithmOids.algorithmName(
                            signatureAlgorithm.getOid(), params).endsWith(RSA_PSS_ALGORITHM)))
            {
                Asn1Node paramsNode = 
                    Asn1Builder.fromBytes(
                            "RSASSA-PSS-params", params, 0);

                Asn1Integer saltLengthNode = (Asn1Integer)paramsNode.getField("saltLength");

                // Only the salt length is taken from the encoded parameters, and the one-argument
                // PSSParameterSpec constructor supplies its defaults for the rest. Without a
                // saltLength field, paramSpec stays null and verification sets no parameters.
                if (saltLengthNode != null)
                {
                    int saltLength = saltLengthNode.toInt();
                    paramSpec = new PSSParameterSpec(saltLength);
                }
            }

            Asn1Node signatureNode = siNode.getField("signature");
            byte[] signature = ((Asn1OctetString)signatureNode).copyValue();
            
            // The same helper reads unsigned attributes and returns an empty array when the field
            // is absent.
            Attribute[] unsignedAttributes =
                parseSignedAttributes(siNode, "unsignedAttrs");

            SignerInfoImpl signerInfo = 
                new SignerInfoImpl(version, 
                                   certIdentifier, 
                                   digestAlgorithm, 
                                   signedAttributes,
                                   signedAttributesBytes,
                                   signature, 
                                   signatureAlgorithm,
                                   paramSpec,
                                   unsignedAttributes,
                                   messageDigest);
            
            signerInfos.add(signerInfo);
        }
    }
    
    /**
     * Compares the current tag number with the library's encoding of context tag tagNumber, so
     * isExplicitTag(0) tests for a [0] element.
     */
    private boolean isExplicitTag(int tagNumber)
    {
        return decoder.getTagNumber() == Asn1Builder.tagNumber(tagNumber);
    }
    
    /**
     * Chooses the data and algorithm to verify from whether signed attributes exist, verifies the
     * signature with the matching certificate's key, then optionally builds a path to the trust
     * store.
     */
    private boolean verifySignerInfo(SignerInfoImpl signerInfo, 
                                     CertStore trustStore, 
                                     CertStore intermediateStore,
                                     boolean checkRevocation) throws CMSException
    {
        // Digests are complete only once the content has been fully read and closed, and closing
        // is also what parsed the SignerInfos.
        if (contentStream.isOpen())
        {
            failureReason = "The content stream has not been closed.";
            throw new CMSException(failureReason);
        }

        if (contentStream instanceof NullInputStream)
        {
            // Content-less messages report success before the null check and without any signature
            // or path check.
            return true;
        }

        if (signerInfo == null) 
        {
            failureReason = "Signer info cannot be null.";
            throw new IllegalArgumentException(failureReason);
        }
        
        List<X509Certificate> allCertificates; 
        List<X509CRL> allCrls;
        
        // Intermediate certificates and CRLs are placed ahead of the message's own in fresh lists,
        // which leaves the inherited lists untouched.
        if (intermediateStore != null)
        {
            Collection intermediateCertificates;
            Collection intermediateCrls;
            
            try
            {
                intermediateCertificates =
                    intermediateStore.getCertificates(new X509CertSelector());
                
                intermediateCrls =
                    intermediateStore.getCRLs(new X509CRLSelector());
            }
            catch (CertStoreException e)
            {
                failureReason = e.getMessage();
                throw new CMSException(failureReason);
            }
            
            allCertificates = new ArrayList<X509Certificate>(intermediateCertificates);
            allCertificates.addAll(certificates);
            
            allCrls = new ArrayList<X509CRL>(intermediateCrls);
            allCrls.addAll(crls);            
        }
        else
        {
            // Without an intermediate store, the inherited lists are used directly.
            allCertificates = certificates;
            allCrls = crls;
        }
        

        // decode hands SignerInfoImpl the signature in its unsignedAttrsBytes slot and the
        // message-digest attribute in its signature slot, which the digest check below reads.
        byte[] signatureBytes = signerInfo.getUnsignedAttrsBytes();
         
        CertStore certStore = createCertStore(allCertificates, allCrls);
        
        String digestAlgorithmName;
        
        digestAlgorithmName = signerInfo.getHashAlgorithm();
        
        // Past the NullInputStream check, contentStream is always the DigestInputStream built in
        // setupEncapsulatedContent. It returns null for an algorithm it did not compute.
        byte[] digest = 
            ((DigestInputStream)contentStream).getDigest(digestAlgorithmName);
        
        /* If the content stream provided a null digest, then no 
         * CryptoMessageDigest to use 
         */
        if (digest == null)
        {
            failureReason =
                "Could not verify signer, digest algorithm " + 
                digestAlgorithmName + " is not supported";
            throw new CMSException(failureReason);
        }
        
        String digestName = "";
        String signatureName = signerInfo.getSignatureAlgorithm();
        String keyAlgorithm = RSA_PSS_ALGORITHM; 
        // For a signature named ending in RSAPSS, the key algorithm is forced to RSAPSS and
        // digestName becomes "with" plus the hash name, used only in the no-attribute branch.
        boolean isRsaPss = signatureName.endsWith(RSA_PSS_ALGORITHM);

        if (!isRsaPss)
        {
            keyAlgorithm = signerInfo.getKeyAlgorithm();
        }
        else
        {
            digestName = "with" + digestAlgorithmName;
        }

        CryptoSignature cs = null;
        
        String algorithmName;
        
        // With signed attributes, the content digest is checked against the stored value and the
        // signature is then verified over the DER SET of attributes, not over the content.
        if (signerInfo.getSignedAttributes().length > 0) 
        {
            if (Arrays.equals(digest, signerInfo.getSignature()))
            {
                digest = signerInfo.getSignedAttrsBytes();
                // For a hash named D and key algorithm RSA this yields "DwithRSA", so the
                // signature engine hashes the attribute bytes itself.
                algorithmName = digestAlgorithmName + "with" + keyAlgorithm;
            }
            else
            {
                throw new CMSException("Signer verification failed: signed message digest" +
                                       " attribute did not match computed message digest.");
            }
        }
        else
        {
            // Without signed attributes, a plain RSA signer's computed digest is first passed
            // through a CryptoMessageDigest for the same algorithm into a buffer of that
            // algorithm's digest length.
            if (signerInfo.getKeyAlgorithm().equals(RSA_ALGORITHM) && !isRsaPss)
            {
                try
                {
                    // If that digest algorithm is unavailable, the exception is swallowed and the
                    // computed digest is used unchanged.
                    CryptoMessageDigest md = ServiceFactories.newMessageDigest(
                            digestAlgorithmName,
                            context, 
                            ProviderServices.allServices);
               
                    byte[] prehashed = new byte[md.getDigestLength()];
                    
                    md.digest(digest, 0, prehashed, 0);
                    
                    digest = prehashed;
                }
                catch (NoSuchAlgorithmException e) {}
            }
            
            // With hash D this gives "NONEwithRSA" for plain RSA and "NONEwithRSAPSSwithD" for
            // PSS, since digestName is empty unless PSS.
            algorithmName = "NONEwith" + keyAlgorithm + digestName;
        }

        try
        {
            cs = ServiceFactories.newSignature(
                algorithmName,
                context, 
                ProviderServices.allServices);
                
            // Throws CMSException when no certificate matches. The catch below turns that into a
            // "Signer verification failed" message.
            X509Certificate signingCertificate = 
                findSignerCertificate(signerInfo, allCertificates);
            
            cs.engineInitVerify(signingCertificate.getPublicKey());
        
            // Parameters are applied after initVerify and before any data is fed in, and only for
            // PSS.
            if (isRsaPss) 
            {
                AlgorithmParameterSpec algorithmParams = signerInfo.getAlgorithmParams();
                if (algorithmParams != null)
                {
                    cs.setParameter(algorithmParams);
                }
            }
            
            cs.engineUpdate(digest, 0, digest.length);
        
            // A bad signature is a plain false return with a reason, not an exception. The path
            // check is skipped.
            if (!cs.engineVerify(signatureBytes))
            {
                failureReason = "Signature on CMS Message did not verify.";
                return false;
            }
        
            // The merged store built above gives the path builder both the message's and the
            // intermediate store's certificates and CRLs.
            return validateCertPath(signingCertificate, 
                                    trustStore, 
                                    certStore, 
                                    checkRevocation); 
        }
        catch (Exception e)
        {
            // Every failure in this block, including CMSExceptions from the certificate lookup and
            // path validation, is rewrapped with the exception's toString as the reason.
            failureReason = "Signer verification failed: " + e;
            throw new CMSException(failureReason);   
        }
        finally
        {
            if (cs != null) {
                // Runs on every exit path once the signature object exists.
                cs.destroy();
            }
        }
    }
    
    /**
     * Returns true without any check when trustStore is null, which is how the two-argument verify
     * skips path building.
     */
    private boolean validateCertPath(X509Certificate certificate, 
                                     CertStore trustStore,
                                     CertStore intermediateStore,
                                     boolean checkRevocation) throws CMSException
    {
        if (trustStore == null) 
        {
            return true;
        }
        
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        
        PKIXBuilderParameters certPathBuildParams;
       
        try 
        {
            Collection<? extends Certificate> certificates = 
                trustStore.getCertificates(new X509CertSelector());
      
            for (Certificate cert : certificates) 
            {
                // Each trust store entry must be an X509Certificate, or the cast fails and is
                // reported as a CMSException. Anchors carry no name constraints.
                trustAnchors.add(new TrustAnchor((X509Certificate)cert, null));
            }
            
            X509CertSelector targetConstraints = new X509CertSelector();
            // The target is selected by subject DN alone, so any certificate in the stores with
            // the same subject could serve as the path end.
            targetConstraints.setSubject(certificate.getSubjectX500Principal().getEncoded()); 
            certPathBuildParams = new PKIXBuilderParameters(trustAnchors, targetConstraints);
            certPathBuildParams.addCertStore(intermediateStore);
            // Revocation checking follows the caller's flag and uses the CRLs in the merged store.
            certPathBuildParams.setRevocationEnabled(checkRevocation);
        }
        catch (Exception e)
        {
            failureReason = e.getMessage();
            throw new CMSException(failureReason);
        }
            
        PkixCertPathBuilder certPathBuilder = new PkixCertPathBuilder(context, ProviderServices.allServices);
      
        try
        { 
            certPathBuilder.engineBuild(certPathBuildParams);
        }
        catch (Exception e)
        {
            // A failure to build a path is reported as false, with the builder's message as the
            // reason.
            failureReason = e.getMessage();
            return false;
        }
        
        return true;
    }
    
    /**
     * Walks the signed attributes in order and returns the value of the first one whose type is
     * the PKCS #9 message-digest OID. Returns null if none matches.
     */
    private byte[] extractMessageDigest(Asn1Node signedAttrNode)
    {
        for (int i = 0; i < signedAttrNode.size(); i++)
        {
            Asn1Node attr = signedAttrNode.getElement(i);
            
            if (attr.getElement(0).toString().equals(
                    "1.2.840.113549.1.9.4"))
            {
                // Element 1 is the attribute's value SET, and its first member's bytes are
                // re-decoded as an OCTET STRING to get the raw digest.
                byte[] encodedMD = 
                    ((Asn1Constructed)attr.getElement(1).getElement(0)).getBytes();

                Asn1OctetString mdNode = 
                    (Asn1OctetString)Asn1Builder.decodeAs(OctetStringType.INSTANCE, encodedMD);
                
                return mdNode.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * Shared by signed and unsigned attributes: an absent field gives an empty array, which
     * parseSignerInfos tests via length.
     */
    private Attribute[] parseSignedAttributes(Asn1Node siNode, 
                                              String attrName) throws CMSException
    {
        Asn1Node attrNode = siNode.getField(attrName);
        
        if (attrNode == null) 
        {
            return new Attribute[0];
        }
        
        return AuthAttributesCodec.decodeAttributes(attrNode);
    }     

    private CertIdentifier parseSignerIdentifier(Asn1Node siNode)
    {
        Asn1Node sidNode = siNode.getField("sid");

        CertIdentifier identifier;
        
        int classType =
            Asn1Builder.classOf(sidNode.getType().getImplicitTag());
        
        // An identifier whose implicit tag has class 0 is read as a key identifier octet string.
        // Any other class is read as an issuer name and serial number pair.
        if (classType == 0)
        {
            identifier = new CertIdentifier(((Asn1OctetString)sidNode).getValue());
        }
        else
        {
            Asn1Node serialNode = sidNode.getField("serialNumber");
            BigInteger serialNumber = ((Asn1Integer)serialNode).toBigInteger(); 
            Asn1Node issuerNameNode = sidNode.getField("issuer");
            X500Principal issuerName = new X500Principal(Asn1Builder.toBytes(issuerNameNode));
            identifier = new CertIdentifier(issuerName, serialNumber);
        }
        
        return identifier;
    }
    
    /**
     * Checks the outer SEQUENCE, reads and range-checks the version, collects the digest algorithm
     * names, enters EncapsulatedContentInfo, reads the content type OID and sets up the content
     * stream. It leaves the decoder at the content.
     */
    private void parseSignedData() throws IOException
    {
        try
        {
            if (isSequenceTag())
            {
                expectTag("CMSVersion", true);
                
                Asn1Integer versionNode = 
                    (Asn1Integer)Asn1Builder.decode(Asn1ParameterTypes.INSTANCE, decoder); 
    
                int version = versionNode.toInt();
                // Only versions above 5 are rejected here.
                if (version > 5)
                {
                    throw new CMSException("Unable to decode: Unsupported SignedData version " + version);
                }
                
                List<String> digestAlgorithmNames =
                    parseDigestAlgorithms();
                
                expectSequence("EncapsulatedContentInfo");
                
                expectTag("EncapsulatedContent", true);
                
                contentType = 
                    (ObjectIdentifier)Asn1Builder.decode(Asn1TypeTags.INSTANCE, decoder);
                
                // The digest names gathered above decide which digests the content stream
                // computes, so this must come after parseDigestAlgorithms.
                setupEncapsulatedContent(digestAlgorithmNames);
            }
            else 
            {
                throw new CMSException("Unable to decode: Expected next sequence tag SignedData");
            }
        }
        catch (Asn1Exception ex)
        {
            // ASN.1 errors are reported as CMSException with the decoder's message appended.
            throw new CMSException("Could not decode data, invalid " +
                                   "encoding encountered." + ex.getMessage());
        }
    }
    
    /**
     * Requires a constructed element whose tag number is 16, the universal SEQUENCE tag.
     */
    private void expectSequence(String tagName) throws IOException
    {
        expectTag(tagName, true);
        if (!isSequenceTag())
        {
            throw new CMSException("Unable to decode: Expected sequence tag " + tagName);
        }
    }

    /**
     * Returns the digest algorithm names in encoded order, with duplicates kept. An empty SET
     * gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<String> parseDigestAlgorithms() throws IOException
    {
        expectSet("DigestAlgorithmIdentifiers");

        List<String> digestAlgorithmName = new ArrayList<String>();
                
        Asn1Node node = 
            Asn1Builder.decode("DigestAlgorithmIdentifiers", decoder);
        
        int count = node.size();
        
        for (int i = 0; i < count; i++)
        {
            Asn1Node algorithmNode = node.getElement(i);
            
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algorithmNode);
            digestAlgorithmName.add(algorithmIdentifier.getName());
        }
        
        return digestAlgorithmName;
    }

    /**
     * Requires a constructed element with tag number 17, the universal SET tag.
     */
    private void expectSet(String tagName) throws IOException 
    {
        expectTag(tagName, true);
        
        if (!isSetTag())
        {
            throw new CMSException("Unable to decode: Expected set tag " + tagName);
        }
    }
    
    /**
     * The returned Closeable triggers finishDecoding, which is how closing the content stream
     * resumes parsing of the message.
     */
    private Closeable createContentCloser()
    {
        return new Closeable()
        {
            @Override
            public void close() throws IOException
            {
                finishDecoding();
            }
        };
    }
    
    /**
     * Runs once content reading ends: it checks the content's closing positions, then parses
     * certificates, CRLs and SignerInfos, rejects trailing bytes and closes the input.
     */
    private void finishDecoding() throws IOException
    {
        try
        {
            // Only content read from the message's own eContent has an extra explicit [0] wrapper
            // to close.
            if (embeddedContent == null && !(contentStream instanceof NullInputStream)) 
            {
                expectTag("End eContent explicit 0", false);
            }
    
            if (!(contentStream instanceof NullInputStream))
            {
                expectTag("End EncapsulatedContentInfo", false);
            }
            
            // Whether or not certificates follow, the decoder must sit at a constructed element
            // here.
            expectTag("CertificateSet", true);
    
            boolean revocationInfoPresent = parseCertificates();
            
            if (revocationInfoPresent) 
            {
                expectTag("RevocationInfoChoices", true);
            }
            
            // The result is whether revocation info was present, which decides the constructed
            // check at the start of parseSignerInfos.
            boolean signerInfoAvailable = parseRevocationInfo();
            
            parseSignerInfos(signerInfoAvailable);
            
            expectTag("End SignedData", false);
            
            // Any byte after the SignedData end is rejected, so the message must end exactly
            // there.
            if (inputStream.read() != -1)
            {
                throw new CMSException("Unexpected value.");
            }
            
            inputStream.close();
        }
        catch (Asn1Exception ex)
        {
            throw new CMSException("Could not decode data, invalid " +
                                   "encoding encountered." + ex.getMessage());
        }
    }
    
    /**
     * Reads the optional [0] certificate set. Only elements with tag 16 are decoded as X.509
     * certificates, and others are skipped. Returns true whenever the set is present, even if
     * empty.
     */
    @SuppressWarnings("unchecked")
    private boolean parseCertificates() throws IOException
    {
        if (isExplicitTag(0))
        {
            Asn1Node node =
                Asn1Builder.decode(TypeRegistry.INSTANCE.getType("CertificateSet").withExplicitTag(Asn1Builder.tagNumber(0)), decoder);
                
            int count = node.size();
    
            for (int i = 0; i < count; i++)
            {
                Asn1Node certificateNode = node.getElement(i);
                if (certificateNode.getType().getTag() == 16)
                {
                    byte[] certificateBytes = ((Asn1Constructed)certificateNode).getBytes();
                    
                    try
                    {
                        certificates.add(CertificateDecoder.decodeCertificate(context, 
                                                                              ProviderServices.allServices, 
                                                                              ByteBuffer.wrap(certificateBytes)));
                    }
                    catch (CertificateException e)
                    {
                        throw new CMSException(e);
                    }
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Reads the optional [1] revocation set, parsing each element as a CRL into crls. Returns true
     * whenever the set is present.
     */
    @SuppressWarnings("unchecked")
    private boolean parseRevocationInfo() throws IOException
    {
        if (isExplicitTag(1))
        {
            Asn1Node node =
                Asn1Builder.decode(TypeRegistry.INSTANCE.getType("RevocationInfoChoices").withExplicitTag(Asn1Builder.tagNumber(1)), decoder);
    
            int count = node.size();
            
            for (int i = 0; i < count; i++)
            {
                Asn1Node revocationNode = node.getElement(i);
    
                // Elements tagged with the encoding of context tag 1 are skipped without parsing.
                if (revocationNode.getType().getTag() != Asn1Builder.tagNumber(1))
                {
                    byte[] crlBytes = ((Asn1Constructed)revocationNode).getBytes();                
                    
                    try
                    {
                        crls.add(CrlParser.parse(context, 
                                                 ProviderServices.allServices, 
                                                 ByteBuffer.wrap(crlBytes)));
                    }
                    catch (CRLException e)
                    {
                        throw new CMSException(e);
                    }
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    private boolean isSequenceTag()
    {
        return decoder.getTagNumber() == 16;
    }
    
    private boolean isSetTag()
    {
        return decoder.getTagNumber() == 17;
    }

    /**
     * Holds the message from the last failing step of the last verify call, or null if it
     * succeeded or hit the content-less shortcut.
     */
    @Override
    public String getReason()
    {
        return failureReason;
    }

    /**
     * Checks the signature only: no intermediate store, no revocation, and with a null trustStore
     * no path check either.
     */
    @Override
    public boolean verify(SignerInfo signerInfo,
                          CertStore trustStore) throws CMSException
    {
        failureReason = null;

        return verifySignerInfo((SignerInfoImpl)signerInfo, trustStore, null, false);
    }

    /**
     * Unlike the two-argument form, this one requires a trust store, so a path is always built for
     * a verified signature.
     */
    @Override
    public boolean verify(SignerInfo signerInfo,
                          CertStore trustStore,
                          CertStore intermediateStores,
                          boolean checkRevocation) throws CMSException
    {
        failureReason = null;

        if (trustStore == null) 
        {
            failureReason = "Trust store cannot be null.";
            throw new IllegalArgumentException(failureReason);
        }
        
        return verifySignerInfo((SignerInfoImpl)signerInfo, 
                                trustStore, 
                                intermediateStores, 
                                checkRevocation);
    }
}
