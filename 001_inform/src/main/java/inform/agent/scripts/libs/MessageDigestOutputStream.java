package inform.agent.scripts.libs;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Output stream that only feeds the written bytes into a message digest.
 */
public class MessageDigestOutputStream extends OutputStream
{
	private final MessageDigest md;

	public MessageDigestOutputStream(MessageDigest md)
	{
		this.md = md;
	}

	@Override
	public void write(int b)
	{
		// Only the low eight bits of b are digested, as OutputStream.write(int) requires.
		md.update((byte)b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		md.update(b, off, len);
	}
}
