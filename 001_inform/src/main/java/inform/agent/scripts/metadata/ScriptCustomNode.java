package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Script view of an ordinary node of the metadata tree (and of a symbolic link, which refers to
 * the node it points at); keeps the node's own ACL as the attributes hold it.
 */
@SuppressWarnings("serial")
public class ScriptCustomNode extends ScriptNode {
	/**
	 * Bound on the link chain. A loop, or a chain longer than this, gives null.
	 */
	private static final int MAX_LINK_LOOPS = 32;

	/** Own ACL of the node, null when inherited. */
	protected Acl acl = null;
	protected boolean inheritedAcl = true;

	public ScriptCustomNode(MetadataLibrary metaLib, MetadataNodeReader metaNode) {
		super(metaLib, metaNode);
	}

	@Override
	void loadTag(final int tag, TaggedReader in) throws IOException {
		switch (tag) {
		// ACL and inherit flag - tags as BasicNode stores them
		case 2:
			// An own ACL means the node does not inherit. A later tag 18 set to true drops it
			// again.
			acl = new Acl();
			acl.load(in);
			inheritedAcl = false;
			break;
		case 18:
			inheritedAcl = in.getBoolean();
			if (inheritedAcl)
				acl = null;
			break;
		default:
			super.loadTag(tag, in);
			break;
		}
	}

	/**
	 * The node itself; for a symbolic link the node it refers to, null when the target is missing
	 * or the links loop.
	 */
	@Override
	public ScriptCustomNode getRefNode() throws IOException, InformException, SQLException {
		idle();
		ScriptNode node = this;
		for (int level = 0; level < MAX_LINK_LOOPS; level++) {
			if (node.getType() != NodeType.SYMLINK || !(node instanceof ScriptCustomNode))
				return (ScriptCustomNode) node;
			node = metaLib.getNode(MetadataNodeReader.extractRefNode(node.metaNode.attributesContent));
			if (node == null)
				return null;
		}
		return null;
	}

	/**
	 * Rights of the user on this node: by the own ACL, or by the ACL the node inherits in the
	 * engine's tree (net.Security.acl).
	 */
	int calculateAccessMask(ScriptUserNode user) throws IOException, InformException, SQLException {
		idle();
		// When the node inherits, the own ACL is ignored even if one was loaded.
		Acl effective = inheritedAcl ? null : acl;
		if (effective == null) {
			Node node = MtdEngine.getNode(getId());
			if (node == null) // пользователь из таблицы пользователей
				node = MtdEngine.getAccountNode(getId());
			// With no node in the engine, an empty ACL is checked.
			effective = node == null ? new Acl() : Security.acl(node);
		}
		return user.getAccessMask(effective);
	}
}
