package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Alignments of forms and reports for scripts (the values of the align and vertAlign
 * properties): HORZ_LEFT, HORZ_CENTER… and VERT_TOP, VERT_MIDDLE…
 */
public class AlignsLibrary extends SmartScriptableObject
{
	public AlignsLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
		// Names come from the enum constants, e.g. LEFT becomes HORZ_LEFT, so renaming a constant
		// changes what scripts see.
		for (HorizontalAlign a : HorizontalAlign.values())
			putConstProperty(this, "HORZ_"+a.name(), a.value());
		for (VerticalAlign a : VerticalAlign.values())
			putConstProperty(this, "VERT_"+a.name(), a.value());
	}

	@Override
	public String getClassName()
	{
		return "Aligns";
	}
}
