/*
 * Holds the access right bits as script properties, so a script can test a mask against READ,
 * WRITE and the others with bitwise operators. The constructor sets all of them once, and the
 * object keeps no other state.
 */
package inform.agent.scripts.metadata;

import inform.agent.mtd.AccessMask;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script "Permissions" object: the access right bits of node ACLs, to test the masks that
 * UserNode.getAccessMaskForNode gives.
 */
@SuppressWarnings("serial")
public class Permissions extends ScriptableObject {

	public Permissions(Scriptable scope) {
		setParentScope(scope);
		// putConstProperty makes each bit read-only, so a script cannot reassign a right and break
		// later tests.
		putConstProperty(this, "READ", AccessMask.READ);
		putConstProperty(this, "WRITE", AccessMask.WRITE);
		putConstProperty(this, "DELETE", AccessMask.DELETE);
		putConstProperty(this, "CREATE", AccessMask.CREATE);
		putConstProperty(this, "EXECUTE", AccessMask.EXECUTE);
		putConstProperty(this, "READ_DATA", AccessMask.READ_DATA);
		putConstProperty(this, "FULL_CONTROL", AccessMask.FULL_CONTROL);
	}

	@Override
	public String getClassName() {
		return "Permissions";
	}

	@Override
	public String toString() {
		// Printing the object in a script shows its class name.
		return getClassName();
	}
}
