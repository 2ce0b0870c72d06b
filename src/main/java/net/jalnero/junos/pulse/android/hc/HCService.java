/*
 * Runs the host check as a bound service that clients reach only through Messenger messages.
 * Message 1 registers a client and starts a worker thread, which writes a "start" command and
 * cookie-derived fields over a localhost socket to AndroidHttpNar. The worker waits for the
 * handshake reply and answers with message 3, carrying a result code: 0 success, 1 no reply in
 * time, 2 error, 3 non-200 status. The socket's port is read from narport.txt, after
 * AndroidHttpNar.awaitPortSignal returns. Messages 2 and 4 send "FinishHS" and "stop" the same
 * way, and the static running flag keeps AndroidHttpNar from being launched twice.
 */
package net.jalnero.junos.pulse.android.hc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;

import app.android.nar.AndroidHttpNar;
import app.tnc.TncUtilsKt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

public class HCService extends Service {
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs the
     * service, so every message case runs there and each blocking socket step is pushed onto its
     * own thread.
     */
    private final IncomingHandler handler = new IncomingHandler();
    final Messenger messenger = new Messenger(handler);
    /**
     * Reply channel of the one registered client; while it is non-null, a further message 1 is
     * ignored until message 2 clears it.
     */
    Messenger clientMessenger = null;
    /**
     * Static, so it outlives a single service instance: set true as soon as startHttpNar starts
     * its thread, and set false only after onDestroy's "stop" has been sent.
     */
    private static Boolean running = false;
    private String url = null;
    public static String TAG = "HCService";
    /**
     * Key/value pairs parsed from the DeleteSession line of the latest handshake; sent with
     * message 3 and reset to null by message 2.
     */
    private Bundle handshakeResult = null;
    /**
     * Semicolon-separated parameter string from the client; its process_timeout entry sets how
     * long the handshake wait lasts.
     */
    private String params = null;
    private String locale = "en";
    /**
     * Authority of url, host plus port when the URL gives one, sent on the IC= line.
     */
    private String host = null;
    public String userAgent;

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: { // register client and start the evaluation
                    // A second registration gets no reply at all; the first client keeps the
                    // channel.
                    if (clientMessenger != null) {
                        Log.d(TAG, "Got second request for HC evaluation");
                    } else {
                        clientMessenger = msg.replyTo;
                        // msg.obj must be an Intent; any other type throws ClassCastException on
                        // the handler's thread.
                        Intent intent = (Intent)msg.obj;
                        url = intent.getStringExtra("URL");
                        params = intent.getStringExtra("PARAMS");
                        userAgent  = intent.getStringExtra("User-Agent");
                        // A no-op while running is true, as it is after onCreate; it relaunches
                        // AndroidHttpNar only once running has been reset.
                        startHttpNar();
                        // The work waits up to a minute for the port and then for the whole
                        // handshake timeout, so it runs on its own thread instead of the
                        // handler's.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                URL tempUrl = new URL(url);
                                host = tempUrl.getAuthority();
                                    Locale l = Locale.getDefault();
                                    locale = l.getLanguage();
                                    Log.d("HC SERVICE", "Language determined is " + locale);
                                // Blocks until the handshake ends; res is one of the codes 0 to 3
                                // produced by sendAction and waitForHandshake.
                                int res = sendAction("start");
                                Intent intent = new Intent();
                                intent.putExtra("URL", url);
                                intent.putExtra("Result", res);
                                intent.putExtra("HandshakeResult", handshakeResult);

                                    // Rechecked because message 2 may have cleared clientMessenger
                                    // while the check ran; in that case the result is dropped.
                                    if (clientMessenger != null) {
                                        clientMessenger.send(Message
                                            .obtain(null, 3, intent));
                                    }
                                } catch (MalformedURLException e) {
                                    // A malformed URL is answered with result 2 and no URL or
                                    // HandshakeResult extras, which the client treats as a
                                    // failure.
                                    if (clientMessenger != null) {
                                        Intent intent = new Intent();
                                        intent.putExtra("Result", 2);
                                        try {
                                            clientMessenger.send(Message.obtain(null,
                                                    3, intent));
                                        } catch (RemoteException e2) {
                                            Log.e(TAG, "client connection has been deleted. "
                                                    + "Remote Exception : " + e2.getMessage());
                                            Log.printStackTrace(e2);
                                        }
                                    } else {
                                        Log.d(TAG, "HCService: Failed in forming URL and connection lost to UI");
                                    }
                                } catch(RemoteException e) {
                                    Log.e(TAG, "client connection has been deleted");
                                    Log.printStackTrace(e);
                                }
                            }
                        }).start();
                        Log.d(TAG, "Handled MSG_REGISTER_CLIENT");
                    }
                    break;
                }
                case 2: { // unregister client
                    // clientMessenger is cleared only while running is true, but handshakeResult
                    // is cleared either way.
                    if (isRunning()) {
                        new Thread(new Runnable() {
                            public void run() {
                                // sendAction writes only the action line for anything other than
                                // "start", so FinishHS carries no body.
                                sendAction("FinishHS");
                            }
                        }).start();
                        clientMessenger = null;
                    }
                    handshakeResult = null;
                    Log.d(TAG, "Handled MSG_UNREGISTER_CLIENT");
                    break;
                }
                case 3: // result messages need no handling here
                    break;
                case 4: { // stop the host checker and the service
                    new Thread(new Runnable() {
                        public void run() {
                            sendAction("stop");

                        }
                    }).start();
                    // stopSelf does not wait for the "stop" thread; onDestroy sends its own "stop"
                    // when the service is destroyed.
                    stopSelf();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("HC SERVICE","On bind");
        // All client requests arrive at IncomingHandler through this Messenger's binder.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts AndroidHttpNar at creation, before any client message; the later call in message
        // 1 is then a no-op.
        startHttpNar();
        Log.d(TAG,"onCreate, HC Service Created");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // sendAction blocks on the port signal and the socket, hence the thread. running is reset
        // only after the send finishes, so a service instance created before then skips
        // startHttpNar.
        new Thread (new Runnable() {
            @Override
            public void run() {
                sendAction("stop");
                running = false;
            }
        }).start();
        Log.d(TAG,"onDestroy, HC Service Terminated");
    }

    static Boolean isRunning() {
        return running;
    }

    private HashSet<String> getCookies() {
        // Fallback cookie source, used when the WebView store lacks DSSIGNIN or DSPREAUTH;
        // sendAction parses the set's toString form.
        HashSet<String> cookies = JunosApplication.getApplication().getCookiesUiLessHc();
        Log.d(" cookies  on Response --->" + cookies.size());
        return cookies;
    }

    /**
     * Returns a connected socket: waits on AndroidHttpNar.awaitPortSignal with a 60 s limit, reads
     * the first line of narport.txt as the port and connects to localhost. A missing file, an
     * interrupted wait or an empty or non-numeric first line throws, and sendAction turns each of
     * these into result 2.
     */
    private Socket openPortSocket() throws IOException, InterruptedException {
        int port_number = -1;
        FileInputStream fis;

        // AndroidHttpNar will signal when port file is ready; we'll wait.
        final long PORT_SIGNAL_TIMEOUT = 60 * 1000; // time in ms
        try {
            AndroidHttpNar.awaitPortSignal(PORT_SIGNAL_TIMEOUT);
            fis = getApplicationContext().openFileInput("narport.txt");
        } catch (InterruptedException e) {
            Log.d(TAG, "Wait for port file intrupted");
            throw e;
        } catch(FileNotFoundException e) {
            Log.d(TAG, "File not found wait for" + PORT_SIGNAL_TIMEOUT + "times");
            throw e;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        try {
            String line = br.readLine();
            // Only the first line counts; a file whose first line is 40123 yields port 40123.
            port_number = Integer.parseInt(line);
        }
        finally {
            fis.close();
            br.close();
        }

        InetSocketAddress sockaddr = new InetSocketAddress("localhost", port_number);
        Socket res = new Socket();
        // connect with no timeout argument blocks until the local connection succeeds or fails.
        res.connect(sockaddr);

        return res;
    }

    // Only meant to be called on a non-main thread to avoid blocking
    private int sendAction(String action) {

        // Writes one action line and, for "start", the request body, then waits for the handshake.
        // Returns the handshake code for "start", 0 for other actions that complete, and 2 for any
        // exception, including socket, port-file and parsing failures.
        int res = 0;
        // try-with-resources closes the socket on every path, including the exception that yields
        // 2.
        try (Socket s = openPortSocket()) {
        PrintWriter out = new PrintWriter(s.getOutputStream());
        out.println(action);

        // Only send the body of the request if we're trying to start the evaluation.
        if (action.equals("start")) {
                // Sent unchanged when no DSSIGNIN value is found.
                String DSSigninURL = "url_default";
                // WebView cookies for the check URL are the first source; the application's cookie
                // set is the fallback.
                String cookies = getWebViewCookies(url);
                String DSPreAuth = null;
                // The WebView string is used only if both names appear in it; otherwise, including
                // when it is null, the else branch parses the fallback set.
                if (cookies != null && cookies.contains("DSSIGNIN") && cookies.contains("DSPREAUTH")) {
                    // setHmacSupport runs only while the application does not yet report HMAC
                    // support, so a true flag is never reset here.
                    if (!JunosApplication.getApplication().getIsServerSupportHmacVersion()) {
                        Log.d(TAG, "setHmacDataForHcCookies : VOD or Always on");
                        setHmacSupport(cookies);
                    }

                    String DSSIGNINCOOCKIE = "DSSIGNIN";
                    String DSPROERAUTHCOOKIE = "DSPREAUTH";
                    if (!TextUtils.isEmpty(cookies)) {
                        String[] tempCookies = cookies.split(";");
                        final int noOfCooKies = tempCookies.length;
                        // Walks the pairs from last to first, so when a name occurs twice the
                        // earliest occurrence wins. substring(name length + 1) drops the name and
                        // its '='; e.g. "a=1; DSPREAUTH=abc; DSSIGNIN=x" gives DSPreAuth abc and
                        // DSSigninURL x.
                        for (int i = noOfCooKies; i > 0; i--) {
                            String cookie = tempCookies[i - 1];
                            cookie = cookie.trim();
                            if (cookie.contains(DSPROERAUTHCOOKIE)) {
                                DSPreAuth = new String(cookie.substring(
                                        DSPROERAUTHCOOKIE.length() + 1));
                            }
                            if (cookie.contains(DSSIGNINCOOCKIE)) {
                                DSSigninURL = new String(cookie.substring(
                                        DSSIGNINCOOCKIE.length() + 1));
                            }
                        }
                    }
                } else {
                    // HashSet.toString renders the set as "[a=1, DSPREAUTH=abc]", so a value ends
                    // at ';', or else at ',' or the closing ']' via valueEnd.
                    cookies = getCookies().toString();
                    Log.d(TAG, "All cookies read");
                    if (!JunosApplication.getApplication().getIsServerSupportHmacVersion()) {
                        Log.d(TAG, "setHmacDataForHcCookies : VOD or Always on");
                        setHmacSupport(cookies);
                    }
                    // extract the fields to be passed on to the HC binary

                    //DSPREAUTH COOKIE
                    int idx = cookies.indexOf("DSPREAUTH=") + 10;
                    int endIdx;
                    // indexOf returns -1 for a missing name, which makes idx 9, so idx >= 10 means
                    // the name was found. E.g. "[DSPREAUTH=abc, x=1]" gives idx 11 and rest "abc,
                    // x=1]"; with no ';' valueEnd stops at the comma, so DSPreAuth is abc.
                    if (idx >= 10) {
                        String DSPREAUTHCOOKIE = cookies.substring(idx);
                        endIdx = DSPREAUTHCOOKIE.indexOf(";");
                        DSPreAuth = DSPREAUTHCOOKIE.substring(0, endIdx >= 0 ? endIdx : valueEnd(DSPREAUTHCOOKIE));
                    }

                    //DSSIGNIN COOKIE

                    idx = cookies.indexOf("DSSIGNIN=") + 9;
                    // Same scheme with the 9-character "DSSIGNIN="; a missing name gives idx 8.
                    if (idx >= 9) {
                        String DSSIGNINCOOCKIE = cookies.substring(idx);
                        endIdx = DSSIGNINCOOCKIE.indexOf(";");
                        DSSigninURL = DSSIGNINCOOCKIE.substring(0, endIdx >= 0 ? endIdx : valueEnd(DSSIGNINCOOCKIE));
                    }
                }
                // The Cookie= line always carries a string, empty when no DSPREAUTH value was
                // found.
                if(cookies==null || DSPreAuth == null)
                    DSPreAuth = new String("");

                // Line order and prefixes make up the request body; Parameter0 is joined to params
                // with no separator.
                out.println("Parameter0" + params);
                out.println("User-Agent:" + userAgent);
                out.println("IC=" + host);
                out.println("Cookie=" + DSPreAuth);
                out.println("DSSIGNIN=" + DSSigninURL);
                out.flush();

                // wait for socket input stream to get the response or timeout value
                // read timeout parameter (minutes) and convert it to seconds.
                Properties prop = TncUtilsKt.parseProperties(params, ';');
                // process_timeout is read in minutes, with 0 as the default; one minute is added
                // and the sum is converted to seconds. E.g. 20 gives (20+1)*60 = 1260 s, and the
                // default gives 60 s.
                long timeout = TncUtilsKt.getLongOrDefault(prop.getProperty("process_timeout"), "process_timeout", 0L);
                // add an extra minute to the wait time
                timeout = (timeout + 1) * 60;
                Log.d(TAG, "Sending Start command");
                // The reply comes back on the same socket, which stays open until this returns.
                res = waitForHandshake(s.getInputStream(), timeout);
        } else if (action.equals("stop")) {
            Log.d(TAG, "Stopping HC...");
        }
        // Closing the writer also closes the socket's output stream, before try-with-resources
        // closes the socket itself.
        out.close();
        } catch (Exception e) {
            // Any exception, including one thrown while parsing the reply in waitForHandshake, is
            // reported as 2.
            res = 2;
            Log.d(TAG, "SendAction caught Exception " + e.getMessage());
        }

        return res;
    }

    // End of a value in the set's string form when no ';' follows it.
    private static int valueEnd(String rest) {
        // Inside the set the first ',' ends a value, and for the last element the closing ']'
        // found by lastIndexOf does; with neither, the value runs to the end. E.g. "abc, x=1]"
        // gives 3 and "abc]" gives 3.
        int end = rest.indexOf(',');
        if (end < 0) {
            end = rest.lastIndexOf(']');
        }
        return end < 0 ? rest.length() : end;
    }

    private String getWebViewCookies(String url) {
        String cookies = null;
        try {
            // Any exception from CookieManager yields null, which sendAction treats like missing
            // cookies.
            CookieManager cookieManager = CookieManager.getInstance();
            cookies = cookieManager.getCookie(url);
        } catch (Exception e) {
            Log.d(TAG, "Getcookies failed : " + e.getMessage());
        }
        return cookies;
    }

    /**
     * Reads the reply: a status line, one skipped line, the DSPREAUTH value and an optional
     * DeleteSession line. timeout is in seconds. Returns 0 on success, 3 for a status other than
     * 200, 1 when nothing is readable after the wait or the wait is interrupted, and 2 on an I/O
     * error.
     */
    private int waitForHandshake(InputStream data, long timeout) {
        //Input stream reader to read the result of the handshake
        BufferedReader in = new BufferedReader(new InputStreamReader(data));
        long timeoutMsecs = timeout * 1000;

        int result = 0;
        boolean finished = false;
        try {
            // Waits up to timeout * 1000 ms for the connect signal; readiness is checked only once
            // afterwards, so a reply arriving later counts as no reply and gives 1.
            AndroidHttpNar.awaitConnectSignal(timeoutMsecs);
            if (in.ready()) {
            // A non-numeric or missing status line throws NumberFormatException, which is not
            // caught here and becomes 2 in sendAction.
            int statusCode = Integer.parseInt(in.readLine());

            if (HttpURLConnection.HTTP_OK != statusCode) {
                Log.d(TAG, "HCService: TNCC returned with bad response code: " +
                        statusCode);
                finished = true;
                result = 3;
            } else {

            // skip the next line
            in.readLine();

            // the following line is the DSPREAUTH cookie
            String preAuthCookie = in.readLine();

            Log.d(TAG, "HCService: setting " +
                    "DSPREAUTH cookie ");
                // Stores the new DSPREAUTH value in the WebView cookie store for url, with path
                // /dana-na/ and Secure; the client reads it back with getCookie on the same URL.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(
                        url, "DSPREAUTH=" + preAuthCookie  + "; path=/dana-na/; Secure");

            // then the DeleteSession line
            String deleteSession = in.readLine();
            if (deleteSession != null) {
                if (deleteSession.startsWith("DeleteSession")) {
                    // The Bundle is reused across checks; clear drops keys from an earlier
                    // handshake.
                    if (handshakeResult != null) {
                        handshakeResult.clear();
                    } else {
                        handshakeResult = new Bundle();
                    }

                    // Expects name=value pairs split by ';', e.g. "DeleteSession=true;MSGURL1=u"
                    // gives keys DeleteSession and MSGURL1. A pair without '=' throws
                    // ArrayIndexOutOfBoundsException, and any text after a second '=' is dropped
                    // from the value.
                    String[] values = deleteSession.split(";");
                    for (String value : values) {
                        String[] key_value_pair = value.split("=");
                        handshakeResult.putString(key_value_pair[0].trim(), key_value_pair[1].trim());
                    }
                }
            }
            finished = true;
            Log.d(TAG, "HCService: getHandshakeResults done");
            }
            } else {
                Log.d(TAG, "HCService: No handshake results yet; waiting for TNCC to respond");
            }
        } catch(InterruptedException e) {
            Log.e(TAG, "HCService: Wait for handshake results intruppted");
            Log.e(TAG, e.toString());
        } catch(IOException e) {
            Log.e(TAG, e.getMessage());
            // Returns before closing the reader; sendAction closes the socket.
            return 2;
        }
        if (!finished) {
            Log.d(TAG, "HCService: TNCC did not respond in "
                    + timeout + " seconds; giving up");
            result = 1;
        }
        try {
            in.close();
        } catch(IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Calls AndroidHttpNar.main with fixed default arguments on a new thread, unless running is
     * already true. running is set on the calling thread right after start(), so a second call
     * made before that thread runs is still a no-op. locale is read when the thread builds its
     * arguments.
     */
    private void startHttpNar() {
        if (!running) {
            new Thread(new Runnable() {

                public void run() {
                    String[] defaultArgs = new String[]{
                            "ProductName", "Neoteris_Host_Checker",
                            "ivehost", "Dummy",
                            "locale", locale,
                            "postRetries", "5",
                            "log_level", "1",
                            "Parameter0", "interval=2;process_timeout=0;failurl=;cert_md5=d9c;hash_key=46d1;id=01a;logging=0",
                            "user_agent", "JunosPulse",
                            "home_dir", "$HOME",
                    };

                    try {
                        // Removes any narport.txt left by an earlier run before AndroidHttpNar
                        // starts; a failure is only logged.
                        getApplicationContext().deleteFile("narport.txt");
                    } catch (Exception e) {
                        Log.d(TAG, "Exception in deleting file");
                    }
                    AndroidHttpNar.mAppCtx = getApplicationContext();
                    Log.d(TAG, "HttpNAr will start");
                    AndroidHttpNar.main(defaultArgs);
                }
            }).start();

            running = true;
        }

    }

    /**
     * Records HMAC version 2 support in the application only when the cookie string contains
     * HC_HMAC_VERSION_COOKIE=2; any other string, including empty or null, records false with an
     * empty value.
     */
    private void setHmacSupport(String cookies) {
        String HMAC_COOKIE = "HC_HMAC_VERSION_COOKIE";
        if (!TextUtils.isEmpty(cookies) && cookies.contains(HMAC_COOKIE + "=2")) {
            JunosApplication.setServerSupportForHmacVersion(true,
                    HMAC_COOKIE + "=2");
        } else {
            JunosApplication.setServerSupportForHmacVersion(false, "");
        }
    }
}
