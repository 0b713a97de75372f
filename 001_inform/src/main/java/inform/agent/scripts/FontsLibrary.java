package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.Color;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Fonts of forms and reports for scripts: the style bits of web.utils.Font and the creation of a
 * font, e.g. for the "font" of a document element style.
 */
public class FontsLibrary extends SmartScriptableObject
{
	public FontsLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		// Style constants are bits and can be combined, e.g. BOLD | ITALIC.
		putConstProperty(this, "BOLD", Font.BOLD);
		putConstProperty(this, "ITALIC", Font.ITALIC);
		putConstProperty(this, "UNDERLINE", Font.UNDERLINE);
		putConstProperty(this, "STRIKEOUT", Font.STRIKEOUT);
		putConstProperty(this, "DEFAULT_NAME", Font.DEFAULT_FONT_NAME);
		putConstProperty(this, "DEFAULT_SIZE", Font.DEFAULT_FONT_SIZE);
	}

	@Override
	public String getClassName()
	{
		return "Fonts";
	}

	/**
	 * A new font; arguments left out keep the defaults (Times New Roman, 10, regular, black).
	 */
	@FunctionTag
	public Font createFont(Object name, Object size, Object style, Object color)
	{
		Font font = new Font(getParentScope());
		// Any argument of another type, including a missing one, takes the default.
		font.setName(name instanceof String ? (String)name : Font.DEFAULT_FONT_NAME);
		// intValue truncates, e.g. a size of 10.7 gives 10.
		font.setSize(size instanceof Number ? ((Number)size).intValue() : Font.DEFAULT_FONT_SIZE);
		font.setStyle(style instanceof Number ? ((Number)style).intValue() : Font.DEFAULT_FONT_STYLE);
		font.setColor(color instanceof Number ? ((Number)color).intValue() : Color.clFontDefault);
		return font;
	}
}
