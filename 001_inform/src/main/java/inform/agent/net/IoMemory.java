package inform.agent.net;

import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedReader;

import java.util.ArrayDeque;

/**
 * Receive buffer of a tagged stream: the blocks come as they were read from the connection, and
 * whole tags are taken out once all their bytes are there. A tag has a header of the tag byte and
 * a size byte, or of 0xFF, the tag byte and a four-byte little endian size, followed by the payload.
 */
public class IoMemory {

	private final ArrayDeque<byte[]> blocks = new ArrayDeque<byte[]>();
	/** Bytes of the first block already taken. */
	private int offset;
	/** Bytes not yet taken, in all blocks. */
	private long available;

	/**
	 * Appends a received block; the array is kept as it is, so the caller must not reuse it.
	 */
	public synchronized void add(byte[] block) {
		// Empty blocks are not queued, so every queued block holds at least one byte.
		if (block == null || block.length == 0)
			return;
		blocks.addLast(block);
		available += block.length;
	}

	/**
	 * Takes out the next whole tag; null while its bytes have not all been received.
	 */
	public synchronized TagReader poolTagReader() {
		// Even an empty tag needs its two header bytes.
		if (available < 2)
			return null;
		int tag = byteAt(0);
		int headerSize = 2;
		long size;
		// Short header: any tag byte other than 0xFF, with one size byte, so sizes 0..255.
		if (tag != 0xFF) {
			size = byteAt(1);
		} else {
			headerSize = 6;
			if (available < headerSize)
				return null;
			tag = byteAt(1);
			// Little endian: bytes 10 02 00 00 give 0x0210 = 528. The top byte is widened to long
			// first, so a size over 0x7FFFFFFF stays positive and is caught below instead of
			// turning negative.
			size = byteAt(2) | (byteAt(3) << 8) | (byteAt(4) << 16) | ((long) byteAt(5) << 24);
			if (size > Integer.MAX_VALUE)
				TaggedReader.throwInvalidTagSize();
		}
		// Nothing is consumed until the whole tag is there, so a partial tag is parsed again from
		// the same position on the next call.
		if (available < headerSize + size)
			return null;
		skip(headerSize);
		byte[] data = new byte[(int) size];
		take(data);
		return new TagReader(tag, data);
	}

	/**
	 * The unsigned byte at index, counted from the first byte not yet taken.
	 */
	private int byteAt(int index) {
		int i = offset + index;
		for (byte[] block : blocks) {
			if (i < block.length)
				return block[i] & 0xFF;
			i -= block.length;
		}
		throw new IndexOutOfBoundsException();
	}

	private void skip(int count) {
		while (count > 0) {
			byte[] block = blocks.getFirst();
			int n = Math.min(count, block.length - offset);
			advance(block, n);
			count -= n;
		}
	}

	private void take(byte[] data) {
		int done = 0;
		while (done < data.length) {
			byte[] block = blocks.getFirst();
			int n = Math.min(data.length - done, block.length - offset);
			System.arraycopy(block, offset, data, done, n);
			advance(block, n);
			done += n;
		}
	}

	private void advance(byte[] block, int n) {
		offset += n;
		available -= n;
		if (offset == block.length) {
			blocks.removeFirst();
			offset = 0;
		}
	}
}
