package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class TcpTransport implements CmpTransport {
	private Socket socket;
	private final TcpCMPServerConfig config;

	private final static byte VERSION = 0xA;
	private final static int TYPE_REQUEST = 0;
	private final static int TYPE_POLL_REP = 1;
	private final static int TYPE_POLL_REQ = 2;
	private final static int TYPE_RESPONSE = 5;
	private final static int TYPE_ERROR = 6;
	private final static int HEADER_LENGTH = 7;

	public TcpTransport(TcpCMPServerConfig config) {
		this.config = config;
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				// No op.
			}
		}
	}

	private byte[] buildHeader(int length, int type) {
		byte[] header = new byte[HEADER_LENGTH];

		// The length field counts the three bytes after it. For example, a 100-byte request gives
		// 103.
		BigIntegerCodec.writeInt(length + 3, header, 0); // add length of header
													// to length of message
		header[4] = VERSION;
		// Byte 5 is always sent as 1; only the version and type vary between headers.
		header[5] = 1;
		header[6] = (byte) type;
		return header;
	}

	private byte[] sendAndReceive(byte[] request, int type) throws IOException
			{
		//1. Check if there is a valid socket.
		if (socket == null || socket.isClosed()) {
			socket = new Socket(config.getHost(), config.getPort());
		}
		//2. Get a header to send to the server.
		byte[] header = buildHeader(request.length, type);
		//3. Build an outbound message, header + request
		byte[] outbound = new byte[header.length + request.length];
		System.arraycopy(header, 0, outbound, 0, header.length);
		System.arraycopy(request, 0, outbound, header.length, request.length);

		//4. Get the output stream to send the byte array message.
		OutputStream os = socket.getOutputStream();
		os.write(outbound);
		os.flush();

		//5. Get the inputStream to read from the socket.
		InputStream is = socket.getInputStream();

		//6. Read the response
		int read = 0;
		int count;
		//7. Create a buffer to store the message.
		byte[] responseHeader = new byte[HEADER_LENGTH];
		//8. Read through the inputStream and keep track of how many bytes we've read.
		do {
			// A read of -1 at end of stream ends the loop; the total can then fall short of seven
			// and is rejected below.
			count = is.read(responseHeader, read, HEADER_LENGTH - read);
			read += count;
		} while (count > 0 && read < HEADER_LENGTH);

		//9. Exception if the full header could not be read.
		if (read != HEADER_LENGTH) {
			throw new CMPException(
					"Unable to read CMP TCP header from server.");
		}

		//10. How many bytes to expect from the server. The length field also
		// counts the 3 header bytes that follow it, which are already read.
		int messageLength = BigIntegerCodec.readInt(responseHeader, 0, 4);
		// Values under 3 would mean fewer bytes than the header already read, and would make
		// toRead negative.
		if (messageLength < 3) {
			throw new CMPException(
					"Invalid CMP TCP message length received from server.");
		}
		int toRead = messageLength - 3;
		//11. Buffer to read the response into, filled as the data arrives.
		read = 0;
		// The buffer starts at most 8 KB and grows only as data arrives, so a large length claimed
		// by the server does not allocate that much memory up front.
		ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(toRead, 8192));
		byte[] chunk = new byte[8192];
		while (read < toRead) {
			// Read enough bytes.
			count = is.read(chunk, 0, Math.min(chunk.length, toRead - read));
			// End of stream stops reading early; the length check below then rejects the short
			// body.
			if (count <= 0) {
				break;
			}
			received.write(chunk, 0, count);
			read += count;
		}
		byte[] response = received.toByteArray();
		
		//12. Exception if not enough bytes were read.
		if (read != toRead) {
			throw new CMPException(
					"Unable to read CMP TCP body from server. Possibly the server is down.");
		}

		return processResponse(responseHeader, response);

		}
		
		private byte[] processResponse(byte[] responseHeader, byte[] response) throws IOException {
			//Sanity check of version.
			if (responseHeader[4] < VERSION) {
				throw new CMPException(
						"Unsupported version, the server uses RFC2510 style message.");
			}

			final byte type = responseHeader[6];

			//There were multiple responses possible, return the appropriate data.
			// if poll - try again at some point
			if (type == TYPE_POLL_REP) {
				// Got a poll response. Perform re-send of request.
				if (response.length != 8) {
					throw new CMPException(
							"Invalid pollRep message received from the server: 0x"
									+ ArrayUtil.toHex(response));
				}

				//get reqId
				byte[] reqId = ArrayUtil.copyRange(response, 0, 4);
				//get suggested wait time
				final long waittime = BigIntegerCodec.readInt(response, 4, 4) * 1000;
				try {
					Thread.sleep(waittime);
				} catch (InterruptedException ex) {
					// No op.
				}

				//send request again, needing polling.
				response = sendAndReceive(reqId, TYPE_POLL_REQ);
			}
			//protocol level error ...
			else if (type == TYPE_ERROR) {
				// Get specific error, if possible and throw and exception.
				throwProtocolError(response);
			}
			else if (type == TYPE_RESPONSE) {
				//do nothing
			}
			else{
				// Fall through, no support for other types
				throw new CMPException("Unable to handle TCP-message, type: "
						+ type);
			}
			
			return response;
		}

	private void throwProtocolError(byte[] response) {

		// Error layout: 2 bytes of error number, a 2-byte length, that many header bytes, then the
		// text body.
		String errno = ArrayUtil.toHex(response, 0, 2);
		int totalMsgSize = BigIntegerCodec.readInt(response, 2, 2);
		byte[] header = new byte[totalMsgSize];

		if (totalMsgSize > 0) {
			System.arraycopy(response, 4, header, 0, totalMsgSize);
		}

		byte[] body = new byte[response.length - (4 + totalMsgSize)];
		System.arraycopy(response, 4 + totalMsgSize, body, 0, body.length);

		String resp = "";
		try {
			// The first two characters of the text are dropped.
			resp = new String(body, "UTF8").substring(2);
		} catch (UnsupportedEncodingException e) {
			resp = new String(body);
		}

		throw new CMPException(
				"TCP-message level protocol error, errno: 0x" + errno
						+ ", message: " + resp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] sendMessage(byte[] data)  {
		try {
			return sendAndReceive(data, TYPE_REQUEST);
		} catch (CMPException ex) {
			throw ex; // No need to re-wrap, and if you do the stack gets a
						// little borked.
		} catch (Exception ex) {
			// Wrap for useful error message.
			throw new CMPException(ex);
		} finally {
			// The socket is closed after each message, so the next send opens a new connection.
			closeSocket();
		}
	}

}
