/*
 * Wraps one IMC: the constructor loads and initializes it, passing this wrapper as its TNCC, and
 * the wrapper then records the message types the IMC reports and answers whether an incoming type
 * matches them. Load failures are caught and logged, leaving the wrapper marked unloaded so
 * ModuleRegistry leaves it out of active lists. Logging and class-loader requests from the IMC are
 * passed on to CoreLogger.
 */
package app.tnc.core;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

import app.nar.tnc.api.NarEventSink;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

public class IMCModule implements NarEventSink
{
    private IMC module;
    /**
     * Empty until the IMC reports, so a module that never calls reportMessageTypes accepts no
     * messages.
     */
    private long[] messageTypes = new long[] {};
    private String className;
    private long priority;
    /**
     * 0 once loaded and 1 after a failed load; the field default of 0 is overwritten only on
     * failure.
     */
    private long loadStatus;
    private String path;
    
    public IMCModule(TncClientNar ive, String path, String location, String module, int priority)
    {
        this.className = module;
        this.priority = priority;
        this.path = path;
        try
        {
            loadModule(location);
        }
        catch (Exception e)
        {
            CoreLogger.logException(e);
            // Any error from loading or from initialize ends here; module may already be set if
            // initialize was the step that failed.
            loadStatus = 1L;
        }
    }
    
    @Override
    public ClassLoader getClassLoader() {
        return CoreLogger.getClassLoader();
    }
    
    /* Logger Information */
    @Override
    public void logError(String message)
    {
        CoreLogger.logInfo(message);
    }
    
    @Override
    public void logDebug(String message)
    {
        CoreLogger.logDebug(message);
    }
    
    /* Return the Class Name */
    public String getClassName()
    {
        return className;
    }
    
    public long getPriority()
    {
        return priority;
    }
    
    public boolean isLoaded()
    {
        return 0L == loadStatus;
    }
    
    public void terminateModule() throws TNCException
    {
        module.terminate();
    }
    
    /* Loads the Module */
    private void loadModule(String location) throws TNCException, ClassNotFoundException, IllegalAccessException, InstantiationException, MalformedURLException, URISyntaxException
    {
        /* Load from the given location if there is one,
         * else with the class loader of the event sink
         */
        ClassLoader loader = null;
        URI pathObject;
        URL plugin;
        
        // A null or empty location means loading from the sink's class loader.
        if (null != location && 0 < location.length())
        {
            pathObject = new URI(location);
            if (!pathObject.isAbsolute())
            {
                // A relative location is resolved against the file-system root, so lib/imc.jar
                // names /lib/imc.jar.
                plugin = new URI("file:///").resolve(pathObject).toURL();
            }
            else
            {
                plugin = pathObject.toURL();
            }
            CoreLogger.logDebug("IMCModule: instantinating `" + path + "' @ " + plugin);
            // Each module with a location gets its own loader over that single URL.
            loader =
            new URLClassLoader(new URL[] { plugin });
        }
        else
        {
            CoreLogger.logDebug("IMCModule: loading `" + path + "' from classpath.");
            loader = this.getClassLoader();
        }
        CoreLogger.logDebug("IMCModule: loading `" + className + "'");
        // The class needs a public no-argument constructor and must implement IMC, otherwise this
        // throws and the module stays unloaded.
        module = (IMC) loader.loadClass(className).newInstance();
        module.initialize(this);
        loadStatus = 0L;
    }
    
    public IMC getModule()
    {
        return module;
    }
    
    @Override
    public synchronized void reportMessageTypes(IMC component, long[] messageTypes)
    {
        // Copied so later changes to the caller's array do not alter the filter; synchronized with
        // acceptsMessageType.
        this.messageTypes = messageTypes.clone();
    }
    
    public synchronized boolean acceptsMessageType(long messageType)
    {
        boolean accepts = false;
        long messageTypeUB = getUpperBits(messageType);
        long messageTypeLB = getLowByte(messageType);
        
        for (int i = 0; i < messageTypes.length; i++)
        {
            long supportedType = messageTypes[i];
            /* 0xff in the low byte and -1 in the upper bits act as wildcards */
            
            long supportedLB = getLowByte(supportedType);
            long supportedUB = getUpperBits(supportedType);
            
            // Example: type 0x00123401 has upper bits 0x1234 and low byte 0x01; it matches
            // 0x00123401 exactly, 0x001234FF (any subtype under 0x1234), 0xFFFFFF01 (subtype 0x01
            // under any upper bits) and 0xFFFFFFFF (everything).
            if ((supportedType == messageType) ||
                ((-1 == supportedUB) &&
                 (supportedLB == messageTypeLB)) ||
                ((0xff == supportedLB) &&
                 (supportedUB == messageTypeUB)) ||
                ((0xff == supportedLB) &&
                 (-1 == supportedUB)))
            {
                accepts = true;
                break;
            }
        }
        return accepts;
    }
    
    private long getLowByte(long messageType)
    {
        return messageType & 0xFF;
    }
    
    private long getUpperBits(long messageType)
    {
        // Taken as 32 bits and shifted arithmetically, so -1 and 0xFFFFFFFF both give -1 and the
        // wildcard test works.
        return (int) messageType >> 8;
    }
}
