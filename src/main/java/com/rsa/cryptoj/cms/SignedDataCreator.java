/*
 * Streams a CMS SignedData structure. On its first call, openContentStream writes the version, the
 * digest algorithm set and the content type. It then returns a digesting stream that feeds the
 * content into the encoded output, a detached stream, or a discarding sink when there are no
 * signers. Closing that stream runs finishEncoding, which appends the certificates and CRLs read
 * from the CertStore at construction. It then builds one SignerInfo per signer from the digests
 * the stream has gathered. Each signature covers either the encoded signed attributes or the raw
 * content digest, and is made through the signer's own JCA provider if one is set, otherwise
 * through the internal service factory.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fields writer, out, detachedOutput and context are not declared here and come from Encoder;
 * openContentStream is the hook that starts the whole encoding.
 */
public final class SignedDataCreator extends Encoder
{
    /**
     * Key algorithm name that selects the RSA branches in digestAlgorithmIdentifier and turns on
     * the prehashed digest form when there are no signed attributes.
     */
    private final static String RSA_ALGORITHM = "RSA";
    /**
     * Matched as a suffix of the signature algorithm name to detect PSS, and used as the key part
     * of PSS signature names.
     */
    private final static String RSA_PSS_ALGORITHM = "RSAPSS";

    private final static ObjectIdentifier MESSAGE_DIGEST_OID = new ObjectIdentifier("1.2.840.113549.1.9.4");
    private final static ObjectIdentifier CONTENT_TYPE_OID = new ObjectIdentifier("1.2.840.113549.1.9.3");

    /**
     * Null when no CertStore was given, in which case writeCertificates writes nothing.
     */
    private final Collection<? extends Certificate> certificates;
    /**
     * Deduplicated hash names filled by digestAlgorithmIdentifiers and passed to each
     * DigestingContentStream, so it must be complete before the content stream is built.
     */
    private final List<String> digestAlgorithmNames = new ArrayList<String>();
    /**
     * SignerInfos are written in this list's order; an empty list switches openContentStream to
     * discarding the content.
     */
    private final List<SignerInfoImpl> signerInfos;
    /**
     * Null when no CertStore was given; otherwise holds only X509CRL objects because of the
     * selector used in the constructor.
     */
    private final Collection<? extends CRL> crls;
    /**
     * The same source is passed to both signing paths for every signer.
     */
    private final SecureRandom random;
    
    /**
     * Stays null until the first openContentStream call; being non-null means the content stream
     * was already handed out, and its getDigest supplies the values that get signed.
     */
    private DigestingContentStream contentOutput;
    /**
     * Recorded on the first openContentStream call so that a later call with another content type
     * can be rejected.
     */
    private ObjectIdentifier contentType;
    private OutputStream encoderStream;

    /**
     * Certificates and CRLs are fetched from the store once, here. A CertStoreException becomes an
     * IllegalArgumentException that carries only its message.
     */
    public SignedDataCreator(OutputStream out,
                             OutputStream detachedDataOutput, 
                             SignedDataParameters params, 
                             FipsContextState fcs)
    {
        super(out, detachedDataOutput, fcs);
            
        this.signerInfos = params.getSignerInfos();
        this.random = params.getRandom();
        CertStore store = params.getCertStore();
        
        if (store != null)
        {
            try
            {
                this.certificates = store.getCertificates(null);
                // An X509CRLSelector with no criteria set matches every X509CRL and nothing else,
                // which is what makes the cast in writeRevocationInfo hold.
                this.crls = store.getCRLs(new X509CRLSelector());
            }
            catch (CertStoreException e)
            {
                throw new IllegalArgumentException("Could not read " +
                                                   "certificate store: " + e.getMessage());
            }
        }
        else
        {
            this.certificates = null;
            this.crls = null;
        }
    }
    
