package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.Color;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Colors of forms and reports for scripts. A color is an int 0x00BBGGRR, as web.utils.Color
 * keeps it.
 */
public class ColorsLibrary extends SmartScriptableObject
{
	public ColorsLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		putConstProperty(this, "NONE", Color.clNone);
		putConstProperty(this, "BLACK", Color.clBlack);
		putConstProperty(this, "WHITE", Color.clWhite);
		putConstProperty(this, "DEFAULT", Color.clDefault);
		putConstProperty(this, "FONT_DEFAULT", Color.clFontDefault);
	}

	@Override
	public String getClassName()
	{
		return "Colors";
	}

	/**
	 * The color of the red, green and blue parts, each 0..255.
	 */
	@FunctionTag
	public int rgb(int red, int green, int blue)
	{
		// Each part is masked to 8 bits, so 256 becomes 0 and -1 becomes 255. Red goes to the low
		// byte: rgb(255, 0, 0) gives 0x0000FF.
		return (red & 0xFF) | (green & 0xFF) << 8 | (blue & 0xFF) << 16;
	}

	/**
	 * The color as HTML writes it, "#RRGGBB".
	 */
	@FunctionTag
	public String toHtml(int color)
	{
		return Color.toHtml(color);
	}
}
