/*
 * Per-connection dispatcher between the host's connection and every loaded IMC. TncClientNar
 * creates one on connection state 0 and forwards each callback here; the engine passes itself to
 * the modules as their connection, so module sends go through sendMessage, which forwards only
 * while a dispatch is in progress. Each callback fans out to every module in the snapshot taken at
 * construction, logging a module's TNCException and carrying on with the rest. The stored host
 * connection is replaced by the one passed with each callback.
 */
package app.tnc.core;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

import app.nar.tnc.api.HandshakeListener;
import app.nar.tnc.api.HandshakeMessage;

public class HandshakeEngine implements IMCConnection
{
    /**
     * Last state from notifyConnectionChange; requestHandshakeRetry treats 5 as a deleted
     * connection.
     */
    private long connectionState = 0;
    /**
     * Snapshot of the modules that loaded; modules registered after construction are never reached
     * by this engine.
     */
    private Object[] modules;
    private boolean inHandshake = false; /* True while the engine is
                                          * dispatching to the modules */
    
    private IMCConnection connection = null; /* Individual connections for each
                                            * handshake */
    
    /* Constructor for the handshake engine */
    public HandshakeEngine(IMCConnection connx,
                           ModuleRegistry modules)
    {
        connection = connx;
        // Modules must be registered before this engine is built for this connection to see them.
        this.modules = modules.getActiveModules();
    }
    
    /* Outgoing data */
    @Override
    public void sendMessage(long messageType, byte[] data) throws TNCException
    {
        // Modules may send only from within beginHandshake, receiveMessage or notifyConnected; at
        // any other time, including during notifyConnectionChange, the call fails with code 8.
        if (inHandshake)
        {
            connection.sendMessage(messageType, data);
        }
        else
        {
            throw
            new TNCException("Invalid connection state.",
                             8L);
        }
    }
    
    /* Function called at handshake start.  Starts the handshake in each module */
    public void beginHandshake(IMCConnection connx)
    {
        // The host connection is stored before dispatch so that module sends made during it reach
        // this connection.
        connection = connx;
        inHandshake = true;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                imcModule.getModule().beginHandshake(this);
            }
            catch (TNCException ex)
            {
                CoreLogger.logInfo("HandshakeEngine: beginHandshake of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
        inHandshake = false;
    }
    
    /* Requests a handshake retry */
    @Override
    public void requestHandshakeRetry(long force) throws TNCException
    {
        if (5L == connectionState)
        {
            throw
            new TNCException("Can not request handshake retry on deleted connection.",
                             8L);
        }
        // Forwarded to the last stored connection whether or not a dispatch is in progress.
        connection.requestHandshakeRetry(force);
    }
    
    /* Incoming data is passed to the modules that accept it */
    public void receiveMessage(IMCConnection connx,
                               long messageType,
                               byte[] data) throws TNCException
    {
        try
        {
            connection = connx;
            inHandshake = true;
            for (int i = 0; i < modules.length; ++i)
            {
                IMCModule imcModule = (IMCModule)modules[i];
                // Only modules whose reported types match, wildcards included, see the message.
                if (imcModule.acceptsMessageType(messageType))
                {
                    try
                    {
                        imcModule.getModule().receiveMessage(this, messageType, data);
                    }
                    catch (TNCException ex)
                    {
                        CoreLogger.logInfo("HandshakeEngine: receiveMessage of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                        CoreLogger.logException(ex);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any other exception, such as a runtime error from a module, is rethrown as a
            // TNCException with code 9.
            throw new TNCException(e.getMessage(), 9L);
        }
        
        inHandshake = false;
    }
    
    /* Will change connection state */
    public void notifyConnectionChange(IMCConnection connx, long state)
    {
        // The state is recorded before modules are told, so a retry request made by a module while
        // being told of state 5 is refused.
        this.connectionState = state;
        connection = connx;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                imcModule.getModule().notifyConnectionChange(this, state);
            }
            catch (TNCException ex)
            {
                CoreLogger.logInfo("HandshakeEngine: notifyConnectionChange of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
    }
    
    public void  notifyConnected(IMCConnection connx) {
        inHandshake = true;
        connection = connx;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                // Reached through TncClientNar.batchEnding; each module gets its batch-end
                // callback with sending allowed.
                imcModule.getModule().batchEnding(this);
            }
            catch (TNCException ex)
            {
                CoreLogger.logInfo("HandshakeEngine: notifyConnectionChange of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
        inHandshake = false;
    }
    
    public void dispatchHandshake(HandshakeMessage msg)
    {
        // Messages are delivered only when the current host connection implements
        // HandshakeListener; otherwise they are dropped.
        if (connection instanceof HandshakeListener)
        {
            HandshakeListener listener = (HandshakeListener) connection;
            listener.onHandshakeMessage(msg);
        }
    }
}