    /**
     * Identifies the signer's certificate by the issuer name and serial number taken from the
     * signer info's issuer-name holder.
     */
    private Asn1Node issuerAndSerialNumber(SignerInfoImpl signerInfo)
    {
        return Asn1Builder.build("IssuerAndSerialNumber", new Object[] {
            CrlEntryEncoder.encodeIssuer(signerInfo.getIssuerName().getIssuer()),
            Asn1Builder.build(Asn1ParameterTypes.INSTANCE,
                              signerInfo.getIssuerName().getSerialNumber())
        });
    }

    /**
     * Builds the signed attribute set, or returns null when the signature should cover the content
     * digest directly.
     */
    private Asn1Node signedAttributes(SignerInfoImpl signerInfo, ObjectIdentifier contentType)
    {
        Attribute[] attrs = signerInfo.getSignedAttrs();

        // Only data content with an explicitly empty array skips signed attributes. A null array
        // means defaults, and non-data content always gets content-type and message-digest
        // attributes, even with an empty array.
        if (contentType.equals(CmsUtils.DATA_ID) && attrs != null && attrs.length == 0)
        {
            return null;
        }
        
        List<Asn1Node> children = new ArrayList<Asn1Node>();
        
        children.add(AuthAttributesCodec.encodeAttribute(CONTENT_TYPE_OID, contentType));
        
        // Passes false for the prehashed flag, unlike the no-attribute RSA path in
        // signatureAlgorithmIdentifier, which may pass true.
        Asn1OctetString messageDigest = 
            new Asn1OctetString(contentOutput.getDigest(signerInfo.getHashAlgorithm(), false));

        children.add(AuthAttributesCodec.encodeAttribute(MESSAGE_DIGEST_OID, messageDigest));
        
        // With a null array a signing-time attribute is added automatically; a caller-supplied
        // array replaces it, so signing time then appears only if the caller included it.
        if (attrs == null)
        {
            children.add(signingTimeAttribute());
        }
        else
        {
            children.addAll(AuthAttributesCodec.encodeAttributeList(attrs));
        }

        return Asn1Builder.build("SignedAttributes", children);
    }

    /**
     * Returns the signature value as an OctetString node, not an identifier. The signed data and
     * the algorithm name both depend on whether signed attributes exist and whether the signature
     * is PSS.
     */
    private Asn1Node signatureAlgorithmIdentifier(SignerInfoImpl signerInfo,
                                                  Asn1Node signedAttr) throws IOException
    {
        String keyAlgorithm = signerInfo.getKeyAlgorithm();
        String digestName = "";
        String signatureName = signerInfo.getSignatureAlgorithm();
        boolean isRsaPss = false;
        
        // For example, a signature name ending in RSAPSS with hash SHA256 sets digestName to
        // "withSHA256" and the key algorithm to RSAPSS.
        if (signatureName.endsWith(RSA_PSS_ALGORITHM))
        {
            isRsaPss = true;
            digestName = "with" + signerInfo.getHashAlgorithm();
            keyAlgorithm = RSA_PSS_ALGORITHM;
        }
        
        byte[] input;
        String sigAlgName;
        
        // With signed attributes, their encoding is signed under a hash-with-key name, e.g.
        // "SHA256withRSA", or "SHA256withRSAPSS" for PSS.
        if (signedAttr != null)
        {
            /* There are signed attributes so use the Message-Digest attribute 
             * which should already be there  */
            Asn1Node signedAttrChild = signedAttr;
            input = Asn1Builder.encode(signedAttrChild);
            sigAlgName = signerInfo.getHashAlgorithm() + "with" + keyAlgorithm;
        }
        else
        {
            /* There are no signed attributes associated with this signer info */
            boolean isPrehashed = 
                RSA_ALGORITHM.equals(keyAlgorithm) && !isRsaPss ? true : false;
            input = contentOutput.getDigest(signerInfo.getHashAlgorithm(), isPrehashed);
            sigAlgName = "NONEwith" + keyAlgorithm + digestName;
        }
        
        byte[] sig;

        // A provider set on the signer info is used through JCA; otherwise the internal factory is
        // used.
        if (signerInfo.getProvider() != null) 
        {
            sig = signDigestWithProvider(signerInfo, input, sigAlgName, signerInfo.getProvider());            
        } 
        else 
        {
            sig = signDigest(signerInfo, input, sigAlgName);           
        }
        
        return Asn1Builder.build(OctetStringType.INSTANCE, sig);
    }

