/*
 * Parses DER CRLs into X509CrlImpl objects and shares them through a process-wide cache keyed by
 * context and encoding. Equal bytes parsed under the same context can therefore return the same
 * instance.
 */
package com.rsa.cryptoj.cms;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.util.List;

public class CrlParser {

  /**
   * 5242880 is 5 × 1024 × 1024. Encodings of this size or larger are parsed but never cached.
   */
  private static final int MAX_CACHED_SIZE = 5242880;

  private static final LruCache CACHE = new LruCache(500);

  public static X509CrlImpl parse(
      FipsContextState context, List<DeviceType> certificates, ByteBuffer crlBytes)
      throws CRLException {

    // The cache key is the context plus the full encoding. crlBytes is reset to its starting
    // position so the constructor reads it again.
    byte[] crlData = new byte[crlBytes.remaining()];
    ((Buffer) crlBytes).mark();
    crlBytes.get(crlData);
    ((Buffer) crlBytes).reset();
    EncodedKey cacheKey = new EncodedKey(context, crlData);

    // Lookup, parse and insert all happen under one lock on CACHE, so two threads parsing the same
    // bytes cannot both insert.
    synchronized (CACHE) {
      X509CrlImpl crl = (X509CrlImpl) CACHE.get(cacheKey);
      if (crl == null) {
        crl = new X509CrlImpl(context, certificates, crlBytes, crlData);
        if (crlData.length < MAX_CACHED_SIZE) {
          CACHE.put(cacheKey, crl);
        }
      }

      return crl;
    }
    
  }

  /**
   * Uses the current context and allServices as the certificate list.
   */
  public static X509CrlImpl parse(ByteBuffer crlBytes) throws CRLException {
    return parse(ContextFactory.getCurrent(), ProviderServices.allServices, crlBytes);
  }

}
