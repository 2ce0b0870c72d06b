/*
 * Builds, protects and sends one CMP request, then parses and checks the reply, while subclasses
 * supply the body, the expected reply type and which protections are allowed. protectRequest must
 * run first: it stores the random source, sets MAC or signature protection, copies the header
 * fields from the request, lets the subclass read the body, and encodes the whole PKIMessage into
 * encodedMessage. exchange sends those bytes through the transport for the server config and hands
 * the reply to parseResponse. parseResponse rebuilds the protected part from the received header
 * and body and builds a response object. It checks the transaction ID and nonces against the
 * stored header and, unless the reply is an error message, lets the subclass check the body.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MACProtection;
import com.rsa.jsafe.cert.cmp.MessageProtection;
import com.rsa.jsafe.cert.cmp.SignatureProtection;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The part of message exchanges that does not vary between different ones, like
 * the handling of the header and the protection, and the building and checking
 * of responses.
 */
abstract class AbstractCmpMessage implements CmpExchange {

    /**
     * Message type codes; subclasses tag the request body with a request type, and parseResponse
     * reads the reply type from the body's tag and compares it with these.
     */
    static final int INIT_REQUEST_TYPE = 0;
    static final int CERT_REQUEST_TYPE = 2;
    static final int KEY_UPDATE_TYPE = 7;
    static final int REVOCATION_TYPE = 24;

    static final int INIT_RESPONSE_TYPE = 1;
    static final int CERT_RESPONSE_TYPE = 3;
    static final int CONFIRM_TYPE = 8;
    static final int ERROR_TYPE = 12;
    static final int CA_CERTS_RESPONSE_TYPE = 19;

    /**
     * A poll response is accepted in createResponseMessage alongside whatever type getResponseType
     * returns.
     */
    static final int POLL_RESPONSE_TYPE = 23;
    static final String ERROR_SIGNING_REQUEST = "Error signing request.";

    /**
     * Length in bytes of a sender nonce generated when the request supplies none.
     */
    private static final int NONCE_LENGTH = 16;
    private static final String PBM_MAC_ALGORITHM = "PBMHmacSHA1";

    private static final Asn1Node2 DEFAULT_NAME = Asn1Builder.parse(
            "Name", new byte[]{(byte) 0x30, (byte) 0x00}, 0).withType(Asn1Builder.tag(4));

    /**
     * Optional caller randomness; when null, nonce and salt generation fall back to RandomConfig
     * for libContext.
     */
    SecureRandom random;
    FipsContextState libContext;
    /**
     * Output of buildMessage, and the bytes exchange sends; it stays null until protectRequest has
     * run.
     */
    byte[] encodedMessage;

    private Asn1Node2 sender;
    private Asn1Node2 recipient;
    private byte[] senderKeyId;
    private byte[] recipientKeyId;
    private byte[] transactionId;
    private byte[] senderNonce;
    private byte[] recipientNonce;
    private List<String> freeText;
    private List<Asn1Node2> generalInfo;
    private List<Asn1Node2> extraCertificates;

    /**
     * Null leaves the message unprotected; the same strategy is also handed to every parsed
     * response.
     */
    private ProtectionStrategy protection;

    void setContext(FipsContextState context) {
        libContext = context;
    }

    /**
     * Throws unless the reply type equals getResponseType or is the poll type, so a reply of any
     * other type is rejected before any object is built.
     */
    private AbstractCmpResponse createResponseMessage(Asn1Node2 message, int type, byte[] protectedPart) {
        if (type == getResponseType() || type == POLL_RESPONSE_TYPE) {
            if (type == INIT_RESPONSE_TYPE || type == CERT_RESPONSE_TYPE || type == CONFIRM_TYPE) {
                return new CertResponseMessageImpl(libContext, message, type, protectedPart);
            } else if (type == ERROR_TYPE) {
                return new com.rsa.cryptoj.cms.RevocationResponse(libContext, message, protectedPart);
            } else if (type == CA_CERTS_RESPONSE_TYPE) {
                return new ConfirmationMessageImpl(libContext, message, protectedPart);
            } else if (type == POLL_RESPONSE_TYPE) {
                return new ErrorMessageImpl(libContext, message, protectedPart);
            }
        }
        throw new CMPInvalidResponseException("Response was unexpected message type.");
    }

