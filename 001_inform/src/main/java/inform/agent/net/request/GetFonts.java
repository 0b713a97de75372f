/*
 * Reports the fonts this server can use for reports. It reads the font entries of
 * PdfGenerator.IniFile and keeps those with a non-void name, a recognised style and an existing
 * file under Ini.HomePath/fonts. For each kept font it writes a name and style pair into one
 * result.
 */
package inform.agent.net.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.utils.Font;

import java.io.File;
import java.util.Map;

/**
 * Шрифты, которыми сервер выводит отчеты: описанные в папке fonts (PdfGenerator.IniFile), файл
 * которых есть. На каждый шрифт TAG_FONT_NAME, затем TAG_FONT_STYLE (Font.BOLD, Font.ITALIC).
 */
public class GetFonts extends Request
{
	public static final int TAG_FONT_NAME = 1;
	public static final int TAG_FONT_STYLE = 2;

	public GetFonts(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		PdfGenerator.IniFile ini = new PdfGenerator.IniFile();
		File dir = new File(Ini.HomePath, "fonts");
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();

		for (Map.Entry<String, Map<String, String>> entry : ini.getEntries().entrySet())
		{
			String name = entry.getValue().get("name");
			int style = style(entry.getValue().get("style"));

			// The entry key is taken as the font file name inside the fonts folder; an entry whose
			// file is missing is skipped even when its name and style are valid.
			if (Strings.isVoid(name) || style < 0 || !new File(dir, entry.getKey()).isFile())
				continue;
			out.putString(TAG_FONT_NAME, name);
			out.putInt32(TAG_FONT_STYLE, style);
		}
		result.sendResult();
	}

	/**
	 * Стиль в том виде, в каком его ищет IniFile.getFontFileNameFromINI; -1 - такой шрифт не
	 * находится.
	 */
	private static int style(String style)
	{
		// A missing style or "0" means regular, 0. The match ignores case but not spaces, so
		// "Bold, Italic" gives -1 and that font is skipped.
		if (style == null || style.equals("0"))
			return 0;
		if (style.equalsIgnoreCase("bold"))
			return Font.BOLD;
		if (style.equalsIgnoreCase("italic"))
			return Font.ITALIC;
		if (style.equalsIgnoreCase("bold,italic"))
			return Font.BOLD | Font.ITALIC;
		return -1;
	}
}
