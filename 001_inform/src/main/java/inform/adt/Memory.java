package inform.adt;

import java.util.Arrays;

public class Memory {
	/**
	 * The first length bytes of the array; the array itself when it has exactly that length.
	 */
	public static byte[] trim(byte[] data, int length) {
		// The same array comes back when the length matches, and a greater length pads with zeros.
		return data.length == length ? data : Arrays.copyOf(data, length);
	}
}
