package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.db.DBLogin;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A user or a group: groups it belongs to, constants, database logins, permitted servers,
 * startup nodes and interface rights, kept in the node content; settings marked as inherited are
 * taken from the parent group. The lock state is an attribute.
 */
public abstract class AccountNode extends BasicNode {

	/**
	 * Interface rights. Each right is either inherited from the parent group or set here.
	 */
	public static class UserInterface {
		/**
		 * Every right starts as inherited; the own value counts only when its inherited flag is
		 * false.
		 */
		public boolean inheritedSavePerRecord = true;
		public boolean savePerRecord;
		public boolean inheritedCanSetupUser = true;
		public boolean canSetupUser;
		public boolean inheritedCanCreateNodes = true;
		/**
		 * canCreateNodeTypes counts only when this is false.
		 */
		public boolean canCreateAnyNodes = true;
		public int[] canCreateNodeTypes = new int[0];
		public boolean inheritedSimplePopup = true;
		public boolean simplePopup;
		public boolean inheritedCanWritePublicFilters = true;
		public boolean canWritePublicFilters;
		public boolean inheritedCanWritePex = true;
		public boolean canWritePex;
		public boolean inheritedCanUploadPex = true;
		public boolean canUploadPex;
		public boolean inheritedCanViewDataHistory = true;
		public boolean canViewDataHistory;
		public boolean inheritedCanViewMetadataHistory = true;
		public boolean canViewMetadataHistory;
		public boolean inheritedEditNode = true;
		public boolean editNode;

		public void setAllInherited(boolean value) {
			inheritedSavePerRecord = value;
			inheritedCanSetupUser = value;
			inheritedCanCreateNodes = value;
			inheritedSimplePopup = value;
			inheritedCanWritePublicFilters = value;
			inheritedCanWritePex = value;
			inheritedCanUploadPex = value;
			inheritedCanViewDataHistory = value;
			inheritedCanViewMetadataHistory = value;
			inheritedEditNode = value;
		}

		/**
		 * Reads one interface tag (88..112, as clients send them); false for any other tag.
		 */
		boolean loadTag(int tag, TaggedReader in) throws IOException {
			switch (tag) {
			case 88:
				savePerRecord = in.getBoolean();
				break;
			case 89:
				inheritedSavePerRecord = in.getBoolean();
				break;
			case 90:
				canSetupUser = in.getBoolean();
				break;
			case 91:
				inheritedCanSetupUser = in.getBoolean();
				break;
			case 92:
				// Tag 92 has no value to read; its presence alone grants any type.
				canCreateAnyNodes = true;
				break;
			case 93:
				canCreateAnyNodes = false;
				// Allowed types as little-endian ints, the form store writes under tag 93.
				canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
				break;
			case 94:
				inheritedCanCreateNodes = in.getBoolean();
				break;
			case 95:
				simplePopup = in.getBoolean();
				break;
			case 96:
				inheritedSimplePopup = in.getBoolean();
				break;
			case 97:
				canWritePublicFilters = in.getBoolean();
				break;
			case 98:
				inheritedCanWritePublicFilters = in.getBoolean();
				break;
			case 99:
				// old form: the right to write pex files includes uploading them
				canWritePex = in.getBoolean();
				canUploadPex = canWritePex;
				break;
			// Sets both inherited flags; tags 106..109 set them apart, and whichever tag comes
			// later wins.
			case 100:
				inheritedCanWritePex = in.getBoolean();
				inheritedCanUploadPex = inheritedCanWritePex;
				break;
			case 102:
				canViewDataHistory = in.getBoolean();
				break;
			case 103:
				inheritedCanViewDataHistory = in.getBoolean();
				break;
			case 104:
				canViewMetadataHistory = in.getBoolean();
				break;
			case 105:
				inheritedCanViewMetadataHistory = in.getBoolean();
				break;
			case 106:
				canWritePex = in.getBoolean();
				break;
			case 107:
				inheritedCanWritePex = in.getBoolean();
				break;
			case 108:
				canUploadPex = in.getBoolean();
				break;
			case 109:
				inheritedCanUploadPex = in.getBoolean();
				break;
			case 111:
				editNode = in.getBoolean();
				break;
			case 112:
				inheritedEditNode = in.getBoolean();
				break;
			default:
				return false;
			}
			return true;
		}

