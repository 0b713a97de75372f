/*
 * Lets scripts see and edit an account node, and keeps their edits until the node writes its
 * modified attribute tags. init fills the fields first from the engine's AccountNode and then from
 * the node's content tags through loadContentTag, while loadTag reads the lock from the
 * attributes. Scripts read and edit the lock through getters and setters, and the groups and
 * permitted servers through lazily created AccountRoles and ServerConnections objects. Each edit
 * marks an attribute tag with setAttrTagModified. saveModifiedAttrTag later writes each marked tag
 * from the edited copy, or from the loaded values when no edit object exists.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserRole;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script view of an account (user or group): lock, groups (roles), constants, permitted servers,
 * startup nodes and interface rights. Changes made by scripts are sent as the tags clients send
 * (52 - lock, 34 - groups, 51/50 - permitted servers).
 */
@SuppressWarnings("serial")
public abstract class ScriptAccountNode extends ScriptCustomNode {
	/**
	 * defineProperty binds each name to the matching getX and setX methods. "locked" is writable;
	 * the other two are read-only, so scripts edit those collections but cannot replace them.
	 */
	private static final String[] jsProperties = { "locked" },
			readonlyJsProperties = { "roles", "connectionsToServer" };

	/**
	 * The lock as loaded. loadTag sets it together with _locked, and scripts change only _locked,
	 * so this keeps the loaded value.
	 */
	protected boolean locked;
	/** The lock as scripts set it, saved by save(). */
	protected boolean _locked;
	/**
	 * Explicit group ids from the engine. It starts as an empty array, so saving and AccountRoles
	 * work for an account the engine lacks.
	 */
	protected double[] groups = Empty.doubleArray;
	/** Groups as scripts edit them; null while untouched. */
	protected AccountRoles roles = null;
	protected byte[] constantsContent;
	protected boolean activeDirectory;
	protected boolean inheritedStartup = true;
	protected double startupRootNodeId;
	protected double startupStartNodeId;
	protected int startupStartNodeAction;
	protected double startupScriptId;
	protected double webStartNodeId;
	protected final AccountNode.UserInterface userInterface = new AccountNode.UserInterface();
	protected double passwordChangeDate;
	/**
	 * Stays true unless the engine or a script clears it. While it is true, saveModifiedAttrTag
	 * writes no tag 50.
	 */
	protected boolean ineritedConnectionToServer = true;
	protected boolean allowConnectionToAnyServer;
	/**
	 * Rebuilt by loadServerIPs. When tag 50 is saved after a script edit, this field is pointed at
	 * the set the script edits.
	 */
	protected IntegerSet specifiedConnectionsToServer;
	/** Permitted servers as scripts edit them; null while untouched. */
	protected ServerConnections scriptConnectionsToServer = null;

	public ScriptAccountNode(MetadataLibrary metaLib, MetadataNodeReader metaNode) {
		super(metaLib, metaNode);
		for (String propName : jsProperties)
			defineProperty(propName, ScriptAccountNode.class, ScriptableObject.EMPTY);
		for (String propName : readonlyJsProperties)
			defineProperty(propName, ScriptAccountNode.class, ScriptableObject.READONLY);
	}

	/**
	 * A group has no access level of its own.
	 */
	UserRole getUserRole() {
		return UserRole.DEFAULT;
	}

	/**
	 * Attributes, then the account settings as the engine holds them, then the content tags of the
	 * subclass.
	 */
	@Override
	void init() throws IOException {
		super.init();
		// When the engine has no such account, every field below keeps its default: no groups,
		// inherited startup and inherited servers.
		AccountNode account = MtdEngine.getAccountNode(getId());
		if (account != null) {
			groups = account.explicitGroups();
			constantsContent = account.constants();
			activeDirectory = account.activeDirectory();
			inheritedStartup = account.inheritedStartup();
			startupRootNodeId = account.startupRootNodeId();
			startupStartNodeId = account.startupStartNodeId();
			startupStartNodeAction = account.startupStartNodeAction();
			startupScriptId = account.startupScriptId();
			ineritedConnectionToServer = account.inheritedServerIPs();
			// The permitted servers go through the engine's serialized form, so loadServerIPs
			// parses the same layout that saveModifiedAttrTag writes for tag 50.
			loadServerIPs(new TaggedReader(account.saveServerIPs()));
		}
		// Content tags are read after the engine's values, so a subclass's loadContentTag can
		// override fields set above.
		if (metaNode.content != null && metaNode.content.length != 0) {
			TaggedReader in = new TaggedReader(metaNode.content);
			while (in.next()) {
				idle();
				loadContentTag(in.getCurrentTag(), in);
			}
		}
	}

