package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.scripts.BinaryObject;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * javascript model of a node from the METADATA tree.
 */
abstract public class ScriptNode extends ScriptableObject {
	/**
	 * Names listed here become script-visible members; each property name is resolved to a get/set
	 * bean method on ScriptNode, so adding a name without a matching getter breaks construction.
	 */
	private static final String[] jsMethods = { "getContent", "save"	},
			readonlyJsProperties = { "id", "name", "scriptName", "type", "parentID", "parent", "ownerID",
									"owner", "creationTime", "modificationAttributeTime", "modificationContentTime",
									"modificationUserID", "modificationUser", "isModified", "children", },
			jsProperties = { "description", };

	protected MetadataLibrary metaLib;
	protected MetadataNodeReader metaNode;
	private int defaultActionId = 0;
	private boolean auditEvents = false;
	private String _desc = "";
	protected Children children = null;
	
	/**
	 * The parent scope is the library so scripts resolve globals through it; metaNode may be null
	 * for subclasses that override every getter reading it.
	 */
	public ScriptNode(MetadataLibrary metaLib, MetadataNodeReader metaNode) {
		setParentScope(metaLib);
		this.metaLib = metaLib;
		this.metaNode = metaNode;

		defineFunctionProperties(jsMethods, ScriptNode.class,
				ScriptableObject.EMPTY);
		// Read-only properties get only a getter, so assignments from scripts are ignored;
		// description is the one writable property and routes to setDescription.
		for (String propName : readonlyJsProperties) {
			defineProperty(propName, ScriptNode.class,
					ScriptableObject.READONLY);
		}
		for (String propName : jsProperties) {
			defineProperty(propName, ScriptNode.class,
					ScriptableObject.EMPTY);
		}
	}

	/**
	 * Called at the start of nearly every accessor so the library is notified of activity; it is a
	 * no-op when no library is attached.
	 */
	public void idle() {
		if (metaLib != null) {
			metaLib.idle();
		}
	}

	/**
	 * Returns id of the node
	 *
	 * @return the id of the node
	 */
	public double getId() {
		idle();
		return metaNode.id;
	}

	/**
	 * Returns content of the node
	 *
	 * @return a binary object with content of the node
	 */
	public Object getContent() {
		idle();
		if (metaNode.content == null)
			return null;
		idle();
		return new BinaryObject(metaNode.content);
	}

	/**
	 * Returns name of the node
	 *
	 * @return the name of the node
	 */
	public String getName() {
		idle();
		return metaNode.name;
	}

	public String getScriptName() {
		idle();
		return metaNode.identName;
	}

	public String getDescription() {
		idle();
		return metaNode.description;
	}

	/**
	 * Only a change compared with the stored description marks tag 12 as dirty, and a null
	 * argument throws on equals.
	 */
	public void setDescription(String desc) {
		idle();
		if (!desc.equals(getDescription())){
			// description attribute tag
			setAttrTagModified(12);
		}
		_desc = desc;
	}

	/**
	 * Returns type of the node
	 *
	 * @return the type of the node
	 */
	public int getType() {
		idle();
		return metaNode.type;
	}

	/**
	 * Returns id of parent of the node
	 *
	 * @return the id of parent of the node
	 */
	public double getParentID() {
		idle();
		return metaNode.parentId;
	}

	/**
	 * Returns parent of the node
	 *
	 * @return the parent of the node
	 */
	public ScriptNode getParent() throws IOException, InformException,
			SQLException {
		idle();
		return metaLib.getNode(getParentID());
	}

	/**
	 * Returns id of the owner of the node
	 *
	 * @return the id of the owner of the node
	 */
	public double getOwnerID() {
		idle();
		return metaNode.ownerId;
	}

	/**
	 * Returns the owner of the node
	 *
	 * @return the owner of the node
	 */
	public ScriptNode getOwner() throws IOException, InformException,
			SQLException {
		idle();
		return metaLib.getNode(metaNode.ownerId);
	}

	/**
	 * Returns id of the user who made last modification
	 *
	 * @return id of the user who made last modification
	 */
	public double getModificationUserID() {
		idle();
		return metaNode.modificationUserId;
	}

	/**
	 * Returns the user who made last modification
	 *
	 * @return the user who made last modification
	 */
	public ScriptNode getModificationUser() throws IOException, InformException,
			SQLException {
		idle();
		return metaLib.getNode(metaNode.modificationUserId);
	}

	/**
	 * Returns creation time of the node
	 *
	 * @return creation time of the node
	 */
	public double getCreationTime() {
		idle();
		return metaNode.creationTime;
	}

	/**
	 * Returns last attribute modification time of the node
	 *
	 * @return last attribute modification time of the node
	 */
	public double getModificationAttributeTime() {
		idle();
		return metaNode.modificationAttributeTime;
	}

	/**
	 * Returns last content modification time of the node
	 *
	 * @return last content modification time of the node
	 */
	public double getModificationContentTime() {
		idle();
		return metaNode.modificationContentTime;
	}