		/**
		 * Writes the inherited flag of each right, and the right itself when it is not inherited.
		 */
		void store(TaggedWriter out) throws IOException {
			out.putBool(89, inheritedSavePerRecord);
			if (!inheritedSavePerRecord)
				out.putBool(88, savePerRecord);
			out.putBool(91, inheritedCanSetupUser);
			if (!inheritedCanSetupUser)
				out.putBool(90, canSetupUser);
			out.putBool(94, inheritedCanCreateNodes);
			if (!inheritedCanCreateNodes) {
				if (canCreateAnyNodes)
					out.putEmpty(92);
				else
					out.putRaw(93, LittleEndian.intArrayToBinary(canCreateNodeTypes, canCreateNodeTypes.length));
			}
			out.putBool(96, inheritedSimplePopup);
			if (!inheritedSimplePopup)
				out.putBool(95, simplePopup);
			out.putBool(98, inheritedCanWritePublicFilters);
			if (!inheritedCanWritePublicFilters)
				out.putBool(97, canWritePublicFilters);
			out.putBool(107, inheritedCanWritePex);
			if (!inheritedCanWritePex)
				out.putBool(106, canWritePex);
			out.putBool(109, inheritedCanUploadPex);
			if (!inheritedCanUploadPex)
				out.putBool(108, canUploadPex);
			out.putBool(103, inheritedCanViewDataHistory);
			if (!inheritedCanViewDataHistory)
				out.putBool(102, canViewDataHistory);
			out.putBool(105, inheritedCanViewMetadataHistory);
			if (!inheritedCanViewMetadataHistory)
				out.putBool(104, canViewMetadataHistory);
			out.putBool(112, inheritedEditNode);
			if (!inheritedEditNode)
				out.putBool(111, editNode);
		}
	}

	public AccountNode(NodeRecord record) {
		super(record);
	}

	// Content tags (7 and 35 belong to UserNode).
	private static final int CT_GROUPS = 1;
	private static final int CT_CONSTANTS = 2;
	private static final int CT_DB_LOGINS = 3;
	private static final int CT_SERVER_IPS = 4;
	private static final int CT_INHERITED_SERVER_IPS = 5;
	private static final int CT_ACTIVE_DIRECTORY = 6;
	private static final int CT_STARTUP = 8;
	private static final int CT_INHERITED_STARTUP = 9;
	private static final int CT_USER_INTERFACE = 10;

	// Attribute tag of the lock set by an administrator.
	private static final int TAG_LOCKED = 103;

	// Tags of a database login record (see getDbLogins).
	private static final int TAG_DB_LOGIN_DATABASE = 1;
	private static final int TAG_DB_LOGIN_NAME = 2;
	private static final int TAG_DB_LOGIN_PASSWORD = 3;

	/**
	 * Bounds every walk up the parents, so a cycle in the parent chain still ends.
	 */
	private static final int MAX_LEVELS = 256;

	// ---------------------------------------------------------------------------------------
	// Security
	// ---------------------------------------------------------------------------------------

	/**
	 * Makes every account recompute its groups; called after accounts or access rights changed.
	 */
	public static void invalidateSecurity() {
		synchronized (AccountNode.class) {
			// Cached group sets with an older version are recomputed on their next use.
			securityVersion += 1;
		}
	}

	/**
	 * Ids of the groups the account belongs to: its explicit groups and the groups above it, each
	 * with the groups of its own.
	 */
	public DoubleSet effectiveGroups() throws InformException {
		int version;
		synchronized (AccountNode.class) {
			// The version is read before computing, so an invalidation during the walk leaves an
			// old version and forces another computation later.
			version = securityVersion;
		}
		synchronized (this) {
			if (effectiveGroups != null && effectiveGroupsVersion == version)
				return effectiveGroups;
		}
		// Computed outside the lock; two threads may both compute, and the last one stored wins.
		DoubleSet groups = new DoubleSet();
		// The account's own id is not added unless a cycle of groups leads back to it.
		collectGroupsOf(groups);
		synchronized (this) {
			effectiveGroups = groups;
			effectiveGroupsVersion = version;
		}
		return groups;
	}

