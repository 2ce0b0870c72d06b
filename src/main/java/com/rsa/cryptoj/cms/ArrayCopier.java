package com.rsa.cryptoj.cms;

import com.rsa.crypto.JCMCloneable;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for safely copying arrays of objects.
 */
public class ArrayCopier {

  /**
   * Shared text for reporting a CloneNotSupportedException thrown by Object.clone().
   */
  public static final String CLONE_ERROR_MESSAGE =
      "Object.clone() unexpectedly threw CloneNotSupportedException.";

  /**
   * Clones the argument object if it is not {@code null}.  If it is {@code null} then it returns
   * {@code null}.
   *
   * @param source The source object to clone.
   * @return The clone.
   */
  public static Object cloneObject(JCMCloneable source) {
    // The result is typed Object, so callers must cast it to the source's type.
    return (source == null) ? null : source.clone();
  }

  /**
   * <p>Clones a list of byte arrays.</p>
   *
   * <p>If the argument list is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument list has no elements then it returns an empty
   * list.</p>
   *
   * @param source The source list to clone.
   * @return The clone.
   */
  public static List<byte[]> cloneList(List<byte[]> source) {
    if (source == null) {
      return null;
    }
    // Each element is cloned too, so the new list shares no arrays with source and can be changed
    // freely. Null elements stay null.
    List<byte[]> destination = new ArrayList<>();
    for (byte[] aSource : source) {
      destination.add(cloneBytes(aSource));
    }
    return destination;
  }

  /**
   * <p>Clones a byte array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static byte[] cloneBytes(byte[] source) {
    // Cloning a primitive array copies its values, so later writes to either array do not affect
    // the other. The same holds for the char, int, long, short and boolean versions below.
    return (source == null) ? null : (byte[]) source.clone();
  }

  /**
   * <p>Clones a char array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static char[] cloneChars(char[] source) {
    return (source == null) ? null : (char[]) source.clone();
  }

  /**
   * <p>Clones a int array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static int[] cloneInts(int[] source) {
    return (source == null) ? null : (int[]) source.clone();
  }

  /**
   * <p>Clones a long array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static long[] cloneLongs(long[] source) {
    return (source == null) ? null : (long[]) source.clone();
  }

  /**
   * <p>Clones a String array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static String[] cloneStrings(String[] source) {
    // Only the array is new. The String elements are shared, and strings cannot be changed.
    return (source == null) ? null : (String[]) source.clone();
  }

  /**
   * <p>Clones a short array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static short[] cloneShorts(short[] source) {
    return (source == null) ? null : (short[]) source.clone();
  }

  /**
   * <p>Clones a boolean array.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static boolean[] cloneBooleans(boolean[] source) {
    return (source == null) ? null : (boolean[]) source.clone();
  }

  /**
   * <p>Clones a byte array of arrays.</p>
   *
   * <p>If the argument array is {@code null}, then it returns {@code null}.</p>
   *
   * <p>If the argument array has no elements then it returns an empty
   * array.</p>
   *
   * @param source The source array being cloned.
   * @return The clone.
   */
  public static byte[][] cloneByteArrays(byte[][] source) {
    if (source == null) {
      return null;
    }
    // This is a deep copy: each inner array is cloned, so changes to the copy never reach source.
    // Null inner arrays stay null.
    byte[][] dest = new byte[source.length][];
    for (int i = 0; i < source.length; i++) {
      dest[i] = cloneBytes(source[i]);
    }
    return dest;
  }
}
