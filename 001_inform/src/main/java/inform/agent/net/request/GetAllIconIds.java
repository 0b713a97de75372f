/*
 * Builds the list of known icons from the bundled all-ini.txt resource and returns it as one
 * tagged response. execute gives a TaggedWriter over an in-memory buffer to prepareOutputStream,
 * which opens the resource and hands it to fillEntriesFromIniFile. That parser walks the INI text
 * line by line. For each [image] section that yields an id, it writes an ID record, followed by
 * NAMES and TAGS when they are set. The buffer is sent whole only after parsing ends.
 */
package inform.agent.net.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.web.IconServlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetAllIconIds extends Request
{
	public GetAllIconIds(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);

		prepareOutputStream(out);
		// Flushing before the buffer is read makes sure anything the writer still holds is part of
		// the sent bytes.
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}

	private void prepareOutputStream(TaggedWriter out) throws Exception
	{
		InputStream in = IconServlet.class.getResourceAsStream("/WEB-ROOT/images/icons/all-ini.txt");

		if (in == null)
			throw new InformException("Не найден файл all-ini.txt");

		fillEntriesFromIniFile(in, out);
	}

	private void fillEntriesFromIniFile(InputStream in, TaggedWriter out) throws Exception
	{
		ByteArrayOutputStream iniContent = new ByteArrayOutputStream();
		int n = 0;
		byte[] buf = new byte[4096];

		while ((n = in.read(buf)) > -1)
			iniContent.write(buf, 0, n);
		// An empty resource gives a response with no icon entries at all.
		if (iniContent.size() == 0)
			return;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(iniContent.internalBuffer()))))
		{
			String section = null;
			String icoId = "";
			String names = "";
			String tags = "";
			String line;

			while ((line = br.readLine()) != null)
			{
				Matcher m = _section.matcher(line);

				if (m.matches())
				{
					section = m.group(1).trim();
					if (section.equalsIgnoreCase("image"))
					{
						// A new [image] header closes the previous section, so its collected
						// fields are written out here and then reset for the next one. A
						// non-numeric id makes parseInt throw and fails the request.
						if (!icoId.isEmpty())
						{
							out.putInt32(TAG_ICON_ID, Integer.parseInt(icoId));
							if (!names.isEmpty())
								out.putString(TAG_ICON_NAMES, names);
							if (!tags.isEmpty())
								out.putString(TAG_ICON_TAGS, tags);
						}
						icoId = "";
						names = "";
						tags = "";
					}
					continue;
				}

				if (section != null && section.equalsIgnoreCase("image"))
				{
					m = _keyValue.matcher(line);
					if (m.matches())
					{
						String key = m.group(1).trim();
						String value = m.group(2).trim();

						if (key.equalsIgnoreCase("id"))
							icoId = value;
						// An id taken from a file value such as img42.ico, or from a names value
						// such as "42 Folder" (id 42, names Folder), is used only while no id has
						// been set yet in this section.
						if (key.equalsIgnoreCase("file") && icoId.isEmpty())
						{
							m = _icoIdFromFileName.matcher(value);
							if (m.matches())
								icoId = m.group(1).trim();
						}
						if (key.equalsIgnoreCase("name"))
							names = value;
						if (key.equalsIgnoreCase("names") && icoId.isEmpty())
						{
							m = _icoIdAndNamesFromNames.matcher(value);
							if (m.matches())
							{
								icoId = m.group(1).trim();
								names = m.group(3).trim();
							}
						}
						if (key.equalsIgnoreCase("tags"))
							tags = value;
					}
				}
			}

			// The last section has no header after it, so its fields are written here once the
			// loop ends.
			if (!icoId.isEmpty())
			{
				out.putInt32(TAG_ICON_ID, Integer.parseInt(icoId));
				if (!names.isEmpty())
					out.putString(TAG_ICON_NAMES, names);
				if (!tags.isEmpty())
					out.putString(TAG_ICON_TAGS, tags);
			}
		}
	}

	final Pattern _section = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
	final Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
	final Pattern _icoIdFromFileName = Pattern.compile("img(\\d+)\\.ico$");
	final Pattern _icoIdAndNamesFromNames = Pattern.compile("(\\d+)(\\s)(.*)");
	static final int TAG_ICON_ID = 1;
	static final int TAG_ICON_NAMES = 2;
	static final int TAG_ICON_TAGS = 3;
}
