/*
 * Passes written content to an output stream while updating one or more message digests keyed by
 * algorithm name. After close, getDigest returns each digest as the raw value or wrapped in a
 * DigestInfo encoding for signing. Each digest is computed once and then cached.
 */
package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestingContentStream extends OpenStateOutputStream {
	private final Map<String, DigestEngine> digests = 
	    new HashMap<String, DigestEngine>();
	private final Map<String, byte[]> results = new HashMap<String, byte[]>();
	private boolean open = true;
	private final OutputStream output;
	private final Closeable owner;
	
	public DigestingContentStream(OutputStream output, String digestAlgorithm,
			Closeable owner, FipsContextState fips) {
		this.output = output;
		this.owner = owner;
		List<String> digestAlgorithms = new ArrayList<String>();
		digestAlgorithms.add(digestAlgorithm);
		initDigests(digestAlgorithms, fips);
	}
	
	public DigestingContentStream(OutputStream output,
			List<String> digestAlgorithms, Closeable owner,
			FipsContextState fips) {
		this.output = output;
		this.owner = owner;
		initDigests(digestAlgorithms, fips);
	}
	
	private void initDigests(List<String> digestAlgorithms,
			FipsContextState fips) {
		for (String digestAlgorithm: digestAlgorithms) {
			try {
                DigestEngine de = ServiceFactories
                        .newMessageDigest(digestAlgorithm, fips,
                                ProviderServices.allServices);
			    digests.put(digestAlgorithm, de);
            } catch (NoSuchAlgorithmException e) {
                // Unlike the input-side digester, every requested algorithm must be available; a
                // single missing algorithm fails construction.
                throw new IllegalArgumentException("Digest algorithm " +
                        digestAlgorithm + "is not a valid algorithm");
            }
		}		
	}
	
	public byte[] getDigest(String name, boolean asSignatureInput) {
		// Digests are available only after close, and writes are refused after close, so no
		// written byte can be left out of them.
		if (open) {
			throw new RuntimeException("Stream is still open");
		}
		byte[] result = results.get(name);
		// Computed on first request and cached, so later calls for the same name return the same
		// value without finalising the engine again.
		if (result == null) {
			DigestEngine de = digests.get(name);
			result = de.engineDigest();
			results.put(name, result);
		}
		if (asSignatureInput) {
			DigestEngine de = digests.get(name);
			// The engine supplies both the DigestInfo length and the encoding around the raw
			// digest.
			byte[] buff = new byte[de.getDigestInfoLength()];
			de.encodeDigestInfo(result, 0, buff, 0);
			return buff;
		} else {
			return result;
		}
	}
	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		if (open) {
			// open is cleared before output.close, so a failed close still leaves the stream
			// unwritable. Errors from the owner close are reported unless output close failed first.
			open = false;
			boolean outputClosed = false;
			try {
				output.close();
				outputClosed = true;
			} finally {
				if (owner != null) {
					try {
						owner.close();
					} catch (IOException e) {
						if (outputClosed) {
							throw e;
						}
					}
				}
			}
		}
	}

	@Override
	public void write(int arg0) throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		Collection<DigestEngine> values = digests.values();
		for (DigestEngine de : values) {
			de.engineUpdate((byte) arg0);
		}
		output.write(arg0);
	}

	@Override
	public void write(byte[] arg0, int arg1, int arg2) throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		// Each digest sees the same bytes, in the same order, that are then forwarded to the
		// output.
		Collection<DigestEngine> values = digests.values();
		for (DigestEngine de : values) {
			de.engineUpdate(arg0, arg1, arg2);
		}
		output.write(arg0, arg1, arg2);
	}
}
