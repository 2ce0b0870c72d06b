package net.jalnero.junos.pulse.android.http;

import android.content.Context;
import android.net.http.CustomX509TrustManager;
import android.net.http.SSLUtilities;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.DeviceInfo;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * class CertificateHttpClient This class constructs a HTTP GET request for the given URL,
 * authenticated with a client certificate, executes the request and
 * provides back the redirect URL given in the response.
 */

public class CertificateHttpClient {

  private HttpGet request = null;
  private String cookie = "";
  private WeakReference<Context> contextRef;
  private String url;
  private boolean usePkcs12;
  private DeviceInfo deviceInfo;
  private SSLContext sslContext;
  private KeyManager keyManagers[];
  private ClientConnectionManager connectionManager;
  private SchemeRegistry schemeRegistry;
  private DefaultHttpClient httpClient;
  private IJunosApplication application;
  private HttpParams params;
  private String baseUrl;
  private String userAgent;

  /**
   * CertificateHttpClient constructor.
   * 
   * @param url : URL to which the HTTP request is to be executed.
   * @param cookie : Cookie to be used
   * 
   */

  public CertificateHttpClient(Context context, String url, boolean usePkcs12, PrivateKey pkey,
      Certificate[] chain, IJunosApplication application, String userAgent, String cookie) {
    this.contextRef = new WeakReference<Context>(context);
    this.request = new HttpGet();
    this.cookie = cookie;
    this.url = url;
    this.usePkcs12 = usePkcs12;
    this.application = application;
    this.userAgent = userAgent + " CertClient";
    this.deviceInfo = new DeviceInfo();

    int startIndex = url.indexOf("https://");
    if(startIndex > -1) {
      String server = url.substring(startIndex + 8);
      Log.d("CertificateHttpClient", "server name = " + server);
      int index = server.indexOf("/");
      if(index > -1) {
        this.baseUrl = "https://" + server.substring(0, index);
      } else {
        this.baseUrl = "https://" + server;
      }
      Log.d("CertificateHttpClient", this.baseUrl);
    }

    this.setupSsl(pkey, chain);
  }

  private String fetchLocation(String fetchFromUrl) {
    try {
      // The same HttpGet is reused on every call, so its URI and Cookie header are overwritten
      // each time.
      request.setURI(new URI(fetchFromUrl));
      request.setHeader("Cookie", cookie);

      String newUrl = null;

      HttpResponse httpResponse = this.httpClient.execute(request);

      Header[] headers = httpResponse.getAllHeaders();
      for(Header header : headers) {
        Log.d("CertificateHttpClient", header.getName());
        // If several Location headers arrive, the last one wins.
        if(header.getName().equalsIgnoreCase("location")) {
          Log.d("CertificateHttpClient", header.getValue());
          newUrl = resolveUrl(header.getValue());
          Log.d("CertificateHttpClient", newUrl);
        } else if(header.getName().equals("Set-Cookie")) {
          // set the cookie
          if(header.getValue().contains("DSID=")) {
            Log.d("CertificateHttpClient", "DSID Cookie is present."
                + "Setting for url: " + fetchFromUrl);
          } else {
            Log.d("CertificateHttpClient",
                header.getValue() + " Setting Cookie for url: " + fetchFromUrl);
          }
          // Every Set-Cookie value, DSID or not, is stored in the WebView cookie store against the
          // URL just fetched.
          CookieManager.getInstance().setCookie(fetchFromUrl, header.getValue());
        }
      }
      return newUrl;
    } catch(Throwable t) {
      // Checked exceptions escape undeclared, so callers get the original exception type rather
      // than a wrapper.
      throw rethrowUnchecked(t);
    }
  }

  /**
   * This method makes the HTTP Request, executes the request and gets the URL from the response.
   * 
   * @return String redirect location from the response, or null if there is none
   */
  public String execute() {
    HttpHost proxy = null;
    String proxyStr = PulseUtil.getProxySetting(url);
    if(!TextUtils.isEmpty(proxyStr)) {
      Context context = this.contextRef.get();
      if(context != null && !PulseUtil.isUrlInProxyExclList(context, url)) {
        Log.d("CertificateHttpClient", "proxyStr = " + proxyStr);
        // Expects "host:port"; a value without a colon or with a non-numeric port throws here.
        String[] tokens = proxyStr.split(":");
        proxy = new HttpHost(tokens[0], Integer.parseInt(tokens[1]), "http");
      } else {
        Log.d("Url " + this.url + " is in proxy exclusion list");
      }
    }

    this.params = new BasicHttpParams();
    // Redirects are not followed so that the Location header stays visible to fetchLocation.
    params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
    params.setParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, Boolean.FALSE);
    // Read timeout of 60000 ms, i.e. 60 seconds.
    params.setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
    params.setParameter("http.connection-manager.max-total", 10);
    params.setParameter(CoreProtocolPNames.USER_AGENT, this.userAgent);

    if(proxy != null) {
      // These protocol settings apply only when a proxy is in use.
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
      HttpProtocolParams.setUseExpectContinue(params, true);
    }

    schemeRegistry = new SchemeRegistry();
    // HTTPS goes through TlsSocketFactory so the client key managers and the configured TLS
    // protocols are used.
    schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

    // A new connection manager and client are built on each execute call, so connections are not
    // shared between calls.
    this.connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
    this.httpClient = new DefaultHttpClient(connectionManager, params);
    if(proxy != null) {
      this.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    String urlLocation = fetchLocation(this.url);

    Log.d("CertificateHttpClient", "CertClient Completed Http Request.");

    return urlLocation;
  }

