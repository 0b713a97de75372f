/*
 * Writes one value of each kind the tagged writer supports, after a signature, then reads them
 * back in the same order and checks each one. A second test cuts a written string short and
 * expects the reader to fail. Some reads name their tag, while getShort and getLong take the next
 * value without one, so any change to the write order must be matched in the read order.
 */
package inform.adt.taggedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.LittleEndian;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TaggedStreamTest {

	@Test
	void everyValueKindReadsBack() throws IOException {
		byte[] big = new byte[1000];
		Arrays.fill(big, (byte) 5);
		// The 123 milliseconds check that a date keeps its millisecond part.
		Date date = new Date(1700000000123L);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(buffer);
		out.putSignature();
		out.putEmpty(1);
		out.putInt08(2, (byte) -3);
		out.putInt16(3, (short) -30000);
		out.putInt32(4, 0x12345678);
		out.putInt64(5, -1234567890123L);
		out.putLong(6, Long.MAX_VALUE);
		out.putDouble(7, 3.25);
		out.putDate(8, date);
		out.putString(9, "Привет");
		out.putString(10, "日本");
		out.putBool(11, false);
		// A null written this way is expected to read back as an empty string.
		out.putAnsiNull(12, null);
		out.putAnsi(13, "Узел");
		out.putAnsiIf(99, "");
		out.putUnicode(14, "Ω");
		out.putIntArray(15, new int[] { 1, -2 });
		out.putRaw(16, big);
		out.flush();

		TaggedReader in = new TaggedReader(buffer.toByteArray());
		assertTrue(TaggedReader.containsSignature(buffer.toByteArray()));
		in.getSignature();
		in.get(1);
		assertEquals(-3, in.getByte(2));
		assertEquals(-30000, in.getShort());
		assertEquals(0x12345678, in.getInt(4));
		assertEquals(-1234567890123L, in.getLong());
		assertEquals(Long.MAX_VALUE, in.getLong());
		assertEquals(3.25, in.getDouble(7));
		assertEquals(date, in.getDate(8));
		assertEquals("Привет", in.getString(9));
		assertEquals("日本", in.getString(10));
		assertFalse(in.getBoolean(11));
		assertEquals("", in.getAnsi(12));
		assertEquals("Узел", in.getAnsi(13));
		assertEquals("Ω", in.getUnicode(14));
		assertArrayEquals(new int[] { 1, -2 }, LittleEndian.toIntArray(in.getRaw(15)));
		// getNextTag and getCurrentTagSize report the tag and its length before getRaw takes the
		// data; the tag 0 read afterwards marks the end of the stream.
		assertEquals(16, in.getNextTag());
		assertEquals(1000, in.getCurrentTagSize());
		assertArrayEquals(big, in.getRaw());
		assertEquals(0, in.getNextTag());
	}

	@Test
	void truncatedStreamIsAnError() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(buffer);
		out.putString(1, "обрезанная строка");
		out.flush();

		// Dropping the last 3 bytes cuts into the string's data, so reading it must fail.
		TaggedReader in = new TaggedReader(Arrays.copyOf(buffer.toByteArray(), buffer.size() - 3));
		TaggedReaderException e = assertThrows(TaggedReaderException.class, () -> in.getString(1));
		assertEquals("Неожиданный конец данных", e.getMessage());
	}
}
