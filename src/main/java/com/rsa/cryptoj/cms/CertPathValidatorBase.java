/*
 * Provides shared state and key-building helpers for certificate path validators. A subclass
 * implements validate and can call withInheritedParams and decodeEcPublicKey. Both helpers get a
 * DSA or EC key factory from ServiceFactories, using the stored context and certificate list. The
 * depth, validityDate and label fields are declared here for subclasses to set and read.
 * EcPointDecoder splits an uncompressed EC point into its two coordinates.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;

abstract class CertPathValidatorBase {
  static final String NAME_CHAINING_FAILED = "Name chaining failed";

  static final String SUITE_B_FAILED = "SuiteB compliance checks failed.";

  static final String INHERITED_PARAMS_ERROR =
      "Error constructing public key with inherited parameters";

  /**
   * Passed with certificates to ServiceFactories.newKeyFactory by both key helpers.
   */
  final FipsContextState context;

  final List<DeviceType> certificates;

  int depth;

  Date validityDate;

  String label;

  CertPathValidatorBase(FipsContextState contextState, List<DeviceType> certList) {
    context = contextState;
    certificates = certList;
  }

  /**
   * A key is rebuilt only when both keys are DSA keys and issuerKey carries no DSA parameters. The
   * new key takes issuerKey's Y and userKey's P, Q and G. In every other case issuerKey is
   * returned as given.
   */
  protected final PublicKey withInheritedParams(PublicKey issuerKey, PublicKey userKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    if ((userKey instanceof DSAPublicKey) && (issuerKey instanceof DSAPublicKey)) {
      DSAParameterSpec userParams = null;
      DSAPublicKey userDsa = (DSAPublicKey) issuerKey;
      // An ArrayIndexOutOfBoundsException from getParams is treated like missing parameters,
      // leaving userParams null.
      try {
        userParams = (DSAParameterSpec) userDsa.getParams();
      } catch (ArrayIndexOutOfBoundsException ae) {
        // no action
      }

      if (userParams == null) {
        DSAParameterSpec issuerParams = (DSAParameterSpec) ((DSAPublicKey) userKey).getParams();
        return ServiceFactories.newKeyFactory("DSA", context, certificates, null)
            .engineGeneratePublic(new DSAPublicKeySpec(
                userDsa.getY(), issuerParams.getP(),
                issuerParams.getQ(), issuerParams.getG()));
      }
    }
    return issuerKey;
  }

  /**
   * params only supplies the curve: its ECParameterSpec is paired with the point decoded from
   * uncompressedPoint. A params key that is not an ECPublicKey is rejected before any decoding.
   */
  protected final PublicKey decodeEcPublicKey(byte[] uncompressedPoint, PublicKey params)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {

    if (!(params instanceof ECPublicKey)) {
      throw new InvalidKeyException("Unknown public key.");
    }

    EcPointDecoder pointCoords = new EcPointDecoder(uncompressedPoint);
    ECPublicKeySpec pubKeySpec =
        new ECPublicKeySpec(new ECPoint(pointCoords.getXCoord(), pointCoords.getYCoord()),
            ((ECPublicKey) params).getParams());
    return ServiceFactories.newKeyFactory("EC", context, certificates, null)
        .engineGeneratePublic(pubKeySpec);
  }

  protected abstract CertPathValidatorResult validate(
      CertPath candidate, CertPathParameters params)
      throws InvalidAlgorithmParameterException, CertPathValidatorException;

  class EcPointDecoder {
    private static final byte UNCOMPRESSED_TAG = 0x04;

    private final BigInteger xCoord;

    private final BigInteger yCoord;

    EcPointDecoder(byte[] data) {
      // Only the uncompressed form is accepted: tag 0x04 followed by X and Y of equal length, so
      // the total length is odd. For example, 65 bytes holds two 32-byte coordinates.
      if ((data[0] != UNCOMPRESSED_TAG) || ((data.length % 2) != 1)) {
        throw new SecurityException("Invalid EC key: "
            + "Unsupported point encoding. "
            + "Only supports uncompressed ordinates.");
      }
      // Integer division drops the tag byte: 65 / 2 = 32, so X is bytes 1..32 and Y is bytes
      // 33..64.
      byte[] xPortion = new byte[data.length / 2];
      byte[] yPortion = new byte[data.length / 2];
      System.arraycopy(data, 1, xPortion, 0, xPortion.length);
      System.arraycopy(data, 1 + xPortion.length, yPortion, 0, yPortion.length);

      // Signum 1 reads each coordinate as unsigned big-endian, so a leading byte of 0x80 or more
      // does not make it negative.
      xCoord = new BigInteger(1, xPortion);
      yCoord = new BigInteger(1, yPortion);

    }

    BigInteger getXCoord() {
      return xCoord;
    }

    BigInteger getYCoord() {
      return yCoord;
    }
  }
}
