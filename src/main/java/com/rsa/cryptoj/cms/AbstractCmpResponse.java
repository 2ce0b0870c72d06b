/*
 * Parses a received CMP response into read-only values and checks its protection. The constructor
 * reads a node whose child 0 is the header, child 2 the optional protection bits and child 3 the
 * optional extra certificates. It parses the header first, because the protection-bits check
 * depends on the protection algorithm that header parsing stores. verifyProtection is a separate
 * later step that checks the stored algorithm, bits and protected bytes against a protector the
 * caller supplies. Getters return the parsed fields, and byte-array getters return clones so
 * callers cannot alter the stored arrays.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for all CMP response messages.
 *
 */
abstract class AbstractCmpResponse implements CMPResponseMessage {
    /**
     * Encoded name that the header parser compares against; a sender or recipient equal to it is
     * stored as null, so the getters report no name.
     */
    private final static GeneralName EMPTY_NAME = new GeneralName(new byte[] {(byte) 0xa4, 0x02, 0x30, 0x00});

    private List<Certificate> extraCerts;
    private List<String> freeText;
    private List<byte[]> generalInfo;
    private int version;
    private Date messageTime;
    private GeneralName sender;
    private GeneralName recipient;
    private byte[] senderKeyId;
    private byte[] recipientKeyId;
    byte[] transactionId;
    private byte[] senderNonce;
    byte[] recipientNonce;
    final FipsContextState context;
    private AlgorithmIdentifier protectionAlgorithm;
    private byte[] protectionBits;
    /**
     * Bytes that the protection value is checked over in verifyProtection, kept exactly as passed
     * to the constructor.
     */
    private final byte[] protectedPart;

    AbstractCmpResponse(FipsContextState context, Asn1Node2 body, byte[] protectedPart) {
        this.context = context;
        this.protectedPart = protectedPart;
        // The header must be parsed before the protection bits: parseProtectionBits checks the
        // bits against protectionAlgorithm, which only parseHeader sets, so the reverse order
        // would reject every protected response.
        parseHeader(body.getChild(0));
        protectionBits = parseProtectionBits((Asn1BitString)body.getChild(2));
        parseExtraCerts(body.getChild(3));
    }

    @SuppressWarnings("deprecation")
    private void parseExtraCerts(Asn1Node2 body) {
        // Extra certificates are optional; when they are absent the list stays null rather than
        // empty, so getExtraCertificates returns null.
        if(body == null) {
            return;
        }

        extraCerts = new ArrayList<Certificate>();
        for(int i=0; i<body.size(); i++) {
            // Each child is re-encoded and decoded into a Certificate; a decoding failure throws
            // out of the constructor, so no response object is produced.
            Asn1Constructed cert = (Asn1Constructed) body.getChild(i);
            try {
                Certificate x509 = CertificateDecoder.decodeCertificate(context, ProviderServices.allServices, cert.getEncoded());
                extraCerts.add(x509);
            } catch (CertificateException ex) {
                throw new CMPInvalidResponseException("Invalid certificate encountered", ex);
            }
        }
    }

    /**
     * Bits and algorithm must be both present or both absent, and either one alone makes the
     * response invalid; when both are absent this returns null.
     */
    private byte[] parseProtectionBits(Asn1BitString maybeBits) {
        if(maybeBits == null && protectionAlgorithm != null) {
            throw new CMPInvalidResponseException("Response contained protection algorithm info but no protection bits.");
        }

        if(maybeBits != null && protectionAlgorithm == null) {
            throw new CMPInvalidResponseException("Response contained protection bits but no protection algorithm info.");
        }

        return maybeBits == null ? null : maybeBits.getBytes();
    }

    private void parseHeader(Asn1Node2 header) {
        version = ((Asn1Integer)header.getChild(0)).intValue();

        // Any version other than 2 is rejected before the other header fields are read.
        if(version != 2) {
            throw new CMPInvalidResponseException("Only cmp2000 version (2) is supported.");
        }

        Asn1Node2 senderChild = header.getChild(1);
        GeneralName senderName = new GeneralName(Asn1Builder.encode(senderChild));
        // The sender child is always encoded and wrapped, and a name equal to EMPTY_NAME is
        // recorded as no sender.
        sender = senderName.equals(EMPTY_NAME) ? null : senderName;
        
        Asn1Node2 recipientChild = header.getChild(2);
        //If it's null, it is impossible to call Asn1Builder.encode.
        if (!recipientChild.getType().equals(Asn1Types.NULL)) {
            GeneralName recipientName = new GeneralName(Asn1Builder.encode(recipientChild));
            recipient = recipientName.equals(EMPTY_NAME) ? null : recipientName;
        } else {
            recipient = null;
        }
        
        // Children 3 through 11 are optional; a null child leaves its field at null, and the
        // matching getter then returns null.
        TimeValue time = (TimeValue)header.getChild(3);
        if(time != null) {
            messageTime = time.getDate();
        }

        if(header.getChild(4) != null) {
            protectionAlgorithm = new AlgorithmIdentifier(header.getChild(4));
        }

        Asn1OctetString senderKeyId = (Asn1OctetString)header.getChild(5);
        if (senderKeyId != null) {
            this.senderKeyId = senderKeyId.getValue();
        }

        Asn1OctetString recipientKeyId = (Asn1OctetString)header.getChild(6);
        if (recipientKeyId != null) {
            this.recipientKeyId = recipientKeyId.getValue();
        }

        Asn1OctetString transactionId = (Asn1OctetString)header.getChild(7);
        if(transactionId != null) {
            this.transactionId = transactionId.getValue();
        }

        Asn1OctetString senderNonce = (Asn1OctetString)header.getChild(8);
        if(senderNonce != null) {
            this.senderNonce = senderNonce.getValue();
        }

        Asn1OctetString recipientNonce = (Asn1OctetString)header.getChild(9);
        if(recipientNonce != null) {
            this.recipientNonce = recipientNonce.getValue();
        }

        SequenceValue freeText = (SequenceValue)header.getChild(10);
        if(freeText != null) {
            this.freeText = new ArrayList<String>();
            for(int i=0; i<freeText.size(); i++) {
                this.freeText.add(freeText.getComponent(i).toString());
            }
        }

        SequenceValue genInfo = (SequenceValue)header.getChild(11);
        if(genInfo != null) {
            this.generalInfo = new ArrayList<byte[]>();
            for(int i=0; i<genInfo.size(); i++) {
                // General info entries are kept as their encoded bytes, one array per component,
                // in sequence order.
                this.generalInfo.add(Asn1Builder.encode(genInfo.getComponent(i)));
            }
        }
    }