    /**
     * Builds the signature algorithm identifier placed in each SignerInfo. The digest name here is
     * the signer's hash name.
     */
    private Asn1Node digestAlgorithmIdentifier(SignerInfoImpl info,
                                               String digestAlgorithmName)
    {
        if (RSA_ALGORITHM.equals(info.getKeyAlgorithm()))
        {
            String signatureName = info.getSignatureAlgorithm();
                    
            if (signatureName.endsWith(RSA_PSS_ALGORITHM))
            {
                AlgorithmOid rsaPssOid = AlgorithmOids.oidForDigest(digestAlgorithmName);
            
                // When the digest has a known OID, explicit PSS parameters are built that name
                // this hash both directly and inside MGF1.
                if (!rsaPssOid.equals(AlgorithmOid.NO_ALGORITHM))
                {
                    Asn1Node digestAlg = 
                        Asn1Builder.build("AlgorithmIdentifier", 
                                          new Object[] { 
                                              rsaPssOid.toNode(),
                                              new Asn1NullParameters()
                                          });

                    Asn1Node mgf1Params = Asn1Builder.build("AlgorithmIdentifier", 
                                                            new Object[] { 
                                                                AlgorithmOid.MGF1.toNode(),
                                                                digestAlg
                                                            });

                    // The parameters take the tag-0 child of the hash identifier and the tag-1
                    // child of the MGF1 identifier; the last two fields are left null.
                    Asn1Node pssParams = 
                        Asn1Builder.build("RSASSA-PSS-params", new Object[] {
                            digestAlg.getChildAt(Asn1Builder.tagNumber(0)),
                            mgf1Params.getChildAt(Asn1Builder.tagNumber(1)),
                            null,
                            null,
                        });

                    return Asn1Builder.build("AlgorithmIdentifier", new Object[] { 
                        AlgorithmOid.RSASSA_PSS.toNode(),
                        pssParams
                    });
                }
                else
                {
                    // If the digest OID is unknown, the bare RSASSA_PSS identifier is returned,
                    // built without those parameters.
                    return algorithmIdentifier(AlgorithmOid.RSASSA_PSS, signatureName);
                }
            }
            else
            {
                // Plain RSA signatures use the identifier for the key algorithm itself rather than
                // a hash-with-RSA identifier.
                return algorithmIdentifier(
                        AlgorithmOids.oidForKey(info.getKeyAlgorithm()), 
                        info.getKeyAlgorithm());
            }
        }
        
        // Non-RSA keys combine hash and key names, e.g. "SHA256" and "EC" give "SHA256withEC". A
        // name with no known OID ends in IllegalArgumentException.
        String algname = digestAlgorithmName + "with" + info.getKeyAlgorithm();
                
        AlgorithmOid oid = AlgorithmOids.oidForSignature(algname);
        
        return algorithmIdentifier(oid, algname);
    }
    
    /**
     * Converts a lookup result into an AlgorithmIdentifier node; a null OID throws
     * IllegalArgumentException naming the algorithm.
     */
    private Asn1Node algorithmIdentifier(AlgorithmOid oid, String name)
    {
        if (oid == null) 
        {
            throw new IllegalArgumentException(
                "Algorithm not supported: " + name);
        }
        
        return new AlgorithmIdentifier(oid).toAlgorithmIdentifier();
    }

