/*
 * Shared CMS helpers: content-type OID constants, provider configuration, selection of a decoder
 * by content type, and stream copy and drain routines. createDecoder hands the content and decoder
 * streams unchanged to the decoder class chosen for the type. drainStream and copyStream read in
 * 4096-byte chunks and wipe the buffer between reads.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Decoder;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.provider.ProviderConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

public class CmsUtils {

  /**
   * Attribute identifiers kept as dotted strings, unlike the content-type constants below, which
   * are ObjectIdentifier values built from ContentType.
   */
  public static final String CONTENT_TYPE_OID = "1.2.840.113549.1.9.3";

  public static final String MESSAGE_DIGEST_OID = "1.2.840.113549.1.9.4";

  public static final String SIGNING_TIME_OID = "1.2.840.113549.1.9.5";

  public static final String COUNTER_SIGNATURE_OID = "1.2.840.113549.1.9.6";

  public static final ObjectIdentifier CONTENT_INFO_ID =
      new ObjectIdentifier(ContentType.CONTENT_INFO.getIdentifier());

  public static final ObjectIdentifier DATA_ID =
      new ObjectIdentifier(ContentType.DATA.getIdentifier());

  public static final ObjectIdentifier SIGNED_DATA_ID =
      new ObjectIdentifier(ContentType.SIGNED_DATA.getIdentifier());

  public static final ObjectIdentifier ENVELOPED_DATA_ID =
      new ObjectIdentifier(ContentType.ENVELOPED_DATA.getIdentifier());

  public static final ObjectIdentifier DIGESTED_DATA_ID =
      new ObjectIdentifier(ContentType.DIGESTED_DATA.getIdentifier());

  public static final ObjectIdentifier ENCRYPTED_DATA_ID =
      new ObjectIdentifier(ContentType.ENCRYPTED_DATA.getIdentifier());

  public static final ObjectIdentifier AUTHENTICATED_DATA_ID =
      new ObjectIdentifier(ContentType.AUTHENTICATED_DATA.getIdentifier());

  public static ProviderConfig createContext(FIPS140Context fips) {
    ProviderConfig config =
        ProviderConfigFactory.forContext(fips);
    // The role check runs before the config is returned, so if it throws the caller gets no
    // config.
    config.checkUserRole();
    return config;
  }

  public static Decoder createDecoder(
      InputStream contentStream,
      ContentType contentType,
      InputStream decoderStream,
      ProviderConfig config) throws IOException {

    // Types are compared by identity; each branch passes both streams and the config straight to
    // the chosen decoder.
    if (contentType == ContentType.CONTENT_INFO) {
      return new ContentDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.SIGNED_DATA) {
      return new SignedDataDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.ENVELOPED_DATA) {
      return new EnvelopedDataStreamDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.DIGESTED_DATA) {
      return new DigestedDataDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.ENCRYPTED_DATA) {
      return new EncryptedDataStreamDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.AUTHENTICATED_DATA) {
      return new AuthenticatedDataDecoder2(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.TIMESTAMP_INFO) {
      return new TimestampInfoDecoder(contentStream, decoderStream, config);
    }

    if (contentType == ContentType.AUTH_ENVELOPED_DATA) {
      return new AuthEnvelopedDataReader(contentStream, decoderStream, config);
    }

    // Plain data has no structure to decode, so it is refused with a message pointing to the
    // content stream.
    if (contentType == ContentType.DATA) {
      throw new CMSException("No decoder required for ContentType.DATA. "
          + "Data content can be read directly from the content stream.");
    }

    // Every other type, including null, is rejected.
    throw new CMSException("Unsupported content type: " + contentType);
  }

  public static SecureRandom selectRandom(
      SecureRandom sRandom, ProviderConfig config) {
    // The caller's random is used when given; otherwise a new one is made from the config.
    return sRandom != null ? sRandom : ServiceFactories.newSecureRandom(config);
  }

  static void drainStream(InputStream in) throws IOException {
    // Reads to end of stream and discards the bytes, zeroing the buffer after each read so
    // discarded content does not stay in it; the stream is not closed.
    byte[] buf = new byte[4096];
    while (in.read(buf) != -1) {
      Arrays.fill(buf, (byte)0);
    }
  }

  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    int read;
    while ((read = in.read(buf)) != -1) {
      out.write(buf, 0, read);
      // The buffer is passed to KeyWiper.SecretWiper.clear after each write and before the next
      // read reuses it.
      KeyWiper.SecretWiper.clear(buf);
    }
  }

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Collects the whole stream in memory; the input is read to the end but not closed.
    copyStream(in, bos);
    return bos.toByteArray();
  }
}
