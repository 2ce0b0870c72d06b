package app.tnc.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.nar.tnc.api.HandshakeListener;
import app.nar.tnc.api.HandshakeMessage;
import app.nar.tnc.api.NarEventSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

/**
 * The NAR's TNC client loads the Android IMC by the name AndroidHttpNar registers, and the IMC's
 * messages go out on the handshake's connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TncClientNarTest {
    /**
     * A TNC message type has the vendor number 1411 in the upper 24 bits and subtype 1 in the low
     * 8; 1411 × 256 + 1 = 361217.
     */
    private static final long ANDROID = (1411L << 8) | 1;

    /** The NAR as the client sees it: the app's class loader. */
    private static final class Nar implements NarEventSink {
        @Override public ClassLoader getClassLoader() { return Nar.class.getClassLoader(); }
        @Override public void logError(String message) { }
        @Override public void logDebug(String message) { }
        @Override public void reportMessageTypes(IMC imc, long[] types) { }
    }

    /** The handshake's connection to the gateway: what goes out, and the state record. */
    private static final class Connection implements HandshakeListener {
        final List<String> sent = new ArrayList<>();
        HandshakeMessage record;
        /**
         * Each message is recorded as "type:text", for example "361217:platform=android\n…".
         */
        @Override public void sendMessage(long type, byte[] message) { sent.add(type + ":" + new String(message, UTF_8)); }
        @Override public void requestHandshakeRetry(long reason) { }
        @Override public void onHandshakeMessage(HandshakeMessage message) { record = message; }
    }

    private static TncClientNar clientWithImc() throws TNCException {
        TncClientNar client = new TncClientNar();
        client.initialize(new Nar());
        client.registerModule("Example Corp - Android IMC", null,
                "net.jalnero.junos.pulse.android.hc.androidimc.MobileIMC", 1);
        return client;
    }

    @Test
    public void imcReportsTheDeviceAndAnswersTheGateway() throws Exception {
        TncClientNar client = clientWithImc();
        Connection connection = new Connection();
        // Connection state 0 creates the connection in the client; the handshake can only begin
        // after that.
        client.notifyConnectionChange(connection, 0L);
        client.beginHandshake(connection);

        assertEquals(1, connection.sent.size());
        // Exactly one message goes out at handshake start, and it begins with the platform line.
        assertTrue(connection.sent.get(0).startsWith(ANDROID + ":platform=android\n"));
        assertTrue(connection.sent.get(0).contains("\napi_level=" + Build.VERSION.SDK_INT + "\n"));

        client.receiveMessage(connection, ANDROID, "request=model\nDeleteSession=true\n".getBytes(UTF_8));
        assertEquals(ANDROID + ":model=" + Build.MODEL + "\n", connection.sent.get(1));
        // Only the DeleteSession line reaches the state record; the model request is answered, not
        // recorded.
        assertEquals("DeleteSession=true", connection.record.serialize());
    }

    @Test
    public void otherMessageTypesAndDeletedConnectionsAreRefused() throws Exception {
        TncClientNar client = clientWithImc();
        Connection connection = new Connection();
        client.notifyConnectionChange(connection, 0L);

        // a type the IMC did not report is not delivered to it
        client.receiveMessage(connection, (9L << 8) | 1, "request=model\n".getBytes(UTF_8));
        assertTrue(connection.sent.isEmpty());

        // State 5 deletes the connection; beginHandshake on it must then fail with result code 6.
        client.notifyConnectionChange(connection, 5L);
        try {
            client.beginHandshake(connection);
            fail("a deleted connection has no handshake");
        } catch (TNCException e) {
            assertEquals(6L, e.getResultCode());
        }
    }
}
