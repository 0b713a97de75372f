package inform.adt.taggedio;

import inform.adt.LittleEndian;

/**
 * A product version major.minor.release packed into one number, major in bits 24-31, minor in
 * bits 16-23 and release in bits 0-15, so that numbers compare as versions do. In a tagged stream
 * the number travels as a four-byte little-endian int.
 */
public class TagVersionInfo {
	protected long version;

	public TagVersionInfo() {
	}

	public TagVersionInfo(long version) {
		this.version = version;
	}

	public TagVersionInfo(long major, long minor, long release) {
		set(major, minor, release);
	}

	public static long toNumber(long major, long minor, long release) {
		// Each part is masked to its field: 5.2.10 gives 0x0502000A = 84017162, and a minor of 300
		// becomes 44.
		return (major & 0xFF) << 24 | (minor & 0xFF) << 16 | (release & 0xFFFF);
	}

	public void set(long major, long minor, long release) {
		version = toNumber(major, minor, release);
	}

	public long toNumber() {
		return version;
	}

	public void setNumber(long version) {
		this.version = version;
	}

	public void assign(TagVersionInfo v) {
		version = v.version;
	}

	public void clear() {
		version = 0;
	}

	public int getMajor() {
		return (int) (version >> 24) & 0xFF;
	}

	public int getMinor() {
		return (int) (version >> 16) & 0xFF;
	}

	public int getRelease() {
		return (int) version & 0xFFFF;
	}

	public static byte[] getBinary(long major, long minor, long release) {
		return LittleEndian.intToBinary((int) toNumber(major, minor, release));
	}

	public void setBinary(byte[] data) throws TaggedReaderException {
		if (data.length != 4)
			TaggedReader.throwInvalidTagSize();
		// Read as an unsigned 32-bit number, so majors from 128 up stay positive and still compare
		// above lower ones.
		version = LittleEndian.getInt(data, 0) & 0xFFFFFFFFL;
	}

	public static String toString(long version) {
		return new TagVersionInfo(version).toString();
	}

	/**
	 * "major.minor.release"; two numbers are major and release. A malformed string throws
	 * NumberFormatException.
	 */
	public static long fromString(String s) {
		// Dots and hyphens both split; "7.15" gives major 7, minor 0, release 15.
		String[] parts = s.trim().split("[.-]");
		if (parts.length == 2)
			return toNumber(Long.parseLong(parts[0]), 0, Long.parseLong(parts[1]));
		if (parts.length != 3)
			throw new NumberFormatException(s);
		return toNumber(Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2]));
	}

	@Override
	public String toString() {
		return getMajor() + "." + getMinor() + "." + getRelease();
	}

	/**
	 * From that major on, versions have two numbers, major.release, with minor 0.
	 */
	public String toString(int twoNumberVersionMajor) {
		// With twoNumberVersionMajor 8, version 8.0.12 prints "8.12" and 8.1.12 prints "8.1.12".
		if (getMajor() >= twoNumberVersionMajor && getMinor() == 0)
			return getMajor() + "." + getRelease();
		return toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the packed number counts, so subclass instances with the same number are equal.
		return obj instanceof TagVersionInfo && ((TagVersionInfo) obj).version == version;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(version);
	}
}