    /**
     * Used for unsigned attributes. A null or empty array yields null so that the optional field
     * is left out of the SignerInfo.
     */
    private Asn1Node signedAttributeSet(Attribute[] attrs)
    {
        if (attrs == null || attrs.length == 0)
        {
            return null;
        }

        List<Asn1Node> children = AuthAttributesCodec.encodeAttributes(attrs);
        
        
        return Asn1Builder.build("SignedAttributes", children).getChildByTag(Asn1Builder.tagNumber(1));
    }

    /**
     * Records each signer's hash name once in digestAlgorithmNames, writes the identifier set, and
     * fails with IllegalArgumentException on an unknown hash before any content is accepted.
     */
    private void digestAlgorithmIdentifiers()
    {
        List<Asn1Node> nodes = new ArrayList<Asn1Node>();
        
        for(SignerInfoImpl signerInfo : signerInfos)
        {
            String digestAlgorithmName = signerInfo.getHashAlgorithm();
            
            if (!digestAlgorithmNames.contains(digestAlgorithmName))
            {
                digestAlgorithmNames.add(digestAlgorithmName);
            }
            
            Asn1Node algorithmIdentifier = 
                algorithmIdentifier(AlgorithmOids.oidForDigest(digestAlgorithmName),
                                    digestAlgorithmName);
                                    
            nodes.add(algorithmIdentifier);
        }
        
        Asn1Builder.build("DigestAlgorithmIdentifiers", nodes).writeDER(writer);
    } 

