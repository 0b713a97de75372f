package inform.agent.scripts;

import inform.adt.ObjectSizer;
import inform.adt.taggedio.TaggedReader;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * A component of the data model of a task (datasource, script module, report control...), seen by
 * the scripts of the task under its name. Its content is read by load: the name and title here, the
 * other tags by readTag of the subclass.
 */
public abstract class ServerSideComponent extends SmartScriptableObject
{
	private static final int TAG_NAME = 20;
	private static final int TAG_TITLE = 21;

	@ObjectSizer.HintShared
	protected final Task task;
	private final int id;
	protected String _name;
	protected String _title;

	/**
	 * A component read from a data model: its id comes from the header, and the task's generated ids
	 * go on above it.
	 */
	public ServerSideComponent(Task task, Scriptable scope, ComponentHeader header)
	{
		// The id read from the header is never changed.
		this.task = task;
		this.id = header.getId();
		setParentScope(scope);
		// Keeps the ids generated later above this one, so they do not repeat it. A component with
		// no task updates nothing.
		if (task != null)
			task.updateId(id);
	}

	/**
	 * A component made at run time (a copy of a control, a datasource made by a script).
	 */
	public ServerSideComponent(Task task, String name, int id)
	{
		// No scope is set here; the caller gives the id, for example from task.generateId().
		this.task = task;
		this._name = name;
		this.id = id;
	}

	public Task getTask()
	{
		return task;
	}

	@PropertyTag
	public int getId()
	{
		return id;
	}

	@PropertyTag
	public String getName()
	{
		return _name;
	}

	@PropertyTag
	public String getTitle()
	{
		return _title;
	}

	/**
	 * The task the component runs (the module of a script component), null for the others.
	 */
	public Task childTask()
	{
		return null;
	}

	/**
	 * Reads the content of the component up to its end.
	 */
	public void load(TaggedReader in) throws IOException
	{
		// next() is false at the end of the content, so every tag is read or skipped.
		while (in.next())
		{
			int tag = in.getCurrentTag();
			switch (tag)
			{
			case TAG_NAME:
				// A later name or title tag overwrites an earlier one.
				_name = in.getAnsi();
				break;
			case TAG_TITLE:
				_title = in.getAnsi();
				break;
			default:
				// Any tag other than name and title goes to the subclass.
				readTag(tag, in);
				break;
			}
		}
	}

	/**
	 * Reads a tag of the content that is the subclass's own; a tag left unread is skipped.
	 */
	protected void readTag(int tag, TaggedReader in) throws IOException
	{
		// a component without content of its own reads nothing
	}

	/**
	 * Called once every component of the task is read, to resolve what this one refers to.
	 */
	public void afterLoad()
	{
		// a component without references has nothing to resolve
	}
}