	@Override
	public String getClassName() {
		return "MetadataNode";
	}

	public abstract ScriptCustomNode getRefNode() throws IOException, InformException, SQLException;

	/**
	 * Unknown tags are skipped without consuming their value; subclasses override this to read
	 * more tags, and the reader is expected to move past unread payloads.
	 */
	void loadTag(final int tag, TaggedReader in) throws IOException {
		idle();
		switch (tag) {
		case 13:
			defaultActionId = in.getInt();
			break;
		case 33:
			auditEvents = in.getBoolean();
			break;
		}
	}

	void init() throws IOException {
		idle();
		TaggedReader attrIn = new TaggedReader(new ByteArrayInputStream(
				metaNode.attributesContent));
		load(attrIn);
	}

	/**
	 * A tag of 0 marks the end of the stream, so the loop stops there.
	 */
	void load(TaggedReader in) throws IOException {
		while (in.getNextTag() != 0) {
			idle();
			loadTag(in.getCurrentTag(), in);
		}
	}

	/**
	 * Created lazily on the first modification, so null and empty both mean nothing to save.
	 */
	private BitSet modifiedAttrTags = null;
	public void setAttrTagModified(final int tag) {
		idle();
		// Tag 0 is the stream terminator and negative values are invalid BitSet indexes, so both
		// are dropped.
		if (tag <= 0) {
			// non-positive tags are ignored
			return;
		}
		if (modifiedAttrTags == null) {
			modifiedAttrTags = new BitSet();
		}
		modifiedAttrTags.set(tag);
	}
	/**
	 * Returns false for tags this class cannot serialise; subclasses extend the switch, and save
	 * ignores the return value, so an unhandled tag is silently left out.
	 */
	protected boolean saveModifiedAttrTag(final int tag, TaggedWriter attributes) throws IOException {
		idle();
		switch (tag) {
			case 12:
				attributes.putString(tag, _desc);
				return true;
		}
		return false;
	}
	/**
	 * Nothing is sent when no attribute was marked, so an unmodified node causes no server round
	 * trip.
	 */
	public void save() throws Exception {
		idle();
		if (modifiedAttrTags == null || modifiedAttrTags.isEmpty()) return;
		ByteArrayOutputStream attrContent = new ByteArrayOutputStream();
		TaggedWriter attributes = new TaggedWriter(attrContent);
		// Tags are written in ascending order as the BitSet iterates them, one entry per dirty
		// tag.
		for (int tag=modifiedAttrTags.nextSetBit(0); tag>=0; tag=modifiedAttrTags.nextSetBit(tag+1)) {
			saveModifiedAttrTag(tag, attributes);
		}
		idle();
		attributes.flush();
		final ServerSideHost ssHost = metaLib.getServerSideHost();
		idle();
		// Only the changed attribute tags are sent; the dirty set is not cleared, so a second save
		// resends them.
		ModifyNode.modifyNode(metaLib.getSsContext(), ssHost, attrContent.toByteArray(), false, metaNode.id);
	}
	public boolean getIsModified() {
		idle();
		if (modifiedAttrTags == null || modifiedAttrTags.isEmpty()) return false;
		return true;
	}
	/**
	 * Built once and cached, so children added after the first access are not seen by this object.
	 */
	public Object getChildren() throws InformException, SQLException {
		if (children == null) {
			children = new Children(this);
		}
		return children;
	}
	public static class Children extends SmartScriptableObject {
		final ScriptNode node;
		final double[] children;

		/**
		 * A node unknown to the engine gets an empty list instead of an error; otherwise ids are
		 * read through a read-only connection that is always closed.
		 */
		public Children(ScriptNode forNode) throws InformException, SQLException {
			node = forNode;
			Node n = MtdEngine.getNode(forNode.getId());
			if (n == null) {
				children = Empty.doubleArray;
			} else {
				Connector.Metabase conn = new Connector.Metabase("ScriptNode.Children");
				try {
					conn.markAsReadonly();
					children = n.getChildren(conn);
					conn.commit();
				} finally {
					conn.close();
				}
			}
			setParentScope(forNode);
		}
		/**
		 * Used for nodes that have no children; both node and the parent scope are null.
		 */
		public Children() {
			this.node = null;
			children = Empty.doubleArray;
			setParentScope(node);
		}

		@Override
		public String getClassName() {
			return "AccountRoles";
		}

		/**
		 * Indexes inside the range resolve lazily to nodes; a lookup failure is logged and
		 * reported to the script as a missing element.
		 */
		@Override
		public Object get(int index, Scriptable start) {
			if (index >= 0 && index < children.length) {
				try {
					return node.metaLib.getNode(children[index]);
				} catch (IOException | SQLException | InformException e) {
					Core.logger.error(null, e);
					return NOT_FOUND;
				}
			}
			return super.get(index, start);
		}

		@PropertyTag
		public int getLength() {
			return children.length;
		}

		@PropertyTag
		public int getCount() {
			return children.length;
		}
	}
}
