/*
 * Static helpers for byte arrays and related values: hex, decimal and Java-literal formatting, hex
 * parsing, copying, concatenation, padding, zero stripping and EC point splitting. The equality
 * methods call each other recursively, so nested arrays, collections and map values are compared
 * by content: deepEquals picks arraysEqual, collectionsEqual or equals, and mapsEqual and
 * collectionsEqual call back into deepEquals for their elements. The assert methods route every
 * failure through fail, which throws SecurityException. Two static fields cache the Java
 * specification version and the JVM vendor on first use.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class with static methods for use on byte arrays.
 */
public abstract class ArrayUtil {

	/**
	 * Masks to the low four bits first, so callers may pass a sign-extended byte or a shifted
	 * value; 10 to 15 become lowercase a to f.
	 */
	private static char hexDigit(int i) {
		i = i & 0xF;
		char c = 0;
		if (i<10) c = (char)('0' + i);
		else c = (char)('a' + (i - 10));
		return c;
	}

	/**
	 * Counts zero bytes from offset but never examines the array's final byte, so {0,0,0} from
	 * offset 0 gives 2; this is what lets stripLeadingZeros keep one byte of an all-zero array.
	 */
	public static int leadingZeroCount(byte[] bytes, int offset) {
		int ret = offset;
		while (ret < (bytes.length-1) && 0 == bytes[ret]) ret++;
		return ret-offset;
	}

	public static String toHex(byte[] bytes) {
		return toHex(bytes, 0, bytes.length);
	}

	/**
	 * Two characters per byte, high nibble first: for 0xAB, bytes[i]>>4 is -6 after sign
	 * extension, which hexDigit masks to 10 ('a'), and the low nibble gives 'b'.
	 */
	public static String toHex(byte[] bytes, int offset, int length) {
		char[] ret = new char[length*2];
		for (int i = 0; i < length; i++) {
			ret[i*2] = hexDigit(bytes[i + offset] >> 4);
			ret[(i*2)+1] = hexDigit(bytes[i + offset]);
		}
		return new String(ret);
	}
	
	/**
	 * Copies the range into its own array so the two-argument form can walk the whole of it;
	 * offset and length must lie inside bytes or arraycopy throws.
	 */
	public static String toJavaLiteral(byte[] bytes, int offset, int length, boolean includeByteCast) {
		byte[] tmp = new byte[length];
		System.arraycopy(bytes, offset, tmp, 0, length);
		return toJavaLiteral(tmp, includeByteCast);
	}
	
	/**
	 * Emits lowercase hex per byte; with includeByteCast, single-digit values get "(byte) 0x0" and
	 * others " 0x", and a comma follows every byte but the last, so {0x05, 0xAB} becomes "(byte)
	 * 0x05, 0xab". Without it the hex digits are joined with no prefix or separator.
	 */
	public static String toJavaLiteral(byte[] bytes, boolean includeByteCast) {
		StringBuffer bout = new StringBuffer();
		int len = bytes.length;
		int i = 0;
		while (len > 0) {
			// The inner loop of eight only groups the work; nothing is inserted between groups,
			// and the len check ends the last group early.
			for (int j = 0; j < 8; j ++) {
				if (len == 0) {
					break;
				}
				String hs = Integer.toHexString(bytes[i] & 0xFF);
				if (includeByteCast) {
					bout.append((hs.length() == 1)?"(byte) 0x0":" 0x");
				}
				bout.append(hs);
				if (--len != 0 && includeByteCast) {
					bout.append(",");
				}
				i ++;
			}
		}

		return bout.toString();
	}

	/**
	 * Each source array goes through ArrayCopier.copy before being added, and target itself is
	 * returned.
	 */
	public static Collection<byte[]> addCopies(Collection<byte[]> target, Collection<byte[]> source) {
		for (byte[] b : source) {
			target.add(ArrayCopier.copy(b));
		}
		return target;
	}
            
	/**
	 * STUBS
	 */
	public static void fail(String message)
	{
		// Every assert helper below ends here, so a failed check surfaces as an unchecked
		// SecurityException.
		throw new SecurityException(message);
	}
	
	/**
	 * Two nulls pass; a null expected against a non-null actual fails; otherwise
	 * expected.equals(actual) decides.
	 */
	public static void assertEquals(String message, Object expected, Object actual) {
		if (expected == null && actual == null) return;
		if (expected != null && expected.equals(actual))
			return;
		failExpected(message, expected, actual);
	}
	
