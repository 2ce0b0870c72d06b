/*
 * The IMC that the host drives: initialize routes core logging to the host, registerModule loads
 * IMC wrappers into the registry, and connection callbacks go to one HandshakeEngine per host
 * connection. notifyConnectionChange with state 0 creates the engine; beginHandshake,
 * receiveMessage and batchEnding then look it up and fail with code 6 for a connection that never
 * reached state 0 or was removed at state 5. terminate drops every engine, clears the logging sink
 * and terminates the modules. Engines read the module list only when created.
 */
package app.tnc.core;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

import app.nar.tnc.api.NarEventSink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TncClientNar implements IMC
{
    
    private ModuleRegistry modules;
    /**
     * Synchronized map from host connection to its HandshakeEngine.
     */
    private Map connections;
    
    /* Constructor */
    public TncClientNar()
    {
        connections = Collections.synchronizedMap(new HashMap());
        modules = new ModuleRegistry(this);
    }
    
    /* Initialize function for the TNC Client */
    @Override
    public void initialize(TNCC component) throws TNCException
    {
        NarEventSink client = null;
        
        try
        {
            try
            {
                // If component is not a NarEventSink, the exception goes to whatever sink is
                // current and client stays null, so setSink below turns logging off.
                client = (NarEventSink) component;
            }
            catch (ClassCastException cce)
            {
                CoreLogger.logException(cce);
            }
            CoreLogger.setSink(client);
            CoreLogger.logDebug("TNCClintNAR: initializing");
            // Any exception escaping from here is rethrown as a TNCException with code 9.
            loadConfig();
        }
        catch (Exception e)
        {
            throw
            new TNCException(e.toString(), 9L);
        }
    }
    
    /* Start Handshake */
    @Override
    public void beginHandshake(IMCConnection connx) throws TNCException
    {
        HandshakeEngine engine = (HandshakeEngine) connections.get(connx);
        if (null != engine)
        {
            engine.beginHandshake(connx);
        }
        else
        {
            throw
            new TNCException("Unknown connection.",
                             6L);
        }
    }
    
    @Override
    public void batchEnding(IMCConnection connx) throws TNCException {
        HandshakeEngine engine = (HandshakeEngine) connections.get(connx);
        if (null != engine)
        {
            engine.notifyConnected(connx);
        }
        else
        {
            throw
            new TNCException("Unknown connection.",
                             6L);
        }
    }
    
    /* Drop all connections and terminate the modules */
    @Override
    public void terminate() throws TNCException
    {
        try
        {
            CoreLogger.logDebug("TNCClintNAR: terminating");
            connections.clear();
            // The sink is cleared before the modules terminate, so log output from their terminate
            // calls is dropped.
            CoreLogger.clearSink();
            modules.terminateAll();
        }
        catch (Exception e)
        {
            // Any failure, including one module's TNCException, is rethrown with code 9 and only
            // its message.
            throw
            new TNCException(e.getMessage(), 9L);
        }
    }
    
    /* Register module function that simply adds the module */
    public void registerModule(String path, String location, String module, int priority)
    {
        // Engines created before this call do not see the new module.
        modules.registerModule(path, location, module, priority);
    }
    
    /* Pass an incoming message to the connection's engine */
    @Override
    public void receiveMessage(IMCConnection connx,
                               long messageType,
                               byte[] data) throws TNCException
    {
        HandshakeEngine engine = (HandshakeEngine) connections.get(connx);
        if (null != engine)
        {
            engine.receiveMessage(connx, messageType, data);
        }
        else
        {
            throw
            new TNCException("Unknown connection.",
                             6L);
        }
    }
    
    /* Tracks connection state changes; state 0 creates the engine, state 5 removes it */
    @Override
    public void notifyConnectionChange(IMCConnection connx,
                                  long connectionState) throws TNCException
    {
        HandshakeEngine engine = null;
        if (0L ==
            connectionState)
        {
            try
            {
                // A repeated state 0 for a known connection reuses its engine instead of replacing
                // it.
                if (connections.containsKey(connx))
                {
                    engine = (HandshakeEngine) connections.get(connx);
                }
                else
                {
                    engine = new HandshakeEngine(connx, modules);
                    connections.put(connx, engine);
                }
            }
            catch (Exception e)
            {
                throw new TNCException(e.getMessage(), 9L);
            }
        }
        else
        {
            engine = (HandshakeEngine) connections.get(connx);
        }
        // For any state other than 0, the connection must already be known.
        if (null != engine)
        {
            engine.notifyConnectionChange(connx, connectionState);
        }
        else
        {
            throw
            new TNCException("Unknown connection.",
                             6L);
        }
        // Removed only after the engine has told its modules of state 5, so later callbacks for
        // this connection fail with code 6.
        if (5L == connectionState)
        {
            connections.remove(connx);
        }
    }
    
    /*Load the config file*/
    private void loadConfig()
    {
        String configFile;
        String os = System.getProperty("os.name");
        
        // Case-insensitive match on the first 7 characters, e.g. "Windows 10" selects
        // c:\windows\tnc_config while any other name, such as "Linux", selects /etc/tnc_config.
        if (os.regionMatches(true, 0, "windows", 0, 7))
        {
            configFile = "c:\\windows\\";
        }
        else
        {
            configFile = "/etc/";
        }
        configFile = configFile + "tnc_config";
        readConfigFile(configFile);
    }
    
    private void readConfigFile(String file)
    {
        BufferedReader in = null;
        
        try
        {
            File configFile = new File(file);
            // A missing or unreadable file is not an error; it is logged at debug level and
            // skipped.
            if (!configFile.canRead())
            {
                CoreLogger.logDebug("TNCClintNAR: Unable to read " + file);
                return;
            }
            in = new BufferedReader(new FileReader(configFile));
            StreamTokenizer st = new StreamTokenizer(in);
            // Syntax: space and carriage return separate tokens, double quotes delimit strings, #
            // starts a comment, and characters 1 to 9 and 11 upward otherwise form words.
            st.resetSyntax();
            st.wordChars(1, 9);
            st.wordChars(11, 65535);
            st.quoteChar('"');
            st.whitespaceChars(32, 32);
            st.whitespaceChars(13, 13);
            st.commentChar('#');
            st.eolIsSignificant(true);
        }
        catch (Exception e)
        {
            CoreLogger.logException(e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    // The reader is closed on every path; a failure to close is ignored.
                    in.close();
                }
            }
            catch (IOException ioe)
            {
            }
        }
    }
}
