package net.obralix.csr

import net.obralix.modules.proto.CertificateScepResponseMsg
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder
import javax.security.auth.x500.X500Principal

/**
 * Splits CSR creation into subject construction and free-form builder changes, both driven by the
 * SCEP config.
 */
interface CsrCustomizer {

    /**
     * Builds an X.500 DN (subject).
     *
     * @param scepConfig the parsed payload content from the SCEP config
     *
     * @return The constructed subject.
     */
    fun buildSubject(scepConfig: CertificateScepResponseMsg): X500Principal


    /**
     * Customizes CSR generation.
     *
     *
     * Use this method to customize the underlying CSR builder in case further
     * customization is needed.
     *
     * @param csrBuilder The class responsible for CSR construction
     * @param scepConfig the parsed payload content from the SCEP config
     *
     * @return The passed CsrBuilder instance.
     */
    fun customize(
            csrBuilder: PKCS10CertificationRequestBuilder,
            scepConfig: CertificateScepResponseMsg
    ): PKCS10CertificationRequestBuilder
}
