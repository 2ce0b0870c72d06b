package net.obralix.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

/** The ActiveSync certificate request: the Windows UPN goes into the subject and the SAN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpnCsrCustomizerTest {

    private PKCS10CertificationRequest request(CertificateScepResponseMsg cfg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        UpnCsrCustomizer customizer = new UpnCsrCustomizer();
        X500Principal subject = customizer.buildSubject(cfg);
        PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic());
        customizer.customize(b, cfg);
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
    }

    @Test
    public void upnBecomesSubjectEmailAndSanOtherNameAndRfc822() throws Exception {
        CertificateScepResponseMsg cfg = new CertificateScepResponseMsg();
        cfg.subject_cn = "jdoe";
        cfg.subject_o = "Acme Labs";
        cfg.subject_email = "other@acme.example";
        cfg.windows_upn = "jdoe@corp.acme.example";
        PKCS10CertificationRequest csr = request(cfg);

        X500Name subject = csr.getSubject();
        assertEquals("jdoe", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
        assertEquals("Acme Labs", subject.getRDNs(BCStyle.O)[0].getFirst().getValue().toString());
        assertEquals("jdoe@corp.acme.example", subject.getRDNs(BCStyle.E)[0].getFirst().getValue().toString());

        Attribute[] attrs = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        Extensions ext = Extensions.getInstance(attrs[0].getAttrValues().getObjectAt(0));
        assertEquals(false, ext.getExtension(Extension.subjectAlternativeName).isCritical());
        GeneralName[] names = GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames();
        assertEquals(2, names.length);
        assertEquals(GeneralName.otherName, names[0].getTagNo());
        ASN1Sequence other = ASN1Sequence.getInstance(names[0].getName());
        assertEquals(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), other.getObjectAt(0));
        assertEquals("jdoe@corp.acme.example",
                DERUTF8String.getInstance(ASN1TaggedObject.getInstance(other.getObjectAt(1)).getObject()).getString());
        assertEquals(GeneralName.rfc822Name, names[1].getTagNo());
        assertEquals("jdoe@corp.acme.example", names[1].getName().toString());
    }

    @Test
    public void commaInCommonNameStaysInTheName() throws Exception {
        CertificateScepResponseMsg cfg = new CertificateScepResponseMsg();
        cfg.subject_cn = "Doe, John";
        cfg.windows_upn = "jdoe@corp.acme.example";
        X500Name subject = request(cfg).getSubject();
        assertEquals("Doe, John", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
        assertEquals(2, subject.getRDNs().length);
    }

    @Test
    public void withoutUpnNoExtensionAndNoEmail() throws Exception {
        CertificateScepResponseMsg cfg = new CertificateScepResponseMsg();
        cfg.subject_cn = "kiosk-7";
        cfg.subject_email = "kiosk@acme.example";
        PKCS10CertificationRequest csr = request(cfg);
        assertEquals(0, csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length);
        assertEquals(0, csr.getSubject().getRDNs(BCStyle.O).length);
        assertTrue(csr.getSubject().getRDNs(BCStyle.E).length == 0);
    }
}