  /**
   * This method is used when server redirects the url to a location which doesn't contain the host name.
   * 
   * @param url : URL to be resolved
   * @return String URL with complete host name
   */
  private String resolveUrl(String url) {
    String newUrl;

    if(TextUtils.isEmpty(url)) {
      // An empty Location resolves to the base URL itself.
      newUrl = this.baseUrl;
    } else if(url.contains(this.baseUrl) || StringUtil.isValidUrl(url)) {
      newUrl = url;
    } else {
      newUrl = this.baseUrl + url;
    }

    return newUrl;
  }

  /**
   * This method loads the client key and certificate chain into a key store and
   * installs an SSL context using them as the default for HttpsURLConnection.
   * 
   */

  private void setupSsl(PrivateKey pkey, Certificate[] chain) {
    try {
      KeyManagerFactory kmFactory = null;
      KeyStore ks = null;
      String deviceId = deviceInfo.getDeviceUuidString();

      if(usePkcs12 == false) {
        ks = KeyStore.getInstance("BKS");
      } else {
        ks = KeyStore.getInstance("PKCS12");
      }

      // An in-memory key store is created empty; the device UUID serves as both store and key
      // password, and must match the password given to kmFactory.init.
      ks.load(null, deviceId.toCharArray());

      ks.setKeyEntry("ObraLixCertAlias", pkey, deviceId.toCharArray(), chain);

      kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmFactory.init(ks, deviceId.toCharArray());

      keyManagers = kmFactory.getKeyManagers();
      // The key managers are handed to the application so the same client identity can be used
      // outside this class.
      application.setManagers(keyManagers);

      sslContext = SSLContext.getInstance(JunosApplication.getApplication().getProtocolForSslContext());

      SSLUtilities.setConnectionType((byte) 1);

      sslContext.init(keyManagers, new TrustManager[] {new CustomX509TrustManager(true) }, new SecureRandom());
      // This replaces the process-wide default for every HttpsURLConnection, not just this client.
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    } catch(Exception ex) {
      Log.e("CertHttpClient",
          "setSslSocketFactory exception " + ex);
      throw rethrowUnchecked(new Exception(ex));
    }
  }

  /**
   * Rethrows the given throwable, checked or not, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is unchecked, so the throwable is thrown as is; the RuntimeException return type
    // only lets callers write "throw".
    throw (T) thrown;
  }

  /**
   * class TlsSocketFactory
   * 
   * This class is used to enable the required TLS Protocol for the certificate client.
   */

  public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {

    private SSLContext cachedContext = null;

    /**
     * This method is used to create a socket context.
     * 
     */

    private SSLContext createContext() throws IOException {

      try {

        String protocol = JunosApplication.getApplication().getProtocolForSslContext();

        // Assigns the outer class's sslContext field, replacing the one built in setupSsl.
        sslContext = SSLContext.getInstance(protocol);

        sslContext.init(keyManagers, new TrustManager[] {new CustomX509TrustManager(true) }, new SecureRandom());
        return sslContext;

      } catch(Exception ex) {
        // Only the message is kept; the original exception is not attached as the cause.
        throw new IOException(ex.getMessage());
      }

    }

    /**
     * This method is used to get the socket context.
     * 
     */

    private SSLContext getContext() throws IOException {
      // The context is built once per factory and reused for every socket it creates.
      if(cachedContext == null) {
        cachedContext = createContext();
      }
      return cachedContext;
    }

    /**
     * This method is used to create the socket.
     * 
     */

    @Override
    public Socket createSocket() throws IOException {

      Socket socket = getContext().getSocketFactory()
          .createSocket();
      return enableProtocols(socket);

    }

    /**
     * This method is used to compare the socket factory objects. Cannot change the method name as
     * the method is inherited.
     * 
     */

    @Override
    public boolean equals(Object o) {
      // All instances compare equal, which the scheme registry relies on when matching factories.
      return o != null && o.getClass().equals(TlsSocketFactory.class);
    }

    /**
     * This method is used to check if two socket factory objects are in hash collection. Cannot
     * change the method name as the method is inherited.
     * 
     */

    @Override
    public int hashCode() {
      return TlsSocketFactory.class.hashCode();
    }

    /**
     * This method is used to create a TLS socket layered over the given socket.
     * 
     */

    @Override
    public Socket createSocket(Socket socket, String host, int port,
        boolean autoClose) throws IOException {
      Log.d("CertificateHttpClient: createSocket");

      Socket newSocket = getContext().getSocketFactory()
          .createSocket(socket, host, port, autoClose);

      // Protocols are set before hostname verification, which starts the handshake.
      newSocket = enableProtocols(newSocket);
      if(newSocket instanceof SSLSocket) {
        // A host name mismatch throws SSLException and the socket is not returned.
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) newSocket);
      }
      return newSocket;
    }

    /**
     * This method is used to enable the supported protocols for the socket.
     * 
     */

    private Socket enableProtocols(Socket s) {
      if(s instanceof SSLSocket) {
        String[] supportedProtocols = JunosApplication.getApplication().getSupportedTlsProtocols();
        // An empty list leaves the socket's default protocols in place.
        if(supportedProtocols.length > 0) {
          ((SSLSocket) s).setEnabledProtocols(supportedProtocols);
        }
      }
      return s;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
        int localPort, HttpParams params) {
      // Always returns null, so this factory creates sockets only through the createSocket
      // methods.
      return null;
    }

    @Override
    public boolean isSecure(Socket sock) {
      return true;
    }
  }
}
