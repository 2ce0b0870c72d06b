package app.nar.tnc.api;

/**
 * State record of a handshake, written back to the NAR's caller as one line of
 * "name=value" pairs separated by ';'.
 */
public interface HandshakeMessage {
    /**
     * Returns the whole record as that single line of pairs.
     */
    String serialize();
}
