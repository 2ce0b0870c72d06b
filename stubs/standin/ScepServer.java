/*
 * Stand-in for the SCEP server that the controller's SCEP configuration names (the real one can't be had): a
 * small SCEP responder on http://127.0.0.1 (GetCACaps, GetCACert, PKIOperation with PKCSReq and
 * GetCertInitial), built on jscep's message classes. It signs the client's certificate request with its own
 * test CA when the request carries a challenge password that the controller handed out (challengeFor); a
 * request with another challenge fails (badRequest). While requireApproval is on, a request answers PENDING
 * until approveAll() is called, and the client's poll (GetCertInitial) then gets the certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.jscep.message.CertRep;
import org.jscep.message.GetCertInitial;
import org.jscep.message.PkcsPkiEnvelopeDecoder;
import org.jscep.message.PkcsPkiEnvelopeEncoder;
import org.jscep.message.PkcsReq;
import org.jscep.message.PkiMessage;
import org.jscep.message.PkiMessageDecoder;
import org.jscep.message.PkiMessageEncoder;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.Nonce;
import org.jscep.transaction.TransactionId;

public final class ScepServer {
    public static final StandinCa CA = new StandinCa("Standin SCEP CA");
    private static HttpServer server;
    private static String base;
    private static final Set<String> CHALLENGES = ConcurrentHashMap.newKeySet();
    /** Pending requests by transaction id. */
    private static final Map<String, PKCS10CertificationRequest> PENDING = new ConcurrentHashMap<>();
    /** Certificates issued, in order. */
    public static final List<X509Certificate> ISSUED = Collections.synchronizedList(new ArrayList<>());
    /** The requests those certificates were issued for, in the same order. */
    public static final List<PKCS10CertificationRequest> SIGNED = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean requireApproval;
    private static volatile boolean approved;

    private ScepServer() {}

    public static synchronized String start() {
        if (server != null) return base;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ScepServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "scep-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one-time challenge password the controller hands out for a user. */
    public static String challengeFor(String user) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((user + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            String c = Base64.getUrlEncoder().withoutPadding().encodeToString(d).substring(0, 16);
            CHALLENGES.add(c);
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void approveAll() {
        approved = true;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = ControllerServer.query(ex.getRequestURI().getRawQuery());
        String op = q.getOrDefault("operation", "");
        try {
            switch (op) {
                case "GetCACaps":
                    reply(ex, "text/plain", "POSTPKIOperation\nSHA-256\nSHA-1\nAES\nDES3\nRenewal\n".getBytes(StandardCharsets.UTF_8));
                    break;
                case "GetCACert":
                    reply(ex, "application/x-x509-ca-cert", CA.cert.getEncoded());
                    break;
                case "PKIOperation": {
                    byte[] body = ex.getRequestMethod().equals("POST") ? ex.getRequestBody().readAllBytes()
                            : Base64.getDecoder().decode(q.get("message"));
                    reply(ex, "application/x-pki-message", pkiOperation(body));
                    break;
                }
                default:
                    ex.sendResponseHeaders(400, -1);
            }
        } catch (Exception e) {
            byte[] b = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    private static byte[] pkiOperation(byte[] body) throws Exception {
        CMSSignedData sd = new CMSSignedData(body);
        X509CertificateHolder signerHolder = (X509CertificateHolder) sd.getCertificates().getMatches(null).iterator().next();
        X509Certificate signer = new JcaX509CertificateConverter().getCertificate(signerHolder);
        PkiMessageDecoder decoder = new PkiMessageDecoder(signer, new PkcsPkiEnvelopeDecoder(CA.cert, CA.keyPair.getPrivate()));
        PkiMessage<?> msg = decoder.decode(sd);
        TransactionId tid = msg.getTransactionId();
        Nonce senderNonce = Nonce.nextNonce();
        CertRep rep;
        if (msg instanceof PkcsReq) {
            PKCS10CertificationRequest csr = ((PkcsReq) msg).getMessageData();
            // a renewal is signed with a certificate this CA issued; a first request carries a challenge handed out
            if (!issuedHere(signer) && !CHALLENGES.remove(challenge(csr))) {
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce(), FailInfo.badRequest);
            } else if (requireApproval && !approved) {
                PENDING.put(tid.toString(), csr);
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce());
            } else {
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce(), issue(csr));
            }
        } else if (msg instanceof GetCertInitial) {
            PKCS10CertificationRequest csr = PENDING.get(tid.toString());
            if (csr == null) {
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce(), FailInfo.badCertId);
            } else if (!approved) {
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce());
            } else {
                PENDING.remove(tid.toString());
                rep = new CertRep(tid, senderNonce, msg.getSenderNonce(), issue(csr));
            }
        } else {
            rep = new CertRep(tid, senderNonce, msg.getSenderNonce(), FailInfo.badRequest);
        }
        PkiMessageEncoder encoder = new PkiMessageEncoder(CA.keyPair.getPrivate(), CA.cert, new PkcsPkiEnvelopeEncoder(signer, "AES"));
        return encoder.encode(rep).getEncoded();
    }

    private static boolean issuedHere(X509Certificate signer) {
        try {
            signer.verify(CA.cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String challenge(PKCS10CertificationRequest csr) {
        for (Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
            ASN1Encodable v = a.getAttrValues().getObjectAt(0);
            if (v instanceof ASN1String) return ((ASN1String) v).getString();
            return v.toString();
        }
        return "";
    }

    private static CMSSignedData issue(PKCS10CertificationRequest csr) throws Exception {
        JcaPKCS10CertificationRequest jcsr = new JcaPKCS10CertificationRequest(csr);
        X509Certificate c = CA.issue(csr.getSubject().toString(), jcsr.getPublicKey(), 365, null);
        SIGNED.add(csr);
        ISSUED.add(c);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Only the issued certificate: the client takes the first certificate of the reply as its own.
        gen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(c)));
        return gen.generate(new CMSAbsentContent());
    }

    private static void reply(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }
}
