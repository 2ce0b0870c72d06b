/*
 * Stand-in for the workspace / zero-trust controller (its REST API under /api/v1 and /api) and for the
 * domain-discovery service (/api/v1/domains/search); the real servers can't be had. One small HTTPS server
 * on 127.0.0.1 (a certificate of StandinCa, trusted through StandinCa.trustInDefaults). Every answer is
 * computed from the request and from what earlier requests stored: registered devices and their Hawk
 * credentials, device info, compliance reports, SafetyNet nonces and attestation verdicts, SDP enrollments
 * (client certificates issued by the test CA), and the policy an admin set through PUT /admin/policy (or
 * setPolicy). Start: ControllerServer.start() returns the base URL, e.g. https://127.0.0.1:43123.
 *
 * Discovery: domains/search?domain=D answers a gateway (classic VPN, activeState 2) for domains whose first
 * label is "vpn" or "gw", none (404) for names under ".invalid", else a workspace/ZTA controller. The
 * gateway's front (a second port) redirects to the sign-in page with a DSSignInURL cookie; the
 * controller's root "/" answers 404 and /api/meta names the API URL.
 *
 * ZTA sign-in: /login/enroll is the controller's login page (a form); posting the user and password that
 * addUser gave redirects to starter0.cgi and sets a DSID cookie. A session-token registration (that cookie on
 * /afw/register) answers Hawk credentials without a device id; the SDP enrollment (/api/clients/enroll, the
 * cookie and those credentials) creates the device, binds the credentials to it and issues its certificate.
 * Log upload: /api/clients/self/log-urls hands out a signed URL under /upload/ that takes one PUT; the
 * upload's status comes to /api/clients/self/logs/status. Both are kept with the device whose SDP client
 * certificate the TLS connection offered (the server asks for one, and refuses no connection without).
 * SAML registration: /saml/acs takes the assertion and answers the bearer token that /afw/register takes.
 * Enterprise type: "afw" (managed Google Play), or "google" for users of a domain bound by setGoogleDomain,
 * whose Google account exists already and is named in the policy.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wealdtech.hawk.HawkCredentials;
import com.wealdtech.hawk.HawkServer;

public final class ControllerServer {
    public static final StandinCa CA = new StandinCa("Standin Controller CA");
    private static HttpsServer server;
    private static String base;
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Devices by id: what registration, device-info and compliance requests stored. */
    public static final Map<String, Map<String, Object>> DEVICES = new ConcurrentHashMap<>();
    /** Hawk secrets by Hawk id, and the device each id belongs to. */
    private static final Map<String, String[]> HAWK = new ConcurrentHashMap<>();
    /** "METHOD /path" of every request, in order. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /** Users the login page accepts (user -> password), and the DSID sessions it opened (DSID -> user). */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** Log uploads by signed-URL token: -1 until the upload, then its size. */
    public static final Map<String, Integer> UPLOADS = new ConcurrentHashMap<>();
    private static volatile JsonObject adminPolicy = new JsonObject();
    private static volatile int policyRevision = 0;

    private ControllerServer() {}

    /** Starts the server (once) and returns its base URL. */
    public static synchronized String start() {
        if (server != null) return base;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(CA.serverContext()) {
                @Override public void configure(HttpsParameters params) {
                    // a client with a certificate of this CA (an SDP enrolment) signs in with it
                    javax.net.ssl.SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setWantClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            server.createContext("/", ControllerServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "controller-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "https://127.0.0.1:" + server.getAddress().getPort();
            StandinCa.trustInDefaults(CA.cert);
            return base;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String baseUrl() { return start(); }

    /** What an admin sets in the console: the policy's properties, settings and app rules (a PolicyMsg JSON). */
    public static void setPolicy(String json) {
        adminPolicy = JsonParser.parseString(json).getAsJsonObject();
        policyRevision++;
    }

    /** An account the controller's login page accepts. */
    public static void addUser(String user, String password) {
        USERS.put(user, password);
    }

    /** The admin revokes a device: its SDP status answers 404 from now on. */
    public static void revoke(String deviceId) {
        Map<String, Object> d = DEVICES.get(deviceId);
        if (d != null) d.put("revoked", true);
    }

    /** Sign-in methods an admin set for realms (host -> "pin", "saml" or "session_token"). */
    private static final Map<String, String> REALM_AUTH_TYPES = new ConcurrentHashMap<>();

    /** The admin sets the sign-in method of a realm (its host); null goes back to the rule by the realm's name. */
    public static void setRealmAuthType(String realmHost, String method) {
        if (method == null) REALM_AUTH_TYPES.remove(realmHost); else REALM_AUTH_TYPES.put(realmHost, method);
    }

    /** E-mail domains an admin bound to managed Google accounts (the users' accounts there exist already). */
    private static final java.util.Set<String> GOOGLE_DOMAINS = ConcurrentHashMap.newKeySet();

    /** The admin binds an e-mail domain to managed Google accounts: its users register as a "google" enterprise. */
    public static void setGoogleDomain(String domain) {
        GOOGLE_DOMAINS.add(domain);
    }

    private static final Pattern SPACE = Pattern.compile("^/api/v1/(afw/spaces|workspaces/spaces|workspaces|sdp/devices)/([^/]+)/(.+)$");

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        String body = read(ex.getRequestBody());
        REQUESTS.add(method + " " + path);
        try {
            Object reply = route(ex, method, path, q, body);
            if (reply instanceof Integer) {
                int code = (Integer) reply;
                send(ex, code, code == 201 || code == 204 ? "" : "{\"message\":\"status " + reply + "\"}");
            } else {
                send(ex, 200, reply instanceof String ? (String) reply : GSON.toJson(reply));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"message\":\"" + e + "\"}");
        }
    }

    private static Object route(HttpExchange ex, String method, String path, Map<String, String> q, String body) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        switch (path) {
            case "/":
                return 404;
            case "/api/meta":
                return obj("api_url", base + "/");
            case "/login/enroll":
                return login(ex, method, body);
            case "/login/starter0.cgi":
                return "<html><body>Signed in</body></html>";
            case "/api/v1/domains/search":
                return discovery(q.get("domain"));
            case "/api/v1/workspaces/auth-type":
                return authType(q.get("realm"));
            case "/api/v1/afw/register":
                return register(ex, body, cookie);
            case "/api/v1/info/version":
                return obj("server_version", "1800-standin");
            case "/api/v1/workspaces/eula": {
                String[] h = hawk(ex, method, path);
                if (h == null) return 401;
                return obj("content", "End user licence agreement for " + DEVICES.get(h[1]).get("user_email"), "type", "text");
            }
            case "/api/v1/auth/renew": {
                String[] h = hawk(ex, method, path);
                if (h == null) return 401;
                HAWK.remove(h[0]);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", h[1]);
                r.put("result", Collections.singletonMap("credentials", newCredentials(h[1])));
                return r;
            }
            case "/api/clients/enroll":
                return sdpEnroll(ex, method, path, body, cookie);
            case "/api/certificates/ca/client-trusted": {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("type", "SERVER");
                item.put("format", "PEM");
                item.put("certificate", StandinCa.pem(CA.cert));
                return Collections.singletonMap("items", Collections.singletonList(item));
            }
            case "/api/certificates/self/certificates/time_to_renew":
                return obj("time_to_renew", false);
            case "/api/clients/self/log-urls": {
                // a signed URL of the log store, good for one upload; kept with the device whose certificate asked
                String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                UPLOADS.put(token, -1);
                Map<String, Object> signer = certDevice(ex);
                if (signer != null) signer.put("log_url", token);
                return Collections.singletonMap("urls", Collections.singletonList(base + "/upload/" + token));
            }
            case "/api/clients/self/logs/status": {
                Map<String, Object> signer = certDevice(ex);
                if (signer != null && method.equals("PUT")) signer.put("log_status", JsonParser.parseString(body).getAsJsonObject().get("status").getAsString());
                return method.equals("PUT") ? 204 : 405;
            }
            case "/admin/policy":
                setPolicy(body);
                return obj("revision", policyRevision);
            case "/saml/acs":
                return samlAssertion(body);
            default:
                break;
        }
        if (path.startsWith("/upload/") && method.equals("PUT")) {
            String token = path.substring("/upload/".length());
            if (!Integer.valueOf(-1).equals(UPLOADS.get(token))) return 403;
            UPLOADS.put(token, body.length());
            return 201;
        }
        if (path.startsWith("/api/v1/domains/") && path.endsWith("/support-contact"))
            return obj("support_email", "support@" + path.split("/")[4], "support_phone", "");
        Matcher m = SPACE.matcher(path);
        if (!m.matches()) return 404;
        String id = m.group(2);
        String op = m.group(3);
        Map<String, Object> dev = DEVICES.get(id);
        if (m.group(1).equals("sdp/devices"))
            return sdpDevice(method, op, id, dev, body);
        String[] h = hawk(ex, method, path);
        if (h == null || !h[1].equals(id) || dev == null) return 401;
        switch (op) {
            case "device":
            case "state":
            case "location":
            case "app-visibility":
            case "compliance":
                dev.put(op, JsonParser.parseString(body.isEmpty() ? "{}" : body));
                return "{}";
            case "eula":
            case "debug-data":
                return "{}";
            case "safetynet/nonce": {
                // A fresh nonce per request (sent as Gson writes a byte[]); the attestation must carry it.
                byte[] nonce = new byte[24];
                RANDOM.nextBytes(nonce);
                dev.put("safetynet_nonce", java.util.Base64.getEncoder().encodeToString(nonce));
                return obj("nonce", nonce);
            }
            case "safetynet/attestation": {
                // Verdict from the JWS payload: the nonce last issued, and basic integrity (signature not checked).
                String[] jws = JsonParser.parseString(body).getAsJsonObject().get("jws").getAsString().split("\\.");
                JsonObject claims = jws.length == 3 ? JsonParser.parseString(new String(
                        java.util.Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                boolean ok = claims.has("nonce") && claims.get("nonce").getAsString().equals(dev.get("safetynet_nonce"))
                        && claims.has("basicIntegrity") && claims.get("basicIntegrity").getAsBoolean();
                return obj("attestation_ok", ok);
            }
            case "policy":
                return policy(dev);
            case "google-account":
                if (method.equals("POST")) {
                    if (dev.containsKey("google_account")) return 409;
                    dev.put("google_account", dev.get("user_email"));
                    return "";
                }
                return obj("google_account", dev.get("google_account"), "exists", dev.containsKey("google_account"));
            case "authentication-token":
                return obj("authentication_token", "tok-" + Integer.toHexString((id + policyRevision).hashCode()));
            case "scep-configuration":
                return scepConfiguration(dev);
            case "vpn-certificate":
            case "wifi-certificate":
            case "activesync-certificate":
                return certificate(dev, op, false);
            case "sdp/enrollment-status":
                return obj("sdp_status", dev.containsKey("sdp_cert") ? "registered" : "unregistered",
                        "sdp_login_url", base + "/login/enroll");
            case "unenroll":
                DEVICES.remove(id);
                HAWK.remove(h[0]);
                return "{}";
            default:
                return 404;
        }
    }

    private static Object discovery(String domain) {
        if (domain == null || domain.isEmpty()) return 400;
        // no tenant is known for the reserved ".invalid" names
        if (domain.endsWith(".invalid")) return 404;
        String first = domain.split("\\.")[0];
        boolean gateway = first.equals("vpn") || first.equals("gw");
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("activeState", gateway ? 2 : 1);
        String key = gateway ? "pcsServices" : "pwsServices";
        conf.put(key, Collections.singletonList(obj("registrationUrl", gateway ? gatewayFront() + "/" : base + "/")));
        return Collections.singletonMap("androidConfiguration", conf);
    }

    private static Object authType(String realm) {
        if (realm == null) return 400;
        String method = realm.startsWith("saml") ? "saml" : realm.startsWith("pin") ? "pin" : "session_token";
        if (REALM_AUTH_TYPES.containsKey(realm)) method = REALM_AUTH_TYPES.get(realm);
        // a session-token realm signs in on the controller's login page (the ZTA enrollment URL)
        return obj("auth_type", method, "url", method.equals("session_token") ? base + "/login/enroll" : base);
    }

    /** The login page: GET shows the form; POST checks the user and password and opens a DSID session. */
    private static Object login(HttpExchange ex, String method, String body) {
        if (!method.equals("POST"))
            return "<html><body><form method=\"post\"><input id=\"username\" name=\"username\"/>"
                    + "<input id=\"password\" name=\"password\" type=\"password\"/></form></body></html>";
        Map<String, String> form = query(body);
        String user = form.get("username");
        if (user == null || !form.getOrDefault("password", "").equals(USERS.get(user)))
            return "<html><body><form method=\"post\">Invalid username or password</form></body></html>";
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder dsid = new StringBuilder();
        for (byte x : b) dsid.append(String.format("%02x", x));
        SESSIONS.put(dsid.toString(), user);
        ex.getResponseHeaders().add("Set-Cookie", "DSID=" + dsid + "; path=/; secure");
        ex.getResponseHeaders().add("Location", base + "/login/starter0.cgi");
        return 302;
    }

    /** The user of the DSID session the Cookie header names, or null. */
    private static String sessionUser(String cookie) {
        if (cookie == null || !cookie.contains("DSID=")) return null;
        return SESSIONS.get(cookie.replaceAll("(?s).*DSID=([^;\\s]*).*", "$1"));
    }

    private static Object register(HttpExchange ex, String body, String cookie) {
        JsonObject msg = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user;
        if (msg.has("reg_key")) {
            // A registration key is the workspace prefix and a check digit: the digit sum of the rest mod 10.
            // the key as the user typed it, its groups parted by hyphens
            String key = msg.get("reg_key").getAsString().replace("-", "");
            if (!key.matches("\\d{6,}")) return 403;
            int sum = 0;
            for (int i = 0; i < key.length() - 1; i++) sum += key.charAt(i) - '0';
            if (sum % 10 != key.charAt(key.length() - 1) - '0') return 403;
            user = msg.has("user_email") ? msg.get("user_email").getAsString() : "user-" + key + "@standin";
        } else if (cookie != null && cookie.contains("DSID=")) {
            user = sessionUser(cookie);
            if (user == null) return 403;
            // a session-token client gets its device id from the SDP enrollment
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("type", "afw");
            r.put("client_type", "managed_client");
            r.put("api_url", base);
            r.put("credentials", newCredentials("pending:" + user));
            return r;
        } else if (auth != null && auth.startsWith("Bearer ")) {
            user = "saml-" + auth.substring(7) + "@standin";
        } else {
            return 403;
        }
        String id = UUID.randomUUID().toString();
        Map<String, Object> dev = new ConcurrentHashMap<>();
        dev.put("user_email", user);
        dev.put("register", msg);
        DEVICES.put(id, dev);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("type", "afw");
        boolean google = GOOGLE_DOMAINS.contains(user.substring(user.indexOf('@') + 1));
        if (google) dev.put("google_account", user);
        r.put("afw_enterprise_type", google ? "google" : "afw");
        r.put("client_type", msg.has("reg_key") ? "managed_device" : "managed_client");
        r.put("google_sender_id", "1234567890");
        r.put("api_url", base);
        r.put("credentials", newCredentials(id));
        return r;
    }

    /**
     * The SAML assertion consumer (the post URL of the identity provider's form): a posted assertion
     * gives a bearer token for /afw/register, which registers a managed client for that user.
     */
    private static Object samlAssertion(String body) {
        JsonObject msg = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (!msg.has("saml_response") || msg.get("saml_response").getAsString().isEmpty()) return 400;
        return obj("bearer_token", Integer.toHexString(msg.get("saml_response").getAsString().hashCode()));
    }

    private static Map<String, Object> newCredentials(String deviceId) {
        String hawkId = "h" + Long.toHexString(RANDOM.nextLong());
        byte[] s = new byte[24];
        RANDOM.nextBytes(s);
        String secret = java.util.Base64.getEncoder().encodeToString(s);
        HAWK.put(hawkId, new String[]{secret, deviceId});
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", hawkId);
        c.put("type", "hawk");
        c.put("algorithm", "sha256");
        c.put("secret", secret);
        c.put("renew", now + 3600);
        c.put("expires", now + 7200);
        return c;
    }

    /** Checks the Hawk header against the credentials it names; returns {hawkId, deviceId} or null. */
    private static String[] hawk(HttpExchange ex, String method, String path) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Hawk ")) return null;
        try {
            HawkServer hs = new HawkServer.Builder().build();
            Map<String, String> parts = hs.splitAuthorizationHeader(header);
            String[] entry = HAWK.get(parts.get("id"));
            if (entry == null) return null;
            HawkCredentials creds = new HawkCredentials.Builder().keyId(parts.get("id")).key(entry[0])
                    .algorithm(HawkCredentials.Algorithm.SHA256).build();
            URI full = new URI(base + ex.getRequestURI().toString());
            hs.authenticate(creds, full, method, com.google.common.collect.ImmutableMap.copyOf(parts), null, false);
            return new String[]{parts.get("id"), entry[1]};
        } catch (Exception e) {
            return null;
        }
    }

    private static Object policy(Map<String, Object> dev) {
        JsonObject p = adminPolicy.deepCopy();
        JsonObject settings = p.has("settings") ? p.getAsJsonObject("settings") : new JsonObject();
        settings.addProperty("user_name", (String) dev.get("user_email"));
        settings.addProperty("server_name", "127.0.0.1");
        if (dev.containsKey("google_account")) settings.addProperty("google_account", (String) dev.get("google_account"));
        p.add("settings", settings);
        p.addProperty("policy_version", Integer.toHexString(p.toString().hashCode()));
        dev.put("policy_version", p.get("policy_version").getAsString());
        return p.toString();
    }

    private static Object scepConfiguration(Map<String, Object> dev) {
        String user = (String) dev.get("user_email");
        String url = ScepServer.start();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("scep_url", url + "/scep");
        r.put("key_size", 2048);
        r.put("key_type", "RSA");
        r.put("key_usage", 5);
        r.put("challenge", ScepServer.challengeFor(user));
        r.put("subject_cn", user.split("@")[0]);
        r.put("subject_email", user);
        r.put("subject_o", "Standin");
        r.put("ca_name", "standin");
        r.put("windows_upn", user);
        return r;
    }

    /** A key pair made here and its certificate issued by the test CA, as PKCS#12 with a fresh password. */
    private static Map<String, Object> certificate(Map<String, Object> dev, String kind, boolean sdp) {
        try {
            KeyPair kp = StandinCa.newKeyPair(2048);
            String user = (String) dev.get("user_email");
            X509Certificate c = CA.issue("CN=" + user + ",OU=" + kind, kp.getPublic(), 365, null);
            String password = Long.toHexString(RANDOM.nextLong());
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("certificate", CA.pkcs12(kind, kp.getPrivate(), c, password));
            r.put("password", password);
            r.put("format", "pkcs12");
            r.put("version", c.getSerialNumber().toString());
            r.put("ca_cert_pem", StandinCa.pem(CA.cert));
            dev.put(sdp ? "sdp_cert" : kind, c.getSerialNumber().toString());
            return r;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The enrolled device whose SDP certificate (issued by this CA) the client signed in with, or null. */
    private static Map<String, Object> certDevice(HttpExchange ex) {
        try {
            X509Certificate c = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            c.verify(CA.cert.getPublicKey());
            for (Map<String, Object> dev : DEVICES.values())
                if (c.getSerialNumber().toString().equals(dev.get("sdp_cert"))) return dev;
        } catch (Exception e) {
            // no certificate, or not one of this CA
        }
        return null;
    }

    private static Object sdpEnroll(HttpExchange ex, String method, String path, String body, String cookie) {
        String user = sessionUser(cookie);
        if (user == null) return 401;
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        if (!req.has("serial_number") || !req.has("os_type")) return 400;
        String[] h = hawk(ex, method, path);
        String id = h != null && DEVICES.containsKey(h[1]) ? h[1] : UUID.randomUUID().toString();
        Map<String, Object> dev = DEVICES.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        dev.put("user_email", user);
        dev.put("device", req);
        // the Hawk credentials of the session-token registration now belong to this device
        if (h != null) HAWK.get(h[0])[1] = id;
        Map<String, Object> r = certificate(dev, "sdp", true);
        r.put("id", id);
        r.put("login_url", base + "/login/enroll");
        return r;
    }

    private static Object sdpDevice(String method, String op, String id, Map<String, Object> dev, String body) {
        if (dev == null || Boolean.TRUE.equals(dev.get("revoked"))) return 404;
        switch (op) {
            case "enrollment-status":
                return obj("status", dev.containsKey("sdp_cert") ? "registered" : "unregistered");
            case "device":
                dev.put("device", JsonParser.parseString(body));
                return "{}";
            case "unenroll":
                DEVICES.remove(id);
                return "{}";
            case "certificate/renew":
                return certificate(dev, "sdp", true);
            default:
                return 404;
        }
    }

    private static String front;

    /**
     * The gateway a discovered "vpn" domain names: its root redirects to the realm sign-in page and sets the
     * DSSignInURL cookie, as a gateway does. A plain socket server, so that the header is sent as "Set-Cookie"
     * (the JDK's HTTP server would send it as "Set-cookie").
     */
    public static synchronized String gatewayFront() {
        if (front != null) return front;
        try {
            javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket) CA.serverContext()
                    .getServerSocketFactory().createServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            front = "https://127.0.0.1:" + ss.getLocalPort();
            Thread t = new Thread(() -> {
                while (true) {
                    try (java.net.Socket s = ss.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(
                                new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        String[] line = in.readLine().split(" ");
                        while (!in.readLine().isEmpty()) { /* headers */ }
                        REQUESTS.add(line[0] + " gateway " + line[1]);
                        String reply = line[1].equals("/")
                                ? "HTTP/1.1 302 Found\r\nLocation: " + front + "/dana-na/auth/url_default/welcome.cgi\r\n"
                                + "Set-Cookie: DSSignInURL=/; path=/; secure\r\n"
                                : "HTTP/1.1 404 Not Found\r\n";
                        s.getOutputStream().write((reply + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Exception e) {
                        // a client that went away: next one
                    }
                }
            }, "gateway-front-standin");
            t.setDaemon(true);
            t.start();
            return front;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        if (status == 302 || b.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }
}
