package inform.agent.web.forms.expr;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;

/**
 * The tagged description of an expression of a web form element: JavaScript text in which {0},
 * {1}... stand for the fields it reads, followed by those fields in their order (a data source id,
 * then the field path of that source). Compiling writes the client references of the fields into
 * the text and checks the result with Rhino's parser.
 */
public final class JsExpression
{
	public static final int TAG_EXPRESSION_TEXT       = 1; // Текст выражения
	public static final int TAG_EXPRESSION_DATASOURCE = 2; // Источник данных очередного поля
	public static final int TAG_EXPRESSION_FIELD      = 3; // Путь поля (идентификаторы полей)

	private JsExpression()
	{
	}

	/**
	 * Reads the description and compiles it; null for an empty expression (the element has
	 * none). An expression that refers to a missing field or is not valid JavaScript is refused.
	 */
	public static JsEvaluator loadAndCompile(TaggedReader in) throws IOException
	{
		JsExpression expression = new JsExpression();
		expression.load(in);
		return expression.compile();
	}

	private void load(TaggedReader in) throws IOException
	{
		while (in.next())
			switch (in.getCurrentTag())
			{
				case TAG_EXPRESSION_TEXT:
					text = in.getString();
					break;
				case TAG_EXPRESSION_DATASOURCE:
					// Each data source starts a new field with an empty path until a field tag
					// follows.
					datasourceIds.add(in.getInt());
					fieldPaths.add(new int[0]);
					break;
				case TAG_EXPRESSION_FIELD:
					// A field tag before any data source tag is dropped; a second one for the same
					// source replaces the first.
					if (!fieldPaths.isEmpty())
						fieldPaths.set(fieldPaths.size() - 1, LittleEndian.toIntArray(in.getRaw()));
					break;
			}
	}

	private JsEvaluator compile()
	{
		if (text == null || text.trim().isEmpty())
			return null;
		StringBuilder js = new StringBuilder();
		Matcher m = OPERAND.matcher(text);
		int last = 0;
		while (m.find())
		{
			// Text like "{0}+{1}" needs at least two described fields. Braces that do not hold
			// digits are copied unchanged.
			int n = Integer.parseInt(m.group(1));
			if (n >= datasourceIds.size())
				throw new InformException("Выражение \"" + text + "\" ссылается на поле {" + n + "}, которого нет в его описании");
			js.append(text, last, m.start()).append(JsEvaluator.fieldReference(datasourceIds.get(n), fieldPaths.get(n)));
			last = m.end();
		}
		js.append(text, last, text.length());

		CompilerEnvirons env = new CompilerEnvirons();
		env.setLanguageVersion(Context.VERSION_ES6);
		try
		{
			// The parentheses allow only a single expression. The newline keeps a trailing //
			// comment from swallowing the closing parenthesis. The parse result is only a check
			// and is discarded.
			new Parser(env).parse("(" + js + "\n)", "expression", 1);
		}
		catch (EvaluatorException e)
		{
			throw new InformException("Ошибка в выражении \"" + text + "\": " + e.details());
		}

		int[] ids = new int[datasourceIds.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = datasourceIds.get(i);
		// All described fields are passed on, whether or not the text refers to them.
		return new JsEvaluator(js.toString(), ids, fieldPaths.toArray(new int[0][]));
	}

	private static final Pattern OPERAND = Pattern.compile("\\{(\\d+)\\}");

	private String text = null;
	private final ArrayList<Integer> datasourceIds = new ArrayList<>();
	private final ArrayList<int[]> fieldPaths = new ArrayList<>();
}
