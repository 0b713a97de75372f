package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.BorderStyle;
import inform.agent.web.utils.Borders;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Borders of forms and reports for scripts: the line types of web.utils.BorderStyle and the
 * creation of a set of borders, e.g. for setBorders of a document element.
 */
public class BordersLibrary extends SmartScriptableObject
{
	public BordersLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		putConstProperty(this, "NONE", BorderStyle.NONE);
		putConstProperty(this, "DOTTED", BorderStyle.DOTTED);
		putConstProperty(this, "THIN", BorderStyle.THIN);
		putConstProperty(this, "MEDIUM", BorderStyle.MEDIUM);
		putConstProperty(this, "THICK", BorderStyle.THICK);
		putConstProperty(this, "DOUBLE", BorderStyle.DOUBLE);
	}

	@Override
	public String getClassName()
	{
		return "Borders";
	}

	/**
	 * New borders with every side of the given type and color (both 0 when left out); they no
	 * longer inherit the borders of the parent.
	 */
	@FunctionTag
	public Borders createBorders(Object type, Object color)
	{
		Borders borders = new Borders(getParentScope());
		// Non-number arguments, undefined included, fall back to NONE and colour 0.
		int t = type instanceof Number ? ((Number)type).intValue() : BorderStyle.NONE;
		int c = color instanceof Number ? ((Number)color).intValue() : 0;
		borders.setLeft(t);
		borders.setRight(t);
		borders.setTop(t);
		borders.setBottom(t);
		// Horz and Vert get the same type and colour as the four sides.
		borders.setHorz(t);
		borders.setVert(t);
		borders.setLeftColor(c);
		borders.setRightColor(c);
		borders.setToptColor(c);
		borders.setBottomColor(c);
		borders.setHorzColor(c);
		borders.setVertColor(c);
		return borders;
	}
}
