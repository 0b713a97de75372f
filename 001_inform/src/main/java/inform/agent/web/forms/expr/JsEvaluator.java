package inform.agent.web.forms.expr;

import inform.agent.web.forms.Resolver;
import inform.agent.web.forms.Scanner;
import inform.agent.web.forms.WebControl;

import java.io.IOException;

/**
 * A compiled expression of a web form element (see JsExpression): the JavaScript text that the
 * client evaluates, and the fields of data sources it reads. In the text a field is read by
 * $field(datasourceId, 'fieldPath'), the path being the field ids joined by '.'.
 */
public final class JsEvaluator
{
	JsEvaluator(String js, int[] datasourceIds, int[][] fieldPaths)
	{
		this.js = js;
		this.datasourceIds = datasourceIds;
		this.fieldPaths = fieldPaths;
	}

	/**
	 * The client text that reads the field with this path of the data source.
	 */
	public static String fieldReference(int datasourceId, int[] fieldPath)
	{
		// Data source 7 with path {3, 12} gives $field(7,'3.12'); an empty path gives
		// $field(7,'').
		StringBuilder text = new StringBuilder("$field(").append(datasourceId).append(",'");
		for (int i = 0; i < fieldPath.length; i++)
		{
			if (i != 0)
				text.append('.');
			text.append(fieldPath[i]);
		}
		return text.append("')").toString();
	}

	/**
	 * The client text of the expression. The field references are written as compiled, so the
	 * text does not depend on the resolver.
	 */
	public String toJs(Resolver resolver)
	{
		// The resolver is not used.
		return js;
	}

	/**
	 * Tells the scanner the fields the expression reads, on behalf of the owner element.
	 */
	public void appendUsedDirectoriesTo(WebControl owner, Scanner out) throws IOException
	{
		// The two arrays are parallel and of equal length as built by JsExpression.compile. Every
		// described field is reported, including fields the text never mentions.
		for (int i = 0; i < datasourceIds.length; i++)
			out.append(owner, datasourceIds[i], fieldPaths[i]);
	}

	private final String js;
	private final int[] datasourceIds;
	private final int[][] fieldPaths;
}