	private void collectGroupsOf(DoubleSet result) throws InformException {
		for (double groupId : explicitGroups()) {
			AccountNode group = MtdEngine.getAccountNode(groupId);
			// Explicit entries that are not groups, or no longer exist, are ignored.
			if (group instanceof GroupNode)
				group.collectGroups(result);
		}
		Node parent = MtdEngine.getNode(getParentId());
		// A node that is its own parent is not walked again.
		if (parent instanceof GroupNode && parent.getId() != getId())
			((AccountNode) parent).collectGroups(result);
	}

	private void collectGroups(DoubleSet result) throws InformException {
		// a group already in the set was walked, which also stops cycles
		if (!result.add(getId()))
			return;
		collectGroupsOf(result);
	}

	public boolean isBlocked() throws InformException {
		return isBlockedImpl(new LogContext.Builder());
	}

	/**
	 * Whether the account may not log in; the reason is appended to cause.
	 */
	public boolean isAccountBlocked(LogContext.Builder cause) throws InformException {
		checkLoaded();
		return isBlockedImpl(cause);
	}

	/**
	 * Blocked by itself or by a group above it.
	 */
	protected boolean isBlockedImpl(LogContext.Builder cause) {
		if (blocked) {
			cause.append("blocked", (long) getId());
			return true;
		}
		Node parent = MtdEngine.getNode(getParentId());
		// Walks up through account parents only, stopping at a non-account or missing parent or
		// after MAX_LEVELS.
		for (int level = 0; parent instanceof AccountNode && level < MAX_LEVELS; level += 1) {
			if (((AccountNode) parent).blocked) {
				cause.append("group", (long) parent.getId());
				return true;
			}
			parent = MtdEngine.getNode(parent.getParentId());
		}
		return false;
	}

	public boolean isDeleted() throws InformException {
		return isInTrashRecursive();
	}

	protected boolean isDeletedImpl(LogContext.Builder cause) {
		if (isDeleted()) {
			cause.append("deleted", (long) getId());
			return true;
		}
		return false;
	}

	/**
	 * Sets the lock an administrator sets or clears.
	 */
	protected void setLock(boolean newBlocked) throws InformException {
		// lockStored is what gets stored under TAG_LOCKED; blocked is the lock that is checked.
		lockStored = newBlocked;
		blocked = newBlocked;
		setSignificantAttrModified(false);
	}

	/**
	 * Sets the lock while the cache is read, without recording a change.
	 */
	protected void trySetLock(MtdCache mtdCache, boolean value) throws InterruptedException, InformException {
		blocked = value;
	}

	/**
	 * Refuses to let a user block a group he belongs to.
	 */
	protected void checkCanSetLock(boolean newBlocked, double userId) throws InformException {
		// Unblocking, and blocking oneself, pass; only blocking a group the user belongs to,
		// directly or through its parents, is refused.
		if (!newBlocked || userId == getId())
			return;
		AccountNode user = MtdEngine.getAccountNode(userId);
		// An unknown user id skips the check.
		if (user != null && user.effectiveGroups().contains(getId()))
			throw new InformException("Попытка заблокировать группу, в которую входит сам пользователь");
	}

	// ---------------------------------------------------------------------------------------
	// Account settings
	// ---------------------------------------------------------------------------------------

	public UserInterface userInterface() {
		checkContentLoaded();
		return userInterface;
	}

	/**
	 * Own constants of the account.
	 */
	public byte[] constants() {
		checkContentLoaded();
		return constants;
	}

	public double[] explicitGroups() {
		checkContentLoaded();
		return groups;
	}

	public boolean activeDirectory() {
		checkContentLoaded();
		return activeDirectory;
	}

	public boolean isActiveDirectoryAuthorization() {
		return activeDirectory();
	}

	public boolean inheritedStartup() {
		checkContentLoaded();
		return inheritedStartup;
	}

	public double startupRootNodeId() {
		checkContentLoaded();
		return startupRootNodeId;
	}

	public double startupStartNodeId() {
		checkContentLoaded();
		return startupStartNodeId;
	}

	public int startupStartNodeAction() {
		checkContentLoaded();
		return startupStartNodeAction;
	}

