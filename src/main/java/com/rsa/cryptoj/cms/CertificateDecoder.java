/*
 * Decodes DER certificates from byte buffers through one shared LRU cache of 500 entries, keyed on
 * the context and the encoded bytes, so repeated encodings return the same DecodedCertificate
 * object.
 */
package com.rsa.cryptoj.cms;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.List;

public class CertificateDecoder {

    private static final int MAX_CACHED_SIZE = 5*1024*1024;
    private static final LruCache CACHE = new LruCache(500);

    public static DecodedCertificate decode(FipsContextState context,
                                     List<DeviceType> providers,
                                     ByteBuffer bb) throws CertificateException {
        // Copies the remaining bytes for the cache key; mark and reset return the buffer to its
        // starting position for the decoder.
        byte[] encoded = new byte[bb.remaining()];
        ((Buffer) bb).mark();
        bb.get(encoded);
        ((Buffer) bb).reset();
        EncodedKey key = new EncodedKey(context, encoded);
        // Lookup and insert share one lock, so concurrent calls for the same bytes don't both
        // decode and insert. Encodings of 5 MiB or more are decoded but not cached.
        synchronized (CACHE) {
            DecodedCertificate cert = (DecodedCertificate) CACHE.get(key);
            if (cert == null) {
                cert = new DecodedCertificate(context, providers, bb, encoded);
                if (encoded.length < MAX_CACHED_SIZE) {
                    CACHE.put(key, cert);
                }
            }
            return cert;
        }
    }

    public static DecodedCertificate decode(ByteBuffer bb) throws CertificateException {
        return decode(ContextFactory.getCurrent(), ProviderServices
                .ALL_SERVICES, bb);
    }
}
