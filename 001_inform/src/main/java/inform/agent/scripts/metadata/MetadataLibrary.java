package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

/**
 * Script "Metadata" object: nodes of the metadata tree (and users of the users table) seen from
 * scripts. Each node is read once per library and kept.
 */
@SuppressWarnings("serial")
public class MetadataLibrary extends SmartScriptableObject {
	private final ServerSideHost ssHost;
	/**
	 * Nodes stay cached for the life of the library. Ids that found nothing are not cached and are
	 * looked up again on each call.
	 */
	private final HashMap<Double, ScriptNode> nodes = new HashMap<>();

	public MetadataLibrary(Scriptable scope, ServerSideHost ssHost, AbstractConnectionManager databaseManager) {
		this.ssHost = ssHost;
		setParentScope(scope);
	}

	@Override
	public String getClassName() {
		return "Metadata";
	}

	public void idle() {
		// A host is required. Every getNode passes through here first.
		ssHost.idle();
	}

	public ServerSideHost getServerSideHost() {
		return ssHost;
	}

	public SSContext getSsContext() {
		return ssHost.getSSContext();
	}

	/**
	 * Content of the global constants node.
	 */
	public byte[] getGlobalConstantsContent() throws InformException, IOException {
		return MtdEngine.getNodeContent(CoreConsts.CONSTANTS_NODE_ID);
	}

	/**
	 * The node of the metadata tree, else the user of the users table with this id; null when
	 * there is neither.
	 */
	@FunctionTag
	public ScriptNode getNode(double id) throws IOException, InformException, SQLException {
		// The host gets control even on a cache hit.
		idle();
		ScriptNode node = nodes.get(id);
		if (node != null)
			return node;
		Connector.Metabase connector = new Connector.Metabase("MetadataLibrary.getNode");
		try {
			// The connection is read-only and is closed in finally, even when reading the node
			// throws.
			connector.markAsReadonly();
			MetadataNodeReader metaNode = MetadataNodeReader.createNode(getSsContext(), id, connector.connection());
			if (metaNode != null)
				node = createNode(metaNode);
			connector.commit();
		} finally {
			connector.close();
		}
		// The users table is consulted only when the metadata tree has no node with this id.
		if (node == null) {
			UsersTable usersTable = new UsersTable(false);
			SqlParameter[] record = usersTable.select(getSsContext(), id);
			if (record != null)
				node = new ScriptTableUserNode(this, record, usersTable);
		}
		if (node == null)
			return null;
		// The node is cached only after init succeeds, so a failed init is retried on the next
		// call.
		node.init();
		nodes.put(id, node);
		return node;
	}

	/**
	 * The node with the script name (identifier); null when there is none.
	 */
	@FunctionTag
	public ScriptNode getNodeByIdent(String ident) throws IOException, InformException, SQLException {
		idle();
		Node node = MtdEngine.getNodeByIdent(ident);
		// The ident is resolved to an id and goes through getNode, so both lookups return the same
		// cached object.
		return node == null ? null : getNode(node.getId());
	}

	private ScriptNode createNode(MetadataNodeReader metaNode) {
		// Users and user groups get their own classes. Every other node type becomes a custom
		// node.
		switch (metaNode.type) {
		case NodeType.USER:
			return new ScriptUserNode(this, metaNode);
		case NodeType.USER_GROUP:
			return new ScriptUserGroupNode(this, metaNode);
		default:
			return new ScriptCustomNode(this, metaNode);
		}
	}

	/**
	 * Backup mode (the agent does not start): copies the metabase to Ini.BackupFileName while no
	 * one works with it. Done by the database itself, so only an H2 metabase can be copied.
	 */
	public static boolean coldBackupDatabase() {
		// Both checks fail before any connection is opened.
		if (Ini.BackupFileName == null || Ini.BackupFileName.isEmpty()) {
			Core.logger.error("Не задано имя файла резервной копии (backup_file_name)");
			return false;
		}
		DatabaseDescriptor metabase = DatabaseDescriptor.getMetabase();
		if (metabase.getDatabaseType() != DatabaseType.H2) {
			Core.logger.error("Резервное копирование поддерживается только для метабазы H2, метабаза: " + metabase);
			return false;
		}
		Connector.Metabase connector = new Connector.Metabase("MetadataLibrary.coldBackupDatabase");
		try {
			// BACKUP TO is an H2 statement, and the file name is bound as a parameter. The result
			// is true only after it executes.
			PreparedStatement statement = connector.connection().prepareStatement("BACKUP TO ?");
			try {
				statement.setString(1, Ini.BackupFileName);
				statement.execute(null);
			} finally {
				statement.close();
			}
			return true;
		} catch (SQLException ex) {
			// Only SQLException is logged and turned into false. Other exceptions propagate, and
			// the connector is closed either way.
			Core.logger.error("Ошибка резервного копирования метабазы в " + Ini.BackupFileName, ex);
			return false;
		} finally {
			connector.close();
		}
	}
}
