/*
 * Runs a host check without UI by binding to HCService and exchanging Messenger messages with it.
 * start binds the service, and once the connection arrives HcServiceConnection sends message 1
 * with the URL, a parameter string and the user agent. The parameters come from the page's input
 * elements or a default. HcClientHandler takes message 3, keeps DeleteSession and message data
 * from the handshake, and passes the URL's cookies or an error string to the callback.
 * releaseHCService then sends message 2 and unbinds; url is cleared once handed over, so a later
 * start returns without binding.
 */
package net.jalnero.junos.pulse.android.hc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Properties;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.callbacks.HostCheckerCallback;
import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

import org.htmlcleaner.TagNode;

public class UILessHostChecker {

    private static final String TAG = "UILessHostChecker";

    /**
     * Non-null from bindHCService until releaseHCService, which keeps the service from being bound
     * twice.
     */
    private HcServiceConnection connection = null;
    private Messenger serviceMessenger = null;
    private Messenger clientMessenger = null;
    /**
     * Set only when the handshake carries both MSGURL1 and ENTCode1; the latter is stored under
     * the key ENTCODE1.
     */
    private Properties handshakeProps;
    private boolean deleteSession;
    private final Context context;
    private String url = null;
    private HostCheckerCallback listener;
    private boolean hcInProgress;
    /**
     * Emptied and set to null after the first parse, so a later connection falls back to the
     * default parameters.
     */
    public StringBuffer pageContent = null;

    public UILessHostChecker(Context context, String htmlContent, String hcUrl,
                             HostCheckerCallback hostCheckerCallback) {
        this.context = context;
        // An empty or null URL leaves url null, which makes start return without binding.
        if(!TextUtils.isEmpty(hcUrl)){
            url =hcUrl;
        }
        if(hostCheckerCallback!=null)
            listener = hostCheckerCallback;

        if (htmlContent != null)
            pageContent = new StringBuffer(htmlContent);
    }

    class HcServiceConnection implements ServiceConnection {

