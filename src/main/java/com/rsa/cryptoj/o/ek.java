/*
 * Holds Diffie-Hellman domain parameters for plain "DH" or, for any other algorithm name, the
 * PQG-style X9.42 variant. Field h holds the current DomainParams; setParameterData fills it from
 * raw arrays or BER, the getters read it back, and generate replaces it. Generation needs an
 * order: generateInit stores prime and subprime sizes in o and p, validates them, initializes
 * generator d through e() and moves q from 1 to 2. Only then does generate run; for plain DH it
 * re-initializes d after each run.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

public final class ek extends JSAFE_Parameters
{
  private static final String m = "DHParameters";
  private static final String n = "DHParametersBER";
  /**
   * Constants matching the two values that q takes: 1 before generateInit succeeds, 2 after.
   */
  private static final int l = 1;
  private static final int k = 2;
  /**
   * Prime size in bits for generation.
   */
  private int o;
  /**
   * Subprime size from generateInit; setParameterData overwrites it with the maximum exponent
   * length.
   */
  private int p;
  private int q = 1;

  ek(CryptoModule cryptoModule, DomainParams params, String algorithm) { super(cryptoModule, algorithm);
    this.h = params;
    // Generator kind comes from b(): "DH" for plain DH, otherwise "PQG".
    this.d = this.c.newAlgParamGenerator(b());
  }

  ek(CryptoModule cryptoModule, String algorithm) {
    super(cryptoModule, algorithm);
    this.d = this.c.newAlgParamGenerator(b());
  }

  /**
   * Builds generator input from o and p, checks the prime size for the non-DH variant, then
   * initializes d; called by generateInit and generateReInit.
   */
  private void e() throws JSAFE_InvalidParameterException {
    AlgInputParams genParams = this.c.newAlgInputParams();
    genParams.set("primeLen", this.o);
    genParams.set("subprimeLen", this.p);
    if (f()) {
      // Example: 2048 and 1536 pass (multiples of 256 in range); 1000, 4352 and 1100 are rejected.
      if ((this.o < 1024) || (this.o > 4096) || (this.o % 256 != 0))
      {
        throw new JSAFE_InvalidParameterException("Invalid X9.42 DH prime size. Prime size must be between 1024 and 4096 bits and a multiple of 256.");
      }
    }
    try {
      this.d.initGen(genParams, c());
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new JSAFE_InvalidParameterException(e);
    }
  }

  private boolean f() {
    // Only the exact name "DH" counts as plain DH; "X942DH" or a null name take the X9.42 path.
    return !"DH".equals(this.i);
  }

  @Override
  protected byte[] a() throws JSAFE_UnimplementedException {
    byte[] encoded = null;
    try {
      // The BER form is derived from the raw byte arrays, so it reflects whatever h currently
      // holds.
      encoded = bp.a(this.i, getParameterData());
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new JSAFE_UnimplementedException(e);
    }
    return encoded;
  }

  @Override
  protected String b() {
    return f() ? "PQG" : "DH";
  }

  @Override
  public void generate() throws JSAFE_InvalidUseException
  {
    // Requires a prior successful generateInit.
    if (this.q != 2) {
      throw new JSAFE_InvalidUseException("Object not initialized.");
    }
    this.h = ((DomainParams)this.d.generate());
    // Only plain DH re-runs e(), so d is initialized again for the next generate call.
    if (!f())
      generateReInit();
  }

  @Override
  public void generateInit(int[] sizes, SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    // A random is adopted only if none is stored yet; later randoms are ignored.
    if (this.j == null) {
      this.j = random;
    }
    // Example: {2048, 224} sets o = 2048 and p = 224; any other count is rejected.
    if ((sizes == null) || (sizes.length != 2)) {
      throw new JSAFE_InvalidParameterException("Incorrect number of DH param gen parameters: expected 2 (primeSize, exponentSize) (in bits).");
    }

    if (this.j == null) {
      throw new JSAFE_InvalidParameterException("DH Parameter generation needs a random number generating object.");
    }
    this.o = sizes[0];
    this.p = sizes[1];
    try {
      e();
    } catch (InvalidAlgorithmParameterException e) {
      throw new JSAFE_InvalidParameterException(e);
    }
    // Reached only if e() succeeds; on failure q keeps its old value although o and p are already
    // overwritten.
    this.q = 2;
  }

  @Override
  public void generateInit(int[] sizes, SecureRandom random, JSAFE_Session[] sessions)
    throws JSAFE_InvalidParameterException
  {
    // The sessions argument is ignored.
    generateInit(sizes, random);
  }

  @Override
  public void generateReInit() throws JSAFE_InvalidUseException
  {
    // Re-runs e() with the stored sizes, so generateInit must have succeeded first.
    if (this.q != 2) {
      throw new JSAFE_InvalidUseException("Cannot reinitialize, object not initialized.");
    }
    try
    {
      e();
    }
    catch (JSAFE_InvalidParameterException e) {
    }
  }

  @Override
  public byte[][] getParameterData() {
    if (this.h == null) {
      // No parameters yields an empty outer array, not null.
      return new byte[0][];
    }
    return bo.a(this.i, this.h);
  }

  @Override
  public byte[][] getParameterData(String format)
    throws JSAFE_UnimplementedException
  {
    byte[][] data;
    if ("DHParametersBER".equals(format)) {
      if (this.h == null) {
        data = new byte[0][];
      }
      else {
        // The BER format is a single-element array holding the whole encoding.
        data = new byte[][] { a() };
      }
    }
    else if ("DHParameters".equals(format))
      data = getParameterData();
    else {
      // Any other name, null included, is rejected.
      throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
    }
    return data;
  }

  @Override
  public String[] getSupportedGetFormats()
  {
    // Nothing can be read until h is set by generation or by a setter.
    if (this.h == null) {
      return new String[0];
    }
    return new String[] { "DHParameters", "DHParametersBER" };
  }

  @Override
  public String[] getSupportedSetFormats()
  {
    return new String[] { "DHParameters", "DHParametersBER" };
  }

  @Override
  public void setParameterData(String format, byte[][] paramData)
    throws JSAFE_InputException, JSAFE_UnimplementedException
  {
    // BER input is handled by a(paramData); raw arrays go through the length-checked setter.
    if ("DHParameters".equals(format))
      setParameterData(paramData);
    else if ("DHParametersBER".equals(format))
      a(paramData);
    else
      throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
  }

  @Override
  public void setParameterData(byte[][] paramData)
  {
    try {
      // Plain DH needs exactly 3 arrays, the X9.42 variant 3 to 6; e.g. 2 arrays for "PQG" or a
      // null argument throws.
      if ((paramData == null) || ((!f()) && (paramData.length != 3)) || ((f()) && ((paramData.length < 3) || (paramData.length > 6))))
      {
        throw new JSAFE_InputException("Invalid parameterData length, expected " + (f() ? " 3 to 6." : "3."));
      }
      try
      {
        this.h = bo.a(getAlgorithm(), paramData, this.c.getKeyBuilder());
        // Assumes bo.a returned DHParams.
        this.p = ((DHParams)this.h).getMaxExponentLen();
      } catch (InvalidAlgorithmParameterException e) {
        throw new JSAFE_InputException(e);
      }
    }
    catch (Throwable thrown) {
      // Sends the checked JSAFE_InputException out unchanged, although this method declares no
      // exceptions.
      throw rethrow(thrown);
    }
  }

  // Lets a checked exception escape a method whose signature cannot declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as it is; the return type
    // exists only so callers can write throw.
    throw (T) thrown;
  }
}