    /**
     * Parses the reply twice: once as a full PKIMessage for the response object, and once as raw
     * header and body blocks to rebuild the protected part.
     */
    private CMPResponseMessage parseResponse(byte[] responseData) {
        try {
            Asn1Node2 pkiMessage = Asn1Builder.parse("PKIMessage", responseData, 0);
            // The message type is taken from the tag of the PKIMessage's second element, the body.
            Asn1Node2 head = pkiMessage.getElement(1);
            int type = Asn1Builder.toInt(head.getType().getTag());

            // split the raw message into its header and body blocks
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            // Skipping the outer tag and length leaves the buffer at the first inner element, so
            // the two readBlock calls return the header and then the body as raw bytes.
            Asn1Builder.skipHeader(bb);
            ByteBuffer headerBuffer = Asn1Builder.readBlock(bb);
            byte[] headerData = new byte[headerBuffer.remaining()];
            headerBuffer.get(headerData);

            ByteBuffer secondHalf = Asn1Builder.readBlock(bb);
            byte[] pkiRemaining = new byte[secondHalf.remaining()];
            secondHalf.get(pkiRemaining);

            Object[] tochoose = new Object[2];
            // Parsing the blocks as ANY builds the protected part from the received bytes rather
            // than from re-encoded structures.
            Asn1Node2 pkiHead = Asn1Builder.parse(AsnRc2Type.ANY, headerData, 0);
            Asn1Node2 pkiPro = Asn1Builder.parse(AsnRc2Type.ANY, pkiRemaining, 0);
            tochoose[0] = pkiHead;
            tochoose[1] = pkiPro;

            Asn1Node2 ppsNode = Asn1Builder.build("ProtectedPartSimple", tochoose);

            byte[] protectedPart = Asn1Builder.encode(ppsNode);

            AbstractCmpResponse response = createResponseMessage(pkiMessage, type, protectedPart);
            response.setProtectionStrategy(protection);
            // Transaction ID and nonce are checked for every reply type, error messages included,
            // before the type-specific checks below.
            validateResponse(response);

            if (response.getMessageType() == CMPMessage.Type.ERROR_MESSAGE) {
                // We don't do other consistency checks for Error Response.
                return response;
            }

            // All other responses can be checked for internal consistency:
            checkResponseBody(response);

            return response;
        } catch (Asn1Exception e) {
            throw new CMPInvalidResponseException("Invalid response encoding", e);
        }
    }

    abstract void setRequestBody(CMPRequestMessage request);

    abstract void checkResponseBody(CMPResponseMessage response);

    abstract Asn1Node2 buildBody();

    /**
     * Fills a fresh 16-byte nonce from the caller's random source, or from RandomConfig when none
     * was given.
     */
    private void generateSenderNonce() {
        senderNonce = new byte[NONCE_LENGTH];
        if (random == null) {
            RandomConfig.getSecureRandomFor(libContext).nextBytes(senderNonce);
        } else {
            random.nextBytes(senderNonce);
        }
    }

    /**
     * Only PBMHmacSHA1 is accepted, compared without case; each call draws a new 20-byte salt for
     * the MAC strategy.
     */
    private void setMacProtection(MACProtection sharedSecret) {
        if (!sharedSecret.getAlgorithm().equalsIgnoreCase(PBM_MAC_ALGORITHM)) {
            throw new java.security.InvalidParameterException("Unsupported Shared Secret protection algorithm.");
        }
        byte[] saltArr = generateSalt();
        protection =
                new PbmacProtection(this, sharedSecret.getAlgorithm(), saltArr, sharedSecret.getSharedSecret());

    }

    abstract boolean allowsMac();

    abstract boolean allowsSignature();

    /**
     * A null argument returns at once and leaves the current protection in place; otherwise the
     * subclass's allowsMac or allowsSignature must permit the chosen kind, and any other
     * MessageProtection subtype is rejected.
     */
    private void setProtection(MessageProtection messageProtection) {
        if (messageProtection == null) {
            return;
        }

        if (messageProtection instanceof MACProtection) {
            if (!allowsMac()) {
                throw new java.security.InvalidParameterException("MAC protection is not allowable for specified message type.");
            }
            setMacProtection((MACProtection) messageProtection);
        } else if (messageProtection instanceof SignatureProtection) {
            if (!allowsSignature()) {
                throw new java.security.InvalidParameterException("Signature protection is not allowable for specified message type.");
            }
            setSignatureProtection((SignatureProtection) messageProtection);
        } else {
            throw new java.security.InvalidParameterException("Invalid protection config.");
        }
    }

    private void setSignatureProtection(SignatureProtection sigProt) {
        // The request is signed with the caller's signing key, and the recipient certificate's
        // public key is passed to the strategy as well.
        protection = new SigningProtection(
                this,
                sigProt.getAlgorithm(),
                sigProt.getSigningKey(),
                sigProt.getRecipientCert().getPublicKey());
    }

