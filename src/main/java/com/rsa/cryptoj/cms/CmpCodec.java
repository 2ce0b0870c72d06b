/*
 * Converts between the library's StatusInfo and certificate objects and the ASN.1 node forms used
 * in CMP messages. encodeStatus and decodeStatus map the status and the failure-info flags by
 * position. encodeCertTemplate builds a certificate template that identifies an existing
 * certificate.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.StatusInfo;
import com.rsa.jsafe.cert.cmp.StatusInfo.FailureInfo;
import com.rsa.jsafe.cert.cmp.StatusInfo.Status;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Encoding and decoding helpers for CMP status information and certificate templates.
 *
 */
final class CmpCodec {
    /**
     * values() returns a new array on each call, so the array is cached once for index lookups in
     * decodeStatus.
     */
    private static final FailureInfo[] FAILURE_INFOS = FailureInfo.values();

    private CmpCodec() {}

    static Asn1Node2 encodeStatus(StatusInfo status) {
        if (status == null) return null;
        boolean[] flags = null;
        EnumSet<FailureInfo> set = status.getFailureInfo();
        if (set != null) {
            // One flag per enum constant, indexed by ordinal; when the status has no failure set,
            // flags stays null and no bit string is passed. For example, a set holding only the
            // constant with ordinal 2 gives [false, false, true, false, ...].
            flags = new boolean[ StatusInfo.FailureInfo.values().length ];
            for (FailureInfo f : set)
                flags[ f.ordinal() ] = true;
        }
        return Asn1Builder.build("PKIStatusInfo",
                new Object[] {
                    status.getStatus().ordinal(),
                    status.getStatusString() != null ? status.getStatusString() : null,
                    flags
                });
    }


    /*

     From RFC 4211:
     CertTemplate ::= SEQUENCE {
           version      [0] Version               OPTIONAL,
           serialNumber [1] INTEGER               OPTIONAL,
           signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
           issuer       [3] Name                  OPTIONAL,
           validity     [4] OptionalValidity      OPTIONAL,
           subject      [5] Name                  OPTIONAL,
           publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
           issuerUID    [7] UniqueIdentifier      OPTIONAL,
           subjectUID   [8] UniqueIdentifier      OPTIONAL,
           extensions   [9] Extensions            OPTIONAL }

     */
    static Asn1Node2 encodeCertTemplate(X509Certificate cert) {
        // Only the authority and subject key identifier extensions are copied into the template;
        // when the certificate has neither, the extensions field is null.
        byte[] akiExts = cert.getExtensionValue(AlgorithmOid.AUTHORITY_KEY_IDENTIFIER.toString());
        byte[] skiExts = cert.getExtensionValue(AlgorithmOid.SUBJECT_KEY_IDENTIFIER.toString());

        List<Object> exts = null;
        if (akiExts != null || skiExts != null) {
            exts = new ArrayList<Object>();

            // Critical is passed as true or as null, so a non-critical extension leaves the flag
            // out.
            if (akiExts != null)
                exts.add( Asn1Builder.build(
                        "Extension",
                        new Object[] {
                            AlgorithmOid.AUTHORITY_KEY_IDENTIFIER.toNode(),
                            cert.getCriticalExtensionOIDs().contains(AlgorithmOid.AUTHORITY_KEY_IDENTIFIER.toString()) ? true : null,
                            akiExts
                        }));

            if (skiExts != null)
                exts.add( Asn1Builder.build(
                        "Extension",
                        new Object[] {
                            AlgorithmOid.SUBJECT_KEY_IDENTIFIER.toNode(),
                            cert.getCriticalExtensionOIDs().contains(AlgorithmOid.SUBJECT_KEY_IDENTIFIER.toString()) ? true : null,
                            skiExts
                        }));
        }

        // Fills serialNumber, issuer [3], subject [5], public key [6] and extensions from the
        // certificate; version, signing algorithm, validity and the unique IDs stay empty.
        return Asn1Builder.build("CertTemplate",
                new Object[] {
                    null,  // version
                    cert.getSerialNumber(), // serialNumber
                    null,  // signingAlg
                    CrlEntryEncoder.encodeName(cert.getIssuerX500Principal()).explicit(Asn1Builder.tag(3)),
                    null,  // validity
                    CrlEntryEncoder.encodeName(cert.getSubjectX500Principal()).explicit(Asn1Builder.tag(5)),
                    Asn1Builder.build("SubjectPublicKeyInfo", cert.getPublicKey().getEncoded(), 0).implicit(Asn1Builder.tag(6)),
                    null, // issuerUID
                    null, // subjectUID
                    exts,
                });
    }

    /**
     * Maps the integer status to the enum in order 0 to 6, so 3 gives WAITING; any value outside
     * that range throws Asn1Exception.
     */
    static Status toStatus(int statusInt) {
        switch (statusInt) {
        case 0: return Status.ACCEPTED;
        case 1: return Status.GRANTED_WITH_MOD;
        case 2: return Status.REJECTION;
        case 3: return Status.WAITING;
        case 4: return Status.REVOCATION_WARNING;
        case 5: return Status.REVOCATION_NOTIFICATION;
        case 6: return Status.KEY_UPDATE_WARNING;
        default: throw new Asn1Exception("Invalid status int: " + statusInt);
        }
    }

    /**
     * Reads child 0 as the status, optional child 1 as a sequence of strings and optional child 2
     * as the failure bit string. It then picks the StatusInfo constructor that matches which parts
     * were present.
     */
    static StatusInfo decodeStatus(Asn1Node2 statusInfo) {
        StatusInfo.Status status = toStatus(((Asn1Integer)statusInfo.getChild(0)).intValue());

        List<String> statusStrs = null;
        Asn1Node2 tmp = statusInfo.getChild(1);
        if (tmp != null) {
            statusStrs = new ArrayList<String>();

            for (int i = 0; i < tmp.size(); i++) {
                statusStrs.add(tmp.getChild(i).toString());
            }
        }

        EnumSet<StatusInfo.FailureInfo> failInfo = null;
        Asn1BitString failBits = (Asn1BitString)statusInfo.getChild(2);
        if (failBits != null) {
            boolean[] flags = failBits.getBits();
            int len = FAILURE_INFOS.length;
            // Bit i maps to FAILURE_INFOS[i]. A bit string longer than the enum is rejected, and a
            // shorter one leaves the later flags unset; for example, bits [false, true] give a set
            // holding only the second constant.
            if (flags.length > len)
               throw new Asn1Exception("Invalid number of bits in failure info.");
            failInfo = EnumSet.noneOf(FailureInfo.class);
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) failInfo.add( FAILURE_INFOS[i] );
            }
        }

        if (statusStrs != null) {
            if (failInfo != null)
                return new StatusInfo(status, statusStrs, failInfo);
            return new StatusInfo(status, statusStrs);
        }
        if (failInfo != null)
            return new StatusInfo(status, failInfo);
        return new StatusInfo(status);
    }

}
