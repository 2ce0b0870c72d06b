/*
 * Passes bytes from an underlying stream to the reader while feeding them to one or more message
 * digests keyed by algorithm name. Digest values are computed only on close and then looked up
 * with getDigest. A caller must therefore read all the content and close the stream before asking
 * for a digest.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestInputStream extends OpenStateInputStream {
	private final Map<String, DigestEngine> digests =
	    new HashMap<String, DigestEngine>();
	private final Map<String, byte[]> results = new HashMap<String, byte[]>();
	private final InputStream input;
	private boolean open = true;
	private final Closeable owner;
	private final boolean lenient;

	public DigestInputStream(InputStream input,
			String digestAlgorithm, Closeable owner, FipsContextState fips)
			throws CMSException {
		this.input = input;
		this.owner = owner;
		// Set before initDigests, which reads it to decide whether an unavailable algorithm is an
		// error.
		lenient = false;
		List<String> digestAlgorithms = new ArrayList<String>();
		digestAlgorithms.add(digestAlgorithm);
		initDigests(digestAlgorithms, fips);
	}

	public DigestInputStream(InputStream input,
			List<String> digestAlgorithms, Closeable owner, FipsContextState fips)
			throws CMSException {
		this.input = input;
		this.owner = owner;
		// With a list of algorithms, unavailable ones are skipped, so getDigest returns null for
		// them.
		lenient = true;
		initDigests(digestAlgorithms, fips);
	}
	
	private void initDigests(List<String> digestAlgorithms, FipsContextState fips)
			throws CMSException {
		for (String digestAlgorithm: digestAlgorithms) {
            try {
                DigestEngine de = ServiceFactories
                        .newMessageDigest(digestAlgorithm, fips,
                                ProviderServices.allServices);
			    digests.put(digestAlgorithm, de);
            } catch (NoSuchAlgorithmException e) {
                if (!lenient) {
                    throw new CMSException("Unsupported digest algorithm: "
                            + e.getMessage());
                }
            } catch (SecurityException e) {
                if (!lenient) {
                    throw new CMSException("Unsupported digest algorithm: "
                            + e.getMessage());
                }
            }
		}
	}
	
	@Override
	public boolean isOpen() {
		return open;
	}
	
	/**
	 * Returns null before close, and for any algorithm that was not set up.
	 */
	public byte[] getDigest(String name) {
		return results.get(name);
	}

	@Override
	public void close() throws IOException {
		if (open) {
			open = false;
			try {
				// The input is closed before the digests are finalised, so if that close throws no
				// results are stored; the finally block still closes the owner and ignores any
				// failure there.
				input.close();
				for (String name : digests.keySet()) {
					DigestEngine de = digests.get(name);
					byte[] digest = de.engineDigest();
					results.put(name, digest);
				}
			} finally {
				if (owner != null) {
					try {
						owner.close();
					} catch (IOException e) {				
					}
				}
			}
		}
	}

	@Override
	public int read() throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		int val = input.read();
		if (val == -1) {
			return -1;
		}
		Collection<DigestEngine> values = digests.values();
		for (DigestEngine de : values) {
			de.engineUpdate((byte) val);
		}
		return val;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		int val = input.read(b, off, len);
		if (val == -1) {
			return -1;
		}
		Collection<DigestEngine> values = digests.values();
		for (DigestEngine de : values) {
			// Only the bytes actually read, val rather than len, are digested.
			de.engineUpdate(b, off, val);
		}
		return val;
	}
}
