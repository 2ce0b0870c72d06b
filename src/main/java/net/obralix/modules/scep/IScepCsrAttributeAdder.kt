package net.obralix.modules.scep

import javax.security.auth.x500.X500Principal
import net.obralix.modules.proto.CertificateScepResponseMsg
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder

/**
 * Builds the subject of a SCEP CSR and adds attributes to it
 */
interface IScepCsrAttributeAdder {

    /**
     * Returns the subject distinguished name for the CSR.
     */
    fun createPrincipal(scepConfig: CertificateScepResponseMsg): X500Principal
    /**
     * Returns the builder, possibly with extra attributes added, so calls can be chained.
     */
    fun addAttribute(csrBuilder: PKCS10CertificationRequestBuilder,
                     scepConfig: CertificateScepResponseMsg) : PKCS10CertificationRequestBuilder

}
