package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads x.509 CRLs over HTTP. Returns null if a CRL cannot be
 * downloaded.
 */
final class CrlFetcher {
	/**
	 * The size only sets the read chunk length; it does not limit the CRL size.
	 */
	private static final int READ_BUFFER_SIZE = 1000;
	private static final DebugLog debugLog = new DebugLog();

	/**
	 * Tries to download a CRL. Returns null if it cannot be downloaded.
	 * 
	 * @param uri
	 *            the location of the CRL
	 * @param proxyAddress
	 *            the HTTP proxy to use, or null for a direct connection
	 * @return the CRL bytes, or null
	 */
	static byte[] download(URI uri, URI proxyAddress) {

		if (DebugLog.isDebugEnabled()) {
			debugLog.log("Trying to download CRL from " + uri);
		}

		// Stays null when the download throws, which is how callers learn of failure.
		byte[] crlBytes = null;
		try {
			crlBytes = downloadBytes(uri, proxyAddress);
			if (DebugLog.isDebugEnabled()) {
				debugLog.log("CRL downloaded from " + uri);
			}
		} catch (IOException e) {
			if (DebugLog.isDebugEnabled()) {
				debugLog.log("Downloading CRL from " + uri + " failed: " +
						e.getMessage());
			}

		}

		return crlBytes;
	}

	/**
	 * Downloads a resource from an HTTP URI.
	 * 
	 * @param uri
	 *            The URI to download
	 * @param proxyAddress
	 *            the HTTP proxy to use, or null for a direct connection
	 * @return Byte array containing the contents downloaded
	 */
	private static byte[] downloadBytes(URI uri, URI proxyAddress)
			throws IOException {
		InputStream is = null;
		try {
			URL url = uri.toURL();
			URLConnection connection;
			if (proxyAddress == null) {
				connection = url.openConnection();
			} else {
				InetSocketAddress sockAddr = new InetSocketAddress(proxyAddress
						.getHost(), proxyAddress.getPort());
				Proxy proxy = new Proxy(Proxy.Type.HTTP, sockAddr);
				connection = url.openConnection(proxy);

			}
			// Only HTTP or HTTPS URIs work; other schemes make this cast throw ClassCastException,
			// which download does not catch.
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// Zero leaves the connection's own connect timeout in place.
			if (FipsConfig.getConnectTimeout() != 0) {
				httpConnection.setConnectTimeout(FipsConfig.getConnectTimeout());
			}

			is = httpConnection.getInputStream();
			byte[] ret;
			int contentLength = httpConnection.getContentLength();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] b = new byte[READ_BUFFER_SIZE];
			int bytes;
			// A known length stops reading after that many bytes, and a shorter stream just ends
			// the loop. For example, 2500 bytes are read as 1000, 1000 and 500.
			if (contentLength >= 0) {
				int remaining = contentLength;
				while (remaining > 0
						&& (bytes = is.read(b, 0, Math.min(b.length, remaining))) != -1) {
					os.write(b, 0, bytes);
					remaining -= bytes;
				}
			} else {
				while ((bytes = is.read(b, 0, b.length)) != -1) {
					os.write(b, 0, bytes);
				}
			}
			KeyWiper.SecretWiper.clear(b);
			ret = os.toByteArray();

			return ret;
		} catch (IOException e) {
			// Only the message of the original exception is kept; its cause and stack trace are
			// dropped.
			throw new IOException("Could not download CRL from " + uri + ":" +
					e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

		}

	}

	private CrlFetcher() {
	}

}
