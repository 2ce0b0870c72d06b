/*
 * Runs a background thread that fires delayed handshake-retry requests. Callers queue a
 * connection, a reason and a time in epoch milliseconds. The thread wakes every ten seconds, or
 * when terminate is called, removes each request that is due, and calls requestHandshakeRetry on
 * its connection. A request can therefore fire up to about ten seconds after its scheduled time.
 */
package net.jalnero.tnc.HttpNAR;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/*
 * Responsible for triggering Handshake Retry 
 */

public class HandshakeRetryRequestor extends Thread
{
	private Collection mRequests = Collections.synchronizedCollection(new Vector());
	
	private boolean mTerminate = false;
	
	public void run()
	{
		NARUtil.logInfo("HandshakeRetryRequestor is started");
		try
		{
			while (true)
			{
				synchronized (this)
				{
					// terminate() notifies this monitor, so a stop request ends the wait early;
					// otherwise the scan repeats every ten seconds.
					wait(10*1000);
					
					if (mTerminate)
						break;
				}
				
				Vector todo = new Vector();
				// find all overdue requests
				Date now = new Date();
				synchronized (mRequests)
				{
					Iterator it = mRequests.iterator();
					while (it.hasNext())
					{
						HandshakeRequest req = (HandshakeRequest )it.next();
						
						if (req.mTimestamp.compareTo(now) <= 0)
						{
							todo.add(req);
							it.remove();
						}
					}
				}
				
				for (int i=0; i < todo.size(); ++i)
				{
					HandshakeRequest req = (HandshakeRequest )todo.elementAt(i);
					try
					{
						req.mConnection.
						  requestHandshakeRetry(req.mRequestReason);
					}
					catch (TNCException e)
					{
						NARUtil.logException(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			NARUtil.logException(e);
		}
		NARUtil.logInfo("HandshakeRetryRequestor is terminated");
	}
	
	public void requestHandshakeRetry(long when, IMCConnection conn, long reason)
	{
		mRequests.add(new HandshakeRequest(when, conn, reason));
		
		NARUtil.logInfo("HandshakeRetryRequestor new request will execute at "+
				new Date(when).toString());
	}
	
	public synchronized void terminate()
	{
		mTerminate = true;
		notify();
	}
	
	private class HandshakeRequest
	{
		IMCConnection mConnection = null; // associated Adapter Connection
		Date mTimestamp = null; // scheduled timestamp of the request
		long mRequestReason = 0; // Reason for requesting Handshake Retry
		
		HandshakeRequest(long t, IMCConnection conn, long reason)
		{
			mRequestReason = reason;
			mConnection = conn;
			mTimestamp = new Date(t); 
		}
	}
}
