package net.jalnero.tnc.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;

public class IMCCollection
{
	private TNCClient mClient;

	private Collection mIMCCollection = Collections
			.synchronizedCollection(new Vector());

	public IMCCollection(final TNCClient client)
	{
		mClient = client;
	}

	public Object[] makeSnapshot()
	{
		// The copy keeps the snapshot fixed while modules are added later; modules that failed to
		// load are dropped.
		Vector vSnapshot = new Vector(mIMCCollection);
		// Easy iterator-independent remove()...
		for (int i = vSnapshot.size(); i-- != 0;)
		{
			final IMCModule mod = (IMCModule) vSnapshot.elementAt(i);
			if (!mod.isGood())
				vSnapshot.remove(i);
		}
		return vSnapshot.toArray();
	}
	
	public void installIMC(final String sIMCName, final String sIMCPath,
			final String sIMCClass, final int iVersion)
	{
		// if there are more copies of this IMC available then select the one with
		// the highest version for this session.
		Iterator itr = mIMCCollection.iterator();
		while (itr.hasNext())
		{
			IMCModule imcmod = (IMCModule)itr.next();
			
			// Only existing copies at or above the requested version can block the install; lower
			// versions are skipped, so a newer copy is added beside them.
			if( imcmod.getVersion() < iVersion )
				continue;
			/*
			 * if the version of the current IMC is greater than or equal to the
			 * requested version, then we must check the IMC class name
			 * matching 
			 */
			if (imcmod.getName() == null && sIMCClass == null)
			{
				return;
			}
			if (imcmod.getName() != null && sIMCClass != null && imcmod.getName().equals(sIMCClass))
			{
				return;
			}
		}
							
		mIMCCollection.add(new IMCModule(mClient, sIMCName, sIMCPath, sIMCClass, iVersion));
	}
	
	public void terminate() throws TNCException
	{
		// Iterating a synchronized collection is not locked by it; concurrent installIMC calls
		// during terminate are not guarded here.
		Iterator itr = mIMCCollection.iterator();
		while(itr.hasNext())
		{
			IMCModule imcmod = (IMCModule)itr.next();
			
			imcmod.terminate();
		}
	}
};