	public static void assertTrue(String message, boolean condition) {
		if (!condition) {
			fail(message);
		}
	}

	/**
	 * Passes when both arrays are null or the two slices match through rangeEquals; the failure
	 * message prints each slice as joined hex, or "null".
	 */
	public static void assertArrayRangeEquals(String message, 
			byte[] expected, int expectedOffset, int expectedLength,
			byte[] actual, int actualOffset, int actualLength) {
		if (expected == null && actual == null)
			return;
		if (expected != null && rangeEquals(expected, expectedOffset, expectedLength, actual, actualOffset, actualLength) )
			return;

		failExpectedRange(message, expected, expectedOffset, expectedLength, actual, actualOffset, actualLength);
	}

	/**
	 * Same null rule as the range form, comparing whole arrays through arraysEqual.
	 */
	public static void assertArrayEquals(String message, byte[] expected, byte [] actual)
	{
		if (expected == null && actual == null)
			return;
		if (expected != null && arraysEqual (expected, actual) )
			return;

		failExpectedArray(message, expected, actual);
	}
	
	public static void assertTrue(boolean condition)
	{
		assertTrue (null, condition);
	}
		
	public static void assertArrayEquals(byte[] expected, byte [] actual)
	{
		assertArrayEquals (null, expected, actual);
	}
	/**
	 * Indent units and the platform line separator, read once when the class loads.
	 */
	public final static String INDENT = "   ";
	public final static String DOUBLE_INDENT = INDENT + INDENT;
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Zero means the version has not been read yet; javaVersionAtLeast fills it on first use and
	 * later calls reuse it.
	 */
	private static float javaVersionCache = 0 ;
	
        public static boolean isJava15()
        {
            return javaVersionAtLeast(1.5f);
        }

	/**
	 * Android is fixed at 1.6; elsewhere java.specification.version is parsed as a float, and a
	 * missing or unparsable value falls back to 1.1. "1.7" parses to 1.7 and "11" to 11.0, both of
	 * which satisfy a 1.6 requirement.
	 */
	private static boolean javaVersionAtLeast (float required)
	{
		if (javaVersionCache == 0)
		{
			if (FipsConfig.isAndroid())
				javaVersionCache = 1.6f;
			else
			{
				String versionString = System.getProperty ("java.specification.version");
				if (versionString != null)
					try
					{
						javaVersionCache = Float.parseFloat ( versionString );
					}
					catch (NumberFormatException e){}
				if (javaVersionCache == 0)
					javaVersionCache = 1.1f;
			}
		}
		return javaVersionCache >= required;
	}
        
	public static boolean isJava16()
	{
		return javaVersionAtLeast (1.6f);
	}

	
	public static boolean isJava17()
	{
		return javaVersionAtLeast (1.7f);
	}
	

	/**
	 * Two nulls are equal, and a null first argument against a non-null second is not. An array
	 * first argument goes to arraysEqual, two collections go to collectionsEqual, and anything
	 * else goes to obj1.equals.
	 */
	public static boolean deepEquals (Object obj1, Object obj2)
	{
	    if (obj1 == null && obj2 == null)
	    {
	        return true;
	    }
	    if (obj1 != null)
	    {
		    if (obj1.getClass().isArray())
		    {
		        return arraysEqual (obj1 , obj2);
		    }
		    if (obj1 instanceof Collection  && obj2 instanceof Collection )
		    {
				return collectionsEqual((Collection) obj1, (Collection ) obj2);
		    }
			return obj1.equals(obj2);
	    }
	    return false;
	}
	
	/**
	 * Equal sizes plus every m1 entry matching in m2 is enough, since same-sized maps holding all
	 * of m1's keys have the same key set. A null value in m1 needs the key present in m2 with a
	 * null value, which containsKey tells apart from an absent key.
	 */
	public static boolean mapsEqual (Map m1, Map m2)
	{
	    if (m1 != null && m2 != null)
	    {
	        if (m1.size() != m2.size())
	        {
	            return false;
	        }

	        Map.Entry entry;
	        Object key;
	        Object value1;
	        Object value2;             

	        Iterator ite = m1.entrySet().iterator();
	        while (ite.hasNext())
	        {
	            entry = (Map.Entry) ite.next();
	            key = entry.getKey();
	            value1 = entry.getValue();
	            if (value1 == null)
	            {
	                if (m2.get(key) != null || !m2.containsKey(key))
	                {
	                    return false;
	                }
	            } else
	            {
	                value2 = m2.get(key);
	                if (!deepEquals(value1, value2))
	                {
	                    return false;
	                }
	            }
	        }            
	        return true;
	    }
	    
	    return m1 == null && m2 == null;      
	}
	
