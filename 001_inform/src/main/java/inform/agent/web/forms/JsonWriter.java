package inform.agent.web.forms;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Streaming writer of the client descriptors of form elements: JSON objects, whose values may
 * also be JavaScript expressions (js). Values written at the top level are separated by commas,
 * so the page puts the output of all elements into one array.
 */
public class JsonWriter
{
	private final Writer out;
	// One entry per open level (the top one included): whether it has a member already
	private final ArrayDeque<Boolean> levels = new ArrayDeque<Boolean>();
	// A property name was written and waits for its value
	private boolean afterProp;

	public JsonWriter(Writer out)
	{
		this.out = out;
		// The bottom level is the top-level sequence, written with no brackets: two objects come
		// out as {...},{...}.
		levels.push(false);
	}

	public JsonWriter object() throws IOException
	{
		beforeValue();
		out.write('{');
		levels.push(false);
		return this;
	}

	public JsonWriter end() throws IOException
	{
		// Below two levels no object is open. afterProp means a property still waits for its
		// value.
		if (levels.size() < 2 || afterProp)
			throw new IllegalStateException("Нет открытого объекта");
		levels.pop();
		out.write('}');
		return this;
	}

	public JsonWriter prop(String name) throws IOException
	{
		if (levels.size() < 2 || afterProp)
			throw new IllegalStateException("Свойство вне объекта");
		separate();
		// The cast selects Jetty's JSON.toString(Object), which writes the name quoted.
		out.write(JSON.toString((Object)name));
		out.write(':');
		afterProp = true;
		return this;
	}

	public JsonWriter val(long value) throws IOException
	{
		beforeValue();
		out.write(Long.toString(value));
		return this;
	}

	public JsonWriter val(String value) throws IOException
	{
		beforeValue();
		out.write(JSON.toString((Object)value));
		return this;
	}

	/**
	 * A JavaScript expression written as it is (e.g. the client item of a control).
	 */
	public JsonWriter js(String expression) throws IOException
	{
		beforeValue();
		out.write(expression);
		return this;
	}

	/**
	 * The common part of a control's descriptor: "_" the client class that builds it, its id, and
	 * "req" the client modules its class names with JSRequire.
	 */
	public JsonWriter underscore(String clientClass, WebControl control) throws IOException
	{
		prop("_").val(clientClass);
		prop("id").val(control.id);
		JSRequire require = control.getClass().getAnnotation(JSRequire.class);
		if (require != null)
			prop("req").js(JSON.toString((Object[])require.value()));
		return this;
	}

	private void beforeValue() throws IOException
	{
		// A value after prop() takes no comma; prop() already wrote the separator.
		if (afterProp)
			afterProp = false;
		else
			separate();
	}

	private void separate() throws IOException
	{
		// Replaces the level's flag with true, so only the first member goes without a comma.
		// object().prop("a").val(1).prop("b").val(2).end() gives {"a":1,"b":2}.
		if (levels.pop())
			out.write(',');
		levels.push(true);
	}
}
