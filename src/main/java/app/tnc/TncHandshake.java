/*
 * Runs a host-check handshake with a server on behalf of a TNCC bridge and reports the outcome as
 * text lines. handleCommand reads the IC, Cookie and DSSIGNIN lines, may start the keep-alive
 * thread, and calls runHandshake. runHandshake opens a fresh TncConnection, exchanges batches
 * through ServerUpdate until the server stops answering, hands received messages to the bridge,
 * and records the integrity result and remediation text. retryHandshake and sendRetryResponse run
 * the handshake again with the host, cookie and sign-in value stored by an earlier handleCommand.
 * refreshCookie swaps in a new cookie and can schedule a retry.
 */
package app.tnc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

public class TncHandshake implements Runnable
{
    public TncHandshake(HostCheckerNar controller, IMC tnccBridge, String clientInfo, long keepAliveInterval)
    {
        this.tnccBridge     = tnccBridge;
        this.clientInfo     = clientInfo;
        this.controller     = controller;

        // The keep-alive thread is only created here; handleCommand starts it, and only when its
        // timeout is positive.
        this.keepAlive      = new LoginTimeoutThread(this, keepAliveInterval);
    }

    public void setRemediationEnabled(boolean isEnabled)
    {
        this.remediationEnabled = isEnabled;
    }

    public String getCookie()
    {
        return cookie;
    }

    public String getHost()
    {
        return host;
    }

    public boolean isRemediationRequired()
    {
        return remediationRequired;
    }

    public void setRemediationRequired(boolean required)
    {
        this.remediationRequired = required;
    }

    /**
     * A new cookie marks remediation as pending. A retry is scheduled only once a positive check
     * interval is known.
     */
    public void refreshCookie(BufferedReader br)
    {
        try {
            readCookie(br);
            TncUtilsKt.logInfo("TncHandshake: New cookie value received");
            remediationRequired = true;

            if (0 < checkInterval)
                controller.scheduleRetry(checkInterval, connection);

        } catch (Exception e) {

            // A missing or malformed Cookie line is only logged; the old cookie and
            // remediationRequired stay unchanged because readCookie throws before assigning.
            TncUtilsKt.logException(e);
        }
    }

