/*
 * Restores a node's content, and optionally its attributes, from a row in the metadata tree log
 * table. The history row id and the optional attribute flag come from the request content. The
 * node id comes from the request header. It selects the history row matching both ids, builds
 * fresh content attributes for table nodes, and rewrites the node's tree row. It then registers
 * the operation and commits. Finally it re-reads the node row, syncs it into the MtdEngine cache
 * and commits again, all on one metabase connection that is closed at the end.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.TableNode;
import inform.common.Base64BinString;

public class RestoreNodeFromHistory extends Request {
	private final static int TAG_HISTORY_ID = 1;
	private final static int TAG_RESTORE_ATTRIBUTES = 2;
	public RestoreNodeFromHistory(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
		}
	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
		// Without tag 1 the history id stays 0.
		double historyId = 0;
		boolean restoreAttributes = false;
		while(in.next()) {
			switch(in.getCurrentTag()) {
			case TAG_HISTORY_ID:
				historyId = in.getDouble();
				break;
			case TAG_RESTORE_ATTRIBUTES:
				// Only the presence of tag 2 matters; its value is not read.
				restoreAttributes = true;
				break;
				}
			}
		double nodeId = getNodeID();
		double userId = getUserID();
		double sessionId = getSessionID();
		MetadataNodeReader.NodeChanges changes = new MetadataNodeReader.NodeChanges();
		StringBuilder historySql = new StringBuilder(), updateSql = new StringBuilder();
		// The five selected columns map by position to the getters below, from attributes (1)
		// through node type (5).
		historySql.append("select ").append("ATTRS_B64").append(',')
		.append("RAW_CONTENT").append(',')
		.append("MOD_CONTENT_TIME").append(',')
		.append("MOD_USER_ID").append(',')
		.append("NODE_TYPE").append(" from ")
		.append(MetadataNodeReader.mtdTreeLogTableName).append(" H")
		.append(" where H.ID").append("=? and H.").append("NODE_ID").append("=?");
		
		// The parameter order is content attributes, content, content time, user, attribute time,
		// then optional attributes, then ID, and the index sequence below must follow it. With
		// attributes restored, ID is parameter 7; without them, it is 6.
		updateSql.append("update ").append(MetadataNodeReader.mtdTreeTableName)
		.append(" set ").append("CNT_ATTR_B64").append("=?,")
		.append("RAW_CONTENT").append("=?,")
		.append("MOD_CONTENT_TIME").append("=?,")
		.append("MOD_USER_ID").append("=?,")
		.append("MOD_ATTRS_TIME").append("=?");
		if(restoreAttributes)
			updateSql.append(',').append("ATTRS_B64").append("=?");
		updateSql.append(" where ").append("ID").append("=?");
		idle();
		Connector.Metabase connector = new Connector.Metabase();
		try{
			DatabaseConnection connection = connector.connection();
			String attributes;
			int nodeType;
			PreparedStatement statement = connection.prepareStatement("RestoreNodeFromHistory select", historySql.toString());
			double modContentTime;
			double modUserId;
			byte[] contentBytes;
			try {
				statement.setDouble(1, historyId);
				statement.setDouble(2, nodeId);
				ResultSet resultSet = statement.executeQuery(null);
				try {
					// With no matching row, nothing is written and no result is sent here, but the
					// finally blocks still close the result set, statement and connector.
					if(!resultSet.next())
						return;
					attributes = resultSet.getString(1);
					contentBytes = resultSet.getBlobBytes(2);
					modContentTime = resultSet.getDateTime(3);
					modUserId = resultSet.getDouble(4);
					nodeType = resultSet.getAsInteger(5);
					}
				finally {
					resultSet.close();
					}
				}
			finally {
				statement.close();
				}
			idle();
			byte[] contentAttr = null;
			String contentAttrB64 = null;
			// content attributes are only generated for table nodes
			if(nodeType == 12) {
				contentAttr = TableNode.generateContentAttr(nodeId, modContentTime, contentBytes);
				}
			// The value stays null for non-table nodes, and also when generateContentAttr returns
			// null.
			if(contentAttr != null)
				contentAttrB64 = Base64BinString.Encode(contentAttr);
			statement = connection.prepareStatement("RestoreNodeFromHistory update", updateSql.toString());
			try {
				int index = 1;
				// A null or void string is stored as SQL NULL rather than as text.
				if(Strings.isVoid(contentAttrB64))
					statement.setNull(index++, SqlDataType.STRING);
				else
					statement.setString(index++, contentAttrB64);
				statement.setBlob(index++, contentBytes);
				statement.setDateTime(index++, modContentTime);
				statement.setDouble(index++, modUserId);
				// The attribute modification time is set to now, while the content time keeps its
				// historical value.
				statement.setDateTime(index++, DateTime.currentDateTime());
				if(restoreAttributes)
					statement.setString(index++, attributes);
				statement.setDouble(index++, nodeId);
				statement.executeUpdate(null);
				}
			finally {
				statement.close();
				}
			// The log comment reads "Restore" for a full restore and "Restore content" when only
			// the content returns.
			String commentStr = "Восстановление";
			if(!restoreAttributes)
				commentStr = "Восстановление содержимого";
			// The operation is registered on the same connection before commit, so the log entry
			// and the update are committed together.
			MtdEngine.registerMtdOperation(null, connection, nodeId, userId, sessionId, commentStr, 4, true, 0);
			connection.commit();
			idle();
			// The node row is re-read after the commit so the cache is synced from the stored,
			// updated row.
			ClosableResult closableResult = MetadataNodeReader.getResultSetForNode(null, nodeId, connection, false);
			try {
				MtdEngine.sync(closableResult, System.currentTimeMillis(), MtdEngine.getMtdCache());
				idle();
				connection.commit();
				}
			finally {
				closableResult.close();
				}
			}
		finally {
			connector.close();
			}
		}
	}
