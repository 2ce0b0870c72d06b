/*
 * Models one Diameter attribute-value pair and converts it between fields and wire bytes. Encoding
 * writes the code, then a word with the flags in its top byte and the unpadded total length in its
 * low 24 bits, then a vendor ID only when the V flag is set, then the value zero-padded to a
 * multiple of four. Decoding reverses this and checks the declared length against the bytes
 * supplied.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

public class DiameterAVP
{
	protected int mAVPCode = 0;
	protected int mAVPFlags = 0;
	protected int  mAVPVendorID = 0;
	/**
	 * Value bytes, kept unpadded; appendToValue can grow it after construction, and every length
	 * below is computed from its current size.
	 */
	protected ByteArrayOutputStream mAVPValue = new ByteArrayOutputStream();
	
	/**
	 * The flag masks sit in the top byte so they can be ORed straight into the length word.
	 */
	public static final int AVP_FLAG_V = 0x80000000;
	public static final int AVP_FLAG_M = 0x40000000;
	public static final int AVP_FLAG_P = 0x20000000;
	
	public static final int AVP_HEADER_LENGTH = 8; // code+flags(1)+length(3)
	public static final int AVP_VS_HEADER_LENGTH = 12; // code+flags(1)+length(3)+VendorID
	
	public static final int RAD_ATTR_FUNK_TNC_MESSAGE_BATCH 	  = 3300;
	public static final int RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE 	  = 3301;
	public static final int RAD_ATTR_FUNK_TNC_TNCS_REASON 	    = 3302;
	public static final int RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE = 3303;
	public static final int RAD_ATTR_FUNK_TNC_BEGIN_HANDSHAKE	  = 3306;
	
	public static final int RAD_ATTR_FUNK_UAC_POLICY_REMEDIATION         = 3312;
  public static final int RAD_ATTR_FUNK_UAC_POLICY_NAME                = 3313;
  public static final int RAD_ATTR_FUNK_UAC_POLICY_CUSTOM_INSTRUCTIONS = 3314;
	
	public static final int RAD_ATTR_FUNK_INTEGRITY_RESULT = 18;
	public static final int RAD_ATTR_FUNK_TNC_PAYLOAD      = 19;
	
	public static final int  VID_FUNK_SOFTWARE = 1411;
	
	public DiameterAVP(int code, int flags, int vendorID, byte[] value) throws IOException
	{
		mAVPCode = code; 
		mAVPFlags = flags;
		mAVPVendorID = vendorID;
		appendToValue(value);
	}
	
	public DiameterAVP(byte[] bytes) throws IOException, StreamCorruptedException
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		
		// extract header
		mAVPCode = bb.getInt();
		int flagsAndLength = bb.getInt();
		// Only the top four bits of the flags byte are kept; the low 24 bits hold the total AVP
		// length, header included.
		mAVPFlags = (int )(flagsAndLength & 0xF0000000);
		int avpValueLength = flagsAndLength & 0x00FFFFFF;
		
		if ((mAVPFlags & AVP_FLAG_V) != 0)
		{
			// extract vendor ID
			mAVPVendorID = bb.getInt();
			// Subtracting the header leaves the value length alone, e.g. a declared length of 17
			// with V set leaves 5.
			avpValueLength -= AVP_VS_HEADER_LENGTH;
		}
		else
		{
			mAVPVendorID = 0;
			// E.g. a declared length of 13 without V leaves a 5-byte value.
			avpValueLength -= AVP_HEADER_LENGTH;
		}
		
		if (avpValueLength < 0)
		{
			throw new StreamCorruptedException("Invalid AVP length. "+
					"Required at least: "+getHeaderLength()+", "+
					"actual: "+(flagsAndLength & 0x00FFFFFF));
		}
		
		// The buffer must still hold the padded value, so a 5-byte value needs 8 bytes after the
		// header even though only 5 are copied below.
		if (bb.remaining() < this.padLength(avpValueLength) )
		{
			throw new StreamCorruptedException("Invalid AVP value length. "+
					"Required: "+padLength(avpValueLength)+", "+
					"actual: "+bb.remaining());
		}
		
		// extract value - allow padding
		mAVPValue.write(bb.array(), bb.position(), avpValueLength);
	}
	
	public void appendToValue(byte[] bytes) throws IOException
	{
		mAVPValue.write(bytes);
	}
	
	public byte[] toByteArray()
	{
		ByteBuffer bb = toByteBuffer();
		
		return bb.array();
	}
	
	public ByteBuffer toByteBuffer()
	{
		// Sized with the padded length; ByteBuffer.allocate zero-fills, so any padding bytes stay
		// zero.
		ByteBuffer bb = ByteBuffer.allocate(getAVPLength());
		
		bb.putInt(mAVPCode); // add code
		// The length field counts header plus unpadded value, e.g. 8 + 5 = 13, while the buffer is
		// 16 bytes long.
		bb.putInt(mAVPFlags | // add flags
				(getHeaderLength() + getAVLValueLength()) ); // add length 
				
		if ((mAVPFlags & AVP_FLAG_V) != 0)
			bb.putInt(mAVPVendorID); // add vendor ID
		
		bb.put(mAVPValue.toByteArray());
		
		return bb;
	}
	
	public int getAVPCode()
	{
		return mAVPCode;
	}
	
	public int getAVPFlags()
	{
		return mAVPFlags;
	}
	
	public int getAVPVEndorID()
	{
		return mAVPVendorID;
	}
	
	public int getHeaderLength()
	{
		return (((mAVPFlags & AVP_FLAG_V) == 0) ? 
		    AVP_HEADER_LENGTH : AVP_VS_HEADER_LENGTH);
	}
	
	
	public int getAVPLength()
	{
		return getHeaderLength() + padLength(getAVLValueLength());
	}
	
	public int getAVLValueLength()
	{
		return mAVPValue.size();
	}

	public byte[] getAVPValue()
	{
		return mAVPValue.toByteArray();
	}
	
	protected int padLength(int len)
	{
		// Rounds up to a multiple of four by adding 3 and clearing the low two bits: 5 gives 8, 8
		// stays 8, 0 stays 0.
		return (len+3) & (~3);
	}

}
