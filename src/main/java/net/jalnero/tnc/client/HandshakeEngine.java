package net.jalnero.tnc.client;

import net.jalnero.tnc.interfaces.JuniperIMCConnection;
import net.jalnero.tnc.interfaces.JuniperIMCParams;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

public class HandshakeEngine implements IMCConnection
{
	private static final String cls = "HandshakeEngine: ";

	private Object[] mIMCSnapshot;

	private IMCConnection mNARConnection = null;

	private long mState = 0;

	private boolean mAccumulateMessages = false;

	public HandshakeEngine(IMCConnection nar_conn, IMCCollection imcs)
	{
		mNARConnection = nar_conn;
		mIMCSnapshot = imcs.makeSnapshot();
	}

	/**
	 * @see org.trustedcomputinggroup.tnc.ifimc.IMCConnection#sendMessage(long,
	 *      byte[])
	 */
	public void sendMessage(long message_type, byte[] message)
			throws TNCException
	{
		// Sends are allowed only inside beginHandshake, receiveMessage and batchEnding, while the
		// engine is dispatching to IMCs.
		if (mAccumulateMessages)
		{
			mNARConnection.sendMessage(message_type, message);
		}
		else
		{
			// 8 = illegal operation
			throw new TNCException("Invalid connection state.", 8L);
		}
	}

	/**
	 * @see org.trustedcomputinggroup.tnc.ifimc.IMCConnection#requestHandshakeRetry(long)
	 */
	public void requestHandshakeRetry(long connection_action_recommendation)
			throws TNCException
	{
		// 5 = connection deleted
		if (5L == mState)
		{
			// Error code 8 marks an illegal operation on a deleted connection.
			throw new TNCException(
					"Can not request handshake retry on deleted connection.",
					8L);
		}
		mNARConnection.requestHandshakeRetry(connection_action_recommendation);
	}

	/**
	 * Call beginHandshake for all the IMC modules in the snapshot Allow
	 * responses to be sent using the sendMessage interface
	 * 
	 * @param nar_connection
	 * @throws TNCException
	 */
	public void beginHandshake(IMCConnection nar_connection)
			throws TNCException
	{
		mNARConnection = nar_connection;
		mAccumulateMessages = true;
		// Each IMC runs on its own; an error from one is logged and the rest still get
		// beginHandshake.
		for (int i = 0; i < mIMCSnapshot.length; ++i)
		{
			IMCModule mod = (IMCModule) mIMCSnapshot[i];
			try
			{
				mod.getInterface().beginHandshake(this);
			}
			catch (TNCException tnce)
			{
				TNCCUtil.logError(cls + "beginHandshake of `" + mod.getName()
						+ "' returned with error \"" + tnce.getMessage() + "\"");
				TNCCUtil.logException(tnce);
			}
		}
		// Not reached if an IMC throws something other than TNCException, which would leave sends
		// enabled.
		mAccumulateMessages = false;
	}

	/**
	 * Presents the received message to all of the IMC modules in the snapshot
	 * Allow responses to be sent using the sendMessage interface
	 * 
	 * @param nar_connection
	 * @param message_type
	 * @param message
	 * @throws TNCException
	 */
	public void receiveMessage(IMCConnection nar_connection,
			long message_type, byte[] message) throws TNCException
	{
		try
		{
			mNARConnection = nar_connection;
			mAccumulateMessages = true;
			for (int i = 0; i < mIMCSnapshot.length; ++i)
			{
				IMCModule mod = (IMCModule) mIMCSnapshot[i];
				// Only IMCs that reported a matching message type get the message; see
				// IMCModule.isRegisteredMessageType.
				if (mod.isRegisteredMessageType(message_type))
				{
					try
					{
						mod.getInterface().receiveMessage(this, message_type,
								message);
					}
					catch (TNCException tnce)
					{
						TNCCUtil.logError(cls + "receiveMessage of `"
								+ mod.getName() + "' returned with error \""
								+ tnce.getMessage() + "\"");
						TNCCUtil.logException(tnce);
					}
				}
			}
		}
		catch (Exception e)
		{
			// 9 = other error
			throw new TNCException(e.getMessage(), 9L);
		}
		mAccumulateMessages = false;
	}

	/**
	 * Notify each of the IMC modules in the snapshot of a change in the IF-M
	 * connection state
	 * 
	 * @param nar_connection
	 * @param nar_state
	 * @throws TNCException
	 */
	public void notifyConnectionChange(IMCConnection nar_connection, long nar_state)
			throws TNCException
	{
		// The stored state is what requestHandshakeRetry checks against 5 (deleted).
		mState = nar_state;
		mNARConnection = nar_connection;
		for (int i = 0; i < mIMCSnapshot.length; ++i)
		{
			IMCModule mod = (IMCModule) mIMCSnapshot[i];
			try
			{
				// Sending is not enabled here, so an IMC that calls sendMessage during this
				// callback gets code 8.
				mod.getInterface().notifyConnectionChange(this, nar_state);
			}
			catch (TNCException tnce)
			{
				TNCCUtil.logError(cls + "notifyConnectionChange of `"
						+ mod.getName() + "' returned with error \""
						+ tnce.getMessage() + "\"");
				TNCCUtil.logException(tnce);
			}
		}
	}

	/**
	 * Notifies the IMC modules that the batch is about to end. Messages may
	 * still be sent using the sendMessage IF-M interface
	 * 
	 * @param nar_connection
	 * @throws TNCException
	 */
	public void batchEnding(IMCConnection nar_connection)
			throws TNCException
	{
		mAccumulateMessages = true;
		mNARConnection = nar_connection;
		for (int i = 0; i < mIMCSnapshot.length; ++i)
		{
			IMCModule mod = (IMCModule) mIMCSnapshot[i];
			try
			{
				mod.getInterface().batchEnding(this);
			}
			catch (TNCException tnce)
			{
				TNCCUtil.logError(cls + "notifyConnectionChange of `"
						+ mod.getName() + "' returned with error \""
						+ tnce.getMessage() + "\"");
				TNCCUtil.logException(tnce);
			}
		}
		mAccumulateMessages = false;
	}

	/**
	 * Set the IMC parameters on the NAR connection
	 * 
	 * @param imcParams
	 */
	public void setIMCParams(JuniperIMCParams imcParams)
	{
		// Only connections that support Juniper IMC parameters receive them; others are left as
		// they are.
		if (mNARConnection instanceof JuniperIMCConnection)
		{
			((JuniperIMCConnection) mNARConnection).setIMCParams(imcParams);
		}
	}
}