        /**
         * Set by bindHCService right after bindService is called and cleared by releaseHCService;
         * it does not track onServiceConnected.
         */
        private boolean bound = false;

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "HCServiceConnection onServiceConnected");
            // The reply Handler binds to the thread running this callback, which Android runs on
            // the main thread, so results are handled there.
            clientMessenger = new Messenger(new HcClientHandler());
            serviceMessenger = new Messenger(service);
            try {
                Intent intent = new Intent();

                // Used when there is no page content or parsing throws; its process_timeout of 20
                // minutes makes HCService wait 21 minutes.
                String params = "interval=10;process_timeout=20";

                // check if there is HTML content to process

                if (pageContent != null && pageContent.length() > 0) {
                    try {
                        XmlHtmlParser htmlCleaner = new XmlHtmlParser();
                        TagNode node = htmlCleaner.cleanHtml(pageContent.toString());

                        TagNode[] inputNodes = node.getElementsByName("input", true);
                        String paramValue = "";
                        // Each input's value attribute overwrites the previous one, so the last
                        // input element wins; with no inputs, params becomes the empty string.
                        for (int i = 0; inputNodes != null && i < inputNodes.length; i++) {
                            paramValue = inputNodes[i].getAttributeByName("value");
                        }
                        // Emptied after the first parse so the page is not parsed again.
                        pageContent.delete(0, pageContent.length());
                        pageContent = null;

                        params = paramValue;
                    } catch (RuntimeException e) {
                        // keep the default parameters string
                    }
                }

                intent.putExtra("PARAMS", params);
                intent.putExtra("URL", url);
                intent.putExtra("User-Agent", JunosApplication.getApplication().getUserAgent());
                Message msg = Message.obtain(null, 1, intent);
                // replyTo tells HCService where to send message 3.
                msg.replyTo = clientMessenger;
                serviceMessenger.send(msg);
                Log.d(TAG, "HostCheck Started");
                Log.d(TAG, "onServiceConnected sent MSG_REGISTER_CLIENT");
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in sending MSG_REGISTER_CLIENT to HCService");
                e.printStackTrace();
            }
            // the URL has been handed to the service
            url = null;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing listener means a result arriving after a disconnect notifies no one.
            serviceMessenger = null;
            clientMessenger = null;
            listener =null;
        }

        public boolean isBound() {
            Log.d("isServiceBound = " + bound);
            return bound;
        }
    }

    // Handler for incoming messages from the service.
    class HcClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: { // host check result
                    hcInProgress = false;
                    Intent result = (Intent) msg.obj;
                    String hcurl = result.getStringExtra("URL");
                    // A missing Result extra reads as 3, so only an explicit 0 with a URL counts
                    // as success.
                    int res = result.getIntExtra("Result", 3);
                    if (hcurl != null && res == 0) {
                        // These cookies now include the DSPREAUTH value HCService stored for this
                        // URL.
                        String cookies = CookieManager.getInstance().getCookie(hcurl);
                        Log.d("Client Handler", "Recived Cookie: " + (cookies != null));
                        Bundle handshakeResults = result.getBundleExtra("HandshakeResult");
                        if (handshakeResults != null) {
                            String deleteSession = handshakeResults.getString("DeleteSession");
                            // Compared case-insensitively, so "TRUE" also sets the flag; any other
                            // value leaves an earlier true in place.
                            if (deleteSession != null &&
                                    (deleteSession.compareToIgnoreCase("true") == 0)) {
                                UILessHostChecker.this.deleteSession = true;
                            }
                            // Message data is kept only when both MSGURL1 and ENTCode1 are
                            // present; a fresh Properties replaces any earlier one.
                            if(handshakeResults.getString("MSGURL1") != null) {
                                if(handshakeResults.getString("ENTCode1") != null) {
                                    handshakeProps = null;
                                    handshakeProps = new Properties();
                                    handshakeProps.setProperty("MSGURL1", handshakeResults.getString("MSGURL1"));
                                    handshakeProps.setProperty("ENTCODE1", handshakeResults.getString("ENTCode1"));
                                }
                            }
                        }

                        Log.d(TAG, "HostCheck completed");
                        if (listener != null) {
                            listener.onMessageWithDetail(hcurl, cookies);
                        }
                    } else {
                        Log.d(TAG, "HC Coudn't completed, Please try after some time");
                        if (listener != null)
                            listener.onMessage(context.getString(R.string.HC_Error));
                    }
                   // Runs after success and failure alike, so the service is released once per
                   // result.
                   releaseHCService();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Sends message 2 so HCService clears its client and sends FinishHS, then unbinds. A failed
     * send is only logged, and the binding is dropped either way.
     */
    private void releaseHCService() {
        Log.d(TAG, "releaseHCService");

        if (connection != null) {
            Message msg = Message.obtain(null, 2);
            try {
                serviceMessenger.send(msg);
                Log.d(TAG, "sent MSG_UNREGISTER_CLIENT");
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in sending MSG_UNREGISTER_CLIENT to HCService");
            }
            // bound is true from bindHCService onward, so this unbinds whenever connection is set.
            if(connection.isBound()) {
                Log.d(TAG, "calling unbindService");
                context.unbindService(connection);
                connection.bound = false;
            } else {
                Log.d(TAG, "service is not bound");
            }
            connection = null;
            serviceMessenger = null;
        } else {
            Log.e(TAG, "Cannot unbind - HC service not bound");
        }
    }

    private void startCheck() {
        if(TextUtils.isEmpty(url)) {
            Log.d("No Hostchecker URl");
            return;
        }
        bindHCService();
        Log.d("HC Loading...");
    }

    private void bindHCService() {

        Log.d(TAG, "bindHCService");
        // A second start while a connection exists does not bind again.
        if (connection == null) {
            Log.d(TAG, "creating hcconn");
            connection = new HcServiceConnection();
            Intent intent = new Intent();
            intent.setClass(context, HCService.class);
            // BIND_AUTO_CREATE creates HCService if needed; onServiceConnected follows
            // asynchronously, so bound is already true before the connection exists.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            connection.bound = true;
        } else {
            Log.d(TAG, "Cannot bind - HC service already bound");
        }
    }

    public void start(){
        Log.d("Start the HC" + url);
        startCheck();
    }
}
