/*
 * Adapts a symmetric block cipher from the crypto module to the cipher engine interface for DES,
 * DESede, DESX and AES. engineSetMode parses and checks the mode string into the mode field.
 * engineSetPadding maps the padding name and then creates the underlying cipher from the name
 * "algorithm/mode/padding", so the mode must be set before the padding, and engineSetMode alone
 * does not rebuild an existing cipher. createParams turns the caller's parameter spec, or a
 * freshly made IV, into module input parameters that hold a single "iv" entry. Block size comes
 * from the cipher once it exists, and from each subclass's default before that.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.BPSParameterSpec;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;
import com.rsa.jsafe.provider.ProviderResolver;
import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public abstract class AesCiphers extends BaseCipher {

  /**
   * Default block size in bytes for the DES-family subclasses: 8 bytes, or 64 bits, when checking
   * feedback sizes.
   */
  static final int BLOCK_BYTES = 8;
  /**
   * Default block size for AES: 16 bytes, so CFB accepts at most 128 bits and OFB needs exactly
   * 128 bits.
   */
  private static final int AES_BLOCK_BYTES = 16;
  /**
   * Engine-side padding name, also the padding used in the cipher name if engineSetPadding is
   * never called.
   */
  private static final String PKCS5_PADDING = "PKCS5Pad";
  private static final String ILLEGAL_FEEDBACK_MSG = "Illegal feedback size.";
  private static final String INVALID_MODE_MSG = "Invalid mode.";

  /**
   * The exact names accepted by validateMode. The lookup is case-sensitive, so "cbc" is rejected.
   */
  private static final Set<String> SUPPORTED_MODES =
      new HashSet<String>(Arrays.asList("BPS", "CBC", "CBC_CS1", "CBC_CS2", "CBC_CS3", "CCM", "CFB",
		"CTR", "ECB", "GCM", "OFB", "XTS"));

  /**
   * Starts as ECB, for which createParams returns null because no IV is needed.
   */
  String mode = "ECB";
  private String padding = PKCS5_PADDING;

  public AesCiphers(final String algorithmName, final FipsContextState fcs,
      final List<ProviderMode> providerIndices, final CryptoModule module) {

    super(algorithmName, fcs, providerIndices, module);
  }

  // //////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION
  // //////////////////////////////////////////////////////////////////////////

  /**
   * <p>Validates the feedback size and constructs the mode specifier: CFB gets the feedback size
   * appended (e.g., CFB-8); OFB requires the feedback size to equal the cipher block size and
   * yields plain OFB. Any other mode with a feedback size is rejected.
   * </p>
   */
  private String buildMode(final String feedback, final String modeName)
      throws NoSuchAlgorithmException {

    final int bits;
    try {
      // A non-numeric or empty suffix, such as "CFBX", fails here as an illegal feedback size.
      bits = Integer.parseInt(feedback);
    } catch (final NumberFormatException nfe) {
      throw new NoSuchAlgorithmException(ILLEGAL_FEEDBACK_MSG);
    }

    final int blockSize = engineGetBlockSize();
    // Example: AES gives 16 * 8 = 128 bits and DES gives 8 * 8 = 64 bits.
    final int blockBits = blockSize * 8;

    if (modeName.equals("CFB")) {
      // For AES, "CFB8" passes (8 <= 128 and 8 % 8 == 0) and becomes "CFB-8", while "CFB12" fails
      // the multiple-of-8 test.
      if ((blockBits < bits) || ((bits % 8) != 0)) {
        throw new NoSuchAlgorithmException(
            ILLEGAL_FEEDBACK_MSG
                + ": CFB bits must be <= cipher block size and a multiple of 8.");
      }
      return "CFB-" + feedback;
    } else if (modeName.equals("OFB")) {
      // For DES, "OFB64" passes and is stored as plain "OFB", while "OFB8" is rejected.
      if (blockBits != bits) {
        throw new NoSuchAlgorithmException(ILLEGAL_FEEDBACK_MSG
            + ": OFB bits must be equal to cipher block size.");
      }
      return modeName;
    } else {
      // Any other mode with a suffix, such as "CTR-8" or "GCM128", ends here.
      throw new NoSuchAlgorithmException(INVALID_MODE_MSG);
    }
  }

  private void validateMode() throws NoSuchAlgorithmException {
    if (!SUPPORTED_MODES.contains(mode)) {
      throw new NoSuchAlgorithmException(INVALID_MODE_MSG);
    }
  }
  /**
   * Creates parameter object based on the algorithm specification
   *
   * @param key the key
   * @param random the SecureRandom to use for generating a random IV
   * @param algSpec a parameter object based on the algorithm specification
   * @return the parameter with the stored values
   * @throws InvalidAlgorithmParameterException if the parameter spec type is unrecognized
   */
  @Override
  AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algSpec,
      final SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // ECB uses no IV, so no input parameters are built even when a spec is given.
    if (mode.equals("ECB")) {
      return null;
    }

    byte[] iv;
    if (null == algSpec) {
      // CCM and XTS cannot fall back to a generated IV and need the caller's spec.
      if (mode.equals("CCM") || mode.equals("XTS")) {
        throw new InvalidAlgorithmParameterException("Algorithm parameters required.");
      }

      // A random IV is generated only when opMode is 1. In any other mode the IV must come from
      // the caller's spec.
      if (opMode != 1) {
        throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
      }

      iv = generateIV(random);
    } else {
      // Each known spec type is reduced to one byte array. The order matters only where a class
      // could match more than one test.
      if (algSpec instanceof IvParameterSpec) {
        iv = ((IvParameterSpec) algSpec).getIV();
	  } else if (algSpec instanceof CCMParameterSpec) {
        iv = ((CCMParameterSpec) algSpec).convertToIV();
	  } else if (algSpec instanceof GCMParameterSpec) {
		iv = ((GCMParameterSpec) algSpec).convertToIV();
      } else if (XTSParameterSpec.class.isInstance(algSpec)) {
        iv = ((XTSParameterSpec) algSpec).convertToIV();
      } else if (GcmParams.isGcmSpec(algSpec.getClass())) {
        iv = GcmParams.toBytes(algSpec);
      } else if (algSpec instanceof BPSParameterSpec) {
		iv = ((BPSParameterSpec) algSpec).convertToIV();
      } else {
        throw new InvalidAlgorithmParameterException("Unsupported parameter spec: "
            + algSpec.getClass().getName());
      }
    }

    // Parameters come from the module when one is set. Otherwise they come from the factory using
    // the provider list.
    final AlgInputParams params =
        (module != null) ? module.newAlgInputParams() : KeyAgreementFactory.createInputParams(
            provider, providers);

    params.set("iv", iv);

    return params;
  }

  @Override
  String getCipherName() {
    // For example "AES/CBC/PKCS5Pad" by default, or "DES/CFB-8/NoPad" after setting CFB8 and
    // NoPadding.
    return algorithmName + "/" + mode + "/" + padding;
  }

  /**
   * GCM takes its IV from a GCMParameterSpec built with 0L. Every other mode fills one block from
   * random, for example 16 bytes for AES, so random must not be null there.
   */
  byte[] generateIV(final SecureRandom random) {
    if (mode.equals("GCM")) {
      return new GCMParameterSpec(0L).convertToIV();
    }
    
    final byte[] iv = new byte[engineGetBlockSize()];
    random.nextBytes(iv);
    return iv;
  }

  // Block size used while no cipher has been created yet.
  protected abstract int defaultBlockSize();

  @Override
  protected final int engineGetBlockSize() {
    return (cipher != null) ? cipher.getBlockSize() : defaultBlockSize();
  }

  @Override
  public AlgorithmParameters engineGetParameters() {
    // Wraps the current IV in "IV" AlgorithmParameters. Returns null when there is no IV, or when
    // the lookup, the init or the IV read throws one of the caught exceptions.
    try {
      final byte[] iv = engineGetIV();

      if (iv != null) {
        final AlgorithmParameters params =
            AlgorithmParameters.getInstance("IV", ProviderResolver.resolve(provider, providers));

        params.init(new IvParameterSpec(iv));

        return params;
      }
    } catch (final NoSuchAlgorithmException ignored) {
    } catch (final InvalidParameterSpecException ignored) {
    } catch (final IllegalStateException ignored) {
    }
    return null;
  }

  @Override
  public void engineInit(final int opmode, final Key key, final AlgorithmParameters params,
      final java.security.SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {
    try {
      // Only an IvParameterSpec can be taken from the parameters here. Null params pass a null
      // spec on, which allows a generated IV when opMode is 1.
      engineInit(opmode, key, null == params ? null : params
          .getParameterSpec(IvParameterSpec.class), random);
    } catch (final InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
    }
  }

  @Override
  public void engineSetMode(final String mode) throws NoSuchAlgorithmException {
    // The raw string is stored first because validateMode reads the field rather than the
    // argument.
    this.mode = mode;

    // "CFB-8" splits on the dash into "CFB" and "8", while "CFB8" is cut after three characters.
    // "GCM" and "CBC_CS3" skip parsing and go to validateMode.
    if ((mode.length() > 3) && (mode.indexOf("_CS") < 0)) {
      // modes with args
      final String[] split = mode.split("-");
      String modeName;
      String modeParam;

      if (split.length > 1) {
        modeName = split[0];
        modeParam = split[1];
      } else {
        modeName = mode.substring(0, 3);
        modeParam = mode.substring(3);
      }

      this.mode = buildMode(modeParam, modeName);
    } else {
      // validate modes without args
      validateMode();
    }
  }

  @Override
  public void engineSetPadding(final String padding) throws NoSuchPaddingException {
    String engPadding;

    // Matching is case-insensitive. Any name starting with "nopad", such as "NoPadding", maps to
    // NoPad.
    if (padding.toLowerCase().startsWith("nopad")) {
      engPadding = "NoPad";
    } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
      engPadding = PKCS5_PADDING;
    } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
      engPadding = "ISO10126Pad";
    } else {
      throw new NoSuchPaddingException("Invalid padding.");
    }

    // Stored before the cipher is created because getCipherName reads this field.
    this.padding = engPadding;

    try {
      if (module != null) {
        this.cipher = module.newSymmetricCipher(getCipherName());
      } else {
        // The factory reports the module it chose through this one-element array, and later
        // createParams calls use that module.
        final CryptoModule[] mod = new CryptoModule[1];
        cipher =
            KeyAgreementFactory.createSymmetricCipher(getCipherName(), provider, providers, mod);
        module = mod[0];
      }
    } catch (final com.rsa.crypto.NoSuchAlgorithmException nsae) {
      // A mode and padding combination the module does not know is reported as a padding error.
      throw new NoSuchPaddingException(nsae.getMessage());
    }
  }

  @Override
  protected void engineUpdateAAD(final byte[] src, final int offset, final int len) {
    // Needs the cipher created by engineSetPadding; before that, cipher is null.
    cipher.updateAAD(src, offset, len);
  }

  public static final class DesCipher extends AesCiphers {

    public DesCipher(final FipsContextState fcs, final List<ProviderMode> providerIndices) {
      // Passes no module, so this cipher is always created through the factory.
      super("DES", fcs, providerIndices, null);
    }

    @Override
    public int defaultBlockSize() {
      return BLOCK_BYTES;
    }
  }

  public static final class DesEdeCipher extends AesCiphers {

    public DesEdeCipher(final FipsContextState fcs, final List<ProviderMode> providerIndices) {
      super("DESede", fcs, providerIndices, null);
    }

    @Override
    public int defaultBlockSize() {
      return BLOCK_BYTES;
    }
  }

  public static final class DesXCipher extends AesCiphers {

    public DesXCipher(final FipsContextState fcs, final List<ProviderMode> providerIndices) {
      super("DESX", fcs, providerIndices, null);
    }

    @Override
    public int defaultBlockSize() {
      return BLOCK_BYTES;
    }
  }

  public static final class AesCipher extends AesCiphers {

    public AesCipher(final FipsContextState fcs, final List<ProviderMode> providerIndices,
        final CryptoModule module) {
      // The only subclass that can be given a module directly.
      super("AES", fcs, providerIndices, module);
    }

    @Override
    public int defaultBlockSize() {
      return AES_BLOCK_BYTES;
    }
  }
}
