package inform.adt.taggedio;

/**
 * A byte array stream whose buffer can be read in place: internalBuffer() holds size() valid
 * bytes, without the copy that toByteArray() makes.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	public ByteArrayOutputStream() {
	}

	public ByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] internalBuffer() {
		// buf may be longer than size(), and later writes can replace it with a larger array, so a
		// kept reference goes stale.
		return buf;
	}
}
