/*
 * Adapts an HttpURLConnection to the Connection interface. sendRequest must come first: it opens
 * the connection for the URL and enables output, and for HTTPS it installs a TlsSocketFactory
 * built with the constructor flag. Until then, every other method throws IOException. connect only
 * sets the method to POST, while the platform contacts the server when streams or the response
 * code are requested.
 */
package com.rsa.securidlib.android.net;

import com.rsa.ctkip.client.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP transport.
 */
public class HttpTransport implements Connection {

	private HttpURLConnection connection;
	private boolean secure;

	/**
	 * Constructor.
	 * @param secure passed on to the socket factory of HTTPS connections
	 */
	public HttpTransport(boolean secure) {
		this.secure = secure;
	}
	
	/**
	 * Only valid on the HTTPS branch, where the field holds an HttpsURLConnection. A
	 * GeneralSecurityException from building the factory becomes a plain IOException.
	 */
	private void installTrustManager(boolean chooseSecureSocket) throws IOException {
		try {
			TlsSocketFactory socketFactory = new TlsSocketFactory(chooseSecureSocket);
			((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
		} catch(GeneralSecurityException ge) {
			throw new IOException();
		} 
	}
	
	@Override
	public int read() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		} else {
			// do nothing
		}
		return -1;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		}
		return connection.getOutputStream();
	}

	@Override
	public void disconnect() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		}
		this.connection.disconnect();
	}

	@Override
	public int available() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		} else {
			// Returns the HTTP status, such as 200, rather than a byte count, and asking for it
			// sends the request if it has not been sent yet.
			return connection.getResponseCode();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		}
		return connection.getInputStream();
	}

	@Override
	public void sendRequest(String url) throws IOException {
		if(url == null) {
			throw new IOException();
		}
		URL serverUrl = new URL(url);
		URLConnection connection = serverUrl.openConnection();
		
		if(connection instanceof HttpsURLConnection) {
			// HTTPS connection
			this.connection = (HttpsURLConnection)connection;
			this.connection.setDoOutput(true);
			// Runs after the field is assigned, because installTrustManager casts the field.
			installTrustManager(this.secure);
		} else if(connection instanceof HttpURLConnection) {
			// HTTP connection
			this.connection = (HttpURLConnection)connection;
			this.connection.setDoOutput(true);
		} else {
			// not supported
			throw new IOException();
		}
	}

	@Override
	public void setHeader(String header, String value) throws IOException {
		if(header == null || value == null) {
			throw new IOException();
		} 
		if(this.connection == null) {
			throw new IOException();
		}
		this.connection.setRequestProperty(header, value);
	}

	@Override
	public void connect() throws IOException {
		if(this.connection == null) {
			throw new IOException();
		}
		// Must be called before the streams are opened, since HttpURLConnection rejects a method
		// change once connected.
		this.connection.setRequestMethod("POST");
	}
}
