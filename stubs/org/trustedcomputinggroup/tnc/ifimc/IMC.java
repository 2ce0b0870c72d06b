// Stand-in for the TCG IF-IMC Java binding: the Integrity Measurement Collector interface that a
// TNC client loads and drives through a handshake.
package org.trustedcomputinggroup.tnc.ifimc;

import org.trustedcomputinggroup.tnc.TNCException;

public interface IMC {
    void initialize(TNCC tncc) throws TNCException;

    void notifyConnectionChange(IMCConnection connection, long newState) throws TNCException;

    void beginHandshake(IMCConnection connection) throws TNCException;

    void receiveMessage(IMCConnection connection, long messageType, byte[] message) throws TNCException;

    void batchEnding(IMCConnection connection) throws TNCException;

    void terminate() throws TNCException;
}
