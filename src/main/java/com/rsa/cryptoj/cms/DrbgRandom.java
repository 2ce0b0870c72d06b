/*
 * Describes a random-number generator algorithm. It parses a name made of a mechanism, optional
 * numeric parameters and an optional digest into a security strength, digest,
 * prediction-resistance setting and personalization or additional-input bytes. It then hands these
 * to the module as AlgInputParams or int arrays. Instances come from create, or from getDefault,
 * which lazily builds one shared instance from FipsConfig's default algorithm. The constructor
 * applies the numeric parameters through instantiateWithOther before calling setDigest, so the
 * digest is checked against any strength already set. A later instantiate call overwrites the
 * strength and prediction resistance and stores additional input.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;

import java.util.HashMap;
import java.util.Map;

public final class DrbgRandom extends AbstractAlgorithm {
   /**
    * Used only to make a fresh AlgInputParams each time one of the parameter getters is called.
    */
   private final CryptoModule module;
   /**
    * -1 means no strength chosen yet; getName, isInstantiated and getPersonalizationParams all
    * test for it.
    */
   private int securityStrength = -1;
   private String digest;
   private byte[] personalization;
   private byte[] additionalInput;
   /**
    * Kept in 0 to 2 by setPredictionResistance, and left at 0 unless instantiate runs.
    */
   private int predictionResistance;
   private static final int PARAM_COUNT_WITH_RESISTANCE = 3;
   private static final int PARAM_COUNT_WITHOUT_RESISTANCE = 2;
   private static final String WRONG_PARAM_COUNT = "Wrong number of parameters: expected at least ";
   private static final String INVALID_PERSONALIZATION = "Invalid personalization string.";
   private static final String DIGEST_NOT_VALID = "Digest algorithm not valid with instantiation parameters";
   /**
    * Shared instance built on the first getDefault call and returned by every later call.
    */
   private static DrbgRandom defaultRandom;
   private static Map defaultRandomNames = createDefaultRandomNames();

   private DrbgRandom(CryptoModule module, String[] parts, String name, AlgInputParams params) throws JSAFE_InvalidParameterException {
      super(parts, name, params);
      this.module = module;

      int[] values;
      try {
         // parts[0] carries the mechanism with any numeric parameters, and parts[1], when present,
         // carries the digest.
         values = AlgNameParser.parseParams(parts[0]);
      } catch (JSAFE_InvalidParameterException e) {
         // A malformed numeric list is reported as an unknown algorithm rather than a bad
         // parameter.
         throw new NoSuchAlgorithmException("");
      }

      // X931Random names may carry numbers, but those are never applied as DRBG parameters.
      if (values.length > 0 && !parts[0].startsWith("X931Random")) {
         this.instantiateWithOther(values, (byte[][])null);
      }

      // A second part names a digest, which only HMACDRBG and HASHDRBG accept; CTRDRBG and others
      // are refused here.
      if (parts.length == 2) {
         if (!this.isDrbgMechanism()) {
            throw new NoSuchAlgorithmException("");
         }

         this.setDigest(AlgorithmNames.keepValue(parts[1]));
         // With no numeric parameters the strength is set after setDigest, so the digest check at
         // that point sees -1 and always passes.
         if (values.length == 0) {
            this.securityStrength = this.defaultStrength(parts[1]);
         }
      }

   }

   private int defaultStrength(String digestName) {
      // SHA1 gives 128, SHA224 or SHA512-224 gives 192, and any other digest, such as SHA256,
      // gives 256.
      return digestName.equals("SHA1") ? 128 : (!digestName.equals("SHA224") && !digestName.equals("SHA512-224") ? 256 : 192);
   }

   public static DrbgRandom create(CryptoModule module, String algorithm) throws JSAFE_InvalidParameterException {
      String[] parts = AlgNameParser.parse(algorithm);
      AlgInputParams params = module.newAlgInputParams();
      String name = AlgorithmNames.toPrngName(parts[0]);
      return new DrbgRandom(module, parts, name, params);
   }

   /**
    * The state argument only matters on the first call; later calls return the cached instance,
    * whatever state they pass.
    */
   public static synchronized DrbgRandom getDefault(FipsContextState state) {
      if (defaultRandom == null) {
         CryptoModule module = ModuleFactory.getDefaultModule(state);
         // The configured default name, such as HMACDRBG/256/SHA256, is mapped to the parseable
         // form that the constructor expects.
         String[] parts = AlgNameParser.parse((String)defaultRandomNames.get(FipsConfig.getDefaultRandomAlgorithm()));

         try {
            defaultRandom = new DrbgRandom(module, parts, FipsConfig.getDefaultRandomAlgorithm(), module.newAlgInputParams());
         } catch (JSAFE_InvalidParameterException e) {
            throw new SecurityException("could not create default random.");
         }
      }

      return defaultRandom;
   }

   // Rounds the requested strength up to a supported level; CTRDRBG starts at 128.
   private void setSecurityStrength(int requested) throws JSAFE_InvalidParameterException {
      if (requested <= 0) {
         throw new JSAFE_InvalidParameterException("Requested Security Strength must be a positive value.");
      } else {
         int strength = 112;
         // For example, a request of 100 becomes 112 for HMACDRBG but 128 for CTRDRBG, 150 becomes
         // 192, 200 becomes 256, and 257 or more is rejected.
         if (requested > 112 || AlgMatcher.matches(this.names[0], "CTRDRBG")) {
            strength = 128;
            if (requested > 128) {
               strength = 192;
               if (requested > 192) {
                  strength = 256;
                  if (requested > 256) {
                     throw new JSAFE_InvalidParameterException("Strength not supported.");
                  }
               }
            }
         }

         this.securityStrength = strength;
      }
   }

   private void parsePersonalization(int[] values, int offset) throws JSAFE_InvalidParameterException {
      // values[offset] is the byte count and must be followed by exactly that many values; for
      // {128, 2, 10, 20} with offset 1 the personalization is {10, 20}.
      if (values.length - offset - 1 != values[offset]) {
         throw new JSAFE_InvalidParameterException("Invalid personalization string.");
      } else {
         this.personalization = new byte[values[offset]];

         for(int index = 0; index < values[offset]; ++index) {
            // Each int is narrowed to a byte, so 200 is stored as -56.
            this.personalization[index] = (byte)values[index + offset + 1];
         }

      }
   }

   /**
    * Only the three DRBG mechanisms take parameters; for any other mechanism, a null or empty
    * array is accepted and ignored.
    */
   private void applyParams(int[] values, byte[][] otherParams, boolean withResistance) throws JSAFE_InvalidParameterException {
      if (!AlgMatcher.matches(this.names[0], "HMACDRBG") && !AlgMatcher.matches(this.names[0], "HASHDRBG") && !AlgMatcher.matches(this.names[0], "CTRDRBG")) {
         if (values != null && values.length != 0) {
            throw new JSAFE_InvalidParameterException("Unexpected parameters.");
         }
      } else {
         int count = values.length;
         if (withResistance) {
            // The count checks guarantee that values[offset] exists: with resistance, slot 0 holds
            // the strength, slot 1 the resistance and slot 2 the length; without it, slot 0 holds
            // the strength and slot 1 the length.
            if (count < 3) {
               throw new JSAFE_InvalidParameterException("Wrong number of parameters: expected at least 3.");
            }
         } else if (count < 2) {
            throw new JSAFE_InvalidParameterException("Wrong number of parameters: expected at least 3.");
         }

         this.setSecurityStrength(values[0]);
         int offset = 1;
         if (withResistance) {
            this.setPredictionResistance(values[1]);
            offset = 2;
         }

         if (withResistance) {
            this.parseAdditionalInput(values, offset);
         } else {
            this.parsePersonalization(values, offset);
         }

         // This check runs after the fields are set, so a rejected call still leaves the new
         // strength and bytes in place.
         if (otherParams != null) {
            throw new JSAFE_InvalidParameterException("otherParams is not currently supported");
         }
      }
   }

   private void setPredictionResistance(int resistance) throws JSAFE_InvalidParameterException {
      if (resistance >= 0 && resistance <= 2) {
         this.predictionResistance = resistance;
      } else {
         throw new JSAFE_InvalidParameterException("Invalid prediction resistance request.");
      }
   }

   private void setDigest(String digestName) throws JSAFE_InvalidParameterException {
      if (digestName.startsWith("SHA")) {
         // SHA1 caps the strength at 128, and SHA224 or SHA512-224 cap it at 192; a strength of -1
         // passes either check.
         if (digestName.equals("SHA1") && this.securityStrength > 128) {
            throw new JSAFE_InvalidParameterException(DIGEST_NOT_VALID);
         } else if ((digestName.equals("SHA224") || digestName.equals("SHA512-224")) && this.securityStrength > 192) {
            throw new JSAFE_InvalidParameterException(DIGEST_NOT_VALID);
         } else {
            this.digest = digestName;
         }
      } else {
         throw new JSAFE_InvalidParameterException("Invalid digest transformation.");
      }
   }

   private void parseAdditionalInput(int[] values, int offset) throws JSAFE_InvalidParameterException {
      int index;
      // A negative length is reported with its value before the length match is tested.
      if (values[offset] < 0) {
         index = values[offset];
         throw new JSAFE_InvalidParameterException("Negative additional input string: " + index);
      } else if (values.length - offset - 1 != values[offset]) {
         throw new JSAFE_InvalidParameterException("Invalid additional input string.");
      } else {
         this.additionalInput = new byte[values[offset]];

         for(index = 0; index < values[offset]; ++index) {
            this.additionalInput[index] = (byte)values[index + offset + 1];
         }

      }
   }

   private boolean isDrbgMechanism() {
      String mechanism = this.getMechanism();
      // Compares the mechanism prefix of names[0] exactly, so a CTRDRBG name returns false.
      return mechanism.equals("HMACDRBG") || mechanism.equals("HASHDRBG");
   }

   /**
    * Keys are the default algorithm names that FipsConfig can report; values are the forms that
    * AlgNameParser.parse reads in getDefault.
    */
   private static Map createDefaultRandomNames() {
      Map names = new HashMap();
      names.put("HMACDRBG/128/SHA1", "HMACDRBG-128-0/SHA1");
      names.put("HMACDRBG/192/SHA224", "HMACDRBG-192-0/SHA224");
      names.put("HMACDRBG/256/SHA256", "HMACDRBG-256-0/SHA256");
      names.put("HASHDRBG/128/SHA1", "HASHDRBG-128-0/SHA1");
      names.put("HASHDRBG/192/SHA224", "HASHDRBG-192-0/SHA224");
      names.put("HASHDRBG/256/SHA256", "HASHDRBG-256-0/SHA256");
      names.put("CTRDRBG/128", "CTRDRBG-128-0");
      names.put("CTRDRBG/192", "CTRDRBG-192-0");
      names.put("CTRDRBG/256", "CTRDRBG-256-0");
      names.put("FIPS186Random", "FIPS186Random");
      return names;
   }

   @Override
   public String getName() {
      // For example, HMACDRBG with strength 256 and digest SHA256 gives HMACDRBG/256/SHA256; with
      // strength -1 only the base name is returned.
      return this.securityStrength == -1 ? this.algorithmName : this.algorithmName + "/" + this.getSecurityStrength() + (this.digest == null ? "" : "/" + this.digest);
   }

   public void instantiate(int[] values) throws JSAFE_InvalidParameterException {
      this.applyParams(values, (byte[][])null, true);
   }

   public void instantiateWithOther(int[] values, byte[][] otherParams) throws JSAFE_InvalidParameterException {
      this.applyParams(values, otherParams, false);
   }

   @Override
   public byte[] getEncoded() {
      return new byte[0];
   }

   public boolean isInstantiated() {
      // Only the personalization path, the constructor or instantiateWithOther, sets
      // personalization; instantiate alone leaves this false.
      return this.personalization != null && this.securityStrength != -1;
   }

   public String getMechanism() {
      return AlgNameParser.split(this.names[0], "-")[0];
   }

   public String getDigestName() {
      return this.digest;
   }

   public int getSecurityStrength() {
      return this.securityStrength;
   }

   /**
    * Bundles the values set by instantiate; additionalInput may be null if only the
    * personalization path ran.
    */
   public AlgInputParams getInstantiationParams() {
      AlgInputParams params = this.module.newAlgInputParams();
      params.set("securityStrength", this.securityStrength);
      params.set("predictionResistance", this.predictionResistance);
      params.set("additionalInput", this.additionalInput);
      return params;
   }

   public int[] getStrengthAndResistance() {
      return new int[]{this.securityStrength, this.predictionResistance};
   }

   public AlgInputParams getPersonalizationParams() {
      AlgInputParams params = this.module.newAlgInputParams();
      params.set("personalizationString", ByteConverter.convert(this.personalization));
      // Strength is left out while it is still the -1 sentinel.
      if (this.getSecurityStrength() > 0) {
         params.set("securityStrength", this.getSecurityStrength());
      }

      return params;
   }

   public int[] getPersonalizationState() {
      // FIPS186 generators have no personalization state, so they return an empty array.
      if (this.names[0].startsWith("FIPS186")) {
         return new int[0];
      } else {
         // Layout is strength, byte count, then each byte as an unsigned value 0 to 255; for
         // example, strength 128 with bytes {10, -1} gives {128, 2, 10, 255}.
         int[] state = new int[2 + (this.personalization == null ? 0 : this.personalization.length)];
         state[0] = this.securityStrength;
         state[1] = this.personalization == null ? 0 : this.personalization.length;
         if (this.personalization != null) {
            int position = 2;

            for(int index = 0; index < this.personalization.length; ++index) {
               state[position++] = this.personalization[index] + (this.personalization[index] < 0 ? 256 : 0);
            }
         }

         return state;
      }
   }
}
