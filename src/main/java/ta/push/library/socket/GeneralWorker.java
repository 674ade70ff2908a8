/*
 * Wraps one socket for length-prefixed exchanges; setHeaderSize must be called before sendMessage
 * or readMessage, because the header width starts at zero and both ends must agree on it.
 */
package ta.push.library.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Frames messages over one socket: a header of headerSize bytes holding the body's length in ASCII
 * decimal digits, padded on the left with '0', then the body.
 */
public class GeneralWorker {

	private Socket socket;
	private int headerSize;

	public GeneralWorker(Socket socket) {
		this.socket = socket;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void sendMessage(byte[] body) throws IOException {
		// With headerSize 8 and a 42-byte body the header is 00000042; a length with more digits
		// than headerSize is not cut, so that header runs longer than headerSize.
		String header = String.format("%0" + headerSize + "d", body.length);
		OutputStream out = socket.getOutputStream();
		out.write(header.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/**
	 * Reads the whole header, then exactly as many body bytes as it names. Throws EOFException when
	 * the stream ends early.
	 */
	public byte[] readMessage() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[headerSize];
		in.readFully(header);
		// A header that is not all decimal digits makes this throw NumberFormatException.
		byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII))];
		in.readFully(body);
		return body;
	}

	public void close() throws IOException {
		socket.close();
	}
}
