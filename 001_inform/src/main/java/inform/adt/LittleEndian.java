/*
 * Converts numbers to and from little-endian bytes by wrapping the caller's array in a fresh
 * ByteBuffer on each call. Reads and writes at an offset use absolute positions and throw
 * IndexOutOfBoundsException when the value does not fit in the array. The array conversions go
 * through int and double views of the buffer, which keep its byte order.
 */
package inform.adt;

import inform.adt.collections.Cursor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * Little-endian conversions between numbers and bytes, the byte order of tagged streams.
 */
public class LittleEndian {
	private static ByteBuffer wrap(byte[] data) {
		// The buffer shares the array, so puts land in the caller's data; the order must be set on
		// each new buffer because a ByteBuffer starts big-endian.
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static short getShort(byte[] data, int offset) {
		return wrap(data).getShort(offset);
	}

	public static int getInt(byte[] data, int offset) {
		return wrap(data).getInt(offset);
	}

	public static double getDouble(byte[] data, int offset) {
		return wrap(data).getDouble(offset);
	}

	public static void setInteger(int value, byte[] data, int offset) {
		wrap(data).putInt(offset, value);
	}

	public static void setDouble(double value, byte[] data, int offset) {
		wrap(data).putDouble(offset, value);
	}

	public static byte[] intToBinary(int value) {
		byte[] data = new byte[4];
		setInteger(value, data, 0);
		return data;
	}

	public static byte[] doubleToBinary(double value) {
		byte[] data = new byte[8];
		setDouble(value, data, 0);
		return data;
	}

	/**
	 * The first count values of the array.
	 */
	public static byte[] intArrayToBinary(int[] values, int count) {
		byte[] data = new byte[count * 4];
		// A count larger than values.length makes put throw.
		wrap(data).asIntBuffer().put(values, 0, count);
		return data;
	}

	public static byte[] doubleArrayToBinary(double[] values) {
		return doubleArrayToBinary(values, values.length);
	}

	/**
	 * The first count values of the array.
	 */
	public static byte[] doubleArrayToBinary(double[] values, int count) {
		byte[] data = new byte[count * 8];
		wrap(data).asDoubleBuffer().put(values, 0, count);
		return data;
	}

	/**
	 * The first count values the cursor gives.
	 */
	public static byte[] doubleCursorToBinary(Iterator<Cursor.Double> cursor, int count) {
		byte[] data = new byte[count * 8];
		ByteBuffer buffer = wrap(data);
		// Stops early when the cursor runs out, leaving the remaining bytes zero; each value is
		// read at once because the cursor reuses its holder.
		for (int i = 0; i < count && cursor.hasNext(); ++i)
			buffer.putDouble(cursor.next().value);
		return data;
	}

	/**
	 * Trailing bytes that do not fill a whole value are ignored.
	 */
	public static int[] toIntArray(byte[] data) {
		// For example, 10 bytes give 2 ints and the last 2 bytes are not read.
		int[] values = new int[data.length / 4];
		wrap(data).asIntBuffer().get(values);
		return values;
	}

	public static double[] toDoubleArray(byte[] data) {
		double[] values = new double[data.length / 8];
		wrap(data).asDoubleBuffer().get(values);
		return values;
	}
}