	public static boolean boolEquals (boolean b1, boolean b2)
	{
	    return b1 == b2;
	}

	/**
	 * Lengths must match before any byte is read; the loop runs from the last position back to the
	 * first and stops at the first difference. Neither slice is checked against its array, so an
	 * out-of-range slice throws.
	 */
	public static boolean rangeEquals (
	        byte [] a1, int offset1, int len1, 
	        byte [] a2, int offset2, int len2
	        )
	{
	    if (a1 != null && a2 != null)
	    {
	        if (len1 != len2)
	        {
	            return false;
	        }
	        for (int i = len1 - 1; i >= 0; i--)
	        {
	            if (a1[offset1 + i] != a2[offset2 + i])
	            {
	                return false;
	            }
	        }
	        return true;
	    }

	    return a1 == null && a2 == null;
	}
	/**
	 * Same rules as the byte form, for boolean arrays.
	 */
	public static boolean rangeEquals (
	        boolean [] a1, int offset1, int len1, 
	        boolean [] a2, int offset2, int len2
	        )
	{
	    if (a1 != null && a2 != null)
	    {
	        if (len1 != len2)
	        {
	            return false;
	        }
	        for (int i = len1 - 1; i >= 0; i--)
	        {
	            if (a1[offset1 + i] != a2[offset2 + i])
	            {
	                return false;
	            }
	        }
	        return true;
	    }

	    return a1 == null && a2 == null;
	}
	
	/**
	 * Compares row by row through the byte[] overload, so two null rows at the same index count as
	 * equal.
	 */
	public static boolean arraysEqual (byte [][] a1, byte [][] a2)
	{
	    if (a1 != null && a2 != null)
	    {
	        if (a1.length != a2.length)
	        {
	            return false;
	        }
	        for (int i = 0; i < a1.length; i ++)
	        {
	            if (!arraysEqual(a1[i], a2[i]))
	            {
	                return false;
	            }
	        }
	        return true;
	    }

	    return a1 == null && a2 == null;
	}
	
	
	/**
	 * When from already has the requested size it is returned itself; otherwise the first bytes
	 * bytes are copied out before from is passed to KeyWiper.SecretWiper.clear, so the copy must
	 * come first. A size larger than from.length makes arraycopy throw.
	 */
	public static byte[] truncate(int bytes, byte[] from)
	{
		if (from.length == bytes) {
			return from;
		}
		byte[] to = new byte[bytes];
		System.arraycopy(from, 0, to, 0, bytes);
		KeyWiper.SecretWiper.clear(from);
		return to;
		
	}
	
	/**
	 * A null val returns array itself, and a null array yields a fresh copy of val's range;
	 * otherwise a new array holds array followed by the range. wipe only decides whether the old
	 * array is passed to KeyWiper.SecretWiper.clear, and only after it has been copied.
	 */
	public static byte[] appendRange (byte[] array, byte[] val, int offset, int length, boolean wipe)
	{
		if (val == null)
		{
			return array;
		}

		byte[] newArray;
		if (array == null)
		{
			newArray = new byte[length];
			System.arraycopy(val, offset, newArray, 0, length);
		}
		else
		{
			newArray = new byte[array.length + length];
			System.arraycopy(array, 0, newArray, 0, array.length);
			System.arraycopy(val, offset, newArray, array.length, length);
			if (wipe) KeyWiper.SecretWiper.clear(array);
		}
		return newArray;
	}
	
	/**
	 * Null entries get length zero and are skipped, so {2-byte array, null, 3-byte array} gives a
	 * 5-byte result.
	 */
	public static byte[] concat (byte[][] byteArrays)
	{
	    int lengths[] = new int[byteArrays.length];
	    for (int i = 0; i < byteArrays.length; i++)
	    {
	        lengths[i] = (byteArrays[i] == null) ? 0 : byteArrays[i].length;
	    }
	    return concatWithLengths (byteArrays, lengths);
	}