    /**
     * Copies the request's header fields into this instance; a null general-info or
     * extra-certificate list leaves the matching field unchanged.
     */
    private void readRequestHeader(CMPRequestMessage request) {
        try {
            sender = request.getSender() == null ?
                    DEFAULT_NAME :
                    Asn1Builder.parse("GeneralName", request.getSender().getEncoded(), 0);

            recipient = request.getRecipient() == null ?
                    DEFAULT_NAME :
                    Asn1Builder.parse("GeneralName", request.getRecipient().getEncoded(), 0);

            senderKeyId = request.getSenderKeyID();
            recipientKeyId = request.getRecipientKeyID();
            transactionId = request.getTransactionID();

            // sender nonce is required in responses, but recipient nonce only if we have
            // received one.
            recipientNonce = request.getRecipientNonce();

            // A caller-supplied sender nonce is kept as given; only a missing one is generated,
            // and validateResponse later compares the reply against this value.
            senderNonce = request.getSenderNonce();
            if (senderNonce == null) {
                generateSenderNonce();
            }

            // free text is optional, and specific to this request
            freeText = request.getFreeText();

            // Each general-info entry must parse as InfoTypeAndValue; one bad entry fails the
            // whole request.
            List<byte[]> genInfo = request.getGeneralInfo();
            if (genInfo != null) {
                generalInfo = new ArrayList<Asn1Node2>();
                for (byte[] data : genInfo) {
                    Asn1Node2 node = Asn1Builder.parse("InfoTypeAndValue", data, 0);
                    generalInfo.add(node);
                }
            }

            List<Certificate> certs = request.getExtraCertificates();

            if (certs != null) {
                extraCertificates = new ArrayList<Asn1Node2>();
                for (Certificate cert : certs) {
                    // Certificates are re-parsed from their encodings so they can be written as
                    // they are into the PKIMessage's extra-certificates field.
                    Asn1Node2 parsed = Asn1Builder.parse(AsnRc2Type.ANY, cert.getEncoded(), 0);
                    extraCertificates.add(parsed);
                }
            }

        } catch (CertificateEncodingException e) {
            // Both failure kinds become the same request exception, without the underlying cause.
            throw new CMPInvalidRequestException("Invalid message contents.");
        } catch (Asn1Exception e) {
            throw new CMPInvalidRequestException("Invalid message contents.");
        }

    }

    /**
     * If the request had no transaction ID, any reply ID passes. The nonce rule is strict: a
     * request nonce of 16 bytes must equal the reply's recipient nonce byte for byte, and a reply
     * without one fails.
     */
    private void validateResponse(CMPResponseMessage response) {
        AbstractCmpResponse msg = (AbstractCmpResponse) response;

        // CMPTransactionID must match
        if (transactionId != null && !Arrays.equals(transactionId, msg.transactionId)) {
            throw new CMPInvalidResponseException("Transaction ID in response did not match transaction ID in request.");
        }

        // CMPSenderNonce must match the recieverNonce
        if (!Arrays.equals(senderNonce, msg.recipientNonce)) {
            throw new CMPInvalidResponseException("Sender nonce in request did not match recipient nonce in response.");
        }
    }

    /**
     * 20 random bytes of salt for password-based MAC protection, from the same source as the
     * nonce.
     */
    private byte[] generateSalt() {
        byte[] buffer = new byte[20];
        if (random == null) {
            RandomConfig.getSecureRandomFor(libContext).nextBytes(buffer);
        } else {
            random.nextBytes(buffer);
        }
        return buffer;
    }

    private void buildMessage() {
        // Positional header values in PKIHeader order: version 2, names, the current time, the
        // protection algorithm re-tagged as context 1 (null when unprotected), key IDs,
        // transaction ID, nonces, free text and general info.
        Object[] choices = {
                2,
                sender,
                recipient,
                new Date(),
                protection == null ? null : protection.getAlgorithmIdentifier().withType(
                        Asn1Builder.tag(1)),
                senderKeyId,
                recipientKeyId,
                transactionId,
                senderNonce,
                recipientNonce,
                freeText,
                generalInfo
        };

        Asn1Node2 header = Asn1Builder.build("PKIHeader", choices);
        // The header is built before the subclass body, and both go into the protected part, so
        // setProtection and setRequestBody must have run beforehand.
        Asn1Node2 body = buildBody();

        Asn1Node2 protectedPart = Asn1Builder.build("ProtectedPart", new Object[]{header, body});

        byte[] protectingBytes = null;
        // The protection bits are computed over the DER encoding of header plus body; without a
        // strategy the protection field is null and the header carries no algorithm.
        if (protection != null) {
            byte[] encodedProtectedPart = Asn1Builder.encode(protectedPart);
            protectingBytes = protection.protect(encodedProtectedPart);
        }
        Object[] pkiChoices = {
                header,
                body,
                protectingBytes,
                extraCertificates
        };
        Asn1Node2 message = Asn1Builder.build("PKIMessage", pkiChoices);
        encodedMessage = Asn1Builder.encode(message);
    }

    abstract int getResponseType();

    @Override
    public final CMPResponseMessage exchange(CMPServerConfig serverConfig) {
        try {
            byte[] response =
                    CmpTransport.forConfig(serverConfig).send(encodedMessage);
            return parseResponse(response);
        } catch (CMPException e) {
            throw e;
        } catch (Exception e) {
            throw new CMPException(e);
        }
    }

    @Override
    public void protectRequest(CMPRequestMessage request,
                               MessageProtection protection,
                               SecureRandom random) {
        // Order matters: random must be set before setProtection draws a salt and
        // readRequestHeader may draw a nonce, and protection and body must exist before
        // buildMessage encodes them.
        this.random = random;
        setProtection(protection);
        readRequestHeader(request);
        setRequestBody(request);
        buildMessage();

    }
}