    public void retryHandshake()
    {
        HandshakeResult destination = new HandshakeResult();

        int status;

        try {
            TncUtilsKt.logInfo("TncHandshake: Retrying handshake...");
            status = runHandshake(destination);

            if (0 < checkInterval)
                controller.scheduleRetry(checkInterval, connection);

        } catch (Exception e) {

            TncUtilsKt.logException(e);
            // If runHandshake throws, no retry is scheduled; an exception from scheduleRetry also
            // turns the status into 500.
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        TncUtilsKt.logInfo("TncHandshake: Handshake retried with response " + status + " and result " + destination.integrityResult);

        // The remediation page opens only when remediation is enabled, the server answered 200, a
        // refreshed cookie flagged remediation, and at least one policy produced text.
        if (remediationEnabled && HttpURLConnection.HTTP_OK == status && remediationRequired && 0 < destination.output.length()) {

            TncUtilsKt.logInfo("TncHandshake: Displaying custom remediation instructions");
            launchBrowser();
        }

        // The controller is stopped on any status other than 200. It is also stopped when
        // remediation is pending and the integrity result is 4, which processPolicyBatch maps from
        // result ids 1 and 3.
        if (HttpURLConnection.HTTP_OK != status || (remediationRequired && 4 == destination.integrityResult)) {
            notifyFailed();
        }
    }

    public void notifyFailed()
    {
        controller.stopNar();
    }

    public void close()
    {
        try {
            if (null != connection) {

                // The bridge is told state 5 before the connection marks itself closed;
                // runHandshake uses the same pair of calls when it replaces a connection.
                tnccBridge.notifyConnectionChange(connection, 5L);

                connection.onConnectionClosed();
                connection = null;
            }

            if (keepAlive.isRunning())
                keepAlive.interrupt();

            // With the bridge reference gone, no later handshake can run, so close must be the
            // last call on this object.
            controller  = null;
            tnccBridge  = null;

        } catch (Exception e) {
            TncUtilsKt.logException(e);
        }
    }

    public void sendRetryResponse(OutputStream out)
    {
        PrintWriter print = new PrintWriter(out);
        HandshakeResult destination = new HandshakeResult();

        int status;

        try {
            TncUtilsKt.logInfo("TncHandshake: Try again...");
            status = runHandshake(destination);
        } catch (Exception e) {
            TncUtilsKt.logException(e);
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        // Reply lines are, in order: status, integrity result, cookie, remediation count,
        // remediation text, then the serialized state record if one exists. handleCommand puts the
        // state record before the count.
        try {
            print.println(status);
            print.println(destination.integrityResult);
            print.println(destination.cookie);
            print.println(destination.remediationCount);
            // The remediation text carries its own \0 and \n separators, so it can span several
            // reply lines.
            print.println(destination.output.toString());

            if (null != connection && null != connection.getStateRecord()) {
                print.println(connection.getStateRecord().serialize());
            }

            print.close();
            print.close();

        } catch (Exception e) {
            TncUtilsKt.logException(e);
        }
    }

    public void handleCommand(BufferedReader br, OutputStream out)
    {
        PrintWriter print = new PrintWriter(out);
        HandshakeResult destination = new HandshakeResult();

        int status;

        try {
            TncUtilsKt.logInfo("TncHandshake: Reading command parameters");
            // Parameters must arrive as three lines in the order IC=, Cookie=, DSSIGNIN=. A
            // missing or out-of-order line throws, and the reply is status 500 without any contact
            // with the server.
            readHandshakeParams(br);

            if (0 < keepAlive.getTimeoutMinutes()) {
                keepAlive.start();
            }

            status = runHandshake(destination);

        } catch (Exception e) {
            TncUtilsKt.logException(e);
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        try {
            print.println(status);
            print.println(destination.integrityResult);
            print.println(destination.cookie);

            if (null != connection && null != connection.getStateRecord()) {

                print.println(connection.getStateRecord().serialize());
            }

            print.println(destination.remediationCount);
            print.println(destination.output.toString());

            print.close();
            print.close();

        } catch (Exception e) {
            TncUtilsKt.logException(e);
        }
    }

    /**
     * Empty; the work is driven by handleCommand and the retry methods.
     */
    @Override
    public void run()
    {

    }

    private void readCookie(BufferedReader br) throws Exception
    {
        String line = br.readLine();

        if (null == line || !line.startsWith("Cookie="))
            throw new Exception("Invalid command input.");

        // Everything after the prefix is kept verbatim; for example, "Cookie=abc" stores "abc".
        cookie = line.substring("Cookie=".length());
    }

    private void readHandshakeParams(BufferedReader br) throws Exception
    {
        String line = br.readLine();

        if (null == line || !line.startsWith("IC="))
            throw new Exception("Invalid command input.");

        host = line.substring("IC=".length());

        readCookie(br);

        line = br.readLine();

        if (null == line || !line.startsWith("DSSIGNIN="))
            throw new Exception("Invalid command input.");

        dsSignin = line.substring("DSSIGNIN=".length());

        TncUtilsKt.logInfo("TncHandshake: Handshake parameters: IC=" + host + "; DSSIGNIN=" + dsSignin);
    }

    public void launchBrowser()
    {
        String rdpre_loc = "https://"
                + host
                + "/dana-na/auth/rdpreauth.cgi?DSPREAUTH="
                + cookie;

        TncUtilsKt.logInfo("TncHandshake: launching browser for https://" + host + "/dana-na/auth/rdpreauth.cgi");

        String cmd = "";

        // Only macOS and Firefox or Linux hosts get a command prefix; otherwise the bare URL is
        // passed on.
        if (TncUtilsKt.isMacOs()) {
            cmd = "open -a Safari ";
        } else if (TncUtilsKt.isFirefox() || TncUtilsKt.isLinux()) {
            cmd = "firefox ";
        } else {
            cmd = "";
        }

        String browser = cmd + rdpre_loc;

        TncUtilsKt.getParameter(browser);

        TncUtilsKt.logInfo("TncHandshake: browser launched");
    }

    private String dsSignin = "";

    private void deliverToTncc(byte[] data) throws StreamCorruptedException
    {
        Iterator avps = new AvpList(data).iterator();

        while (avps.hasNext()) {
            Avp avp = (Avp) avps.next();

            // Only Avp 3303 carries TNCC messages, in the layout TncConnection.sendMessage writes:
            // a 4-byte type followed by the payload.
            if (3303 != avp.getCode()) {
                TncUtilsKt.logWarning("TncHandshake: invalid AVP type " + avp.getCode());
                continue;
            }

            ByteBuffer bb = ByteBuffer.wrap(avp.getData());
            // Data shorter than 4 bytes throws BufferUnderflowException here, which leaves the
            // loop and becomes a TNCException in processBatchAvps.
            int type = bb.getInt();
            byte[] msg = new byte[bb.remaining()];

            bb.get(msg);

            try {
                // If TNCC rejects one message, the error is logged and the remaining Avps are
                // still delivered.
                tnccBridge.receiveMessage(connection, type, msg);
            } catch (TNCException e) {
                TncUtilsKt.logWarning("TncHandshake: receiveMessage of TNCC returned with error \"" + e.getMessage() + "\"");
                TncUtilsKt.logException(e);
            }
        }
    }

    private void processBatchAvps(byte[] data) throws TNCException
    {
        try {
            Iterator avps = new AvpList(data).iterator();

            while (avps.hasNext()) {
                processPolicyBatch((Avp) avps.next());
            }

            try {
                // batchEnding is called once, after every Avp in the response has been processed.
                tnccBridge.batchEnding(connection);
            } catch (TNCException e) {
                TncUtilsKt.logWarning("TncHandshake: TNCC batchEnding returned with error \"" + e.getMessage() + "\"");
                TncUtilsKt.logException(e);
            }
        } catch (Exception e) {
            // Parse failures and other errors from the whole batch all reach runHandshake as
            // TNCException.
            throw new TNCException(e.getMessage(), 9L);
        }
    }

    private void processPolicyBatch(Avp avp)
            throws TNCException, StreamCorruptedException
    {
        // Maps the result id of Avp 18 to the value passed to the bridge: id 0 gives 2, 1 gives 4,
        // 2 gives 3, and 3 gives 4.
        long[] result = {2L, 4L, 3L, 4L};
        long integrity;

        if (19 != avp.getCode())
            throw new TNCException("Bad message format", 9L);

        AvpList avps = new AvpList(avp.getData());

        // Two passes over the same list: the first hands over messages and remediation, so the
        // bridge has seen them before the second pass reports the integrity result.
        Iterator first = avps.iterator();

        while (first.hasNext()) {
            Avp innerAvp = (Avp) first.next();

            switch(innerAvp.getCode())
            {
                case 3300:
                    deliverToTncc(innerAvp.getData());
                    break;

                case 3312:
                    parseRemediationAvps(innerAvp.getData());
                    break;
            }
        }

        Iterator second = avps.iterator();

        while (second.hasNext()) {
            Avp innerAvp = (Avp) second.next();

            if (18 == innerAvp.getCode()) {

                byte[] resultData = innerAvp.getData();

                if (null == resultData || resultData.length < 4)
                    throw new TNCException("Bad message format", 9L);

                int resultId = ByteBuffer.wrap(resultData).getInt();

                if (resultId < 0 || resultId >= result.length)
                    throw new TNCException("Bad message format", 9L);

                // Example: data starting 00 00 00 02 gives id 2, so the integrity value is 3.
                integrity = result[resultId];

                tnccBridge.notifyConnectionChange(connection, integrity);

                TncUtilsKt.logInfo("TncHandshake: recevied integrity result: " + integrity);

                integrityResult = integrity;

                // Only the first Avp 18 in the batch counts.
                break;
            }
        }
    }

    private void parseRemediationAvps(byte[] data) throws StreamCorruptedException
    {
        Iterator avps = new AvpList(data).iterator();

        String policy = "";
        String message = "";
        String reason = "";

        while (avps.hasNext()) {
            Avp avp = (Avp) avps.next();

            switch(avp.getCode())
            {
                case 3300:
                    deliverToTncc(avp.getData());
                    break;

                case 3313:
                    policy = new String(avp.getData());
                    break;

                case 3314:
                    message = new String(avp.getData());
                    break;

                case 3302:
                    // Each reason Avp is appended with a trailing newline, while a later policy or
                    // message Avp replaces the earlier value.
                    reason += new String(avp.getData()) + "\n";
                    break;

                default:
                    break;
            }
        }

        // An entry is stored only with a non-empty policy and some text, and all three vectors
        // grow together so their indexes stay aligned.
        if(0 < policy.length() && (0 < message.length() || 0 < reason.length())) {

            TncUtilsKt.logInfo("TncHandshake: received remediation instructions for policy `" + policy + "'");
            TncUtilsKt.logInfo("TncHandshake: message: `" + message + "'");
            TncUtilsKt.logInfo("TncHandshake: reason: `" + reason + "'");

            policyNames.add(policy);
            messages.add(message);
            reasons.add(reason);
        }
    }

    private int appendRemediation(StringBuffer dst)
    {
        Iterator pol = policyNames.iterator();
        Iterator mes = messages.iterator();
        Iterator rea = reasons.iterator();

        int count = 0;

        while (pol.hasNext()) {
            String policy   = (String)pol.next();
            String message  = (String)mes.next();
            String reason   = (String)rea.next();

            if (0 < message.length() || 0 < reason.length()) {
                // Example: policy "P", message "M" and reason "R\n" append "P\0M\0R\n\0\n" and
                // count as one entry.
                dst.append(policy  + "\0");
                dst.append(message + "\0");
                dst.append(reason  + "\0\n");
                count++;
            }
        }

        return count;
    }

    /**
     * synchronized so that a retry from another thread cannot run at the same time as a handshake
     * that is already replacing connection or clearing shared state.
     */
    private synchronized int runHandshake(HandshakeResult destination) throws Exception
    {
        byte[] handshakeMessage;

        // An earlier connection is closed the same way close does it, so the bridge never sees two
        // open connections from this object.
        if (null != connection) {
            tnccBridge.notifyConnectionChange(connection, 5L);
            connection.onConnectionClosed();
        }

        connection = new TncConnection(this);

        // The bridge sees state 0 for the new connection, then state 1 once the server session
        // object exists, and only then begins the handshake.
        tnccBridge.notifyConnectionChange(connection, 0L);

        ServerUpdate update = new ServerUpdate(host, cookie, clientInfo, dsSignin);

        tnccBridge.notifyConnectionChange(connection, 1L);

        tnccBridge.beginHandshake(connection);

        int status = HttpURLConnection.HTTP_OK;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Resets the integrity result and remediation lists so that values from an earlier run
        // cannot leak into this result.
        integrityResult = 2;
        policyNames.clear();
        messages.clear();
        reasons.clear();

        do {
            handshakeMessage = connection.buildHandshakeRequest();
            stream.reset();

            status = update.sendUpdate(handshakeMessage, stream, firstBatch);

            if (HttpURLConnection.HTTP_OK == status) {

                if (0 != stream.size()) {

                    // Clears what was just sent before the reply is processed, so only messages
                    // added while processing go into the next request.
                    connection.resetBuffer();
                    processBatchAvps(stream.toByteArray());
                } else {
                    // An empty 200 reply ends the exchange normally; any other status ends it and
                    // is returned as is.
                    break;
                }
            } else {
                break;
            }

        } while(update.isConnected());

        // Reached only when no exception occurred, so a failed first run still counts as the first
        // batch next time.
        firstBatch = false;

        // The cookie from the server replaces the stored one and is what later retries and
        // launchBrowser use.
        cookie = update.getCookie();
        // A positive check interval is what enables scheduled retries.
        checkInterval = update.getInterval();

        // The count counts policies, not lines; the text itself goes into destination.output.
        destination.remediationCount = appendRemediation(destination.output);
        destination.integrityResult = integrityResult;
        destination.cookie = cookie;

        return status;
    }

    private HostCheckerNar controller       = null;

    private IMC tnccBridge        = null;
    private String host                     = null;
    private String cookie                   = "";
    private TncConnection connection        = null;
    private LoginTimeoutThread keepAlive;
    private long checkInterval              = 0;

    private String clientInfo;
    private boolean remediationRequired     = false;                    // Host retry/remediation pending
    private boolean remediationEnabled      = true;                     // Whether to use custom remediation messages
    private boolean firstBatch              = true;                     // True until the first handshake has run

    /**
     * Parallel vectors: index i of each holds the policy, message and reasons of one remediation
     * entry, filled by parseRemediationAvps.
     */
    private Vector policyNames = new Vector();
    private Vector messages = new Vector();
    private Vector reasons = new Vector();
    /**
     * Set by processPolicyBatch and copied into the result at the end of runHandshake.
     */
    private long integrityResult = 2;
}
