package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Makes the components of a data model. A component is written as its header, the tag given (the
 * component id), the next tag (its type) and the one after (its option bits), then its content as a
 * sub-stream.
 */
public class ComponentsFactory
{
	private static final int TYPE_DATASOURCE = 1;
	private static final int TYPE_SCRIPT = 2;

	/**
	 * Reads the component whose header tag the reader is on.
	 */
	public static ServerSideComponent readAndCreateComponent(SSContext context, Task task, Scriptable scope, TaggedReader in) throws IOException
	{
		return readAndCreateComponent(context, task, scope, in.getCurrentTag(), in);
	}

	/**
	 * Reads a component whose header starts with the given tag, the current one. A component of a
	 * type the server doesn't run is read past and gives null.
	 */
	public static ServerSideComponent readAndCreateComponent(SSContext context, Task task, Scriptable scope, int tag, TaggedReader in) throws IOException
	{
		// The header tags are consecutive: with tag 100, the id is at 100, the type at 101 and the
		// options at 102.
		int id = in.getInt(tag);
		int type = in.getInt(tag + 1);
		int options = in.getInt(tag + 2);
		// The sub-stream is taken before the type is checked, so the content of an unknown type is
		// read past too. The reader is then past this component.
		TaggedReader content = in.getSubStreamReader();
		ComponentHeader header = new ComponentHeader(id, options, type);
		ServerSideComponent component;
		switch (type)
		{
		case TYPE_DATASOURCE:
			component = new Datasource(context, task, scope, header);
			break;
		case TYPE_SCRIPT:
			component = new Script(context, task, scope, header);
			break;
		default:
			// The content of an unknown type is never loaded, and callers get null.
			return null;
		}
		component.load(content);
		return component;
	}
}
