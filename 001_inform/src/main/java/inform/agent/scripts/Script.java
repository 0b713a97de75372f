package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A script module of a task: another server script node, run in a task of its own that shares the
 * connections of the owner. Its functions and variables are read through the component
 * (Module.func()); the module is loaded and run at the first such use.
 */
public class Script extends ServerSideComponent
{
	/**
	 * Tag of the node reference in the module's content.
	 */
	private static final int TAG_SCRIPT_NODE = 40;

	private final SSContext parentContext;
	private double nodeId;
	private ServerTask module;
	private boolean executed;

	/**
	 * A module read from the data model; its node is read with the content.
	 */
	public Script(SSContext parentContext, Task task, Scriptable scope, ComponentHeader header)
	{
		super(task, scope, header);
		this.parentContext = parentContext;
	}

	/**
	 * A module made by a script (createScript): the node is loaded at once.
	 */
	public Script(SSContext parentContext, Task task, double nodeId) throws IOException
	{
		super(task, null, task.generateId());
		this.parentContext = parentContext;
		this.nodeId = nodeId;
		module = loadModule();
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException
	{
		if (tag == TAG_SCRIPT_NODE)
		{
			// a node reference: the header, then the id under tag 151
			in.skip();
			nodeId = in.getDouble(151);
		}
	}

	private ServerTask loadModule() throws IOException
	{
		// A node id of 0 means no node was read or given, so there is nothing to load.
		if (nodeId == 0)
			throw new InformException("Не задан узел скрипта модуля " + (_name == null ? String.valueOf(getId()) : _name));
		ServerTask result = new ServerTask(parentContext, nodeId, task.getHost(), task.getDBManager(), task);
		if (result.ssContext != null)
		{
			// The module's context carries this component's id and name.
			result.ssContext.id = getId();
			result.ssContext.script = _name;
		}
		try
		{
			result.load();
		}
		catch (IOException | RuntimeException e)
		{
			// A module that fails to load is closed before the error goes on, so a failed load
			// leaves nothing open.
			result.close();
			throw e;
		}
		return result;
	}

	/**
	 * The module, loaded and run in the top-level scope of the owner at the first call.
	 */
	private ServerTask module()
	{
		try
		{
			if (module == null)
				module = loadModule();
			if (!executed)
			{
				// Set before the script runs, so a script that fails or reads the component again
				// while running is not run a second time until internalClose resets it.
				executed = true;
				// The module's unresolved names are looked up in the owner's top-level scope.
				module.setParentScope(ScriptableObject.getTopLevelScope(this));
				Context cx = ContextFactory.getGlobal().enterContext();
				try
				{
					module.executeScript(cx);
				}
				finally
				{
					// Leaves the Rhino context entered above, also when the script throws.
					Context.exit();
				}
			}
			return module;
		}
		catch (IOException e)
		{
			throw InformException.wrap(e);
		}
	}

	/**
	 * Own properties and those of the component (close, name...) first, then those of the module.
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		Object result = super.get(name, start);
		if (result == NOT_FOUND)
		{
			Scriptable proto = getPrototype();
			// Component functions on the prototype win over module members of the same name; any
			// other name loads and runs the module.
			if (proto == null || !ScriptableObject.hasProperty(proto, name))
				result = ScriptableObject.getProperty(module(), name);
		}
		return result;
	}

	@Override
	public Task childTask()
	{
		return module;
	}

	/**
	 * The module once loaded, null before.
	 */
	public Scriptable scriptableOrNull()
	{
		return module;
	}

	/**
	 * Releases the module; the next use loads it again. A module made by a script is no longer
	 * kept by the task.
	 */
	@FunctionTag
	public void close()
	{
		internalClose();
		task.detach(this);
	}

	/**
	 * Releases the module when its task ends.
	 */
	void internalClose()
	{
		ServerTask m = module;
		// The field is cleared before closing, so a failing close still leaves the component ready
		// to load again.
		module = null;
		executed = false;
		if (m != null)
			m.close();
	}
}
