package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.mtd.MetadataNodeReader;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Script view of a group of users.
 */
@SuppressWarnings("serial")
public class ScriptUserGroupNode extends ScriptAccountNode {

	public ScriptUserGroupNode(MetadataLibrary metaLib, MetadataNodeReader metaNode) {
		super(metaLib, metaNode);
	}

	@Override
	public String getClassName() {
		return "UserGroupNode";
	}

	/**
	 * Adds this group, the groups it belongs to and the groups above it, as
	 * AccountNode.effectiveGroups does; a group already in the set stops the walk (and cycles).
	 */
	void updateImplicitGroups(DoubleSet implicitGroups) throws IOException, InformException, SQLException {
		idle();
		// add returns false for a group already in the set, which ends the walk on cycles and
		// repeated memberships.
		if (!implicitGroups.add(getId()))
			return;
		if (groups != null) {
			for (double g : groups) {
				ScriptNode node = metaLib.getNode(g);
				if (node instanceof ScriptUserGroupNode)
					((ScriptUserGroupNode) node).updateImplicitGroups(implicitGroups);
			}
		}
		ScriptNode parent = getParent();
		// A parent group counts like a membership.
		if (parent instanceof ScriptUserGroupNode && parent != this)
			((ScriptUserGroupNode) parent).updateImplicitGroups(implicitGroups);
	}
}
