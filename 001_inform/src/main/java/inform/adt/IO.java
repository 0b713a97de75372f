package inform.adt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
	/**
	 * Copies the stream to its end; returns the number of bytes copied.
	 */
	public static long transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int l;
		// Only -1 ends the copy. The streams are neither closed nor flushed here.
		while ((l = in.read(buffer)) >= 0) {
			out.write(buffer, 0, l);
			total += l;
		}
		return total;
	}

	/**
	 * Fills length bytes of data from offset on and returns data; the stream ending first is an
	 * error.
	 */
	public static byte[] readFully(InputStream in, byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			// read may return fewer bytes than asked, so the loop repeats until length reaches
			// zero.
			int l = in.read(data, offset, length);
			if (l < 0)
				throw new EOFException();
			offset += l;
			length -= l;
		}
		return data;
	}
}