	/**
	 * Only the first lengths[i] bytes of each array are taken, and lengths needs an entry for
	 * every array. Zero-length entries are skipped without touching the array, which is what lets
	 * null entries through.
	 */
	public static byte[] concatWithLengths (byte[][] byteArrays, int [] lengths)
	{
	    int totalLength = 0;
	    for (int i = 0; i < lengths.length; i++)
	    {
	    	totalLength += lengths [i];
	    }
	    byte[] allBytes = new byte[totalLength];
	    int pointer = 0;
	    for (int i = 0; i < byteArrays.length; i++)
	    {
	    	if (lengths[i] != 0)
	    	{
	    		System.arraycopy(byteArrays[i], 0, allBytes, pointer, lengths[i]);
	    		pointer += lengths[i];
	    	}
	    }
	    return allBytes;    
	}
	
        
	/**
	 * Builds "message expected:<x> but was:<y>", leaving out the message and its space when the
	 * message is null.
	 */
	private static void failExpected(String message, Object expected, Object actual)
	{
		fail( ( (message!=null)?(message+" "):"")
				+ "expected:<" + expected + "> but was:<" + actual + ">");
	}

	private static void failExpectedRange(String message, 
			byte[] expected, int expectedOffset, int expectedLength,
			byte[] actual, int actualOffset, int actualLength)
	{
		fail( ( (message!=null)?(message+" "):"")
				+ "expected:<" + ((expected != null)?toJavaLiteral(expected, expectedOffset, expectedLength, false):"null")
				+ "> but was:<" + ((actual != null)?toJavaLiteral(actual, actualOffset, actualLength, false):"null") + ">" );
	}

	private static void failExpectedArray(String message, byte[] expected, byte[] actual)
	{
		fail( ( (message!=null)?(message+" "):"")
				+ "expected:<" + ((expected != null)?toJavaLiteral(expected, 0, expected.length, false):"null")
				+ "> but was:<" + ((actual != null)?toJavaLiteral(actual, 0, actual.length, false):"null") + ">" );
	}
	
        /**
         * A null source gives null; otherwise length bytes are copied from offset into a new
         * array.
         */
        public static byte[] copyRange(byte[] bytes, int offset, int length)
        {
            byte[] ret = null;
            if (bytes != null)
            {
                ret = new byte[length];
                System.arraycopy( bytes , offset, ret, 0, length);                
            }
            return ret;
        }
    	/**
    	 * When otherCopies is null or empty, first itself is returned with no cloning; otherwise
    	 * every row of both inputs is cloned into a new array, rows from first before rows from
    	 * otherCopies, and null rows stay null.
    	 */
    	public static byte[][] concatCopies (byte [][] first, byte[][] otherCopies)
        {
    		if (otherCopies == null || otherCopies.length == 0)
            {
                return first;
            }
            byte[][] res = new byte[first.length + otherCopies.length][];
            // i outlives the first loop so the second loop keeps writing where first's rows ended.
            int i = 0;
            for (i = 0; i < first.length; i++)
            {
                res[i] = (first[i] != null ) ?  first[i].clone() : null;
            }

            for (int j = 0; j < otherCopies.length; j++, i++)
            {
                res[i] = (otherCopies[j] != null) ? otherCopies[j].clone() : null;
            }
            return res;
        }

    	/**
    	 * Content is compared only when both arguments are arrays of the same primitive type, or
    	 * both are Object arrays: byte arrays use the local overload, Object arrays use
    	 * Arrays.deepEquals, and the other primitive types use Arrays.equals. Mismatched types, or
    	 * one null argument, return false.
    	 */
    	public static boolean arraysEqual (Object obj1, Object obj2)
    	{
    	    if (obj1 == null && obj2 == null)
    	    {
    	        return true;
    	    }
    	    
    	    if (obj1 instanceof byte [] && obj2 instanceof byte [])
    	    {
    	        return arraysEqual ((byte[])obj1, (byte []) obj2);
    	    }
    	    else
    	    {
                if (obj1 instanceof int []  && obj2 instanceof int [])
                {
                    return Arrays.equals ((int[])obj1, (int []) obj2);
                }
                
                if (obj1 instanceof long [] && obj2 instanceof long [])
                {
                    return Arrays.equals ((long[])obj1, (long []) obj2);
                }
                
                if (obj1 instanceof char []  && obj2 instanceof char [] )
                {
                    return Arrays.equals ((char[])obj1, (char []) obj2);
                }
                if (obj1 instanceof boolean []  && obj2 instanceof boolean [])
                {
                    return Arrays.equals ((boolean[])obj1, (boolean []) obj2);
                }
                if (obj1 instanceof Object []  && obj2 instanceof Object [])
                {
                    return Arrays.deepEquals ((Object[])obj1, (Object[]) obj2);
                }
                if (obj1 instanceof float []  && obj2 instanceof float [])
                {
                    return Arrays.equals ((float[])obj1, (float []) obj2);
                }
                if (obj1 instanceof double []  && obj2 instanceof double [])
                {
                    return Arrays.equals ((double[])obj1, (double []) obj2);
                }
                if (obj1 instanceof short []  && obj2 instanceof short [])
                {
                    return Arrays.equals ((short[])obj1, (short []) obj2);
                }
    	    }
    	    return false;
    	}
    	