	public double startupScriptId() {
		checkContentLoaded();
		return startupScriptId;
	}

	/**
	 * Start node of the web interface, taken from the parent group when inherited.
	 */
	public double webStartNodeId() {
		AccountNode account = startupAccount();
		// 0.0 when this account and every account above it inherit the startup settings.
		return account == null ? 0.0 : account.webStartNodeId;
	}

	/**
	 * Root of the tree the user works in, taken from the parent group when inherited (0 - the
	 * whole tree).
	 */
	public double getActualRootNodeId() {
		AccountNode account = startupAccount();
		return account == null ? 0.0 : account.startupRootNodeId;
	}

	/**
	 * The account whose startup settings apply: this one or the nearest group above that does not
	 * inherit them; null when all inherit.
	 */
	public AccountNode startupAccount() {
		AccountNode account = this;
		for (int level = 0; level < MAX_LEVELS; level += 1) {
			account.checkContentLoaded();
			if (!account.inheritedStartup)
				return account;
			Node parent = MtdEngine.getNode(account.getParentId());
			// Guards against a node that is its own parent.
			if (!(parent instanceof AccountNode) || parent == account)
				return null;
			account = (AccountNode) parent;
		}
		return null;
	}

	/**
	 * Message why the user may not log in when the server requires a root node for every user;
	 * null when a valid root node is assigned.
	 */
	public String checkStartupRootNodeAssigned() {
		double rootId = getActualRootNodeId();
		// 0.0 means that no root node is assigned anywhere up the chain.
		if (rootId == 0.0)
			return "Пользователю не назначен корневой узел";
		if (MtdEngine.getNode(rootId) == null)
			return "Корневой узел пользователя [" + (long) rootId + "] не найден";
		return null;
	}

	public boolean inheritedServerIPs() {
		checkContentLoaded();
		return inheritedServerIPs;
	}

