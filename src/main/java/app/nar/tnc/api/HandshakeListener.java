package app.nar.tnc.api;

import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * A NAR connection that also takes the state record an IMC hands over during the handshake.
 */
public interface HandshakeListener extends IMCConnection {
    /**
     * Receives each state record an IMC hands over during the handshake.
     */
    void onHandshakeMessage(HandshakeMessage message);
}
