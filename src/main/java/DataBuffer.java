/*
 * Wraps either a slice of a byte array for big-endian reads or a growable in-memory stream for
 * writes, using java.io data streams. The factory chosen decides the mode: forReading sets reading
 * and the input stream, forWriting clears reading and sets the output stream, and size answers
 * from the matching side. Reads rethrow end of data unchecked but turn any other I/O error into a
 * zero result, and writes drop I/O errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataBuffer {
	boolean reading;
	int length;
	int offset;
	private DataInputStream input;
	DataOutputStream output;
	byte[] data;
	ByteArrayOutputStream buffer;

	private DataBuffer() {
	}

	/**
	 * The stream covers only length bytes starting at offset, and data, offset and length are kept
	 * exactly as given.
	 */
	public static DataBuffer forReading(byte[] data, int offset, int length) {
		DataBuffer buf = new DataBuffer();
		ByteArrayInputStream stream = new ByteArrayInputStream(data, offset,
				length);
		buf.input = new DataInputStream(stream);
		buf.data = data;
		buf.length = length;
		buf.offset = offset;
		buf.reading = true;
		return buf;
	}

	public static DataBuffer forWriting() {
		DataBuffer buf;
		(buf = new DataBuffer()).buffer = new ByteArrayOutputStream();
		buf.output = new DataOutputStream(buf.buffer);
		buf.reading = false;
		return buf;
	}

	public final int size() {
		if (reading)
			return length;
		else
			return buffer.size();
	}

	/**
	 * Running past the end sends the EOFException to the caller unchecked, while any other I/O
	 * error returns false. The other read methods follow the same rule but return 0.
	 */
	public final boolean readBoolean() {
		try {
			return input.readBoolean();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex) {
			return false;
		}
	}

	public final byte readByte() {
		try {
			return input.readByte();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex) {
			return 0;
		}
	}

	public final int readUnsignedByte() {
		try {
			return input.readUnsignedByte();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex) {
			return 0;
		}
	}

	public final short readShort() {
		try {
			return input.readShort();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex) {
			return 0;
		}
	}

	public final int readInt() {
		try {
			return input.readInt();
		} catch (EOFException ex) {
			throw sneakyThrow(ex);
		} catch (IOException ex) {
			return 0;
		}
	}

	/**
	 * Skipping past the end stops quietly, and the count actually skipped is discarded.
	 */
	public final void skipBytes(int n) {
		try {
			input.skipBytes(n);
		} catch (IOException ex) {
			// ignore
		}
	}

	/**
	 * On a buffer made by forReading, output is null and this does nothing.
	 */
	public final void writeBoolean(boolean value) {
		if (!reading) {
			try {
				output.writeBoolean(value);
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	public final void writeInt(int value) {
		if (!reading) {
			try {
				output.writeInt(value);
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	// passes the end-of-data exception on to the caller without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Erasure makes the cast a no-op, so the checked exception leaves unwrapped; the
		// RuntimeException return type lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