    /**
     * Signs through an engine from the internal service factory. Any failure is rethrown as an
     * IOException carrying only the original message.
     */
    private byte[] signDigest(SignerInfoImpl signerInfo,
                              byte[] digest,
                              String algorithmName) throws IOException
    {
        CryptoSignature signatureEngine = null;
        
        try
        {
            signatureEngine = ServiceFactories.newSignature(
                    algorithmName,
                    context, 
                    ProviderServices.allServices);

            signatureEngine.engineInitSign(
                signerInfo.getPrivateKey(), 
                random);

            signatureEngine.engineUpdate(digest, 0, digest.length);
        
            return signatureEngine.engineSign();
        } 
        catch (Exception e) 
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            // The engine is destroyed on both success and failure, once it was created.
            if (signatureEngine != null) 
            {
                signatureEngine.destroy();
            }
        }
    }   
    
    /**
     * Signs through a JCA Signature from the signer's provider; failures become IOException with
     * the original message.
     */
    private byte[] signDigestWithProvider(SignerInfoImpl signerInfo,
                                          byte[] digest,
                                          String algorithmName,
                                          Provider provider) throws IOException
    {
        try
        {
            Signature sign = Signature.getInstance(algorithmName, provider);

            sign.initSign(signerInfo.getPrivateKey(), random);
            sign.update(digest);

            return sign.sign();
        } 
        catch (Exception e) 
        {
            throw new IOException(e.getMessage());
        }  
    }
    
    /**
     * Data content gives version V1 and any other content type gives V3.
     */
    private CmsVersion selectVersion(ObjectIdentifier contentType)
    {
        if (!CmsUtils.DATA_ID.equals(contentType))
        {
            return CmsVersion.V3;
        }

        return CmsVersion.V1;
    }

    /**
     * Writes nothing when there are no certificates. Each encoding is re-parsed as a Certificate
     * and wrapped as a CertificateChoices entry, and an encoding failure aborts with IOException.
     */
    private void writeCertificates() throws IOException
    {
        if (certificates == null || certificates.isEmpty())
        {
            return;
        }

        List<Asn1Node> certNodes = new ArrayList<Asn1Node>();
        
        for (Certificate cert : certificates)
        {
            try
            {
                byte[] encodedCert = cert.getEncoded();
                Asn1Node node = Asn1Builder.fromBytes("Certificate", encodedCert, 0);
                
                Asn1Node choiceNode = 
                    Asn1Builder.build("CertificateChoices", node);
                
                certNodes.add(choiceNode);
            } 
            catch (CertificateEncodingException e)
            {
                throw new IOException(e.getMessage());
            }
        }

        Asn1Builder.build("CertificateSet", certNodes).getChildByTag(Asn1Builder.tagNumber(0)).writeDER(writer);
    }

    /**
     * Writes nothing when there are no CRLs; otherwise follows the same parse-and-wrap steps as
     * writeCertificates.
     */
    private void writeRevocationInfo() throws IOException
    {
        if (crls == null || crls.isEmpty())
        {
            return;
        }

        List<Asn1Node> crlNodes = new ArrayList<Asn1Node>();
        
        for (CRL cr : crls)
        {
            try
            {
                byte[] encodedCrl = ((X509CRL) cr).getEncoded();
                Asn1Node node = Asn1Builder.fromBytes("CertificateList", encodedCrl, 0);
                
                Asn1Node choiceNode =
                    Asn1Builder.build("RevocationInfoChoice", node);
                
                crlNodes.add(choiceNode);
            } 
            catch (CRLException e)
            {
                throw new IOException(e.getMessage());
            }
        }


        Asn1Builder.build("RevocationInfoChoices", crlNodes).getChildByTag(Asn1Builder.tagNumber(1)).writeDER(writer);
    }

    /**
     * Runs when the content stream is closed, so every digest is final before any signer info is
     * built.
     */
    private void finishEncoding(ObjectIdentifier contentType) throws IOException
    {
        // The extra reset happens only in the case where openContentStream wrote the
        // embedded-content header. A detached stream is closed instead.
        if (detachedOutput == null && !signerInfos.isEmpty()) 
        {
            writer.reset();
        }
        else if (detachedOutput != null)
        {
            /*
             * The detached output stream is closed here as well.
             */
            detachedOutput.close();
        }

        writer.reset();

        // Certificates, then CRLs, then signer infos. Signer infos come last because they read the
        // digests gathered from the content.
        writeCertificates();
        writeRevocationInfo();
        writeSignerInfos(contentType);
        
        writer.reset();

        // Closing out here means closing the content stream also ends the whole encoded output.
        out.close();
    }

    private Asn1Node signingTimeAttribute()
    {
        // The signing time is truncated to whole seconds.
        long tmp = System.currentTimeMillis() / 1000L;
        // For example, 12345 ms becomes 12 s and then 12000 ms.
        Date timeDate = new Date(tmp * 1000L);
        UtcTimeValue utcTime = new UtcTimeValue(timeDate);
        byte[] encodedUtcTime = 
            Asn1Builder.toBytes(utcTime.toNode(17));
        
        // The UTC time is encoded, wrapped in a signing-time Attribute, and parsed back into a
        // node of type Attribute.
        return Asn1Builder.fromBytes("Attribute", 
            new Attribute(ObjectID.ATTR_TYPE_SIGNING_TIME, encodedUtcTime).getEncoded(), 0); 
    }

    /**
     * Builds one SignerInfo per signer, in list order, and writes them as a single set.
     */
    private void writeSignerInfos(ObjectIdentifier contentType) throws IOException
    {
        List<Asn1Node> nodes = new ArrayList<Asn1Node>();
        
        for (SignerInfoImpl signerInfo : signerInfos)
        {
            Asn1Node issuerAndSerialNumber = issuerAndSerialNumber(signerInfo);
            String digestAlgorithmName = signerInfo.getHashAlgorithm();
            Asn1Node digestAlgorithmIdentifier = 
                algorithmIdentifier(AlgorithmOids.oidForDigest(digestAlgorithmName),
                                    digestAlgorithmName);
            // Must be built before the signature, because the signature is computed over this
            // node's encoding.
            Asn1Node signedAttributes = signedAttributes(signerInfo, contentType);
            Asn1Node signatureAlgorithmIdentifier =
                digestAlgorithmIdentifier(signerInfo, digestAlgorithmName);
            Asn1Node signature = 
                signatureAlgorithmIdentifier(signerInfo, signedAttributes);
            Asn1Node unsignedAttributes = 
                signedAttributeSet(signerInfo.getUnsignedAttributes());
           
            // The signature has already been taken over the full node; only its tag-0 child goes
            // into the SignerInfo.
            if (signedAttributes != null)
            {
                signedAttributes = signedAttributes.getChildByTag(Asn1Builder.tagNumber(0));
            }
            
            Asn1Node signerInfoNode =
                Asn1Builder.build("SignerInfo", 
                        new Object[] {
                            signerInfo.getVersion(),
                            issuerAndSerialNumber,
                            digestAlgorithmIdentifier,
                            signedAttributes,
                            signatureAlgorithmIdentifier,
                            signature,
                            unsignedAttributes
                        });
            
            nodes.add(signerInfoNode);
        }
        
        Asn1Builder.build("SignerInfos", nodes).writeDER(writer);        
    }  
    
    /**
     * The first call writes the header parts and chooses where the content goes. Later calls
     * return the same stream if the content type matches and throw CMSException if it differs.
     */
    @Override
    protected OutputStream openContentStream(final ObjectIdentifier contentType) 
        throws CMSException
    {
        if (contentOutput != null)
        {
            if (!contentType.equals(this.contentType)) 
            {
                throw new CMSException("Content stream was already retrieved for contentType "
                                       + this.contentType.toString());
            }

            return contentOutput;
        }
        else 
        {
            this.contentType = contentType;
            writer.putLong(16, -1L);
            selectVersion(contentType).applyTo(writer);
            
            // Fills digestAlgorithmNames, which the digesting stream below needs.
            digestAlgorithmIdentifiers();

            writer.putLong(16, -1L);
            // With no signers the data content type is written no matter which type was requested.
            if (!signerInfos.isEmpty())
            {
                contentType.writeDER(writer);
            } 
            else 
            {
                CmsUtils.DATA_ID.writeDER(writer);
            }

            // Closing the returned stream chain ends up in finishEncoding for this content type.
            Closeable contentCloser = new Closeable() 
            {
                @Override
                public void close() throws IOException 
                {
                    finishEncoding(contentType);
                }
            };
            
            StreamingBerEncoder contentEncoder;
            
            if(!signerInfos.isEmpty())
            {
                // Detached content goes straight to detachedOutput through the digest stream, with
                // no embedded content header and no BER/DER wrapping.
                if (detachedOutput != null)
                {
                    contentOutput =
                        new DigestingContentStream(detachedOutput, 
                                                   digestAlgorithmNames, 
                                                   contentCloser, 
                                                   context);

                    return contentOutput;
                }
                else
                {
                    // Embedded content is written into the main writer after this header.
                    writer.putLong(Asn1Builder.tagNumber(0), -1L);
                    contentEncoder = writer;
                }
             }
            else
            {
                // With no signers there is nothing to sign, so the content is encoded into a sink
                // that drops it.
                contentEncoder = new StreamingBerEncoder(new NullOutputStream());
            }

            // Data content is wrapped with BerOutputStream, and any other type with
            // DerOutputStream.
            if(contentType.equals(CmsUtils.DATA_ID))
            {
                encoderStream =
                    new BerOutputStream(4,
                                        4, 
                                        contentEncoder, 
                                        contentCloser);
            } else 
            {
                encoderStream =
                    new DerOutputStream(4,
                                        4, 
                                        contentEncoder, 
                                        contentCloser);
            }

            // This digest stream gets no closer of its own; the closer was already handed to
            // encoderStream.
            contentOutput =
                new DigestingContentStream(encoderStream, digestAlgorithmNames, null, context);

            return contentOutput;
        }
    }

    /**
     * Always reports SIGNED_DATA, regardless of the content type being signed.
     */
    @Override
    public ContentType getType() 
    {
        return ContentType.SIGNED_DATA;
    }
    
}
