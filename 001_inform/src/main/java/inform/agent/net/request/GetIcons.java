/*
 * Returns the bundled .ico files for the icon ids the client lists. execute reads each ID tag and
 * calls putIconContent. That method loads /WEB-ROOT/images/icons/img<id>.ico and appends an ID tag
 * plus the raw file bytes to an in-memory writer. The whole buffer is sent once every id has been
 * read.
 */
package inform.agent.net.request;

import inform.adt.IO;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.web.IconServlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GetIcons extends Request
{
	public GetIcons(RequestHeader rq) {  super(rq, RequestDuration.NORMAL); }

	@Override
	public void execute() throws Throwable
	{
		TaggedReader reader = createRequestContentReader();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);

		while (reader.next())
			switch (reader.getCurrentTag())
			{
			case TAG_ICON_ID:
				int iconId = reader.getInt();
				putIconContent(iconId, out);
				break;
			}
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	private void putIconContent(int iconId, TaggedWriter out) throws IOException
	{
		// Zero or negative ids are skipped silently, but a positive id with no resource aborts the
		// whole request with FileNotFoundException.
		if (iconId <= 0)
			return;

		String fname = "/images/icons/img" + iconId + ".ico";
		InputStream in = IconServlet.class.getResourceAsStream("/WEB-ROOT" + fname);

		if (in == null)
			throw new FileNotFoundException(fname);
		try
		{
			java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();

			IO.transfer(in, data);
			out.putInt32(TAG_ICON_ID, iconId);
			out.putRaw(TAG_ICON_CONTENT, data.toByteArray());
		}
		finally
		{
			in.close();
		}
	}

	private static final int TAG_ICON_ID = 1;
	private static final int TAG_ICON_CONTENT = 2;
}
