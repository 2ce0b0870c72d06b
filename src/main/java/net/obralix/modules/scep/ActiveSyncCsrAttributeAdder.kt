package net.obralix.modules.scep

import android.text.TextUtils
import javax.security.auth.x500.X500Principal
import net.obralix.modules.proto.CertificateScepResponseMsg
import org.spongycastle.asn1.ASN1EncodableVector
import org.spongycastle.asn1.DERObjectIdentifier
import org.spongycastle.asn1.DERSequence
import org.spongycastle.asn1.DERTaggedObject
import org.spongycastle.asn1.DERUTF8String
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.spongycastle.asn1.x500.style.IETFUtils
import org.spongycastle.asn1.x509.Extension
import org.spongycastle.asn1.x509.ExtensionsGenerator
import org.spongycastle.asn1.x509.GeneralName
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder

/**
 * This class adds a subject alternative name to the CSR for ActiveSync
 */
class ActiveSyncCsrAttributeAdder : IScepCsrAttributeAdder {

    /**
     * Builds the CSR subject from the CommonName (CN), the organization (O)
     * and the UserPrincipalName (UPN) as e-mail address.
     */
    override fun createPrincipal(scepConfig: CertificateScepResponseMsg): X500Principal {
        val sb = StringBuilder()
        // The CN is always written, even when empty, so the principal is never built without a CN.
        sb.append("CN = ${escapeDnValue("${scepConfig.subject_cn}")}")
        if (!TextUtils.isEmpty(scepConfig.subject_o)) {
            sb.append(", O = ${escapeDnValue("${scepConfig.subject_o}")}")
        }

        // An empty UPN is left out of the subject entirely rather than written as an empty e-mail
        // address.
        if (!TextUtils.isEmpty(scepConfig.windows_upn)) {
            sb.append(", EMAILADDRESS = ${escapeDnValue("${scepConfig.windows_upn}")}")
        }
        return X500Principal(sb.toString())
    }

    /**
     * Backslash-escapes the characters that are special in a distinguished name value.
     */
    private fun escapeDnValue(value: String): String =
        IETFUtils.valueToString(DERUTF8String(value))

    override fun addAttribute(
        csrBuilder: PKCS10CertificationRequestBuilder,
        scepConfig: CertificateScepResponseMsg
    ) : PKCS10CertificationRequestBuilder{
        // The SAN extension request is added only when a non-blank UPN exists; otherwise the
        // builder is returned unchanged.
        if (!((scepConfig.windows_upn).isNullOrBlank())) {
            val upn: String = scepConfig.windows_upn!!
            val sanExtension: ExtensionsGenerator = getSubjectAlternativeGenerator(upn)
            csrBuilder.addAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, sanExtension.generate()
            )
        }
        return csrBuilder;
    }


    /**
     * Builds a subjectAlternativeName extension that holds the UPN both as
     * an MS-UPN otherName and as an rfc822Name, using ASN1EncodableVector.
     */
    private fun getSubjectAlternativeGenerator(upn: String): ExtensionsGenerator {
        val OID_MSFT_UPN = "1.3.6.1.4.1.311.20.2.3" // OID for MS-UPN
        val OID_ENTRY = DERObjectIdentifier(OID_MSFT_UPN);
        val encodeVector = ASN1EncodableVector();
        encodeVector.add(OID_ENTRY);
        // Inside the otherName the UPN value is explicitly tagged [0], giving OID followed by [0]
        // UTF8String.
        val ec = DERTaggedObject(true, 0, DERUTF8String(upn));
        encodeVector.add(ec);
        val seq = DERSequence(encodeVector);
        // Implicit tag [0] marks this sequence as the otherName choice of GeneralName.
        val tagged : DERTaggedObject = DERTaggedObject(false, 0, seq);
        val newVec = ASN1EncodableVector();
        newVec.add(tagged);
        val rfcUpnName =  GeneralName(GeneralName.rfc822Name, upn)
        newVec.add(rfcUpnName)
        var upnGenerator = ExtensionsGenerator();
        val ext = DERSequence(newVec)
        // Non-critical, so a verifier that does not understand the MS-UPN otherName can still
        // accept the certificate.
        upnGenerator.addExtension(Extension.subjectAlternativeName, false, ext )
        return upnGenerator


    }
}
