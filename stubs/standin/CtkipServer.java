// Stand-in for the CT-KIP token provisioning server (RFC 4758 over SOAP), which can't be had here. A
// small HTTP or HTTPS server (self-signed certificate made at start, with spongycastle) on 127.0.0.1
// (free port) that runs the server's side of the two-pass exchange,
// computed from the client's messages:
//  - ClientHello: checks the activation code (AuthData), answers ServerHello with a session id, a
//    random server nonce R_S and the RSA public key (modulus, exponent) of an RSA key pair made at
//    start; a wrong code is answered with the fault text "Invalid authorization code";
//  - ClientNonce: decrypts the client nonce R_C (RSA PKCS #1 v1.5), derives the token key
//    K_TOKEN = CT-KIP-PRF-AES(R_C, "Key generation" || modulus || R_S, 16) and answers
//    ServerFinished with the token's serial (KeyID), expiry, code length and interval, and
//    MAC = CT-KIP-PRF-AES(K_TOKEN, "MAC 1 computation" || R_C, 16);
//  - both answers carry the provisioning data (Base64 XML: Nickname, PinType, AddPIN).
// The token it provisions is given at construction; the derived key is kept for the caller.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.math.BigInteger;
import java.util.Date;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CtkipServer implements AutoCloseable {
    private static final String NS = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#";

    private final String activationCode;
    private final String serial;
    private final String nickname;
    private final String expiryDate;
    private final int digits;
    private final int interval;
    private final KeyPair rsa;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> serverNonces = new HashMap<>();
    private final HttpServer http;
    private volatile byte[] tokenKey;

    /**
     * A server that provisions one token (serial, nickname, expiry "yyyy-MM-dd", code length,
     * interval), over HTTPS when tls is set.
     */
    public CtkipServer(String activationCode, String serial, String nickname, String expiryDate, int digits, int interval,
            boolean tls) throws IOException, GeneralSecurityException {
        this.activationCode = activationCode;
        this.serial = serial;
        this.nickname = nickname;
        this.expiryDate = expiryDate;
        this.digits = digits;
        this.interval = interval;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.rsa = generator.generateKeyPair();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(rsa)));
            this.http = https;
        } else {
            this.http = HttpServer.create(address, 0);
        }
        this.http.createContext("/ctkip/services/CtkipService", this::handle);
        this.http.start();
    }

    public String getUrl() {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + "/ctkip/services/CtkipService";
    }

    /** The key K_TOKEN given to the last client that finished the exchange, or null. */
    public byte[] getTokenKey() {
        return tokenKey;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(body);
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = "<soapenv:Fault><faultstring>" + e + "</faultstring></soapenv:Fault>";
        }
        byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String body) throws GeneralSecurityException {
        if (!activationCode.equals(element(body, "AuthData"))) {
            return "<soapenv:Fault><faultstring>Invalid authorization code</faultstring></soapenv:Fault>";
        }
        String request = new String(decode(element(body, "Request")), StandardCharsets.UTF_8);
        String provisioning = Base64.getEncoder().encodeToString(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ProvisioningData><Nickname>" + nickname + "</Nickname><PinType>0</PinType><AddPIN>1</AddPIN>"
                + "</ProvisioningData>").getBytes(StandardCharsets.UTF_8));
        String reply;
        if (request.contains("<ClientHello")) {
            String session = Long.toHexString(random.nextLong());
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            synchronized (serverNonces) {
                serverNonces.put(session, nonce);
            }
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            reply = "<ServerHello xmlns=\"" + NS + "\" Version=\"1.0\" SessionID=\"" + session + "\" Status=\"Continue\">"
                    + "<KeyType>SecurID-AES</KeyType><EncryptionKey><ds:KeyValue><ds:RSAKeyValue>"
                    + "<ds:Modulus>" + b64(pub.getModulus().toByteArray()) + "</ds:Modulus>"
                    + "<ds:Exponent>" + b64(pub.getPublicExponent().toByteArray()) + "</ds:Exponent>"
                    + "</ds:RSAKeyValue></ds:KeyValue></EncryptionKey>"
                    + "<Payload><Nonce>" + b64(nonce) + "</Nonce></Payload><Extensions></Extensions></ServerHello>";
        } else if (request.contains("<ClientNonce")) {
            String session = attribute(request, "SessionID");
            byte[] serverNonce;
            synchronized (serverNonces) {
                serverNonce = serverNonces.remove(session);
            }
            if (serverNonce == null) {
                throw new GeneralSecurityException("unknown session " + session);
            }
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] clientNonce = rsaCipher.doFinal(decode(element(request, "EncryptedNonce")));
            byte[] modulus = ((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray();
            byte[] key = prf(clientNonce, concat("Key generation", modulus, serverNonce));
            byte[] mac = prf(key, concat("MAC 1 computation", clientNonce, new byte[0]));
            tokenKey = key;
            reply = "<ServerFinished xmlns=\"" + NS + "\" Version=\"1.0\" SessionID=\"" + session + "\" Status=\"Success\">"
                    + "<TokenID>" + b64(serial.getBytes(StandardCharsets.US_ASCII)) + "</TokenID>"
                    + "<KeyID>" + b64(serial.getBytes(StandardCharsets.US_ASCII)) + "</KeyID>"
                    + "<KeyExpiryDate>" + expiryDate + "T00:00:00Z</KeyExpiryDate>"
                    + "<ServiceID>standin</ServiceID><UserID>user</UserID>"
                    + "<Extensions><Extension><Data><OTPFormat>Decimal</OTPFormat><OTPLength>" + digits + "</OTPLength>"
                    + "<OTPMode><Time TimeInterval=\"" + interval + "\"/></OTPMode></Data></Extension></Extensions>"
                    + "<Mac MacAlgorithm=\"" + NS + "ct-kip-prf-aes\">" + b64(mac) + "</Mac></ServerFinished>";
        } else {
            throw new GeneralSecurityException("unexpected request");
        }
        return "<ServerResponse><AuthData>" + activationCode + "</AuthData><ProvisioningData>" + provisioning
                + "</ProvisioningData><Response>" + b64(reply.getBytes(StandardCharsets.UTF_8)) + "</Response></ServerResponse>";
    }

    /** A TLS context whose certificate, for 127.0.0.1, is signed by its own key. */
    private static SSLContext selfSigned(KeyPair keys) throws GeneralSecurityException, IOException {
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        Certificate cert;
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 60000L), new Date(now + 86400000L), name, keys.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** CT-KIP-PRF-AES (RFC 4758, D.2.2) for a 16-byte output: AES-CMAC(k, s || INT(1)). */
    static byte[] prf(byte[] key, byte[] s) throws GeneralSecurityException {
        byte[] message = new byte[s.length + 4];
        System.arraycopy(s, 0, message, 0, s.length);
        message[message.length - 1] = 1;
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] k1 = dbl(aes.doFinal(new byte[16]));
        byte[] k2 = dbl(k1);
        int n = (message.length + 15) / 16;
        boolean complete = message.length % 16 == 0;
        byte[] x = new byte[16];
        for (int b = 0; b < n; b++) {
            byte[] block = new byte[16];
            int len = Math.min(16, message.length - 16 * b);
            System.arraycopy(message, 16 * b, block, 0, len);
            if (b == n - 1) {
                if (!complete) {
                    block[len] = (byte) 0x80;
                }
                byte[] sub = complete ? k1 : k2;
                for (int i = 0; i < 16; i++) {
                    block[i] ^= sub[i];
                }
            }
            for (int i = 0; i < 16; i++) {
                x[i] ^= block[i];
            }
            x = aes.doFinal(x);
        }
        return x;
    }

    private static byte[] dbl(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }

    private static byte[] concat(String label, byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base64 as the client writes it: either alphabet, with line breaks. */
    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text.replaceAll("\\s", "").replace('-', '+').replace('_', '/'));
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