    	/**
    	 * Compares element by element in iteration order, each pair through deepEquals, so the
    	 * same elements iterated in different orders are unequal. Because the sizes match, ite2
    	 * cannot run out before ite1.
    	 */
    	public static boolean collectionsEqual (Collection c1, Collection c2)
    	{
    		if (c1 == c2) return true;
    	    if (c1 != null && c2 != null)
    	    {
    	        if (c1.size() != c2.size())
    	        {
    	            return false;
    	        }            
    	        Iterator ite1 = c1.iterator();
    	        Iterator ite2 = c2.iterator();
    	        while (ite1.hasNext())
    	        {
    	            if (!deepEquals(ite1.next(), ite2.next()))
    	            {
    	                return false;
    	            }
    	        }
    	        return true;
    	    }

    	    return c1 == null && c2 == null;
    	 
    	} 
        
        public static boolean arraysEqual (byte [] arr1, byte [] arr2 )
        {
            if (arr1 != null && arr2 != null)
            {
                return rangeEquals (arr1, 0, arr1.length, arr2, 0, arr2.length);
            }
            
            return arr1 == null && arr2 == null;            
        }
        
        /**
         * Spaces are removed first, then one leading lowercase "0x". An odd digit count gets an
         * implied leading zero, so "abc" gives {0x0a, 0xbc}. Any non-hex character makes the whole
         * result null.
         */
        public static byte[] fromHex(String hex) {
            if (hex.equals("")) return new byte[0];
            
            StringTokenizer st = new StringTokenizer(hex, " ");
            StringBuffer sb = new StringBuffer();
            while (st.hasMoreTokens()) {
                sb.append(st.nextToken());
            }
            String hexNoSpace = sb.toString();

            // remove 0x
            if (hexNoSpace.startsWith("0x")) {
                hexNoSpace = hexNoSpace.substring(2);
            }

            byte[] bytes = new byte[(hexNoSpace.length() + 1) / 2];
            int index = 0;
            int charIndex = 0;
            if (hexNoSpace.length() % 2 != 0) {
                // handle the odd length by padding a 0 in front
                try {
                    String firstByte = "0" + hexNoSpace.substring(0, 1);
                    bytes[0] = Byte.parseByte(firstByte, 16);
                    index = 1;
                    charIndex = 1;
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            try {
                for (; index < bytes.length; index++) {
                    String hi = hexNoSpace.substring(charIndex, charIndex + 1);
                    bytes[index] = Byte.parseByte(hi, 16);
                    // The signed byte wraps but keeps the right bits: for "ff", 15*16 is stored as
                    // -16, and adding 15 gives -1, which is 0xff.
                    bytes[index] *= 16;
                    String lo = hexNoSpace.substring(charIndex + 1, charIndex + 2);
                    bytes[index] += Byte.parseByte(lo, 16);
                    charIndex += 2;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return bytes;
        }
        
        
        /**
         * Right-aligns bytes in a new zero-filled array of size len, so {1,2} with len 4 gives
         * {0,0,1,2}. An array already of size len is returned itself, and a longer one makes the
         * destination offset negative, so arraycopy throws.
         */
        public static byte[] padLeft(byte[] bytes, int len)
        {
            if (bytes.length != len)
            {
                byte[] val = new byte[len];
                System.arraycopy(
                        bytes, 0, val, val.length - bytes.length, bytes.length);
                return val;
            }
            return bytes;
        }
	
        /**
         * Creates a copy of the range given with leading zero bytes stripped; at least one byte is returned.
         * @param b - the byte array
         * @param offset - the start point of the required range
         * @param length - the length of the required range
         * @return a byte array containing a copy of bytes b[offset, offset + length) except that any leading zeros are stripped.
         */ 
    	public static byte[] stripLeadingZeros(byte[] b, int offset, int length)
    	{
    		byte[] rawPointOctets;
    		
    		// leadingZeroCount ignores length, so its result is capped here: b={0,0,0,7}, offset
    		// 0, length 2 counts 3 zeros, capped to 2, leaving newLen 0.
    		int leadingZeros = Math.min(leadingZeroCount(b, offset), length);
    		int newLen = length - leadingZeros;
    		// An all-zero range still yields one byte, since copying zero bytes into new byte[1]
    		// leaves {0}.
    		if (newLen == 0) rawPointOctets = new byte[1];
    		else  rawPointOctets = new byte[newLen];
    		System.arraycopy(b, offset + leadingZeros, rawPointOctets, 0, newLen);
    		return rawPointOctets;
    	}
    	
    	/**
    	 * Joins unsigned values with ", ", so {1, -1} gives "1, 255"; a null or empty b gives an
    	 * empty string.
    	 */
    	public static String toDecimalList(byte[]b, int offset, int length)
    	{
    		if (b == null || b.length == 0) return "";
    		StringBuffer result = new StringBuffer();
    		for (int i = 0; i < length - 1; i++)
    		{
    			result.append(b[i + offset] & 0xff);
    			result.append(", ");
    		}
    		result.append(b[offset + length - 1] & 0xff);
    		return result.toString();
    	}

        
        /**
         * Filled from java.vendor on the first isIbmJvm call, with an empty string when the
         * property is unset.
         */
        private static String vendorCache = null;
        public static boolean isIbmJvm()
        {
            if (vendorCache == null)
            {
                vendorCache = System.getProperty("java.vendor", "");
            }
            // A case-insensitive substring match, so any vendor string containing "ibm" counts.
            return vendorCache.toLowerCase().indexOf("ibm") != -1;
        }
        
    	/**
    	 * XORs each signed byte times 31, so byte order does not affect the result: {1,2} and
    	 * {2,1} both give 31^62 = 33. A null array gives 0.
    	 */
    	public static int byteHash (byte[] b)
    	{
    		int result = 0;
    		if (b==null) return result;
    		for (int i = 0; i < b.length; i++)
    			result = result ^ b[i] * 31;
    		return result;            		
    	}
	
    	/**
    	 * A one-element array is returned itself; any other input needs at least three elements,
    	 * and only the first three are reversed into a new array.
    	 */
    	public static int[] reverseInts(int [] i)
      	{
      		if (i.length == 1) return i;
      		return new int[]{i[2], i[1], i[0]};
      	}

    	/**
    	 * A null source gives null; otherwise len chars are copied from from into a new array.
    	 */
    	public static char[] subChars ( char cs[] , int from, int len)
      	{
      	    char [] ret = null;
      	    
      	    if (cs != null)
      	    {
      	        ret = new char [len];
      	        System.arraycopy( cs , from, ret, 0, len);                
      	    }
      	    return ret;
      	}

    	public static byte[] stripLeadingZeros(byte[] b)
    	{
    		return stripLeadingZeros(b, 0, b.length);
    	}
    	
    	public static String toDecimalList(byte[] b)
    	{
    		return toDecimalList(b, 0, b.length);
    	}
    	
    	/**
    	 * Returns a full copy of b through copyRange; no bytes are removed.
    	 */
    	public static byte[] copyStrippedZeros(byte[] b)
    	{
    		if (b == null) return null;
    		return copyRange(b, 0, b.length);
    	}

    	/**
    	 * A leading 0x04 marks the uncompressed point form. The remaining length-1 bytes split
    	 * into two equal halves for X and Y, so 65 bytes give two 32-byte arrays, and with an even
    	 * length the final byte goes into neither half. Any other first byte returns null.
    	 */
    	public static byte[][] splitPointCoordinates(byte[] src, int offset, int length)
    	{
    		byte[][] result;
    		// first byte must be 0x04
    		if (src[offset] == 4)
    		{
    			result = new byte[2][(length-1)/2];
    			System.arraycopy(src, offset + 1, result[0], 0, (length-1)/2);
    			System.arraycopy(src, offset + 1 + (length-1)/2, result[1], 0, (length-1)/2);
    		}
    		else result = null;
    		return result;
    	}

    	/**
    	 * Applies the split to the whole array, starting at index 0.
    	 */
    	public static byte[][] decodeECPoint(byte[] src)
    	{
    		return splitPointCoordinates(src, 0, src.length);
    	}

 
}
