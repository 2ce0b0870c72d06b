/*
 * Turns a SCEP configuration message into the subject and extensions of a PKCS#10 certificate
 * request. buildSubject writes a DN string of escaped values and parses it into an X500Principal.
 * customize adds a subject-alternative-name extension request to the builder the caller passes in.
 * Both read windows_upn, so one UPN can appear in the subject and in the alternative names.
 */
package net.obralix.csr

import android.text.TextUtils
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
import javax.security.auth.x500.X500Principal

class UpnCsrCustomizer : CsrCustomizer {
    override fun buildSubject(scepConfig: CertificateScepResponseMsg): X500Principal {
        val sb = StringBuilder()
        // CN is always written, while O and EMAILADDRESS are added only when their fields are
        // non-empty; with CN "x", O empty and UPN "y", the result is "CN = x, EMAILADDRESS = y".
        sb.append("CN = " + escapeRdnValue(scepConfig.subject_cn))
        if (!TextUtils.isEmpty(scepConfig.subject_o)) {
            sb.append(", O = " + escapeRdnValue(scepConfig.subject_o))
        }
        if (!TextUtils.isEmpty(scepConfig.windows_upn)) {
            sb.append(", EMAILADDRESS = " + escapeRdnValue(scepConfig.windows_upn))
        }
        return X500Principal(sb.toString())
    }

    /**
     * Escapes characters that are special in a DN string, so a value like "a,b" stays one RDN
     * value instead of splitting into two.
     */
    private fun escapeRdnValue(value: String?): String =
        IETFUtils.valueToString(DERUTF8String(value.toString()))

    override fun customize(
            csrBuilder: PKCS10CertificationRequestBuilder,
            scepConfig: CertificateScepResponseMsg
    ): PKCS10CertificationRequestBuilder {
        // A null or whitespace-only UPN adds no attribute, and the builder is returned as it was
        // passed.
        if (!scepConfig.windows_upn.isNullOrBlank()) {
            val extGen = buildUpnExtension(scepConfig.windows_upn)
            // The extensions are sent as a PKCS#9 extensionRequest attribute, which is where a CA
            // reads the extensions a request asks for.
            csrBuilder.addAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    extGen.generate()
            )
        }

        return csrBuilder
    }

    /**
     * Creates a certificate extension that has a UPN.
     *
     * @param upn the UPN
     * @return the certficiate extension storing the UPN
     */
    private fun buildUpnExtension(upn: String): ExtensionsGenerator {
        val othernameUpn = DERTaggedObject(
                true, 0, DERUTF8String(upn)
        )
        val othernameOid = DERObjectIdentifier("1.3.6.1.4.1.311.20.2.3")
        val othernameV = ASN1EncodableVector()
        othernameV.add(othernameOid)
        othernameV.add(othernameUpn)
        // Implicit tag 0 makes this sequence the otherName choice of GeneralName; it holds the OID
        // and the UPN as an explicitly tagged UTF-8 string.
        val othername = DERTaggedObject(
                false, 0, DERSequence(othernameV)
        )
        val gnV = ASN1EncodableVector()
        gnV.add(othername)
        // The same UPN is also listed as an rfc822Name, and the extension is marked non-critical.
        gnV.add(GeneralName(GeneralName.rfc822Name, upn))
        val generator = ExtensionsGenerator()
        generator.addExtension(
                Extension.subjectAlternativeName,
                false,
                DERSequence(gnV)
        )
        return generator
    }
}
