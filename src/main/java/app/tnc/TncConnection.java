/*
 * Listener for a single handshake that collects outgoing TNCC messages and frames them into one
 * request body. sendMessage appends each message as an Avp to avpBuffer. buildHandshakeRequest
 * wraps the whole buffer, plus a language line, in one nested Avp. The owning TncHandshake calls
 * resetBuffer between rounds so that sent messages do not go out again. Retry requests are passed
 * to that owner, and the last handshake message received is kept for it to read.
 */
package app.tnc;

import java.nio.ByteBuffer;
import java.util.Locale;

import app.nar.tnc.api.HandshakeListener;
import app.nar.tnc.api.HandshakeMessage;
import org.trustedcomputinggroup.tnc.TNCException;

public class TncConnection implements HandshakeListener
{
    public TncConnection(TncHandshake handshake)
    {
        this.handshake = handshake;
    }

    @Override
    public void onHandshakeMessage(HandshakeMessage msg)
    {
        stateRecord = msg;
    }

    @Override
    public void sendMessage(long msgType, byte[] msg) throws TNCException
    {
        try {
            ByteBuffer bb = ByteBuffer.allocate(msg.length + 4);

            // The type is narrowed to int, so only its low 32 bits are written, big-endian.
            // Example: type 1 with a 3-byte message gives a 7-byte payload of 00 00 00 01 then the
            // message.
            bb.putInt((int) msgType);
            bb.put(msg);
            avpBuffer.add(new Avp(3303, -1073741824, 1411, bb.array()));
        } catch(Exception e) {
            // Any failure, including a null msg, reaches the caller as a TNCException.
            throw new TNCException(e.getMessage(), 9L);
        }
    }

    @Override
    public void requestHandshakeRetry(long initData)
    {
        if(null != handshake) {
            handshake.retryHandshake();

        } else {
            TncUtilsKt.logWarning("TncConnection: handshake requested on invalid connection: state(" + state + "), ptr " + handshake);
        }
    }

    public void resetBuffer()
    {
        avpBuffer.clear();
    }

    public byte[] buildHandshakeRequest()throws TNCException
    {
        // Uses the language code of the JVM default locale; for example, "en" gives
        // "Accept-Language: en".
        String language = "Accept-Language: " + Locale.getDefault().getLanguage();
        byte[] aggregate = null;

        try {
            // All buffered message Avps become one inner Avp 3300, placed before the language Avp
            // in the list that the outer Avp 19 carries.
            Avp aggAvp = new Avp(3300, -1073741824, 1411, avpBuffer.toBytes());
            AvpList aggList = new AvpList();

            aggList.add(aggAvp);
            aggList.add(new Avp(3301, -1073741824, 1411, language.getBytes()));

            Avp bundle = new Avp(19, -1073741824, 1411, aggList.toBytes());

            aggregate = bundle.toBytes();

        } catch (Exception e) {
            throw new TNCException(e.getMessage(), 9L);
        }

        return aggregate;
    }

    public void onConnectionClosed()
    {
        TncUtilsKt.logInfo("TncConnection: connection closed.");
        // state is written only here and read only by the warning in requestHandshakeRetry.
        this.state = 5;
    }

    public HandshakeMessage getStateRecord()
    {
        return stateRecord;
    }

    private long                    state       = 0;
    private TncHandshake            handshake   = null;
    private HandshakeMessage        stateRecord = null;
    private AvpList                 avpBuffer   = new AvpList();
}
