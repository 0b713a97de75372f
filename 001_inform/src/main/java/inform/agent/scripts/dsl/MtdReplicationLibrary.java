package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.replication.DReplication;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Library "MtdReplication" of the script text of a replication card: the text written by
 * DReplication.storeTextContent builds the card with MtdReplication.replication({...}).
 */
public class MtdReplicationLibrary extends SmartScriptableObject
{
	public MtdReplicationLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "MtdReplication";
	}

	/**
	 * A replication card with the properties the script object gives; the others keep their
	 * defaults.
	 */
	@FunctionTag
	public Object replication(Object props)
	{
		DReplication replication = new DReplication();
		// Anything but a script object, such as null or undefined, yields a card with all defaults
		// instead of an error.
		if (props instanceof ScriptableObject)
			replication.loadScriptContent((ScriptableObject)props);
		return replication;
	}
}
