/*
 * Holds an ordered list of AVPs, parsed one after another from a byte array and written back as
 * their concatenated encodings.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class DiameterAVPSequence
{
	/**
	 * The Vector keeps insertion order, and toByteArray writes the AVPs in that order.
	 */
	private Collection mAVPSequence = Collections.synchronizedCollection(new Vector());

	public DiameterAVPSequence()
	{
	}

	public DiameterAVPSequence(byte[] bytes) throws IOException, StreamCorruptedException
	{
		int remaining = bytes.length;
		int consumed = 0;
		
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		
		// create AVPs until all data is consumed
		while (remaining > 0)
		{
			// Each pass copies all unconsumed bytes, so the AVP parser always starts reading at
			// offset zero.
			byte[] the_rest = new byte[remaining];
			bb.get(the_rest);
			
			DiameterAVP avp = new DiameterAVP(the_rest);
			addAVP(avp);
			// Advances by the padded length, so every AVP, the last one included, must carry its
			// padding or the parser throws StreamCorruptedException.
			consumed += avp.getAVPLength();
			remaining -= avp.getAVPLength();
			bb.position(consumed);
		}
	}
	
	public int getAVPCount()
	{
		return mAVPSequence.size();
	}
	
	public Iterator iterator()
	{
		return mAVPSequence.iterator();
	}

	public void addAVP(DiameterAVP avp)
	{
		mAVPSequence.add(avp);
	}
	
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream sequence = new ByteArrayOutputStream();
		
		Iterator it = mAVPSequence.iterator();
		while (it.hasNext())
		{
			DiameterAVP avp = (DiameterAVP)it.next();
			sequence.write(avp.toByteArray());
		}
		
		return sequence.toByteArray();
	}

	public void clear()
	{
		mAVPSequence.clear();
	}

}
