package app.tnc.core;

import app.nar.tnc.api.HandshakeListener;
import app.nar.tnc.api.HandshakeMessage;

public class HandshakeEngine implements j.g.a.b.b_2
{
    private long connectionState = 0;
    private Object[] modules;
    private boolean inHandshake = false; /* True while the engine is
                                          * dispatching to the modules */
    
    private j.g.a.b.b_2 connection = null; /* Individual connections for each
                                            * handshake */
    
    /* Constructor for the handshake engine */
    public HandshakeEngine(j.g.a.b.b_2 connx,
                           ModuleRegistry modules)
    {
        connection = connx;
        this.modules = modules.getActiveModules();
    }
    
    /* Outgoing data */
    @Override
    public void a(long connectionId, byte[] data) throws j.g.a.a_2
    {
        // Outgoing data is accepted only while the engine is dispatching to modules, which means a
        // module may send only from inside a callback.
        if (inHandshake)
        {
            connection.a(connectionId, data);
        }
        else
        {
            throw
            new j.g.a.a_2("Invalid connection state.",
                             8L);
        }
    }
    
    /* Function called at handshake start.  Starts the handshake in each module */
    public void beginHandshake(j.g.a.b.b_2 connx)
    {
        connection = connx;
        // The flag is set and cleared around the whole loop, so a module's failure is logged and
        // the remaining modules still run.
        inHandshake = true;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                imcModule.getModule().b(this);
            }
            catch (j.g.a.a_2 ex)
            {
                CoreLogger.logInfo("HandshakeEngine: beginHandshake of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
        inHandshake = false;
    }
    
    /* Requests a handshake retry */
    @Override
    public void a(long force) throws j.g.a.a_2
    {
        // State 5 marks a deleted connection, as TncClientNar removes it after this state.
        if (5L == connectionState)
        {
            throw
            new j.g.a.a_2("Can not request handshake retry on deleted connection.",
                             8L);
        }
        connection.a(force);
    }
    
    /* Incoming data is passed to the modules that accept it */
    public void receiveMessage(j.g.a.b.b_2 connx,
                               long connectionId,
                               byte[] data) throws j.g.a.a_2
    {
        // Any non-module exception, such as a ClassCastException, is rethrown with code 9. In that
        // case inHandshake stays true.
        try
        {
            connection = connx;
            inHandshake = true;
            for (int i = 0; i < modules.length; ++i)
            {
                IMCModule imcModule = (IMCModule)modules[i];
                if (imcModule.acceptsConnection(connectionId))
                {
                    try
                    {
                        imcModule.getModule().a(this, connectionId, data);
                    }
                    catch (j.g.a.a_2 ex)
                    {
                        CoreLogger.logInfo("HandshakeEngine: receiveMessage of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                        CoreLogger.logException(ex);
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new j.g.a.a_2(e.getMessage(), 9L);
        }
        
        inHandshake = false;
    }
    
    /* Will change connection state */
    public void notifyConnectionChange(j.g.a.b.b_2 connx, long state)
    {
        // The state is recorded before modules are told, so a retry request made during the
        // callback already sees it. inHandshake is not set here, so modules cannot send data from
        // this callback.
        this.connectionState = state;
        connection = connx;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                imcModule.getModule().a(this, state);
            }
            catch (j.g.a.a_2 ex)
            {
                CoreLogger.logInfo("HandshakeEngine: notifyConnectionChange of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
    }
    
    public void  notifyConnected(j.g.a.b.b_2 connx) {
        inHandshake = true;
        connection = connx;
        for (int i = 0; i < modules.length; ++i)
        {
            IMCModule imcModule = (IMCModule)modules[i];
            try
            {
                imcModule.getModule().a(this);
            }
            catch (j.g.a.a_2 ex)
            {
                CoreLogger.logInfo("HandshakeEngine: notifyConnectionChange of `" + imcModule.getClassName() + "' returned with error \"" + ex.getMessage() + "\"");
                CoreLogger.logException(ex);
            }
        }
        inHandshake = false;
    }
    
    public void dispatchHandshake(HandshakeMessage msg)
    {
        // Only connections that also implement HandshakeListener receive the message; others drop
        // it silently.
        if (connection instanceof HandshakeListener)
        {
            HandshakeListener listener = (HandshakeListener) connection;
            listener.onHandshakeMessage(msg);
        }
    }
}
