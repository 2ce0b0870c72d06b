package com.rsa.securidlib.ctf;

/**
 * CtfFieldLayout.java calculates the position of a particular element in the
 * CTF3 byte array from the field lengths.
 * 
 *  - Base portion contains elements 0 to 5
 *  - Element 6 is the 176 byte encrypted block
 *  - Element 19 is the HMAC, which follows the encrypted block
 *  - Elements 6 to 18 are read from the decrypted block
 */
class CtfFieldLayout implements CtfConstants 
{
    /**
     * Calculate the index of a given element in the CTF3 byte array.
     * 
     * @param elementIndex Index of the element we want the beginning of
     * @return Index that corresponds to where the element begins
     */
    public static int fieldOffset(final int elementIndex){
    	
    	//HMAC
    	if (elementIndex == 19) {
    		// The HMAC starts directly after the 176-byte encrypted block, whatever lengths the
    		// table lists for elements 7 to 18.
    		return baseLength() + 176;
    	}
    	
    	int fieldIndex = 0;
    	
    	// Sums FIELD_LENGTHS of all earlier elements; for indices 7 to 18 this includes
    	// decrypted-only fields, so those offsets do not point into the raw CTF bytes.
    	for (int i=0; i < elementIndex; i++) {
    		fieldIndex = fieldIndex +  CtfConstants.FIELD_LENGTHS[i];
    	}
    	
    	return fieldIndex;
    }
    
    /**
     * Returns the base length of the CTF3 byte array, the lengths of
     * elements 0 to 5.
     */
    public static int baseLength() {
    	
    	int baseLength = 0;
    	
    	// Elements 0 through 5 inclusive; the encrypted block starts at this offset.
    	for (int i=0; i <= 5; i++) {
    		baseLength = baseLength + CtfConstants.FIELD_LENGTHS[i];
    	}
    	
    	return baseLength;
    }
    
    /**
     * Calculate the index of a given element in the CTF3 byte array, where the
     * encrypted block and the HMAC both map to the end of the encrypted block.
     * 
     * @param elementIndex Index of the element we want the beginning of
     * @return Index that corresponds to where the element begins, or -1 if 
     * 		   the index is out of range.
     */
    public static int baseFieldOffset(final int elementIndex) {
    	
    	// Returns -1 only above 19; negative indices fall through and give 0.
    	if(elementIndex > 19) {
    		return -1;
    	} 
    	
    	//HMAC or Encrypt Block
    	if (elementIndex == 19 || elementIndex == 6) {
    		return baseLength() + 176;
    	}
    	
    	int fieldIndex = 0;
    	
    	for (int i=0; i < elementIndex; i++) {
    		fieldIndex = fieldIndex +  CtfConstants.FIELD_LENGTHS[i];
    	}
    	
    	return fieldIndex;
    }
    
    /**
     * Calculate the index of a given element in the decrypted block.
     * 
     * @param elementIndex Index of the element we want the beginning of
     * @return Index that corresponds to where we could read the data within
     * 		   the decrypted block, or -1 if the index is out of range.
     */
    public static int decodedOffset(final int elementIndex) {
    	
    	if(elementIndex > 19) {
    		return -1;
    	} 
    	
    	int fieldIndex = 0;
    	
    	// Starts at element 6, so element 6 maps to 0 and element 7 to FIELD_LENGTHS[6].
    	for (int i=6; i < elementIndex; i++) {
    		fieldIndex = fieldIndex +  CtfConstants.FIELD_LENGTHS[i];
    	}
    	
    	return fieldIndex;
     }
      
    /**
     * Get the value located within the specified element of a quantity of the specified
     * length.
     *
     * @param b CTF3 byte array
     * @param start Index of the element
     * @param length Length of the field 
     * @return String representation of the number contained in the byte array with the specified length.
     */
    public static String readFieldDigits(final byte[] b, final int start, final int length)
    {
      //declare
      byte[] buf = new byte[length];
      String result = "";
      int startPos;
      
      //get position
      if (start >= 6)
        startPos = fieldOffset(start);
      else
        startPos = baseFieldOffset(start);

      System.arraycopy(b, startPos, buf, 0, length);
      for (int i = 0; i < buf.length; i++)
        result = result + (int) buf[i];

      return result;
    }
}
