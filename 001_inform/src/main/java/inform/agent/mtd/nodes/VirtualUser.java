package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A user kept as a row of the users table (when the server node enables it) instead of a node of
 * the tree. Users read from the table are cached until invalidated.
 */
public class VirtualUser extends UserNode {

	/**
	 * The user with the id from the users table; null when there is none.
	 */
	public static VirtualUser getUser(double id) throws IOException, SQLException {
		// The table is read outside the lock, so two threads may both read the same row. cache()
		// then keeps the first instance.
		synchronized (users) {
			VirtualUser user = users.get(id);
			if (user != null)
				return user;
		}
		UsersTable table = new UsersTable();
		SqlParameter[] values = table.select(null, id);
		return values == null ? null : cache(new VirtualUser(values));
	}

	/**
	 * The user with the login (compared ignoring case) from the users table; null when there is
	 * none.
	 */
	public static VirtualUser getUser(String name) throws IOException, SQLException {
		// The cache is keyed only by id, so a login lookup always queries the table. The row's id
		// then selects any instance already cached.
		UsersTable table = new UsersTable();
		SqlParameter[] values = table.select(null, name);
		if (values == null)
			return null;
		double id = values[UsersTable.utfID].getDouble();
		synchronized (users) {
			VirtualUser user = users.get(id);
			if (user != null)
				return user;
		}
		return cache(new VirtualUser(values));
	}

	/**
	 * Drops the cached user, so the next lookup reads the table again.
	 */
	public static void invalidateUser(double id) {
		synchronized (users) {
			users.remove(id);
		}
	}

	/**
	 * If another thread cached the same id meanwhile, its instance is returned. This way callers
	 * share one object per id.
	 */
	private static VirtualUser cache(VirtualUser user) {
		synchronized (users) {
			VirtualUser cached = users.get(user.getId());
			if (cached != null)
				return cached;
			users.add(user);
			return user;
		}
	}

	private static NodeRecord record(SqlParameter[] values, NodeStatus status) {
		NodeRecord record = new NodeRecord(status);
		record.setId(values[UsersTable.utfID].getDouble());
		SqlParameter group = values[UsersTable.utfGroup];
		// A missing or null group puts the user under parent 0.0.
		record.setParentId(group == null || group.isNull() ? 0.0 : group.getDouble());
		record.setType(3);
		record.setName(values[UsersTable.utfLogin].getString());
		return record;
	}

	/**
	 * Builds the user from the row: the settings blob in the form clients send, then the columns,
	 * which take precedence over the blob.
	 */
	private VirtualUser(SqlParameter[] values, NodeStatus status) {
		super(record(values, status));
		this.values = values;
		// the settings come from the row, not from the metabase
		markContentLoaded();
		checkLoaded();

		SqlParameter locked = values[UsersTable.utfLocked];
		// A missing or null lock column counts as locked, so the user stays blocked unless the row
		// clears it.
		lockStored = locked == null || locked.isNull() || locked.getAsBoolean();
		blocked = lockStored;

		props.setFio(string(values[UsersTable.utfFIO]));
		props.setPhone(string(values[UsersTable.utfPhone]));
		props.setEmail(string(values[UsersTable.utfEMail]));
		SqlParameter card = values[UsersTable.utfCardID];
		if (card != null && !card.isNull())
			props.setCardId(card.getDouble());
		SqlParameter deleted = values[UsersTable.utfDeleted];
		props.setDeleted(deleted != null && !deleted.isNull() && deleted.getAsBoolean());
		SqlParameter icon = values[UsersTable.utfIcon];
		if (icon != null && !icon.isNull())
			uiImageId = icon.getInteger();

		SqlParameter settings = values[UsersTable.utfSettings];
		// A null blob and an empty blob both leave the settings at their defaults.
		byte[] content = settings == null || settings.isNull() ? null : settings.getBlob();
		if (content != null && content.length != 0) {
			try {
				TaggedReader in = new TaggedReader(content);
				while (in.next())
					loadClientTag(in.getCurrentTag(), in);
			} catch (IOException ex) {
				throw InformException.wrap(ex);
			}
		}

		SqlParameter value = values[UsersTable.utfActiveDirectory];
		if (value != null && !value.isNull())
			activeDirectory = value.getAsBoolean();
		value = values[UsersTable.utfInheritedStartup];
		if (value != null && !value.isNull())
			inheritedStartup = value.getAsBoolean();
		value = values[UsersTable.utfRootNode];
		if (value != null && !value.isNull())
			startupRootNodeId = value.getDouble();
		value = values[UsersTable.utfStartNode];
		if (value != null && !value.isNull())
			startupStartNodeId = value.getDouble();
		value = values[UsersTable.utfStartAction];
		if (value != null && !value.isNull())
			startupStartNodeAction = value.getInteger();
		value = values[UsersTable.utfStartScript];
		if (value != null && !value.isNull())
			startupScriptId = value.getDouble();
		value = values[UsersTable.utfStartWebNode];
		if (value != null && !value.isNull())
			webStartNodeId = value.getDouble();

		try {
			userProps = props.getVirtualUserProps();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
		propsCache = props;
	}

	private VirtualUser(SqlParameter[] values) {
		this(values, null);
	}

	private static String string(SqlParameter value) {
		return value == null || value.isNull() ? "" : value.getString();
	}

	/**
	 * The property blob (42) of the table keeps only the interface scale; the other properties
	 * come from their columns.
	 */
	@Override
	protected boolean loadClientTag(int tag, TaggedReader in) throws IOException {
		if (tag == 42) {
			props.loadScale(in.getRaw());
			return true;
		}
		return super.loadClientTag(tag, in);
	}

	@Override
	public boolean isDeleted() {
		return props.getDeleted();
	}

	/**
	 * A modifiable copy is read again from the same row.
	 */
	@Override
	public Node clone(double applicationId, NodeStatus status) throws InformException {
		// The row array is passed on as is, so the copy and the original share it.
		return new VirtualUser(values, status);
	}

	/**
	 * Writes the modified user back to its row of the users table.
	 */
	@Override
	public void applyUpdates(SSContext ssContext, ModifyNodeArg arg) throws InformException, SQLException {
		// Users built by getUser have a null status, so only a copy from clone with a status can
		// be applied.
		assert status != null;
		UsersTable table;
		try {
			table = new UsersTable();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(content);
			getClientTagsContent(table, out, true);
			UsersTable.UpdateParams params = new UsersTable.UpdateParams();
			params.adLogin = activeDirectory();
			params.inheritedStartup = inheritedStartup();
			params.rootNode = startupRootNodeId();
			params.startNode = startupStartNodeId();
			params.startAction = startupStartNodeAction();
			params.startScript = startupScriptId();
			params.startWebNode = webStartNodeId;
			params.props = props;
			// The internal buffer may be longer than the written data, so its length is passed
			// separately.
			params.content = content.internalBuffer();
			params.contentLength = content.size();
			table.update(ssContext, arg.ssHost, getId(), getName(), getParentId(), lockStored, params);
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
		// The status is cleared so the copy cannot be applied twice.
		status = null;
		// The cached user is dropped so the next lookup rereads the updated row. Security data is
		// reset because the group and lock are written too.
		invalidateUser(getId());
		AccountNode.invalidateSecurity();
	}

	private final SqlParameter[] values;
	private final Props props = new Props();

	/**
	 * Entries keyed by user id stay until invalidateUser removes them.
	 */
	private static final DoubleHash<VirtualUser> users = new DoubleHash<>();
}