	/**
	 * The servers the account may log in to, as clients send them: an empty tag 1 - any server,
	 * tag 2 - an address each.
	 */
	public byte[] saveServerIPs() {
		checkContentLoaded();
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			if (anyServer)
				out.putEmpty(1);
			for (int ip : serverIPs)
				out.putInt32(2, ip);
			out.flush();
			return data.toByteArray();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	private void loadServerIPs(TaggedReader in) throws IOException {
		boolean any = false;
		IntegerSet ips = new IntegerSet();
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1:
				any = true;
				break;
			case 2:
				// Duplicate addresses collapse in the set; other tags are ignored.
				ips.add(in.getInt());
				break;
			}
		}
		// Assigned only after the whole block is read, so a read failure leaves the previous list.
		anyServer = any;
		serverIPs = ips.toArray();
	}

	/**
	 * Whether the account may log in to the server at the local address of the connection; the
	 * permitted servers are taken from the parent group when inherited.
	 */
	public boolean acceptServerIP(InetAddress localAddress, String serverHostName) {
		AccountNode account = this;
		for (int level = 0; level < MAX_LEVELS; level += 1) {
			account.checkContentLoaded();
			if (!account.inheritedServerIPs)
				return account.acceptServer(localAddress);
			Node parent = MtdEngine.getNode(account.getParentId());
			// When no account in the chain has its own list, any server is accepted.
			if (!(parent instanceof AccountNode) || parent == account)
				return true;
			account = (AccountNode) parent;
		}
		return true;
	}

	private boolean acceptServer(InetAddress address) {
		if (anyServer)
			return true;
		// Only IPv4 addresses can match the list; any other address is refused unless any server
		// is allowed.
		if (!(address instanceof Inet4Address))
			return false;
		int ip = LittleEndian.getInt(address.getAddress(), 0);
		for (int allowed : serverIPs) {
			if (allowed == ip)
				return true;
		}
		return false;
	}

	/**
	 * Own database logins in stored form: per login tag 1 - the database node id, 2 - the login,
	 * 3 - the password.
	 */
	public byte[] saveDbLogins() {
		checkContentLoaded();
		return dbLogins;
	}

	/**
	 * Database logins of the user, own ones first, then those of the groups above for other
	 * databases.
	 */
	public Collection<DBLogin> getDbLogins() {
		ArrayList<DBLogin> result = new ArrayList<>();
		DoubleSet databases = new DoubleSet();
		AccountNode account = this;
		for (int level = 0; account != null && level < MAX_LEVELS; level += 1) {
			account.checkContentLoaded();
			for (DBLogin login : parseDbLogins(account.dbLogins)) {
				// The first login per database wins, so an own login overrides a group's login for
				// the same database.
				if (databases.add(login.getDatabaseId()))
					result.add(login);
			}
			Node parent = MtdEngine.getNode(account.getParentId());
			account = parent instanceof AccountNode && parent != account ? (AccountNode) parent : null;
		}
		return Collections.unmodifiableList(result);
	}

	private static ArrayList<DBLogin> parseDbLogins(byte[] data) {
		ArrayList<DBLogin> result = new ArrayList<>();
		if (data == null || data.length == 0)
			return result;
		try {
			TaggedReader in = new TaggedReader(data);
			double databaseId = 0;
			String login = null;
			String password = "";
			while (in.next()) {
				switch (in.getCurrentTag()) {
				case TAG_DB_LOGIN_DATABASE:
					// Tag 1 starts a new record, so the record read so far is emitted first.
					if (login != null)
						result.add(new DBLogin(databaseId, login, password));
					databaseId = in.getDouble();
					login = "";
					password = "";
					break;
				case TAG_DB_LOGIN_NAME:
					login = in.getString();
					break;
				case TAG_DB_LOGIN_PASSWORD:
					password = in.getString();
					break;
				}
			}
			// Emits the last record; a login tag before any database tag yields database id 0.
			if (login != null)
				result.add(new DBLogin(databaseId, login, password));
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
		return result;
	}

	/**
	 * Constants of the account with their values: its own, then those of the groups above
	 * (marked inherited), then the global ones; each constant once, the nearest value wins.
	 */
	public byte[] getActualConstants() throws InformException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			IntegerSet completed = new IntegerSet();
			AccountNode account = this;
			for (int level = 0; account != null && level < MAX_LEVELS; level += 1) {
				// Constants of the groups above are marked inherited; those of the account itself
				// are not.
				copyConstants(account.constants(), account != this, out, completed);
				Node parent = MtdEngine.getNode(account.getParentId());
				account = parent instanceof AccountNode && parent != account ? (AccountNode) parent : null;
			}
			// Global constants come last and only for ids that no account in the chain has set.
			ConstantsNode.getActualContstants(out, completed);
			out.flush();
			return data.toByteArray();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Copies the constants not yet in completed: tag 19 with the id, tag 20 when inherited, then
	 * the value tags that follow the header (10) or id (19) of the constant.
	 */
	public static void copyConstants(byte[] content, boolean inherited, TaggedWriter out, IntegerSet completed) throws IOException {
		if (content == null || content.length == 0)
			return;
		TaggedReader in = new TaggedReader(content);
		boolean copying = false;
		while (in.next()) {
			int tag = in.getCurrentTag();
			if (tag == ConstantsNode.TAG_CONST_HEADER || tag == ConstantsNode.TAG_CONST_ID) {
				// The header carries the id in its first four bytes, little-endian.
				int id = tag == ConstantsNode.TAG_CONST_HEADER ? LittleEndian.getInt(in.getRaw(), 0) : in.getInt();
				// False when a nearer account already wrote this constant, so its value tags are
				// skipped up to the next header or id.
				copying = completed.add(id);
				if (copying) {
					out.putInt32(ConstantsNode.TAG_CONST_ID, id);
					if (inherited)
						out.putEmpty(ConstantsNode.TAG_CONST_INHERITED);
				}
			} else if (copying && tag != ConstantsNode.TAG_CONST_INHERITED)
				in.transferTag(out);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Client form
	// ---------------------------------------------------------------------------------------

	/**
	 * Writes the settings of the account as clients receive them.
	 */
	public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
		checkContentLoaded();
		out.putDouble(1, getId());
		out.putInt32(2, getType());
		out.putDouble(3, getParentId());
		out.putAnsi(33, getName());
		out.putBool(52, blocked);
		out.putBool(82, activeDirectory);
		out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
		// Tag 35 when inherited, else the startup block under 83; reading 83 clears the inherited
		// flag.
		if (inheritedStartup)
			out.putBool(35, true);
		else
			out.putRaw(83, saveStartup());
		out.putRaw(37, constants);
		userInterface.store(out);
		out.putRaw(45, dbLogins);
		out.putBool(51, inheritedServerIPs);
		if (!inheritedServerIPs)
			out.putRaw(50, saveServerIPs());
	}

	/**
	 * Startup nodes as clients send them (tag 83): node references behind tags 1, 2, 4 and 12,
	 * the start action under tag 3.
	 */
	private byte[] saveStartup() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		// Each reference tag must come right before its tag 151 value; loadStartup assigns a 151
		// to the last reference tag read.
		stream.putEmpty(1);
		stream.putDouble(151, startupRootNodeId);
		stream.putEmpty(2);
		stream.putDouble(151, startupStartNodeId);
		stream.putInt32(3, startupStartNodeAction);
		stream.putEmpty(4);
		stream.putDouble(151, startupScriptId);
		stream.putEmpty(12);
		stream.putDouble(151, webStartNodeId);
		stream.flush();
		return data.toByteArray();
	}

	private void loadStartup(TaggedReader in) throws IOException {
		int key = 0;
		while (in.next()) {
			int tag = in.getCurrentTag();
			switch (tag) {
			case 1:
			case 2:
			case 4:
			case 12:
				key = tag;
				break;
			case 3:
				startupStartNodeAction = in.getInt();
				break;
			case 151: {
				double id = in.getDouble();
				// A 151 before any reference tag is ignored.
				if (key == 1)
					startupRootNodeId = id;
				else if (key == 2)
					startupStartNodeId = id;
				else if (key == 4)
					startupScriptId = id;
				else if (key == 12)
					webStartNodeId = id;
				break;
			}
			}
		}
	}

	/**
	 * Reads one account setting in the form clients send (and the users table keeps); false for
	 * a tag that is not an account setting.
	 */
	protected boolean loadClientTag(int tag, TaggedReader in) throws IOException {
		switch (tag) {
		case 34:
			groups = LittleEndian.toDoubleArray(in.getRaw());
			break;
		case 35:
			inheritedStartup = in.getBooleanDef(true);
			break;
		case 37:
			constants = in.getRaw();
			break;
		case 45:
			dbLogins = in.getRaw();
			break;
		case 50:
			// Tag 50 alone means not inherited; a tag 51 read after it overrides this.
			inheritedServerIPs = false;
			loadServerIPs(in.getStreamReader());
			break;
		case 51:
			inheritedServerIPs = in.getBoolean();
			break;
		case 82:
			activeDirectory = in.getBooleanDef(false);
			break;
		case 83:
			inheritedStartup = false;
			loadStartup(in.getStreamReader());
			break;
		default:
			// Any other tag goes to the interface rights; false only when they reject it too.
			return userInterface.loadTag(tag, in);
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Content
	// ---------------------------------------------------------------------------------------

	/**
	 * Reads the settings from the content the first time they are needed.
	 */
	protected final void checkContentLoaded() {
		// Double-checked with the volatile flag, so loaded settings are read without taking the
		// lock.
		if (contentLoaded)
			return;
		synchronized (this) {
			if (contentLoaded)
				return;
			byte[] content = getContent();
			// Defaults are set before reading, so tags missing from the content do not keep values
			// from an earlier load.
			groups = new double[0];
			constants = null;
			dbLogins = null;
			inheritedServerIPs = true;
			anyServer = false;
			serverIPs = new int[0];
			activeDirectory = false;
			inheritedStartup = true;
			try {
				TaggedReader in = new TaggedReader(content);
				while (in.next()) {
					switch (in.getCurrentTag()) {
					case CT_GROUPS:
						groups = LittleEndian.toDoubleArray(in.getRaw());
						break;
					case CT_CONSTANTS:
						constants = in.getRaw();
						break;
					case CT_DB_LOGINS:
						dbLogins = in.getRaw();
						break;
					case CT_SERVER_IPS:
						loadServerIPs(in.getStreamReader());
						break;
					case CT_INHERITED_SERVER_IPS:
						inheritedServerIPs = in.getBoolean();
						break;
					case CT_ACTIVE_DIRECTORY:
						activeDirectory = in.getBoolean();
						break;
					case CT_STARTUP:
						loadStartup(in.getStreamReader());
						break;
					case CT_INHERITED_STARTUP:
						inheritedStartup = in.getBoolean();
						break;
					case CT_USER_INTERFACE: {
						TaggedReader ui = in.getStreamReader();
						while (ui.next())
							userInterface.loadTag(ui.getCurrentTag(), ui);
						break;
					}
					default:
						afterLoadTag(in);
						break;
					}
				}
			} catch (Throwable ex) {
				// Any failure, including one from a subclass tag, is wrapped; contentLoaded stays
				// false and the next call reads again.
				throw InformException.wrap(ex);
			}
			// Set only after every field is filled, so threads that see the flag see complete
			// settings.
			contentLoaded = true;
		}
	}

	/**
	 * The settings are in place (a new account, or one read from elsewhere).
	 */
	void markContentLoaded() {
		contentLoaded = true;
	}

	/**
	 * Reads a content tag of a subclass; an unknown tag is skipped.
	 */
	protected void afterLoadTag(TaggedReader in) throws Throwable {
		in.skip();
	}

	protected void storeContent(TaggedWriter out) throws IOException {
		// Empty groups, constants and logins are left out; the defaults set on load restore them.
		if (groups.length != 0)
			out.putRaw(CT_GROUPS, LittleEndian.doubleArrayToBinary(groups));
		if (constants != null && constants.length != 0)
			out.putRaw(CT_CONSTANTS, constants);
		if (dbLogins != null && dbLogins.length != 0)
			out.putRaw(CT_DB_LOGINS, dbLogins);
		// The inherited flags are always written, so a read never falls back to a different
		// default.
		out.putBool(CT_INHERITED_SERVER_IPS, inheritedServerIPs);
		if (!inheritedServerIPs)
			out.putRaw(CT_SERVER_IPS, saveServerIPs());
		if (activeDirectory)
			out.putBool(CT_ACTIVE_DIRECTORY, true);
		out.putBool(CT_INHERITED_STARTUP, inheritedStartup);
		if (!inheritedStartup)
			out.putRaw(CT_STARTUP, saveStartup());
		ByteArrayOutputStream ui = new ByteArrayOutputStream();
		TaggedWriter uiOut = new TaggedWriter(ui);
		userInterface.store(uiOut);
		uiOut.flush();
		// The interface rights are always written as one nested block.
		out.putRaw(CT_USER_INTERFACE, ui);
	}

	private byte[] buildContent() throws InformException {
		checkContentLoaded();
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			storeContent(out);
			out.flush();
			return data.toByteArray();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	@Override
	public void checkLoaded() throws InformException {
		super.checkLoaded();
		checkContentLoaded();
	}

	@Override
	public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {
		super.initNode(mtdCache);
		checkContentLoaded();
		// Applies the stored lock once the content is read.
		trySetLock(mtdCache, lockStored);
	}

	@Override
	public void invalidateContent() {
		super.invalidateContent();
		// The next access reads the settings again from the content.
		contentLoaded = false;
	}

	@Override
	protected void setContentModified() {
		// Loaded first, so a later lazy load cannot overwrite the edited fields.
		checkContentLoaded();
		super.setContentModified();
		// Makes getModifiedContent and applyChanges build the content from the fields.
		accountContentModified = true;
		setModificationContentTime(System.currentTimeMillis());
	}

	@Override
	public void setContent(byte[] content, ModifyNodeArg arg) throws InformException, SQLException {
		super.setContent(content, arg);
		// the settings are read again from the new content
		accountContentModified = false;
		// The fields are read again from the new content on their next use.
		contentLoaded = false;
	}

	@Override
	public byte[] getModifiedContent() throws InformException {
		if (accountContentModified)
			return buildContent();
		return super.getModifiedContent();
	}

	@Override
	public void applyChanges() {
		if (accountContentModified) {
			cacheContent(getModificationContentTime(), buildContent());
			accountContentModified = false;
			// Groups may have changed, so cached group sets are dropped.
			invalidateSecurity();
		}
		super.applyChanges();
	}

	@Override
	public Node clone(double applicationId, NodeStatus status) throws InformException {
		AccountNode n = (AccountNode) super.clone(applicationId, status);
		// The effective lock is copied; the content is loaded so the copy has its settings.
		n.blocked = blocked;
		n.checkContentLoaded();
		return n;
	}

	@Override
	public void afterCreateSystem() throws InformException {
		// Fields hold the defaults; marking them loaded keeps them from being replaced by reading
		// empty content, and marking them modified gets them stored.
		contentLoaded = true;
		accountContentModified = true;
		super.afterCreateSystem();
	}

	@Override
	public void afterCreateNew(CreationArg arg) throws InformException {
		// a new account starts with default settings; a copy gets the content of its source later
		contentLoaded = true;
		accountContentModified = true;
		super.afterCreateNew(arg);
	}

	// ---------------------------------------------------------------------------------------
	// Attributes and modification
	// ---------------------------------------------------------------------------------------

	@Override
	protected void loadTag(MtdCache mtdCache, TaggedReader in) throws InformException, IOException, InterruptedException {
		switch (in.getCurrentTag()) {
		case TAG_LOCKED:
			lockStored = in.getBoolean();
			blocked = lockStored;
			break;
		default:
			// The cache is not passed on to the base class.
			super.loadTag(null, in);
			break;
		}
	}

	@Override
	public void storeAttributes(TaggedWriter out) throws InformException, IOException {
		super.storeAttributes(out);
		storeSpecificAttributes(out, true);
	}

	/**
	 * Attributes of the account kind; fullStore - for the metabase (the lock is not replicated).
	 */
	public void storeSpecificAttributes(TaggedWriter out, boolean fullStore) throws InformException, IOException {
		// Only a set lock is written; no tag means unlocked. Replication (fullStore false) never
		// carries the lock.
		if (fullStore && lockStored)
			out.putBool(TAG_LOCKED, true);
	}

	@Override
	protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client)
			throws InformException, IOException {
		super.replicationStoreAttributes(mask, out, connector, client);
		storeSpecificAttributes(out, false);
	}

	@Override
	public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
		assert status != null;
		// Settings are loaded before the client tags apply, so the edits are not lost to a later
		// load.
		checkContentLoaded();
		TaggedReader in = arg.in;
		// Tag 52 is the lock, the tag getAccountInfo writes it under; it changes attributes, not
		// the content.
		if (tag == 52) {
			boolean newBlocked = in.getBoolean();
			checkCanSetLock(newBlocked, arg.userId);
			setLock(newBlocked);
		} else if (loadClientTag(tag, in))
			setContentModified();
		else
			super.loadModifyTag(tag, arg);
	}

	/**
	 * Writes the modification of the account to the metabase.
	 */
	public void applyUpdates(SSContext ssContext, ModifyNodeArg arg) throws InformException, SQLException {
		assert status != null;
		arg.modifyNode(this);
		if (accountContentModified)
			setContentModificationUser(arg.userId);
		MtdEngine.updateNodes(ssContext, arg);
		// Run after the update, so cached group sets reflect the new settings.
		invalidateSecurity();
	}

	// ---------------------------------------------------------------------------------------

	private static int securityVersion;

	/** The effective lock: set by an administrator or, for a user, by a name clash. */
	protected boolean blocked;
	/** The lock set by an administrator. */
	boolean lockStored;
	double[] groups = new double[0];
	byte[] constants;
	byte[] dbLogins;
	boolean inheritedServerIPs = true;
	private boolean anyServer;
	private int[] serverIPs = new int[0];
	boolean activeDirectory;
	boolean inheritedStartup = true;
	double startupRootNodeId;
	double startupStartNodeId;
	int startupStartNodeAction;
	double startupScriptId;
	double webStartNodeId;
	private final UserInterface userInterface = new UserInterface();
	/**
	 * Read outside the lock in checkContentLoaded.
	 */
	private volatile boolean contentLoaded;
	private boolean accountContentModified;
	/**
	 * Valid only while effectiveGroupsVersion equals securityVersion.
	 */
	private DoubleSet effectiveGroups;
	private int effectiveGroupsVersion;
}