    /**
     * Checks the response's protection against what the caller expects. A null protector with no
     * algorithm passes without checks, and a mismatch in presence either way throws. When both are
     * present and the response's algorithm identifier equals the protector's, the protector
     * verifies directly. Otherwise the response's own parameters are used, and only PBMAC and
     * signature protectors support that. Every verification failure throws
     * CMPInvalidResponseException.
     */
    void verifyProtection(ProtectionStrategy protector)
    {
        if (protector == null && protectionAlgorithm == null) {
            return;
        } else if (protector == null && protectionAlgorithm != null) {
            throw new CMPInvalidResponseException("Response unexpectedly contained protection information.");
        } else if (protector != null && protectionAlgorithm == null) {
            throw new CMPInvalidResponseException("Response did not contain protection information.");
        }

        Asn1Node2 algId = protectionAlgorithm.toNode();
        if (algId.equals(protector.getAlgorithmIdentifier())) {
            if (!protector.verify(protectedPart, protectionBits)) {
                throw new CMPInvalidResponseException("Response message verification failed.");
            }
        } else {
            // For a shared-secret protector with a differing identifier, the response's OID must
            // still be password-based MAC. The salt (child 0) and iteration count (child 2) come
            // from the response, while the one-way function (child 1) and MAC (child 3) must equal
            // the fixed supported ones.
            if (protector instanceof PbmacProtection) {
                if (!protectionAlgorithm.getOid().equals(AlgorithmOid.PASSWORD_BASED_MAC)){
                    throw new CMPInvalidResponseException("Protection algorithm in response was not supported for Shared Secret protection. Found :" + protectionAlgorithm.getOid());
                }
                Asn1Node2 pbmacParams = algId.getChild(1);
                PbmacProtection actualProtector = (PbmacProtection)protector;
                if (pbmacParams == null) {
                    throw new CMPInvalidResponseException("PBM protection parameters in response were not present.");
                }
                byte[] salt = ((Asn1OctetString)pbmacParams.getChild(0)).getBytes();
                ObjectIdentifier owfParam = (ObjectIdentifier)pbmacParams.getChild(1).getChild(0);
                if (!owfParam.equals(AlgorithmOid.PBM_OWF_ALGORITHM.toNode())) {
                    throw new CMPInvalidResponseException("Protection algorithm OWF parameter not supported for PBM protection.");
                }
                int iterations = ((Asn1Integer)pbmacParams.getChild(2)).intValue();
                ObjectIdentifier algParam = (ObjectIdentifier)pbmacParams.getChild(3).getChild(0);

                if (!algParam.equals(AlgorithmOid.PBM_MAC_ALGORITHM.toNode())) {
                    throw new CMPInvalidResponseException("Protection algorithm MAC parameter not supported for PBM protection.");
                }
                
                // Verifies with the response's salt and iteration count instead of the protector's
                // own, so a response that uses different PBM parameters can still be checked.
                if (!actualProtector.verifyMacWithSalt(protectedPart, protectionBits, salt, iterations)) {
                    throw new CMPInvalidResponseException("Response message verification failed.");
                }
            } else if (protector instanceof SignatureProtection) {
                SignatureProtection actualProtector = (SignatureProtection)protector;
                if (!AlgorithmRegistry2.isKnown(protectionAlgorithm.getOid())) {
                    throw new CMPInvalidResponseException("Signature protection algorithm in response was not supported.");
                }
                // Changes the caller's protector: its algorithm is replaced with the response's
                // signature algorithm before verifying, and it stays set afterwards.
                actualProtector.algorithm = protectionAlgorithm.getAlgorithm();
                if (!actualProtector.verify(protectedPart, protectionBits)) {
                    throw new CMPInvalidResponseException("Response message verification failed.");
                }
            } else {
                // Any other protector type is raised as an Error, not as an invalid-response
                // exception.
                throw new Error("Unsupported protector object");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Certificate> getExtraCertificates() {
        return extraCerts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getFreeText() {
        return freeText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> getGeneralInfo() {
        // Returned through ArrayCopier.copy rather than as the stored list, unlike free text and
        // extra certificates.
        return ArrayCopier.copy(generalInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getMessageTime() {
        return messageTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeneralName getRecipient() {
        return recipient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getRecipientKeyID() {
        return recipientKeyId == null ? null : recipientKeyId.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getRecipientNonce() {
        return recipientNonce == null ? null : recipientNonce.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeneralName getSender() {
        return sender;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getSenderKeyID() {
        return senderKeyId == null ? null : senderKeyId.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getSenderNonce() {
        return senderNonce == null ? null : senderNonce.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getTransactionID() {
        return transactionId == null ? null : transactionId.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion() {
        return version;
    }
}
