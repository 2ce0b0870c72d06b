/*
 * Holds the IMC wrappers for one TncClientNar in a synchronized collection, in registration order.
 * Registration skips duplicates by class name, engines ask for the loaded subset, and terminateAll
 * shuts the modules down.
 */
package app.tnc.core;

import org.trustedcomputinggroup.tnc.TNCException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class ModuleRegistry
{
    private TncClientNar owner;
    private Collection modules = Collections.synchronizedCollection(new Vector());
    
    public Object[] getActiveModules()
    {
        Vector temp = new Vector(modules);
        int i = temp.size();
        // Walks backward so removing an entry does not shift entries not yet checked.
        while (i-- != 0)
        {
            if (false == ((IMCModule)temp.elementAt(i)).isLoaded())
            {
                temp.remove(i);
            }
        }
        return temp.toArray();
    }
    
    /* Terminate all modules */
    public void terminateAll() throws TNCException
    {
        IMCModule module;
        Iterator i = modules.iterator();
        
        while (i.hasNext())
        {
            module = (IMCModule)i.next();
            // A TNCException from one module stops the loop; modules after it are not terminated.
            module.terminateModule();
        }
    }
    
    /* Constructor */
    public ModuleRegistry(TncClientNar owner)
    {
        this.owner = owner;
    }
    
    /* Register Module */
    public void registerModule(String path, String location, String module, int priority)
    {
        Iterator i = modules.iterator();
        IMCModule imcModule = null;
        while (i.hasNext())
        {
            imcModule = (IMCModule)i.next();
            // Duplicates are checked only against entries whose priority is at least the new one:
            // an existing "A" at 1 blocks "A" at 1, but "A" at 2 is added as a second entry.
            if (imcModule.getPriority() >= priority)
            {
                /* Do not load multiple versions of the same module */
                if (null == imcModule.getClassName() && null == module) {
                    return;
                }
                if (null != imcModule.getClassName() && null != module && imcModule.getClassName().equals(module)) {
                    return;
                }
            }
        }
        // Added even when loading fails, so a failed class still blocks later duplicate
        // registrations.
        imcModule = new IMCModule(owner, path, location, module, priority);
        modules.add(imcModule);
    }
}
