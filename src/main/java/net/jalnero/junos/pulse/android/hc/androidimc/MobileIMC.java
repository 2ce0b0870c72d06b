package net.jalnero.junos.pulse.android.hc.androidimc;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import app.nar.tnc.api.HandshakeMessage;
import app.tnc.core.HandshakeEngine;
import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
 * The Android IMC that AndroidHttpNar registers by class name. It reports the device's posture
 * (platform, OS release and API level, maker and model) as "name=value" lines, answers the
 * attributes the gateway asks for ("request=name,name"), and hands the gateway's other directives
 * (DeleteSession, MSGURL1, ENTCode1...) to the NAR as the handshake's state record.
 */
public class MobileIMC implements IMC {
    /** Vendor 1411, subtype 1. */
    public static final long MESSAGE_TYPE = (1411L << 8) | 1L;

    /**
     * Holds the last state given to notifyConnectionChange, or the value terminate sets.
     */
    private long connectionState = 0;

    @Override
    public void initialize(TNCC tncc) throws TNCException {
        // Reports the single type (1411 << 8) | 1 = 361217, so the TNCC delivers messages of that
        // type here.
        tncc.reportMessageTypes(this, new long[] {MESSAGE_TYPE});
    }

    @Override
    public void notifyConnectionChange(IMCConnection connection, long newState) {
        connectionState = newState;
    }

    @Override
    public void beginHandshake(IMCConnection connection) throws TNCException {
        // The first message carries all five attributes in insertion order: platform, os_version,
        // api_level, manufacturer, model.
        Map<String, String> posture = posture();
        connection.sendMessage(MESSAGE_TYPE, format(posture, posture.keySet().toArray(new String[0])));
    }

    @Override
    public void receiveMessage(IMCConnection connection, long messageType, byte[] message) throws TNCException {
        Map<String, String> record = new LinkedHashMap<>();
        // Reads UTF-8 lines of name=value. Lines without '=' or with an empty name are skipped,
        // and names and values are trimmed.
        for (String line : new String(message, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // Each request line is answered at once in its own message, e.g.
            // "request=model,api_level" sends "model=...\napi_level=...". format drops unknown
            // names.
            if (name.equals("request")) {
                connection.sendMessage(MESSAGE_TYPE, format(posture(), value.split(",")));
            } else {
                // A repeated name keeps its last value but its first position, as LinkedHashMap
                // does.
                record.put(name, value);
            }
        }
        // Nothing is dispatched when the message held only request lines or the connection is not
        // a HandshakeEngine.
        if (!record.isEmpty() && connection instanceof HandshakeEngine) {
            ((HandshakeEngine) connection).dispatchHandshake(new StateRecord(record));
        }
    }

    @Override
    public void batchEnding(IMCConnection connection) {
    }

    @Override
    public void terminate() {
        connectionState = 5;
    }

    public long getConnectionState() {
        return connectionState;
    }

    private static Map<String, String> posture() {
        Map<String, String> posture = new LinkedHashMap<>();
        posture.put("platform", "android");
        // String.valueOf turns a null Build field into "null" instead of failing.
        posture.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        posture.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
        posture.put("manufacturer", String.valueOf(Build.MANUFACTURER));
        posture.put("model", String.valueOf(Build.MODEL));
        return posture;
    }

    /**
     * Names are trimmed before lookup, so "model, api_level" works. Output keeps the requested
     * order, and no known names yields zero bytes.
     */
    private static byte[] format(Map<String, String> posture, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = posture.get(name.trim());
            if (value != null) {
                sb.append(name.trim()).append('=').append(value).append('\n');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static final class StateRecord implements HandshakeMessage {
        private final Map<String, String> values;

        StateRecord(Map<String, String> values) {
            this.values = values;
        }

        @Override
        public String serialize() {
            // Joins entries as "name=value;name=value" with no trailing ';', e.g.
            // "DeleteSession=1;MSGURL1=x".
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