	/**
	 * Reads a content tag of the subclass; the account settings themselves come from the engine.
	 */
	void loadContentTag(int tag, TaggedReader in) throws IOException {
		in.skip();
	}

	@Override
	void loadTag(int tag, TaggedReader in) throws IOException {
		switch (tag) {
		// lock set by an administrator, as AccountNode stores it
		case 103:
			// Both copies take the stored value, so setLocked marks tag 52 only when a script
			// moves away from what was loaded.
			_locked = locked = in.getBoolean();
			break;
		default:
			super.loadTag(tag, in);
			break;
		}
	}

	/**
	 * Permitted servers as clients send them: an empty tag 1 - any server, tag 2 - an address each.
	 */
	void loadServerIPs(TaggedReader in) throws IOException {
		// Both fields are reset before reading, so a second call replaces the loaded servers
		// rather than merging with them.
		allowConnectionToAnyServer = false;
		specifiedConnectionsToServer = new IntegerSet();
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1:
				allowConnectionToAnyServer = true;
				break;
			case 2:
				// Each tag 2 carries an address as the int that ServerConnections.toInt produces;
				// the set drops duplicates.
				specifiedConnectionsToServer.add(in.getInt());
				break;
			}
		}
	}

	@Override
	protected boolean saveModifiedAttrTag(final int tag, TaggedWriter attributes) throws IOException {
		switch (tag) {
		case 34:
			// Without an AccountRoles object, the groups loaded in init are written unchanged;
			// otherwise the script-edited set is written in its iteration order.
			if (roles == null)
				attributes.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
			else
				attributes.putRaw(34, LittleEndian.doubleCursorToBinary(roles.roles.iterator(), roles.roles.size()));
			return true;
		case 50:
			// Returning false writes no server list while the servers are inherited; tag 51
			// carries the inherit flag itself.
			if (ineritedConnectionToServer)
				return false;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(bytes);
			// After this assignment the field and the script's ServerConnections refer to the same
			// set.
			if (scriptConnectionsToServer != null)
				specifiedConnectionsToServer = scriptConnectionsToServer.getIps();
			// Example: any server plus one listed address gives an empty tag 1 followed by one tag
			// 2 holding that address.
			if (allowConnectionToAnyServer)
				stream.putEmpty(1);
			if (specifiedConnectionsToServer != null)
				for (Cursor.Integer ip : specifiedConnectionsToServer)
					stream.putInt32(2, ip.value);
			stream.flush();
			attributes.putRaw(50, bytes);
			return true;
		case 51:
			attributes.putBool(51, ineritedConnectionToServer);
			return true;
		case 52:
			// The script's lock value is written, not the one loaded.
			attributes.putBool(52, _locked);
			return true;
		}
		return super.saveModifiedAttrTag(tag, attributes);
	}

	public boolean getLocked() {
		idle();
		return _locked;
	}

	public void setLocked(boolean value) {
		idle();
		// Setting the same value leaves the tag unmarked. A change followed by a change back
		// leaves tag 52 marked, although the value again equals the loaded one.
		if (value != _locked)
			setAttrTagModified(52);
		_locked = value;
	}

	public Object getRoles() {
		idle();
		// Created on first access and kept, so every later read returns the same object, and its
		// edits last until saving.
		if (roles == null)
			roles = new AccountRoles(this);
		return roles;
	}

	public Object getConnectionsToServer() {
		idle();
		if (scriptConnectionsToServer == null)
			scriptConnectionsToServer = new ServerConnections(this);
		return scriptConnectionsToServer;
	}

	/**
	 * Groups of the account; the elements are the group nodes.
	 */
	public static class AccountRoles extends SmartScriptableObject {
		final ScriptAccountNode node;
		final DoubleSet roles = new DoubleSet();

		AccountRoles(ScriptAccountNode node) {
			this.node = node;
			// Copying into a set collapses any duplicate ids in the engine's array to one.
			if (node.groups != null)
				for (double id : node.groups)
					roles.add(id);
			setParentScope(node);
		}

		@Override
		public String getClassName() {
			return "AccountRoles";
		}

		@Override
		public Object get(int index, Scriptable start) {
			if (index >= 0 && index < roles.size()) {
				try {
					// The index follows the set's array order, and toArray builds a new array on
					// each read. An id whose node cannot be loaded reads as NOT_FOUND.
					ScriptNode role = node.metaLib.getNode(roles.toArray()[index]);
					return role == null ? NOT_FOUND : role;
				} catch (IOException | SQLException | InformException e) {
					// A load failure is logged, and the element reads as missing rather than
					// failing the script.
					Core.logger.error(null, e);
					return NOT_FOUND;
				}
			}
			return super.get(index, start);
		}

		@PropertyTag
		public int getLength() {
			return roles.size();
		}

		@PropertyTag
		public int getCount() {
			return roles.size();
		}

		@FunctionTag
		public boolean contains(Object roleId) {
			return roles.contains(ValueCaster.toDouble(roleId));
		}

		@FunctionTag
		public boolean add(Object roleId) {
			node.idle();
			// Adding an id already present returns false and leaves tag 34 unmarked.
			if (!roles.add(ValueCaster.toDouble(roleId)))
				return false;
			node.setAttrTagModified(34);
			return true;
		}

		@FunctionTag
		public boolean remove(Object roleId) {
			node.idle();
			double id = ValueCaster.toDouble(roleId);
			// An absent id returns false without marking anything.
			if (!roles.contains(id))
				return false;
			// Removal rebuilds the set from a copy, keeping every other id.
			double[] all = roles.toArray();
			roles.clear();
			for (double role : all)
				if (role != id)
					roles.add(role);
			node.setAttrTagModified(34);
			return true;
		}
	}

	/**
	 * Servers the account may log in to: inherited from the group, any server, or the listed
	 * addresses (IPv4, as strings).
	 */
	public static class ServerConnections extends SmartScriptableObject {
		final ScriptAccountNode node;
		private final IntegerSet ips = new IntegerSet();

		ServerConnections(ScriptAccountNode node) {
			this.node = node;
			// Only the addresses are copied. The inherit and any-server flags are read and written
			// directly on the node.
			if (node.specifiedConnectionsToServer != null)
				for (Cursor.Integer ip : node.specifiedConnectionsToServer)
					ips.add(ip.value);
			setParentScope(node);
		}

		IntegerSet getIps() {
			return ips;
		}

		private void modified() {
			node.idle();
			// Each change marks both tags, so the inherit flag and the server list are always
			// saved together.
			node.setAttrTagModified(50);
			node.setAttrTagModified(51);
		}

		@Override
		public String getClassName() {
			return "ConnectionsToServer";
		}

		@PropertyTag
		public boolean getInherited() {
			return node.ineritedConnectionToServer;
		}

		public void setInherited(boolean value) {
			node.ineritedConnectionToServer = value;
			modified();
		}

		@PropertyTag
		public boolean getAnyServer() {
			return node.allowConnectionToAnyServer;
		}

		public void setAnyServer(boolean value) {
			node.allowConnectionToAnyServer = value;
			modified();
		}

		@PropertyTag
		public int getLength() {
			return ips.size();
		}

		@Override
		public Object get(int index, Scriptable start) {
			if (index >= 0 && index < ips.size()) {
				byte[] address = LittleEndian.intToBinary(ips.toArray()[index]);
				return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
			}
			return super.get(index, start);
		}

		@FunctionTag
		public boolean contains(String address) throws UnknownHostException {
			return ips.contains(toInt(address));
		}

		@FunctionTag
		public boolean add(String address) throws UnknownHostException {
			// A duplicate address returns false and marks no tags.
			if (!ips.add(toInt(address)))
				return false;
			modified();
			return true;
		}

		@FunctionTag
		public boolean remove(String address) throws UnknownHostException {
			int ip = toInt(address);
			if (!ips.contains(ip))
				return false;
			int[] all = ips.toArray();
			ips.clear();
			for (int value : all)
				if (value != ip)
					ips.add(value);
			modified();
			return true;
		}

		/**
		 * The address as the engine compares it (AccountNode.acceptServerIP).
		 */
		private static int toInt(String address) throws UnknownHostException {
			// getByName accepts a literal address or a host name, which it resolves. An
			// unresolvable name throws UnknownHostException to the script.
			byte[] bytes = InetAddress.getByName(address).getAddress();
			// An IPv6 result has 16 bytes and is rejected here.
			if (bytes.length != 4)
				throw new InformException("Допускаются только адреса IPv4: " + address);
			// Read little-endian, matching the intToBinary decoding in get.
			return LittleEndian.getInt(bytes, 0);
		}
	}
}
