package com.rsa.cryptoj.cms;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * This is the base class for objects defining credentials.
 * <p>
 * This class is responsible for managing some of the creation infrastructure for the credential.
 * Namely, the creation date and the overridable label value.
 */
public abstract class CredentialBase
{
    /**
     * This is a list of boolean values used for the credential we're storing.
     */
    private final static boolean[] noFlags = new boolean[2];

    /**
     * The date at which the credential was created.
     */
    private final Date createdAt;

    /**
     * The label we are to use for a given credential.
     */
    String label;

    /**
     * The list of devices to be used in the deciphering of the key.
     */
    final List<DeviceType> recipients;

    /**
     * The settings related to this credential.
     */
    FipsContextState settings;

    /**
     * Constructor.
     * <p>
     * Subclasses use this as part of initialization.
     * @param label the label to use for this credential
     * @param settings the settings related to this call
     * @param recipients the list of recipients which may be used for operations sourcing this 
     * credential
     */
    CredentialBase(String label, FipsContextState settings, List<DeviceType> recipients)
    {
        // The recipients list is kept as given, not copied.
        this.recipients = recipients;

        // The creation time is taken when the credential is constructed.
        this.createdAt = new Date();

        this.label = label;

        this.settings = settings;
    }

    /**
     * Build the PKCS#15 certificate object for the given certificate.
     * @param label the label to store with the object
     * @param cert the certificate to describe
     * @param auth the flag stored in the common certificate attributes
     * @return the certificate object node
     * @throws CertificateEncodingException if the certificate cannot be encoded
     */
    Asn1Node buildCertificateObject(String label, X509Certificate cert, boolean auth)
        throws CertificateEncodingException
    {
        // There is always a key id: it comes from the extension when present, otherwise it is
        // computed from the public key.
        byte []subjectKeyId   = subjectKeyId(cert);

        Asn1Node      subjectName    = subjectName(cert);
        byte []authKeyId      = authorityKeyId(cert);

        // getBasicConstraints returns -1 for non-CA certificates, so any value of 0 or more marks
        // a CA.
        boolean ca = cert.getBasicConstraints() >= 0;

        Asn1Node issuerAndSerial = Asn1Builder.build("IssuerAndSerialNumber", new Object[] {
                                                         Asn1Builder.build("Name", cert.getIssuerX500Principal().getEncoded(), 0),
                                                         cert.getSerialNumber() });

        // Choice 1 identifies the credential by issuer and serial number and is always present.
        Asn1Node issuerAndSerialChoice = Asn1Builder.build("CredentialIdentifier",
                                                           new Object[] {Integer.valueOf(1), issuerAndSerial});

        Asn1Node altChoice = null;

        // Choice 2, by subject key id, is added only when an id exists; otherwise that slot is
        // null.
        if (subjectKeyId != null)
        {
            Asn1Node subjectKeyIdNode = Asn1Builder.build("Identifier", (Object)subjectKeyId);
            altChoice = Asn1Builder.build("CredentialIdentifier",
                                          new Object[] { Integer.valueOf(2), subjectKeyIdNode });
        }

        // The identifier sequence is given context tag [2] before it is put in the common
        // attributes.
        Asn1Node identifierNode = Asn1Builder.build("CredentialIdentifierSequence",
                                                    new Object[] { issuerAndSerialChoice, altChoice});

        // Tag the identifier sequence.
        identifierNode = identifierNode.withContextTag(Asn1Builder.tagOf(2));

        // The three nulls leave optional fields empty; validity comes from the certificate's
        // dates.
        Asn1Node attribNode = Asn1Builder.build("CommonCertificateAttributes",
                                                new Object[] { subjectKeyId,
                                                               Boolean.valueOf(ca),
                                                               null, null, null,
                                                               identifierNode,
                                                               Boolean.valueOf(auth),
                                                               cert.getNotBefore(),
                                                               cert.getNotAfter() });

        Asn1Node value = Asn1Builder.build("Certificate", cert.getEncoded(), 0);

        // The issuer name is built again, separate from the one inside issuerAndSerial.
        Asn1Node chosenCert = Asn1Builder.build("Name", cert.getIssuerX500Principal().getEncoded(), 0);

        // Make the actual node with the defined tagged choice.
        value = value.withTag(Asn1Builder.tagOf(0));
        // The certificate value and the issuer name are both tagged [0] to select the choice.
        chosenCert = chosenCert.withTag(Asn1Builder.tagOf(0));

        Asn1Node typeNode =
            Asn1Builder.build("X509CertificateAttributes", new Object[] {value, subjectName, chosenCert, cert.getSerialNumber()});
        // The certificate attributes are tagged [1] as the object's type-specific part.
        typeNode = typeNode.withTag(Asn1Builder.tagOf(1));
        
        // Common attributes hold the label, two false flags and the authority key id, which may be
        // null.
        Asn1Node ret =
            Asn1Builder.build("PKCS15Object", new Object[] { Asn1Builder.build("CommonObjectAttributes",
                                                                               new Object[] { label,
                                                                                              noFlags,
                                                                                              authKeyId,
                                                                                              null, null}),
                                                             attribNode, null, typeNode});
        return ret;
    }

    /**
     * Get the subject name of the certificate.
     */
    Asn1Node subjectName(X509Certificate cert)
    {
        return Asn1Builder.build("Name", cert.getSubjectX500Principal().getEncoded(), 0);
    }

    /**
     * Return the subject key identifier, or if there is none, compute it
     * from the public key.
     * @return the subject key identifier
     */
    byte []subjectKeyId(X509Certificate cert)
    {
        // The extension holds an encoded SubjectKeyIdentifier, so the octet string is unwrapped to
        // get the raw id.
        byte []id = CrlEntryEncoder.extensionValue(cert, AlgorithmOid.SUBJECT_KEY_ID);

        if (id != null)
            id = ((Asn1OctetString)Asn1Builder.build("SubjectKeyIdentifier", id)).getBytes();
        else
        {
            // Failure to compute the id is rethrown unchecked, because the method declares no
            // checked exceptions.
            try
            {
                // Get the appropriate key identifier.
                id = CrlEntryEncoder.computeKeyId(cert.getPublicKey(), settings, recipients);
            }
            catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
        }

        return id;
    }

    /**
     * Return the date the credential was created.
     * @return the date the credential was created
     */
    public Date getCreationDate()
    {
        // A clone is returned so callers can't change the stored date.
        return (Date)createdAt.clone();
    }

    /**
     * Extract the key identifier used to identify the authority certificate.
     * @return the relevant key identifier, or null
     */
    byte []authorityKeyId(X509Certificate cert)
    {
        // See if the authority key id is extant.
        byte []keyId =
            CrlEntryEncoder.extensionValue(cert, AlgorithmOid.AUTHORITY_KEY_ID);

        if (keyId != null)
        {
            // Only the keyIdentifier field is used; issuer and serial in the extension are
            // ignored, and if keyIdentifier is absent the result is null.
            Asn1Node keyIdObj = Asn1Builder.build("AuthorityKeyIdentifier", keyId);
            keyIdObj = keyIdObj.getByIdentifier("keyIdentifier");

            if (keyIdObj != null)
                keyId = ((Asn1OctetString)keyIdObj).getBytes();
            else
                keyId = null;
        }

        return keyId;
    }

    /**
     * Get the label used to access the credential in the keystore.
     * @return the label used to access the credential in the keystore
     */
    public String getLabel()
    {
        return label;
    }
}
