package inform.adt;

import java.util.Arrays;

public class Strings {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isVoid(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean equals(String a, String b) {
		// Null equals only null.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Like equals, but null and the empty string are the same.
	 */
	public static boolean equalsEmpty(String a, String b) {
		// Null and "" count as equal to each other and to themselves.
		return isVoid(a) ? isVoid(b) : a.equals(b);
	}

	public static boolean startsWith(String s, char c) {
		return s != null && !s.isEmpty() && s.charAt(0) == c;
	}

	/**
	 * Removes one pair of double quotes around the string, if it has them.
	 */
	public static String unquote(String s) {
		// A lone quote has the quote at both ends. The length test leaves it as it is.
		if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * The character repeated count times; empty for a count below one.
	 */
	public static String dup(char c, int count) {
		if (count <= 0)
			return "";
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * The position of the first patternLength characters of pattern within the first length
	 * characters of text, or -1.
	 */
	public static int indexOf(char[] text, int length, char[] pattern, int patternLength) {
		// A pattern longer than length is never found. An empty pattern matches at 0.
		for (int i = 0; i + patternLength <= length; ++i) {
			int j = 0;
			while (j < patternLength && text[i + j] == pattern[j])
				++j;
			if (j == patternLength)
				return i;
		}
		return -1;
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String bytes2hex(byte[] data) {
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; ++i) {
			// The mask drops the sign bits that >> copies in for negative bytes. For example,
			// (byte)0xF0 >> 4 is -1, and & 0xF makes it 15.
			chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX[data[i] & 0xF];
		}
		return new String(chars);
	}
}
