package inform.agent;

/**
 * Turns binary data (a digest) into a file name: lower-case hex, two characters a byte, so the
 * name is the same on case-insensitive file systems and holds no dot.
 */
public class BinFileName
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String binToString(byte[] data)
	{
		char[] name = new char[data.length * 2];
		for(int i = 0; i < data.length; i++)
		{
			// The mask is needed because byte is signed: (byte)0xA5 >> 4 is -6, and -6 & 0x0F is
			// 10, giving "a5".
			name[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			name[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(name);
	}

	private BinFileName()
	{}
}
