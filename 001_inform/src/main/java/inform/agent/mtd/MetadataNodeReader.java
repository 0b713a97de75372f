/*
 * Reads and writes the metadata tree table and its log, configuration, agent and lock tables
 * through prepared SQL built from the column-name constants declared in this class. Query results
 * either come back as ClosableResult objects, which hold the open statement and result set and
 * must be closed by the caller, or are copied into a NodeRecord or into an instance of this class.
 * An instance holds one node row, with its time columns turned into DateTime values. Writes are
 * collected in NodeChanges, whose iteration order drives both the generated SET or VALUES list and
 * the applyTo binding. Every tree insert or update is followed by MtdEngine.registerMtdOperation;
 * updateNodes and the package-level createNode commit, while the Transact methods leave the commit
 * to their caller. revokeReplica restores nodes from earlier log rows and then passes the reread
 * row to MtdEngine.sync.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlBatchParamList;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.SSDataHost;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

//###############################################################################################################
// class
public class MetadataNodeReader
{
    //=========================================================================
    public static final String MTD_TREE = "MTD_TREE";
    public static final String MTD_TREE_LOG = "MTD_TREE_LOG";
    public static final String MTD_CONF_NODES = "MTD_CONF_NODES";
    public static final String MTD_CONF = "MTD_CONF";
    public static final String MTD_AGENTS = "MTD_AGENTS";
    public static final String MTD_LOCKS = "MTD_LOCKS";
    public static final String MTD_TICKETS = "MTD_TICKETS";

    //=========================================================================
    private static final String pfxMtd = Ini.MetabaseScheme.isEmpty() ? "" : Ini.MetabaseScheme + '.';
    /**
     * The log table gets its own scheme prefix only when Ini.MetabaseLogScheme is set; otherwise
     * it reuses the tree prefix. For example, MetabaseScheme "S" with an empty log scheme gives
     * "S.MTD_TREE_LOG", and with both empty every table name stays unqualified.
     */
    private static final String pfxMtdLog = Ini.MetabaseLogScheme.isEmpty() ? pfxMtd : Ini.MetabaseLogScheme + '.';
    /**
     * These qualified names are static finals computed once when the class initializes, so
     * changing the Ini scheme values later does not change any SQL built from them.
     */
    public static final String mtdTreeTableName = pfxMtd + MTD_TREE;
    public static final String mtdTreeLogTableName = pfxMtdLog + MTD_TREE_LOG;
    public static final String mtdConfNodesTableName = pfxMtd + MTD_CONF_NODES;
    public static final String mtdConfTableName = pfxMtd + MTD_CONF;
    public static final String mtdAgentsTableName = pfxMtd + MTD_AGENTS;
    public static final String mtdLocksTableName = pfxMtd + MTD_LOCKS;
    public static final String mtdTicketsTableName = pfxMtd + MTD_TICKETS;

    //=========================================================================
    public static final String fieldId = "ID";
    /**
     * Each column constant is used both to build SQL and as the name passed to findColumn, so any
     * query feeding the loaders below must expose its columns under exactly these names, using
     * aliases where a join or a log table would otherwise change them.
     */
    public static final String fieldParentId = "PARENT_ID";
    public static final String fieldNodeType = "NODE_TYPE";
    public static final String fieldNodeName = "NODE_NAME";
    public static final String fieldIdentName = "IDENT_NAME";
    public static final String fieldNodeDescription = "NODE_DESCRIPTION";
    public static final String fieldOwnerId = "OWNER_ID";
    public static final String fieldOrderNo = "ORDER_NO";
    public static final String fieldCreationTime = "CREATION_TIME";
    public static final String fieldModificationAttributeTime = "MOD_ATTRS_TIME";
    public static final String fieldModificationContentTime = "MOD_CONTENT_TIME";
    public static final String fieldModificationUserId = "MOD_USER_ID";
    public static final String fieldUserId = "USER_ID";
    public static final String fieldAttributesB64 = "ATTRS_B64";
    public static final String fieldApplicationTime = "APP_TIME";
    public static final String fieldApplicationId = "APP_ID";
    public static final String fieldSessionId = "SESSION_ID";
    public static final String fieldRawContent = "RAW_CONTENT";
    /**
     * NODE_ID, OP_TIME and OP_CODE belong to the log table. The history select aliases NODE_ID as
     * ID so that a log row can be read by the same loaders as a tree row.
     */
    public static final String fieldNodeId = "NODE_ID";
    public static final String fieldOpTime = "OP_TIME";
    public static final String fieldOpCode = "OP_CODE";
    public static final String fieldContentAttrB64 = "CNT_ATTR_B64";
    /**
     * REPL_ID and REPL_NODE_ID may be SQL NULL. loadNodeRecord copies them only when they are not
     * NULL, and revokeReplica writes NULL into REPL_ID after restoring a node.
     */
    public static final String fieldReplId = "REPL_ID";
    public static final String fieldReplNodeId = "REPL_NODE_ID";

    //=========================================================================
    private static final String historyFieldId = "ID";
    private static final String historyAliasId = "HISTORY_ID";
    private static final String historyFieldOpCode = "OP_CODE";
    private static final String historyFieldOpTime = "OP_TIME";
    private static final String historyFieldNodeId = "NODE_ID";
    /**
     * ENTRY_COMMENT is read back by getNodeHistory as the entry comment and by revokeReplica to
     * build the comment of the restoring operation.
     */
    private static final String historyFieldEntryComment = "ENTRY_COMMENT";

    //=========================================================================
    public static final String confFieldId = "ID";
    /**
     * The configuration columns are used only by ConfNode: CONF_USER and CONF_NAME are written on
     * create, and CONF_CONTENT is written by update and read by the loading constructor.
     */
    public static final String confFieldUserId = "CONF_USER";
    public static final String confFieldName = "CONF_NAME";
    public static final String confFieldNodeId = "NODE_ID";
    public static final String confFieldType = "CONF_TYPE";
    public static final String confFieldContent = "CONF_CONTENT";

    //=========================================================================
    public static final String agentFieldID = "ID";
    /**
     * Agent rows are keyed by the application id in ID. createAgentApplication fills CONNECTED and
     * ACTIVITY from the database clock, updateAgentApplicationActivity refreshes ACTIVITY, and
     * deleteObsoleteAgentApplications measures staleness from it.
     */
    public static final String agentFieldServerID = "SERVER_ID";
    public static final String agentFieldAgentID = "AGENT_ID";
    public static final String agentFieldAgentName = "AGENT_NAME";
    public static final String agentFieldHostName = "HOST_NAME";
    public static final String agentFieldAgentPID = "PID";
    public static final String agentFieldWorkerID = "WORKER_ID";
    public static final String agentFieldAgentVersion = "AGENT_VERSION";
    public static final String agentFieldConnected = "CONNECTED";
    public static final String agentFieldActivity = "ACTIVITY";

    //=========================================================================
    public static final String ticketFieldID = "ID";
    public static final String ticketFieldIPAddress = "IP_ADDRESS";
    public static final String ticketFieldOpCode = "OP_CODE";
    public static final String ticketFieldNodeID = "NODE_ID";
    public static final String ticketFieldUserID = "USER_ID";
    public static final String ticketFieldSessionID = "SESSION_ID";
    public static final String ticketFieldCreationTime = "CREATION_TIME";
    public static final String ticketFieldKey = "KEY";

    //=========================================================================
    public static final String lockFieldID = "ID";
    public static final String lockFieldAppID = "APP_ID";
    public static final String lockFieldLockType = "LOCK_TYPE";
    public static final String lockFieldNodeID = "NODE_ID";
    public static final String lockFieldRecordID = "RECORD_ID";
    public static final String lockFieldUserID = "USER_ID";
    public static final String lockFieldSessionID = "SESSION_ID";
    public static final String lockFieldCreationTime = "CREATION_TIME";
    /**
     * Reads the application, lock type, node, record, user and session of each lock under alias L.
     * As written it has no where clause, so executing it unchanged returns every row of the lock
     * table.
     */
    public static final String selectLocks = "select " +
                                                "L." + lockFieldAppID + ',' +
                                                "L." + lockFieldLockType + ',' +
                                                "L." + lockFieldNodeID + ',' +
                                                "L." + lockFieldRecordID + ',' +
                                                "L." + lockFieldUserID + ',' +
                                                "L." + lockFieldSessionID +
                                          " from " + mtdLocksTableName + " L";

    //=========================================================================
    private static final String nodeRecordSqlAttributeFields =
            fieldId + ',' +
            fieldParentId + ',' +
            fieldNodeType + ',' +
            fieldNodeName + ',' +
            fieldIdentName + ',' +
            fieldNodeDescription + ',' +
            fieldOwnerId + ',' +
            fieldOrderNo + ',' +
            fieldCreationTime + ',' +
            fieldModificationAttributeTime + ',' +
            fieldModificationContentTime + ',' +
            fieldModificationUserId + ',' +
            fieldAttributesB64 + ',' +
            fieldApplicationTime + ',' +
            fieldApplicationId + ',' +
            fieldSessionId+ ',' +
            fieldContentAttrB64 + ',' +
            fieldReplId + ',' +
            fieldReplNodeId;

    //=========================================================================
    private static final String historySqlAttributeFields =
            fieldNodeId + " as " + fieldId + ',' +
            fieldParentId + ',' +
            fieldNodeType + ',' +
            fieldNodeName + ',' +
            fieldIdentName + ',' +
            fieldNodeDescription + ',' +
            fieldOwnerId + ',' +
            fieldOrderNo + ',' +
            fieldCreationTime + ',' +
            fieldModificationAttributeTime + ',' +
            fieldModificationContentTime + ',' +
            fieldModificationUserId + ',' +
            fieldAttributesB64 + ',' +
            fieldReplId + ',' +
            fieldReplNodeId + ',' +
            fieldSessionId;

    //=========================================================================
    private static final String selectNodeChildrenIdsSql =
            "select " + fieldId + " from " + mtdTreeTableName + " MT where MT." + fieldParentId + "=? and " +
            "MT." + fieldId + "!=0 order by " + fieldOrderNo + ',' + fieldId;
    /**
     * Lists the same 19 columns that FieldsIndexes resolves, RAW_CONTENT excluded, so every query
     * built on this string can be loaded with loadNodeRecord without reading the content blob.
     */
    private static final String selectNodeAttributesSql =
            "select " +
            fieldId + ',' +
            fieldParentId + ',' +
            fieldNodeType + ',' +
            fieldNodeName + ',' +
            fieldIdentName + ',' +
            fieldNodeDescription + ',' +
            fieldOwnerId + ',' +
            fieldOrderNo + ',' +
            fieldCreationTime + ',' +
            fieldModificationAttributeTime + ',' +
            fieldModificationContentTime + ',' +
            fieldModificationUserId + ',' +
            fieldAttributesB64 + ',' +
            fieldApplicationTime + ',' +
            fieldApplicationId + ',' +
            fieldSessionId + ',' +
            fieldContentAttrB64 + ',' +
            fieldReplId + ',' +
            fieldReplNodeId +
            " from " + mtdTreeTableName;
    /**
     * Sorting by parent first and order number second keeps siblings next to each other and in
     * their stored order, so a reader of the result meets every child of one parent as one
     * contiguous run.
     */
    private static final String orderBySql =
            " order by " + fieldParentId + ',' + fieldOrderNo;
    /**
     * Selects the attributes of the whole tree with no filter; getReloadNodesResultSet uses it to
     * reload every node.
     */
    private static final String reloadNodeAttributesSql =
            selectNodeAttributesSql + orderBySql;

    //=========================================================================
    private static final String selectNodeSql =
            "select " + nodeRecordSqlAttributeFields + ',' +
            fieldRawContent +
            " from " + mtdTreeTableName;
    /**
     * Selects every attribute plus RAW_CONTENT for one node id; getHistoryEntryResultSet uses it
     * when the requested history id is 0, meaning the live row.
     */
    private static final String selectNodeEntrySql =
            selectNodeSql + " MT where MT." + fieldId + "=?";

    //=========================================================================
    private static final String selectTheNodeAttributesSql =
            selectNodeAttributesSql + " MT where MT." + fieldId + "=?";
    /**
     * Returns the node id only if the row exists and at least one of the twelve compared columns
     * differs from the bound value. The query has 13 placeholders, the id first, and
     * needReloadNode binds them in exactly this order.
     */
    private static final String needReloadNodeSql =
            "select " + fieldId + " from " + mtdTreeTableName + " MT where " +
            "MT." + fieldId + "=? AND (MT." +
            fieldParentId + "<>? OR MT." +
            fieldNodeName + "<>? OR MT." +
            fieldIdentName + "<>? OR MT." +
            fieldNodeDescription + "<>? OR MT." +
            fieldOwnerId + "<>? OR MT." +
            fieldOrderNo + "<>? OR MT." +
            fieldModificationAttributeTime + "<>? OR MT." +
            fieldModificationContentTime + "<>? OR MT." +
            fieldModificationUserId + "<>? OR MT." +
            fieldAttributesB64 + "<>? OR MT." +
            fieldApplicationId + "<>? OR MT." +
            fieldSessionId + "<>?)";
    /**
     * Picks nodes created or changed after the bound time by any application other than the bound
     * one; all three time placeholders receive the same value. Type 16 rows are excluded, and the
     * result is ordered by parent and order number.
     */
    private static final String selectSyncNodeAttributesSql =
            selectNodeAttributesSql + " MT where (MT." +
            fieldCreationTime + '>' + "? or MT." +
            fieldModificationAttributeTime + '>' + "? or MT." +
            fieldModificationContentTime + '>' + "?) and MT." +
            fieldApplicationId + "<>? and MT." +
            fieldNodeType + "<>16" + orderBySql;
    /**
     * Same change test as the previous query but for a single node id (fifth placeholder) and with
     * no node-type exclusion.
     */
    private static final String selectSyncNodeAttributesSqlForNode =
            selectNodeAttributesSql + " MT where (MT." +
            fieldCreationTime + '>' + "? or MT." +
            fieldModificationAttributeTime + '>' + "? or MT." +
            fieldModificationContentTime + '>' + "?) and MT." +
            fieldApplicationId + "<>? and MT." +
            fieldId + "=?";
    /**
     * Same change test limited to rows whose NODE_NAME equals the bound string and whose NODE_TYPE
     * is 3; syncUserResultSet binds the login as that name.
     */
    private static final String selectSyncNodeAttributesSqlForUser =
            selectNodeAttributesSql + " MT where (MT." +
            fieldCreationTime + '>' + "? or MT." +
            fieldModificationAttributeTime + '>' + "? or MT." +
            fieldModificationContentTime + '>' + "?) and MT." +
            fieldApplicationId + "<>? and MT." +
            fieldNodeName + "=? and MT." +
            fieldNodeType + "=3";
    /**
     * Only the insert prefix; createNode and createNodeTransact append the column list and VALUES
     * placeholders from the collected changes.
     */
    private static final String createNodeSql =
            "insert into " + mtdTreeTableName;

    //=========================================================================
    private static final String nodeRecordSqlAttributeFieldsMT =
            "MT." + fieldId + " as " + fieldId + ','
            + "MT." + fieldParentId + " as " + fieldParentId + ','
            + "MT." + fieldNodeType + " as " + fieldNodeType + ','
            + "MT." + fieldNodeName + " as " + fieldNodeName + ','
            + "MT." + fieldIdentName + " as " + fieldIdentName + ','
            + "MT." + fieldNodeDescription + " as " + fieldNodeDescription + ','
            + "MT." + fieldOwnerId + " as " + fieldOwnerId + ','
            + "MT." + fieldOrderNo + " as " + fieldOrderNo + ','
            + "MT." + fieldCreationTime + " as " + fieldCreationTime + ','
            + "MT." + fieldModificationAttributeTime + " as " + fieldModificationAttributeTime + ','
            + "MT." + fieldModificationContentTime + " as " + fieldModificationContentTime + ','
            + "MT." + fieldModificationUserId + " as " + fieldModificationUserId + ','
            + "MT." + fieldAttributesB64 + " as " + fieldAttributesB64 + ','
            + "MT." + fieldApplicationTime + " as " + fieldApplicationTime + ','
            + "MT." + fieldApplicationId + " as " + fieldApplicationId + ','
            + "MT." + fieldSessionId + " as " + fieldSessionId + ','
            + " MT." + fieldReplId + " as " + fieldReplId + ','
            + "MT." + fieldReplNodeId + " as " + fieldReplNodeId;
    /**
     * Every MT column carries an alias equal to its bare name, so findColumn still resolves MT's
     * values when getResultSetForJobs joins a second copy of the tree as P. CNT_ATTR_B64 is not in
     * this list; createNode never reads that column, so rows from it load through createNode but
     * not through FieldsIndexes.
     */
    private static final String nodeRecordSqlAllFieldsMT =
            nodeRecordSqlAttributeFieldsMT +
            ",MT." + fieldRawContent + " as " + fieldRawContent;

    /**
     * Base select that getResultSetForJobs extends with an optional join and its where clause.
     */
    private static final String selectNodeSqlMT =
            "select " + nodeRecordSqlAllFieldsMT + " from " + mtdTreeTableName + " MT";

    //=========================================================================
    private static final String updateNodeAttrTimeSql =
            "update " + mtdTreeTableName + " set " + fieldModificationAttributeTime + "=? where " + fieldId + "=?";

    //=========================================================================
    private static final String createContentAttrSql = "update " + mtdTreeTableName +
                        " set " + fieldContentAttrB64 + "=? where " + fieldId + "=? and (" +
                        fieldModificationContentTime + "=? or (?=0 and " + fieldModificationContentTime + " is null))";

    //=========================================================================
    public double id;
    /**
     * The instance fields hold one node row as filled by createNode; nothing in this class writes
     * them back to the database.
     */
    public double parentId;
    public int type;
    public String name;
    public String identName;
    public String description;
    public double ownerId;
    public int orderNo;
    /**
     * The four time fields hold DateTime.fromUnixTime of the column's milliseconds and stay 0.0
     * when the column is NULL.
     */
    public double creationTime;
    public double modificationAttributeTime;
    public double modificationContentTime;
    public double modificationUserId;
    /**
     * attributesContent is the Base64-decoded ATTRS_B64 text; content is the raw RAW_CONTENT blob.
     * newAttributeReader and newContentReader read them as tagged streams.
     */
    public byte[] attributesContent;
    public double applicationTime;
    public double applicationId;
    public double sessionId;
    public byte[] content;
    /**
     * createNode reads replId and replNodeId with getDouble and never checks wasNull, unlike
     * loadNodeRecord.
     */
    public double replId;
    public double replNodeId;

    //=========================================================================
    private static final String WHERE = " where";
    private static final String AND = " AND";

    //=========================================================================
    public static class NodeHistoryEntry
    {
        /**
         * id is the log row ID, nodeId the node the entry belongs to, and parentId the parent
         * recorded in that log row.
         */
        public double id;
        public double nodeId;
        public double parentId;
        /**
         * date is OP_TIME of the log row, user is USER_ID and operation is OP_CODE, read in that
         * column order by getNodeHistory.
         */
        public Timestamp date;
        public double user;
        public int operation;
        public int nodeType;
        public String nodeName;
        public String comment;
        /**
         * replId and modUserId are preset to -1 by getNodeHistory and keep -1 when their column is
         * SQL NULL.
         */
        public double replId;
        public double modUserId;
        public Timestamp modContentTime;
        /**
         * acl receives the raw value of tag 2 from the entry's attributes, and stays null when no
         * such tag is present.
         */
        public byte[] acl;
        /**
         * blobSize is the content length computed in SQL by the database's blob-length function,
         * so the content itself is never fetched for history.
         */
        public int blobSize;
    }

    //=========================================================================
    private static class RevokeReplicaParams implements DoubleHash.Entry
    {
        /**
         * Keyed by nodeId, so the DoubleHash holds at most one entry per node.
         */
        public double nodeId;
        /**
         * fieldId stores the log-row ID of the replica entry kept for the node; revokeReplica
         * later uses it as an upper bound when looking for earlier rows.
         */
        public double fieldId;
        public String comment;
        @Override public double key()
        {
            return nodeId;
        }
    }

    //=========================================================================
    public TaggedReader newContentReader()
    {
        // Returns null when the node has no content; otherwise each call starts a fresh reader at
        // the beginning of the same byte array.
        if (content == null)
        {
            return null;
        }
        return new TaggedReader(new ByteArrayInputStream(content));
    }

    //=========================================================================
    public TaggedReader newAttributeReader()
    {
        // Returns null when no attributes were loaded; otherwise each call yields an independent
        // reader from the start.
        if (attributesContent == null)
        {
            return null;
        }
        return new TaggedReader(new ByteArrayInputStream(attributesContent));
    }

    //=========================================================================
    public static class FieldsIndexes
    {
        /**
         * Column positions resolved once from a result set, so a loop over many rows can call the
         * three-argument loadNodeRecord without looking up each name again for every row.
         */
        private final int id;
        private final int parentId;
        private final int nodeType;
        private final int nodeName;
        private final int identName;
        private final int nodeDescription;
        private final int ownerId;
        private final int orderNo;
        private final int creationTime;
        private final int modificationAttributeTime;
        private final int modificationContentTime;
        private final int modificationUserId;
        private final int applicationTime;
        private final int applicationId;
        private final int sessionId;
        private final int attributesB64;
        private final int contentAttrB64;
        private final int replId;
        private final int replNodeId;


        /**
         * Requires all 19 names to be present in the result set, CNT_ATTR_B64 and REPL_NODE_ID
         * included. getHistoryEntryResultSet supplies null columns for APP_ID, APP_TIME and
         * CNT_ATTR_B64, so its log rows also meet this requirement.
         */
        public FieldsIndexes(ResultSet resultSet) throws SQLException
        {
            id = resultSet.findColumn(fieldId);
            parentId = resultSet.findColumn(fieldParentId);
            nodeType = resultSet.findColumn(fieldNodeType);
            nodeName = resultSet.findColumn(fieldNodeName);
            identName = resultSet.findColumn(fieldIdentName);
            nodeDescription = resultSet.findColumn(fieldNodeDescription);
            ownerId = resultSet.findColumn(fieldOwnerId);
            orderNo = resultSet.findColumn(fieldOrderNo);
            creationTime = resultSet.findColumn(fieldCreationTime);
            modificationAttributeTime = resultSet.findColumn(fieldModificationAttributeTime);
            modificationContentTime = resultSet.findColumn(fieldModificationContentTime);
            modificationUserId = resultSet.findColumn(fieldModificationUserId);
            applicationTime = resultSet.findColumn(fieldApplicationTime);
            applicationId = resultSet.findColumn(fieldApplicationId);
            sessionId = resultSet.findColumn(fieldSessionId);
            attributesB64 = resultSet.findColumn(fieldAttributesB64);
            contentAttrB64 = resultSet.findColumn(fieldContentAttrB64);
            replId = resultSet.findColumn(fieldReplId);
            replNodeId = resultSet.findColumn(fieldReplNodeId);
        }
    }

    //=========================================================================
    public static void loadNodeRecord(ResultSet resultSet, FieldsIndexes fidxs, NodeRecord record)
        throws SQLException
    {
        // Reads the row at the cursor's current position; the caller must already have advanced it
        // with next().
        record.setId(resultSet.getDouble(fidxs.id));
        record.setParentId(resultSet.getDouble(fidxs.parentId));
        int typeId = resultSet.getInt(fidxs.nodeType);
        record.setType(typeId);
        record.setName(resultSet.getString(fidxs.nodeName));
        record.setIdentName(resultSet.getString(fidxs.identName));
        record.setDescription(resultSet.getString(fidxs.nodeDescription));
        record.setOwnerId(resultSet.getDouble(fidxs.ownerId));
        record.setOrderNo(resultSet.getInt(fidxs.orderNo));
        // Each nullable timestamp is read once and tested with wasNull immediately, before the
        // next getter, because wasNull only reports on the last column read. NULL becomes 0, so a
        // missing creation time stores 0 rather than throwing.
        Timestamp cts = resultSet.getTimestamp(fidxs.creationTime);


        if (!resultSet.wasNull() && cts != null)
        {
            record.setCreationTime(cts.getTime());
        }else {
            record.setCreationTime(0);
        }
        Timestamp modificationAttributeTime = resultSet.getTimestamp(fidxs.modificationAttributeTime);
        if (!resultSet.wasNull()&& modificationAttributeTime != null)
        {
            record.setModificationAttributeTime(modificationAttributeTime.getTime());
        }else {
            record.setModificationAttributeTime(0);
        }
        Timestamp modificationContentTime = resultSet.getTimestamp(fidxs.modificationContentTime);
        if (!resultSet.wasNull() && modificationContentTime != null)
        {
            record.setModificationContentTime(modificationContentTime.getTime());
        }else {
            record.setModificationContentTime(0);
        }

        record.setModificationUserId(resultSet.getDouble(fidxs.modificationUserId));
        Timestamp applicationTime = resultSet.getTimestamp(fidxs.applicationTime);
        if (!resultSet.wasNull() && applicationTime != null)
        {
            record.setApplicationTime(applicationTime.getTime());
        }else {
            record.setApplicationTime(0);
        }

        record.setApplicationId(resultSet.getDouble(fidxs.applicationId));
        record.setSessionId(resultSet.getDouble(fidxs.sessionId));
        // ATTRS_B64 and CNT_ATTR_B64 are stored as Base64 text and decoded to bytes here;
        // NodeChanges encodes them again on the way back.
        record.setRawAttributes(Base64BinString.Decode(resultSet.getString(fidxs.attributesB64)));
        record.setContentAttr(Base64BinString.Decode(resultSet.getString(fidxs.contentAttrB64)));
        // Only a non-NULL replication id is copied; on NULL the record keeps whatever value it
        // already had, which after record.clear() in the by-id overload is its cleared state.
        double replId = resultSet.getDouble(fidxs.replId);
        if (!resultSet.wasNull())
        {
            record.setReplId(replId);
        }
        double replNodeId = resultSet.getDouble(fidxs.replNodeId);
        if (!resultSet.wasNull())
        {
            record.setReplNodeId(replNodeId);
        }
    }

    //=========================================================================
    public static void loadNodeRecord(ResultSet resultSet, NodeRecord record)
        throws SQLException
    {
        // Resolves the column positions on every call; for many rows, build one FieldsIndexes and
        // use the three-argument overload instead.
        FieldsIndexes fidxs = new FieldsIndexes(resultSet);
        loadNodeRecord(resultSet, fidxs, record);
    }

    //=========================================================================
    public static boolean loadNodeRecord(SSContext ssContext, DatabaseConnection connection, double nodeId, NodeRecord record)
        throws SQLException, InformException
    {
        // Clears the record first, so when no row matches the method returns false and leaves a
        // cleared record rather than stale data.
        record.clear();
        PreparedStatement statement = connection.prepareStatement("loadNodeRecord", selectTheNodeAttributesSql);
        try
        {
            int paramIndex = 0;
            paramIndex++;
            statement.setDouble(paramIndex, nodeId);
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                // At most the first row is loaded; since ID is the lookup key, a second row is not
                // expected and is not read.
                if (resultSet.next())
                {
                    loadNodeRecord(resultSet, record);
                    return true;
                }
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
        return false;
    }

    //=========================================================================
    public static void loadNodeRecordTime(ResultSet resultSet, NodeRecord record)
        throws SQLException
    {
        // Loads the ID and the three time columns, with NULL times as 0. Together with
        // loadNodeRecordExceptTime it sets every NodeRecord field except REPL_ID and REPL_NODE_ID.
        int idx = resultSet.findColumn(fieldId);
        record.setId(resultSet.getDouble(idx));

        idx = resultSet.findColumn(fieldCreationTime);
        Timestamp cts = resultSet.getTimestamp(idx);
        if (!resultSet.wasNull() && cts != null)
        {
            record.setCreationTime(cts.getTime());
        }else {
            record.setCreationTime(0);
        }
        idx = resultSet.findColumn(fieldModificationAttributeTime);
        Timestamp modificationAttributeTime = resultSet.getTimestamp(idx);
        if (!resultSet.wasNull()&&  modificationAttributeTime != null)
        {
            record.setModificationAttributeTime(modificationAttributeTime.getTime());
        }else {
            record.setModificationAttributeTime(0);
        }
        idx = resultSet.findColumn(fieldModificationContentTime);
        Timestamp modificationContentTime = resultSet.getTimestamp(idx);
        if (!resultSet.wasNull() && modificationContentTime != null)
        {
            record.setModificationContentTime(modificationContentTime.getTime());
        }else {
            record.setModificationContentTime(0);
        }
    }

    //=========================================================================
    public static void loadNodeRecordExceptTime(ResultSet resultSet, NodeRecord record)
        throws SQLException
    {
        // Loads every non-time attribute except ID, REPL_ID and REPL_NODE_ID, resolving each
        // column by name on this row; APP_TIME is included here, with NULL as 0.
        int idx = resultSet.findColumn(fieldParentId);
        record.setParentId(resultSet.getDouble(idx));
        idx = resultSet.findColumn(fieldNodeType);
        int typeId = resultSet.getInt(idx);
        record.setType(typeId);
        idx = resultSet.findColumn(fieldNodeName);
        record.setName(resultSet.getString(idx));
        idx = resultSet.findColumn(fieldIdentName);
        record.setIdentName(resultSet.getString(idx));
        idx = resultSet.findColumn(fieldNodeDescription);
        record.setDescription(resultSet.getString(idx));
        idx = resultSet.findColumn(fieldOwnerId);
        record.setOwnerId(resultSet.getDouble(idx));
        idx = resultSet.findColumn(fieldOrderNo);
        record.setOrderNo(resultSet.getInt(idx));
        idx = resultSet.findColumn(fieldModificationUserId);
        record.setModificationUserId(resultSet.getDouble(idx));
        idx = resultSet.findColumn(fieldApplicationTime);
        Timestamp applicationTime = resultSet.getTimestamp(idx);
        if (!resultSet.wasNull() && applicationTime != null)
        {
            record.setApplicationTime(applicationTime.getTime());
        }else {
            record.setApplicationTime(0);
        }
        idx = resultSet.findColumn(fieldApplicationId);
        record.setApplicationId(resultSet.getDouble(idx));
        idx = resultSet.findColumn(fieldSessionId);
        record.setSessionId(resultSet.getDouble(idx));
        idx = resultSet.findColumn(fieldAttributesB64);
        record.setRawAttributes(Base64BinString.Decode(resultSet.getString(idx)));
        idx = resultSet.findColumn(fieldContentAttrB64);
        record.setContentAttr(Base64BinString.Decode(resultSet.getString(idx)));
    }

    //=========================================================================
    public static MetadataNodeReader createNode(double nodeId, ResultSet resultSet)
        throws SQLException, IOException
    {
        // Shorthand that passes true for withContent.
        return createNode(nodeId, resultSet, true);
    }

    //=========================================================================
    public static MetadataNodeReader createNode(double nodeId, ResultSet resultSet, boolean withContent)
        throws SQLException, IOException
    {
        // The node id comes from the argument rather than the ID column, and the row is read at
        // the cursor's current position. The result set must contain RAW_CONTENT, for example from
        // selectNodeSql, selectNodeSqlMT or the history query.
        MetadataNodeReader node = new MetadataNodeReader();
        node.id = nodeId;
        int idx = resultSet.findColumn(fieldParentId);
        node.parentId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldNodeType);
        node.type = resultSet.getInt(idx);
        idx = resultSet.findColumn(fieldNodeName);
        node.name = resultSet.getString(idx);
        idx = resultSet.findColumn(fieldIdentName);
        node.identName = resultSet.getString(idx);
        idx = resultSet.findColumn(fieldNodeDescription);
        node.description = resultSet.getString(idx);
        idx = resultSet.findColumn(fieldOwnerId);
        node.ownerId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldOrderNo);
        node.orderNo = resultSet.getInt(idx);
        idx = resultSet.findColumn(fieldCreationTime);
        // Timestamps are converted from milliseconds with DateTime.fromUnixTime; a NULL column
        // leaves the field at its default 0.0.
        Timestamp time = resultSet.getTimestamp(idx);
        if (time != null)
        {
            node.creationTime = DateTime.fromUnixTime(time.getTime());
        }
        idx = resultSet.findColumn(fieldModificationAttributeTime);
        time = resultSet.getTimestamp(idx);
        if (time != null)
        {
            node.modificationAttributeTime = DateTime.fromUnixTime(time.getTime());
        }
        idx = resultSet.findColumn(fieldModificationContentTime);
        time = resultSet.getTimestamp(idx);
        if (time != null)
        {
            node.modificationContentTime = DateTime.fromUnixTime(time.getTime());
        }
        idx = resultSet.findColumn(fieldModificationUserId);
        node.modificationUserId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldAttributesB64);
        String attrB64 = resultSet.getString(idx);
        node.attributesContent = Base64BinString.Decode(attrB64);
        idx = resultSet.findColumn(fieldApplicationTime);
        time = resultSet.getTimestamp(idx);
        if (time != null)
        {
            node.applicationTime = DateTime.fromUnixTime(time.getTime());
        }
        idx = resultSet.findColumn(fieldApplicationId);
        node.applicationId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldSessionId);
        node.sessionId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldRawContent);
        // The content blob is read through getBlobBytes, so a result set built without
        // RAW_CONTENT, such as the attribute-only reload queries, cannot be passed here.
        node.content = resultSet.getBlobBytes(idx);
        idx = resultSet.findColumn(fieldReplId);
        node.replId = resultSet.getDouble(idx);
        idx = resultSet.findColumn(fieldReplNodeId);
        node.replNodeId = resultSet.getDouble(idx);
        return node;
    }

    //=========================================================================
    public static MetadataNodeReader createNode(ResultSet resultSet)
        throws SQLException, IOException
    {
        // Takes the node id from the row's own ID column and then loads the rest as in the
        // two-argument overload.
        int idx = resultSet.findColumn(fieldId);
        return createNode(resultSet.getDouble(idx), resultSet);
    }

    //=========================================================================
    public static MetadataNodeReader createNode(ResultSet resultSet, boolean withContent)
        throws SQLException, InformException
    {
        try
        {
            // Any IOException is rethrown wrapped in an InformException, so callers see only SQL
            // and InformException failures.
            int idx = resultSet.findColumn(fieldId);
            return createNode(resultSet.getDouble(idx), resultSet, false);
        }
        catch (IOException ex)
        {
            throw InformException.wrap(ex);
        }
    }

    //=========================================================================
    public static boolean needReloadNode(SSContext ssContext, DatabaseConnection connection, NodeRecord record)
        throws InformException, SQLException
    {
        // Asks the database whether the stored row differs from the cached record; the result is
        // true only when a matching id exists and one of the compared columns is different.
        PreparedStatement statement = connection.prepareStatement("needReloadNode", needReloadNodeSql);

        try
        {
            // The placeholder positions follow needReloadNodeSql exactly: the id first, then
            // twelve compared values in the order of its OR list.
            statement.setDouble(1, record.getId());
            statement.setDouble(2, record.getParentId());
            statement.setString(3, record.getName());
            statement.setString(4, record.getIdentName());
            statement.setString(5, record.getDescription());
            statement.setDouble(6, record.getOwnerId());
            statement.setInt(7, record.getOrderNo());
            // Record times are milliseconds and are wrapped in Timestamps for the comparison; a
            // cached time of 0 is compared as epoch zero rather than as NULL.
            statement.setTimestamp(8, new Timestamp(record.getModificationAttributeTime()));
            statement.setTimestamp(9, new Timestamp(record.getModificationContentTime()));
            statement.setDouble(10, record.getModificationUserId());
            // The raw attributes are encoded to Base64 again, so the comparison is textual against
            // the ATTRS_B64 column.
            statement.setString(11, Base64BinString.Encode(record.getRawAttributes()));
            statement.setDouble(12, record.getApplicationId());
            statement.setDouble(13, record.getSessionId());

            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                // Returns true when a row matches, that is, when the stored node no longer equals
                // the record.
                return resultSet.next();
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static double[] getNodeChildrenIds(SSContext ssContext, DatabaseConnection connection, double nodeId)
        throws InformException, SQLException
    {
        // Returns the child ids of one parent ordered by ORDER_NO then ID; a row with ID 0 is
        // never returned, even when its PARENT_ID matches.
        PreparedStatement statement = connection.prepareStatement("getNodeChildrenIds", selectNodeChildrenIdsSql);

        statement.setDouble(1, nodeId);
        try
        {
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                // The buffer starts at 32 slots and grows by 32. For example, 33 children grow it
                // to 64 slots, and a copy of length 33 is returned.
                double[] ids = new double[32];
                int count = 0;
                while (resultSet.next())
                {
                    if (count >= ids.length)
                    {
                        ids = Arrays.copyOf(ids, ids.length + 32);
                    }
                    double childId = resultSet.getDouble(1);
                    ids[count++] = childId;
                }
                // With no children the same Empty.doubleArray object is returned on every call
                // instead of a new array.
                if (count == 0)
                {
                    return Empty.doubleArray;
                }
                // When the count exactly fills the buffer (32, 64, ...), the buffer itself is
                // returned without copying.
                if (count == ids.length)
                {
                    return ids;
                }
                return Arrays.copyOf(ids, count);
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static ClosableResult getReloadNodesResultSet(SSContext ssContext, DatabaseConnection connection)
        throws SQLException
    {
        // Statement and result set stay open inside the returned ClosableResult; the caller must
        // close it once the rows have been consumed.
        PreparedStatement statement = connection.prepareStatement("getReloadNodesResultSet", reloadNodeAttributesSql);
        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static ClosableResult getSyncNodesResultSet(SSContext ssContext, DatabaseConnection connection, Timestamp time, double applicationId)
            throws SQLException
    {
        // The same cutoff time is bound to all three time comparisons, and the caller's
        // application id excludes rows it wrote itself.
        PreparedStatement statement = connection.prepareStatement("getSyncNodesResultSet", selectSyncNodeAttributesSql);
        statement.setTimestamp(1, time);
        statement.setTimestamp(2, time);
        statement.setTimestamp(3, time);
        statement.setDouble(4, applicationId);
        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static ClosableResult syncNodeResultSet(SSContext ssContext, double nodeId, DatabaseConnection connection,
            double time, double applicationId) throws SQLException
    {
        // Unlike getSyncNodesResultSet, the time here is a DateTime double bound with setDateTime;
        // the node id goes last, to the fifth placeholder.
        PreparedStatement statement = connection.prepareStatement("syncNodeResultSet", selectSyncNodeAttributesSqlForNode);
        statement.setDateTime(1, time);
        statement.setDateTime(2, time);
        statement.setDateTime(3, time);
        statement.setDouble(4, applicationId);
        statement.setDouble(5, nodeId);
        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static ClosableResult syncUserResultSet(SSContext ssContext, String login, DatabaseConnection connection,
            double time, double applicationId) throws SQLException
    {
        // The login is bound to the NODE_NAME placeholder, fifth in order, after the three times
        // and the application id.
        PreparedStatement statement = connection.prepareStatement("syncUserResultSet", selectSyncNodeAttributesSqlForUser);
        statement.setDateTime(1, time);
        statement.setDateTime(2, time);
        statement.setDateTime(3, time);
        statement.setDouble(4, applicationId);
        statement.setString(5, login);
        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    private static void appendEqualOrInToSql(StringBuilder sql, int paramCount)
    {
        // Appends either a single comparison or an IN list. For example, 1 gives "=?" and 3 gives
        // " in ( ?,?,?)"; the first separator is a space, so no comma precedes the first
        // placeholder.
        if (paramCount == 1)
        {
            sql.append("=?");
        }else {
            // paramCount of 0 would give " in ()", so callers only use this after checking that
            // their arrays are non-empty.
            sql.append(" in (");
            char separator = ' ';
            for (int i = 0; i < paramCount; ++i)
            {
                sql.append(separator);
                separator = ',';
                sql.append('?');
            }
            sql.append(')');
        }
    }

    //=========================================================================
    public static ClosableResult getResultSetForJobs(SSContext ssContext, DatabaseConnection connection,
            double[] parents, String[] parentIdents) throws SQLException, InformException
    {
        // Builds a select of job rows under given parents. For parentIdents {"a","b"} and parents
        // {7} the where clause becomes "(P.IDENT_NAME in ( ?,?) or  MT.PARENT_ID=?) and
        // MT.NODE_TYPE=? and MT.PARENT_ID!=?", bound as a, b, 7, 51, 1.
        StringBuilder sql = new StringBuilder();
        sql.append(selectNodeSqlMT);
        StringBuilder parentWhere = null;
        // The parent copy of the tree, joined as P, is added only when idents are given; an outer
        // join keeps MT rows whose parent row is missing.
        if (parentIdents != null && parentIdents.length != 0)
        {
            sql.append(" left outer join ").append(mtdTreeTableName).append(" P on P.").append(fieldId);
            sql.append("=MT.").append(fieldParentId);
            parentWhere = new StringBuilder();
            parentWhere.append("P.").append(fieldIdentName);
            appendEqualOrInToSql(parentWhere, parentIdents.length);
        }
        // Parent ids are ORed with the ident condition, so a node qualifies if its parent matches
        // either list.
        if (parents != null && parents.length != 0)
        {
            if (parentWhere == null)
            {
                parentWhere = new StringBuilder();
            }else {
                parentWhere.append(" or ");
            }
            parentWhere.append(" MT.").append(fieldParentId);
            appendEqualOrInToSql(parentWhere, parents.length);
        }
        // Without either filter the where clause holds only the type and excluded-parent
        // conditions.
        sql.append(" where ");
        if (parentWhere != null)
        {
            sql.append('(').append(parentWhere).append(") and ");
        }
        sql.append(" MT.").append(fieldNodeType).append("=?");
        sql.append(" and MT.").append(fieldParentId).append("!=?");
        PreparedStatement statement = connection.prepareStatement("getResultSetForJobs", sql.toString());

        // Binding follows the placeholder order in the SQL: idents first, then parent ids, then
        // the fixed type 51 and the excluded parent id 1.
        int paramIndex = 0;
        if (parentIdents != null)
        {
            for (String ident: parentIdents)
            {
                paramIndex++;
                statement.setString(paramIndex, ident);
            }
        }
        if (parents != null)
        {
            for (double parentId: parents)
            {
                paramIndex++;
                statement.setDouble(paramIndex, parentId);
            }
        }
        paramIndex++;
        statement.setInt(paramIndex, 51);
        paramIndex++;
        statement.setDouble(paramIndex, 1);

        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static ClosableResult getResultSetForTypedNode(SSContext ssContext, int[] nodeTypes,
            DatabaseConnection connection, boolean includeTrash) throws InformException, SQLException
    {
        // Returns null, without preparing a statement, when no node types are requested, so
        // callers must handle a null result.
        if (nodeTypes.length == 0)
        {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        sql.append(selectNodeSql).append(" MT where");
        // One type gives "=?"; several give an IN list with one placeholder each, bound in array
        // order as doubles below.
        if (nodeTypes.length == 1)
        {
            sql.append(" MT.").append(fieldNodeType).append("=?");
        }else {
            sql.append(" MT.").append(fieldNodeType).append(" in (");
            char separator = ' ';
            for (int nodeType: nodeTypes)
            {
                sql.append(separator).append('?');
                separator = ',';
            }
            sql.append(')');
        }
        // Unless includeTrash is true, nodes whose parent is 1 are excluded, and the 1 is bound
        // after the type placeholders.
        if (!includeTrash)
        {
            sql.append(" and MT.").append(fieldParentId).append("!=?");
        }
        PreparedStatement statement = connection.prepareStatement("getResultSetForTypedNode", sql.toString());
        for (int i = 0; i < nodeTypes.length; ++i)
        {
            statement.setDouble(i + 1, nodeTypes[i]);
        }
        if (!includeTrash)
        {
            statement.setDouble(nodeTypes.length + 1, 1);
        }

        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static class Children extends DoubleList implements DoubleHash.Entry
    {
        public final double id;

        public Children(double id)
        {
            super(1);
            this.id = id;
        }

        @Override
        public double key()
        {
            return this.id;
        }
    }

    //=========================================================================
    public static void fillNodePathInfo(SSContext ssContext, DoubleDoubleMap nodes, DoubleHash<Children> children, DatabaseConnection connection)
        throws InformException, SQLException
    {
        // Scans ID and PARENT_ID of the whole tree table, filling nodes with each child-to-parent
        // pair and, when a children hash is given, a per-parent list of child ids.
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(", ").append(fieldParentId).append(" from ").append(mtdTreeTableName).append(" MT");

        PreparedStatement statement = connection.prepareStatement("fillNodePathInfo", sql.toString());
        try
        {
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                while (resultSet.next())
                {
                    double nodeId = resultSet.getDouble(1);
                    double parentId = resultSet.getDouble(2);
                    // A later row with the same id replaces the earlier value in the map.
                    nodes.put(nodeId, parentId);
                    if (children != null)
                    {
                        // Lists are created lazily, one per parent id, and children are appended
                        // in result order, which is unspecified since the query has no order by.
                        Children list = children.get(parentId);
                        if (list == null)
                        {
                            list = new Children(parentId);
                            children.add(list);
                        }
                        list.add(nodeId);
                    }
                }
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }

    }

    //=========================================================================
    public static ClosableResult getResultSetForSearch(SSContext ssContext, SearchMetatreeNodeData data,
            DatabaseConnection connection) throws InformException, SQLException
    {
        // Keeps the total number of placeholders within 1000. Every fixed condition reduces the
        // budget first, and the id slice takes what is left. For example, a non-strict name (3),
        // two types (2) and both creation bounds (2) leave 993 slots for slice ids.
        final int maxParamCount = 1000;
        int paramCount = maxParamCount;
        // where holds " where" until the first condition is appended and " AND" afterwards.
        String where = WHERE;
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(',').append(fieldParentId).append(',').append(fieldNodeName);
        // The attribute text and content blob are fetched only when needContent is set; otherwise
        // rows carry just ID, PARENT_ID and NODE_NAME.
        if (data.needContent)
        {
            sql.append(',').append(fieldAttributesB64).append(',').append(fieldRawContent);
        }
        sql.append(" from ").append(mtdTreeTableName).append(" MT");
        if (data.hasName)
        {
            // Strict search compares name, ident name and description for equality. Non-strict
            // search applies UPPER to those columns and binds data.name between % signs, so the
            // name is matched anywhere in the text.
            if (data.strict)
            {
                sql.append(where).append('(').append(" MT.").append(fieldNodeName).append(" = ?");
                --paramCount;
                sql.append(" or ").append(" MT.").append(fieldIdentName).append(" = ?");
                --paramCount;
                sql.append(" or ").append(" MT.").append(fieldNodeDescription).append(" = ?");
                --paramCount;
                sql.append(')');
                where = AND;
            }
            else
            {
                // Only the column side is upper-cased; data.name is bound as given, so a
                // case-insensitive match depends on the value the caller passes.
                sql.append(where).append('(').append(" UPPER(MT.").append(fieldNodeName).append(") LIKE ?");
                --paramCount;
                sql.append(" or ").append(" UPPER(MT.").append(fieldIdentName).append(") LIKE ?");
                --paramCount;
                sql.append(" or ").append(" UPPER(MT.").append(fieldNodeDescription).append(") LIKE ?");
                --paramCount;
                sql.append(')');
                where = AND;
            }
        }
        // A single type gives "=?" and several give an IN list; each placeholder costs one from
        // the budget and is bound as a double later.
        if (data.hasTypes)
        {
            sql.append(where).append(" MT.").append(fieldNodeType);
            if (data.nodeTypes.length == 1)
            {
                sql.append("=?");
                --paramCount;
            }else
            {
                sql.append(" in (");
                char separator = ' ';
                for (int i = 0; i < data.nodeTypes.length; ++i)
                {
                    sql.append(separator).append('?');
                    separator = ',';
                    --paramCount;
                }
                sql.append(')');
            }
            where = AND;
        }
        // The selected date groups are joined with OR inside one parenthesis, so a row matches
        // when any chosen time column falls within its bounds. All groups share beginDate and
        // endDate.
        if (data.dateMask != 0)
        {
            // The groups are emitted in the order creation, attribute, content, which is the same
            // order the bounds are bound further down.
            sql.append(where).append(" (");
            boolean appended = false;
            // bit 1 - creation time
            if ((data.dateMask & 1) != 0)
            {
                sql.append("(");
                if (data.hasBeginCreationTime)
                {
                    sql.append("MT.").append(fieldCreationTime).append(">=?");
                    --paramCount;
                }
                if (data.hasEndCreationTime)
                {
                    if (data.hasBeginCreationTime)
                    {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldCreationTime).append("<=?");
                    --paramCount;
                }
                sql.append(")");
                appended = true;
            }
            // bit 4 - attribute modification time
            if ((data.dateMask & 4) != 0)
            {
                if (appended)
                {
                    sql.append(" OR ");
                }
                sql.append("(");
                if (data.hasBeginAttrTime)
                {
                    sql.append("MT.").append(fieldModificationAttributeTime).append(">=?");
                    --paramCount;
                }
                if (data.hasEndAttrTime)
                {
                    if (data.hasBeginAttrTime)
                    {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldModificationAttributeTime).append("<=?");
                    --paramCount;
                }
                sql.append(")");
                appended = true;
            }
            // bit 2 - content modification time
            if ((data.dateMask & 2) != 0)
            {
                if (appended)
                {
                    sql.append(" OR ");
                }
                sql.append("(");
                if (data.hasBeginModifyTime)
                {
                    sql.append("MT.").append(fieldModificationContentTime).append(">=?");
                    --paramCount;
                }
                if (data.hasEndModifyTime)
                {
                    if (data.hasBeginModifyTime)
                    {
                        sql.append("AND ");
                    }
                    sql.append("MT.").append(fieldModificationContentTime).append("<=?");
                    --paramCount;
                }
                sql.append(")");
            }
            sql.append(")");
            where = AND;
        }

        // sliceIndex is where this call starts in data.nodeSlice and sliceCount how many ids it
        // actually binds; both stay 0 without a slice.
        int sliceIndex = 0;
        int sliceCount = 0;
        // data.sliceCount is the number of ids not yet searched, counted from the end of
        // nodeSlice.
        if (data.nodeSlice != null && data.sliceCount > 0)
        {
            sql.append(where).append(" MT.").append(fieldId).append(" in (");
            char sep = ' ';
            // Starts at the first unsearched id. For example, a slice of 1500 ids with sliceCount
            // 1500 starts at 0; after 993 are bound, sliceCount becomes 507, and the next call
            // starts at 1500 - 507 = 993.
            sliceIndex = data.nodeSlice.size() - data.sliceCount;
            for (int i = sliceIndex; i < data.nodeSlice.size(); ++i)
            {
                // Stops adding ids once the remaining placeholder budget is used up, so one
                // statement never exceeds 1000 parameters.
                if (sliceCount >= paramCount)
                {
                    break;
                }
                sql.append(sep).append('?');
                sep = ',';
                ++sliceCount;
            }
            sql.append(')');
            where = AND;
        }
        // Results come grouped by parent and sorted by order number within each parent.
        sql.append(" order by ").append(MetadataNodeReader.fieldParentId).append(",").append(MetadataNodeReader.fieldOrderNo);
        PreparedStatement statement = connection.prepareStatement("getResultSetForSearch", sql.toString());
        // position tracks the last bound placeholder; every bind below must follow the SQL's
        // placeholder order exactly.
        int position = 0;
        if (data.hasName)
        {
            if (data.strict)
            {
                ++position;
                statement.setString(position, data.name);
                ++position;
                statement.setString(position, data.name);
                ++position;
                statement.setString(position, data.name);
            }
            else
            {
                ++position;
                statement.setString(position, '%' + data.name + '%');
                ++position;
                statement.setString(position, '%' + data.name + '%');
                ++position;
                statement.setString(position, '%' + data.name + '%');
            }
        }
        if (data.hasTypes)
        {
            for (int i = 0; i < data.nodeTypes.length; ++i)
            {
                ++position;
                statement.setDouble(position, data.nodeTypes[i]);
            }
        }
        // The six time bounds are bound in creation, attribute, content order, the same order in
        // which the date groups were emitted.
        if (data.hasBeginCreationTime)
        {
            ++position;
            statement.setDateTime(position, data.beginDate);
        }
        if (data.hasEndCreationTime)
        {
            ++position;
            statement.setDateTime(position, data.endDate);
        }
        if (data.hasBeginAttrTime)
        {
            ++position;
            statement.setDateTime(position, data.beginDate);
        }
        if (data.hasEndAttrTime)
        {
            ++position;
            statement.setDateTime(position, data.endDate);
        }
        if (data.hasBeginModifyTime)
        {
            ++position;
            statement.setDateTime(position, data.beginDate);
        }
        if (data.hasEndModifyTime)
        {
            ++position;
            statement.setDateTime(position, data.endDate);
        }
        // Binds the ids of this slice window and advances sliceIndex past each one.
        if (data.nodeSlice != null && data.sliceCount > 0 && sliceCount > 0)
        {
            for (int i = 0; i < sliceCount; ++i)
            {
                ++position;
                statement.setDouble(position, data.nodeSlice.get(sliceIndex++));
            }
            // Reduces the remaining count in the caller's data, so a further call with the same
            // data continues with the next ids.
            data.sliceCount -= sliceCount;
        }
        return new ClosableResult(statement, statement.executeQuery(ssContext));
    }

    //=========================================================================
    public static MetadataNodeReader createNode(SSContext ssContext, double nodeId, DatabaseConnection connection)
            throws InformException
    {
        // Shorthand that passes true for withContent.
        return createNode(ssContext, nodeId, connection, true);
    }

    //=========================================================================
    public static MetadataNodeReader createNode(SSContext ssContext, double nodeId, DatabaseConnection connection, boolean withContent)
        throws InformException
    {
        // Returns null both when no row exists and when an IO or SQL error occurs; in the error
        // case the exception is logged and not rethrown.
        MetadataNodeReader node = null;
        try
        {
            // The fetching overload leaves the cursor on the found row or returns null, which is
            // what createNode expects.
            ClosableResult resultSet = getResultSetForNode(ssContext, nodeId, connection);
            if (resultSet == null)
            {
                return null;
            }
            try
            {
                node = MetadataNodeReader.createNode(nodeId, resultSet.getResultSet(), withContent);
            }
            finally
            {
                resultSet.close();
            }
        }
        catch (IOException | SQLException ex)
        {
            Core.logger.error("Ошибка получения узла метаданных", ex);
        }
        return node;
    }

    //=========================================================================
    public static ClosableResult getHistoryEntryResultSet(SSContext ssContext, double nodeId, double historyId,
            DatabaseConnection connection) throws InformException, SQLException
    {
        // A history id of 0 reads the live tree row; any other value reads that entry of the log
        // table by its own ID.
        String sql;
        if (historyId == 0.0)
        {
            sql = selectNodeEntrySql;
        }else {
            // Log rows lack the application and content-attribute columns, so NULLs are selected
            // under those names; with NODE_ID aliased as ID the row has the same column set as a
            // tree row.
            sql = "select " + historySqlAttributeFields + ',' + fieldRawContent +
                        ", null as "+fieldApplicationId+", null as "+fieldApplicationTime+", null as "+fieldContentAttrB64+
                        " from " + mtdTreeLogTableName + " H where H." + historyFieldId + "=?";
        }
        PreparedStatement statement = connection.prepareStatement("getHistoryEntryResultSet", sql);
        if (historyId == 0.0)
        {
            statement.setDouble(1, nodeId);
        }else {
            statement.setDouble(1, historyId);
        }
        ResultSet resultSet = null;
        try
        {
            resultSet = statement.executeQuery(ssContext);
            // On success the result set is left positioned on its single row; when nothing matches
            // it is closed and null is returned.
            if (!resultSet.next())
            {
                resultSet.close();
                resultSet = null;
            }
        }
        catch (SQLException e)
        {
            // Closes the result set before rethrowing, and logs any error from that close instead
            // of letting it hide the original SQLException.
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (Throwable t)
                {
                    Core.logger.error(null, t);
                }
            }
            resultSet = null;
            throw e;
        }
        finally
        {
            // The statement is closed here only when no result is handed out; otherwise the
            // returned ClosableResult holds it open.
            if (resultSet == null)
            {
                statement.close();
            }
        }
        if (resultSet == null)
        {
            return null;
        }
        return new ClosableResult(statement, resultSet);
    }

    //=========================================================================
    public static ClosableResult getResultSetForNode(SSContext ssContext, double nodeId,
            DatabaseConnection connection) throws InformException, SQLException
    {
        // Shorthand that passes true for fetch, so the result comes back positioned on the row or
        // as null.
        return getResultSetForNode(ssContext, nodeId, connection, true);
    }

    //=========================================================================
    public static void lockContentBarrier(SSContext ssContext, double nodeId, long contentStamp,
            DatabaseConnection connection) throws SQLException
    {
        // A content stamp of 0 skips the check entirely. Otherwise the node row is selected with
        // the clause that caps.addSelectForUpdate supplies for the connected database, and the
        // stored content time is compared with the stamp.
        if (contentStamp == 0)
        {
            return;
        }
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldModificationContentTime).append(',');
        sql.append(fieldNodeName).append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append("=?");
        // The clause is appended after the where condition, so the final text depends on the
        // connected database type.
        caps.addSelectForUpdate(sql);
        PreparedStatement statement = connection.prepareStatement("lockContentBarrier", sql.toString());
        try
        {
            statement.setDouble(1, nodeId);
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                if (!resultSet.next())
                {
                    MtdEngine.throwError(nodeId, "не найден");
                }
                // A NULL content time counts as 0.
                Timestamp t = resultSet.getTimestamp(1);
                long stamp = t == null ? 0 : t.getTime();
                // Both stamps are cut to whole seconds before comparing, so sub-second differences
                // are ignored. For example, 5123 ms and 5999 ms both become 5 and pass, while 5999
                // ms against 6000 ms gives 5 and 6 and throws.
                stamp = stamp / 1000;
                contentStamp = contentStamp / 1000;
                // A differing time raises an InformException naming the node and its id; an empty
                // string replaces a NULL name in the message.
                if (stamp != contentStamp)
                {
                    String name = resultSet.getString(2);
                    if (name == null)
                    {
                        name = "";
                    }
                    throw new InformException("Узел \"" + name + "\" [" + NumberConverter.doubleToString(nodeId) +
                                              "] уже записан другим пользователем");
                }
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static ClosableResult getResultSetForNode(SSContext ssContext, double nodeId,
            DatabaseConnection connection, boolean fetch) throws InformException, SQLException
    {
        // With fetch true the result is advanced to its first row or, when there is none, closed
        // and returned as null. With fetch false the cursor stays before the first row and the
        // result is returned as is, for readers that call next() themselves.
        PreparedStatement statement =
                connection.prepareStatement("getResultSetForNode", selectNodeSql + " where " + fieldId + "=?");
        statement.setDouble(1, nodeId);
        ResultSet resultSet = null;
        try
        {
            resultSet = statement.executeQuery(ssContext);
            // Without fetch, an id that matches no row still yields a non-null result, which
            // simply has no rows.
            if (fetch)
            {
                if (!resultSet.next())
                {
                    resultSet.close();
                    resultSet = null;
                }
            }
        }
        catch (SQLException e)
        {
            resultSet = null;
            throw e;
        }
        finally
        {
            // If executing fails, or the fetch found nothing, the statement is closed here;
            // otherwise the ClosableResult holds it open.
            if (resultSet == null)
            {
                statement.close();
            }
        }
        if (resultSet == null)
        {
            return null;
        }
        return new ClosableResult(statement, resultSet);
    }

    //=========================================================================
    public static int getNodeTypeId(SSContext ssContext, double nodeId, SSDataHost dataHost) throws InformException, SQLException,
            InterruptedException
    {
        // Takes a connection from the data host's database manager with the arguments 2.0 and a
        // caller label, and reads the node's type.
        DatabaseConnection connection = dataHost.getDatabaseManager().getConnection(2.0, "MetadataNodeReader::getNodeTypeId");
        PreparedStatement statement =
                connection.prepareStatement("getNodeTypeId", "select " + fieldNodeType + " from " + mtdTreeTableName + " where " + fieldId + "=?");
        statement.setDouble(1, nodeId);
        try
        {
            // dataHost.idle() is called before the query and again after it returns.
            dataHost.idle();
            ResultSet resultSet = null;
            try
            {
                try
                {
                    resultSet = statement.executeQuery(ssContext);
                }
                catch (SQLException ex)
                {
                    Core.logger.error(null, ex);
                    // A failed query is logged and reported as type 0, the same value returned
                    // when the node does not exist.
                    return 0;
                }
                dataHost.idle();
                if (!resultSet.next())
                {
                    return 0;
                }
                return resultSet.getInt(1);
            }
            finally
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static double extractRefNode(byte[] attributes) throws IOException, TaggedReaderException
    {
        // Walks the top-level tags of an attribute block and returns the double stored under tag
        // 24; if tag 0 comes first, the method returns 0.
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(attributes));
        while (true)
        {
            int tag = in.getNextTag();
            // tag 0 ends the attribute group
            if (tag == 0)
            {
                break;
            }
            // Tags other than 24 are passed over without reading their values.
            switch (in.getCurrentTag())
            {
                // referenced node id
                case 24:
                    return in.getDouble();
            }
        }
        // 0 here means the attributes carry no referenced node.
        return 0;
    }

    //=========================================================================
    private static void getValidNodes(SSContext ssContext, Iterator<inform.adt.collections.Cursor.Double> nodes,
                                      Connector metabase, DoubleList validNodes) throws SQLException
    {
        // Consumes up to 1000 ids from the shared iterator and adds to validNodes the ids among
        // them that exist in the tree. The public overload calls this until the iterator is
        // exhausted.
        if (!nodes.hasNext())
        {
            return;
        }
        // 1000 is the number of ids per IN list. For example, 2500 ids are checked in three
        // statements of 1000, 1000 and 500 placeholders.
        final int maxExptInList = 1000;
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append(" in(");
        double[] ids = new double[maxExptInList];
        int count = 0;
        char comma = ' ';
        // The SQL text and the id buffer are filled in the same pass, so the placeholder count
        // always equals count.
        for (; count < maxExptInList && nodes.hasNext(); ++count)
        {
            sql.append(comma).append('?');
            comma = ',';
            ids[count] = nodes.next().value;
        }
        sql.append(')');
        PreparedStatement statement = metabase.connection().prepareStatement("getValidNodes", sql.toString());
        // Binding runs from the last id to the first, but each id goes to position i + 1, so the
        // order does not affect which placeholder it fills.
        for (int i = count - 1; i >= 0; --i)
        {
            double id = ids[i];
            if (id > 0 && id < 1e-222)
            {
                // tiny positive ids are replaced by an id that matches nothing
                id = -1;
            }
            statement.setDouble(i + 1, id);
        }
        try
        {
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                // Only ids found in the table are added, in database order; ids that do not exist
                // are simply missing from validNodes.
                while (resultSet.next())
                {
                    validNodes.add(resultSet.getDouble(1));
                }
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static void getValidNodes(SSContext ssContext, DoubleSet nodes, Connector metabase, DoubleList validNodes)
        throws InformException, InterruptedException, SQLException
    {
        // An empty set returns at once; otherwise the private overload runs once per chunk of 1000
        // ids until the set is exhausted.
        if (nodes.empty())
        {
            return;
        }
        // The same iterator is passed to every call, so each chunk continues where the previous
        // one stopped.
        Iterator<inform.adt.collections.Cursor.Double> iter = nodes.iterator();
        while (iter.hasNext())
        {
            getValidNodes(ssContext, iter, metabase, validNodes);
        }
    }

    //=========================================================================
    public static class NodeAndType
    {
        /**
         * Pairs an existing node id with its stored type, as returned by getValidNodesFiltered.
         */
        public final double nodeId;
        public final int typeId;

        public NodeAndType(double nodeId, int typeId)
        {
            this.nodeId = nodeId;
            this.typeId = typeId;
        }
    }

    //=========================================================================
    private static void getValidNodesFiltered(SSContext ssContext, Iterator<inform.adt.collections.Cursor.Double> nodes,
                                              BitSet types, Connector metabase, Collection<NodeAndType> out) throws InformException,
                                                                               InterruptedException,
                                                                               SQLException
    {
        // Like getValidNodes, this consumes up to 1000 ids from the iterator, but it keeps only
        // rows whose type is one of the set bits of types and reports each with its type.
        if (!nodes.hasNext())
        {
            return;
        }
        final int maxExptInList = 1000;
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(", ").append(fieldNodeType);
        sql.append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append(" in (");
        double[] ids = new double[maxExptInList];
        int count = 0;
        char comma = ' ';
        for (; count < maxExptInList && nodes.hasNext(); ++count)
        {
            sql.append(comma).append('?');
            comma = ',';
            ids[count] = nodes.next().value;
        }
        sql.append(")");
        // The type IN list gets one placeholder per set bit; with no bits set the list would be
        // empty.
        sql.append(" and ").append(fieldNodeType).append(" in (");
        comma = ' ';
        // Bits are visited from the highest index down, and binding below uses the same order, so
        // each placeholder receives the matching type.
        for (int t = types.length() - 1; t >= 0; --t)
        {
            if (types.get(t))
            {
                sql.append(comma).append('?');
                comma = ',';
            }
        }
        sql.append(")");
        PreparedStatement statement = metabase.connection().prepareStatement("getValidNodesFiltered", sql.toString());
        // Ids take placeholders 1 to count.
        for (int i = count - 1; i >= 0; --i)
        {
            statement.setDouble(i + 1, ids[i]);
        }
        // count is reused as the running placeholder index after the ids. For example, with 2 ids
        // and types {3, 12}, type 12 goes to position 3 and type 3 to position 4.
        for (int t = types.length() - 1; t >= 0; --t)
        {
            if (types.get(t))
            {
                ++count;
                statement.setInt(count, t);
            }
        }
        try
        {
            ResultSet rs = statement.executeQuery(ssContext);
            try
            {
                while (rs.next())
                {
                    // One NodeAndType is added per surviving row, with no guaranteed order since
                    // the query has no order by.
                    out.add(new NodeAndType(rs.getDouble(1), rs.getInt(2)));
                }
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static void getValidNodesFiltered(SSContext ssContext, DoubleSet nodes, BitSet types, Connector metabase,
                                             Collection<NodeAndType> out) throws
            InformException, InterruptedException, SQLException
    {
        // An empty set returns at once; otherwise chunks of up to 1000 ids are filtered until the
        // iterator is exhausted.
        if (nodes.empty())
        {
            return;
        }
        Iterator<inform.adt.collections.Cursor.Double> iter = nodes.iterator();
        while (iter.hasNext())
        {
            getValidNodesFiltered(ssContext, iter, types, metabase, out);
        }
    }

    //=========================================================================
    public ArrayList<NodeHistoryEntry> getNodeHistory(SSContext ssContext, double nodeId, Timestamp startDate,
            Timestamp endDate, boolean includeAttrChange, int numRec,
            Iterable<? extends inform.adt.collections.Cursor.Integer> operations,
            Iterable<? extends inform.adt.collections.Cursor.Integer> nodeTypes,
            Iterable<? extends inform.adt.collections.Cursor.Double> users, boolean inUsersView) throws IOException, SQLException, InformException
    {
        // Collects log entries for one node, or for all nodes when nodeId is 0, newest first, over
        // a privileged metabase connection that is closed in the finally block.
        ArrayList<NodeHistoryEntry> history = new ArrayList<>();
        // The connection comes from DatabaseDescriptor.getMetabase().connectPrivileged rather than
        // from a caller-supplied connector.
        DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MetadataNodeReader::getNodeHistory");
        try
        {
            double pinId = 0;

            String sql = createHistorySQL(nodeId, pinId, startDate, endDate, includeAttrChange, numRec, operations,
                                          nodeTypes, users);

            PreparedStatement stmt = conn.prepareStatement("inform.agent.mtd.MetadataNodeReader.getNodeHistory()", sql);
            try
            {
                // Parameters must be bound in the order createHistorySQL emits its conditions:
                // start date, end date, operations, node types, users, then node id. A time of 0
                // or less adds neither a condition nor a bind.
                int i = 1;
                if (startDate.getTime() > 0) { stmt.setTimestamp(i++, startDate); }
                if (endDate.getTime() > 0) { stmt.setTimestamp(i++, endDate); }

                // The three iterables are walked here and in createHistorySQL, so they must yield
                // the same elements, in the same order, both times.
                for (inform.adt.collections.Cursor.Integer c : operations)
                {
                    stmt.setInt(i++, c.value);
                }
                for (inform.adt.collections.Cursor.Integer c : nodeTypes)
                {
                    stmt.setInt(i++, c.value);
                }
                for (inform.adt.collections.Cursor.Double c : users)
                {
                    stmt.setDouble(i++, c.value);
                }

                // The node id placeholder exists only when nodeId is non-zero, matching the
                // condition added in createHistorySQL.
                if (nodeId != 0) { stmt.setDouble(i++, nodeId); }
                if (pinId != 0) { stmt.setDouble(i++, pinId); }

                ResultSet result = stmt.executeQuery(ssContext);
                try
                {
                    // A count of 0 or less means no limit; the SQL limit was applied only for a
                    // positive count.
                    if (numRec <= 0) numRec = java.lang.Integer.MAX_VALUE;

                    double prevNodeId = -1;
                    double prevUser = -1;

                    // numRec is tested after next() and counts down, so at most numRec rows are
                    // read even if the database ignored the SQL limit.
                    while (result.next() && numRec-- > 0)
                    {
                        int col = 1;
                        NodeHistoryEntry entry = new NodeHistoryEntry();
                        // The -1 defaults mark replId and modUserId as absent when their columns
                        // are NULL.
                        entry.replId = -1;
                        entry.modUserId = -1;
                        entry.id = result.getDouble(col++);
                        entry.nodeId = result.getDouble(col++);
                        entry.date = result.getTimestamp(col++);
                        entry.user = result.getDouble(col++);
                        entry.operation = result.getInt(col++);
                        entry.nodeType = result.getInt(col++);
                        entry.nodeName = result.getString(col++);
                        entry.parentId = result.getDouble(col++);
                        entry.comment = result.getString(col++);

                        double tmp = result.getDouble(col++);
                        if (!result.wasNull())
                            entry.replId = tmp;

                        tmp = result.getDouble(col++);
                        if (!result.wasNull())
                            entry.modUserId = tmp;
                        entry.modContentTime = result.getTimestamp(col++);

                        // The Base64 attributes are decoded and scanned only for their ACL tag;
                        // the rest of the tags are ignored.
                        byte[] attrs = Base64BinString.Decode(result.getString(col++));

                        ByteArrayInputStream is = new ByteArrayInputStream(attrs);
                        TaggedReader reader = new TaggedReader(is);

                        // tag 0 ends the group, tag 2 holds the ACL
                        while (reader.getNextTag() != 0)
                        {
                            if (reader.getCurrentTag() == 2)
                            {
                                entry.acl = reader.getRaw();
                            }
                        }

                        // The blob length is the last column of the field list built in
                        // createHistorySQL.
                        entry.blobSize = result.getInt(col++);

                        // Rows for the same node and user that follow each other are folded. An
                        // entry is kept when its node or user differs from the last kept entry,
                        // when a node filter is set, or when it is an operation 2 with parent 1.
                        if (inUsersView)
                        {
                            // In users view a folded row is kept anyway if no earlier kept entry
                            // has the same node and user. For example, for rows (n1,u1), (n1,u1),
                            // (n1,u2), (n1,u1), the second is dropped and the fourth is kept only
                            // if (n1,u1) is not already in the list, so here it is dropped.
                            if (entry.nodeId != prevNodeId || nodeId != 0 || entry.user != prevUser || entry.parentId == 1 &&
                                entry.operation == 2)
                            {
                                history.add(entry);
                                prevNodeId = entry.nodeId;
                                prevUser = entry.user;
                            }else {
                                // This is a linear scan of the whole list per row, so its cost
                                // grows with the number of entries already kept.
                                boolean needAdd = true;
                                for (int j = 0; j < history.size(); ++j)
                                {
                                    if (history.get(j).nodeId == entry.nodeId && history.get(j).user == entry.user)
                                    {
                                        needAdd = false;
                                        break;
                                    }
                                }
                                if (needAdd)
                                {
                                    history.add(entry);
                                    prevNodeId = entry.nodeId;
                                    prevUser = entry.user;
                                }
                            }
                        }else {
                            // Outside users view, a row with the same node and user as the last
                            // kept entry is dropped outright, unless a node filter is set or it is
                            // an operation 2 with parent 1.
                            if (entry.nodeId != prevNodeId || nodeId != 0 || entry.user != prevUser ||
                                entry.parentId == 1 && entry.operation == 2)
                            {
                                history.add(entry);
                                prevNodeId = entry.nodeId;
                                prevUser = entry.user;
                            }
                        }
                    }
                }finally
                {
                    result.close();
                }
            }finally
            {
                stmt.close();
            }
        }finally
        {
            conn.close();
        }

        return history;
    }

    //=========================================================================
    private static String createHistorySQL(double nodeId, double pinId, Timestamp startDate, Timestamp endDate,
            boolean includeAttrChange, int numRec,
            Iterable<? extends inform.adt.collections.Cursor.Integer> operations,
            Iterable<? extends inform.adt.collections.Cursor.Integer> nodeTypes,
            Iterable<? extends inform.adt.collections.Cursor.Double> users)
    {
        // Builds the history select with optional time, operation, type, user and node conditions,
        // each added only when it has a value. The placeholder order defines the bind order that
        // getNodeHistory follows.
        StringBuilder sql = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        StringBuilder fieldsList = new StringBuilder();

        // Each condition is prefixed with " and " once whereClause is non-empty, so the first one
        // needs no leading conjunction.
        if (startDate.getTime() > 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(" " + fieldOpTime + " >= ?");
        }
        if (endDate.getTime() > 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(" " + fieldOpTime + " <= ?");
        }
        // Only the placeholders are built here; the values are bound by getNodeHistory from the
        // same iterables.
        StringBuilder tmp = new StringBuilder();
        String delim = "";
        for (inform.adt.collections.Cursor.Integer c : operations)
        {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if (tmp.length() > 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(" ").append(fieldOpCode).append(" in (").append(tmp.toString()).append(")");
        }

        tmp = new StringBuilder();
        delim = "";
        for (inform.adt.collections.Cursor.Integer c : nodeTypes)
        {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if (tmp.length() > 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(" ").append(fieldNodeType).append(" in (").append(tmp.toString()).append(")");
        }
        tmp = new StringBuilder();
        delim = "";
        for (inform.adt.collections.Cursor.Double c : users)
        {
            tmp.append(delim).append("?");
            delim = ", ";
        }
        if (tmp.length() > 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(" ").append(fieldUserId).append(" in (").append(tmp.toString()).append(")");
        }
        // The node filter is appended last among the real conditions, matching its late bind
        // position in getNodeHistory.
        if (nodeId != 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(fieldNodeId + " = ?");
        }
        if (pinId != 0)
        {
            whereClause.append(whereClause.length() > 0 ? " and " : " ").append(fieldId + " = ?");
        }

        // The dialect helpers come from the metabase's database type rather than from a passed
        // connection.
        DatabaseCaps caps = DatabaseType.getMetabaseType().caps();
        // The 14 selected columns are in exactly the order getNodeHistory reads them by position;
        // adding or moving a column requires changing both places together.
        fieldsList.append(" ").append(fieldId).append(", ").append(mtdTreeLogTableName).append(".").append(fieldNodeId)
        .append(", ").append(fieldOpTime).append(", ").append(fieldUserId).append(", ").append(fieldOpCode).append(", ")
        .append(fieldNodeType).append(", ").append(fieldNodeName).append(", ")
        .append(fieldParentId).append(", ").append(historyFieldEntryComment)
        .append(", ").append(fieldReplId).append(", ").append(fieldModificationUserId).append(", ").append(fieldModificationContentTime).append(", ").append(fieldAttributesB64);
        // The content is not fetched; only its length is selected, through the database's
        // blob-length function.
        fieldsList.append(", ").append(caps.blobLengthFunction).append("(").append(fieldRawContent).append(")");

        sql.append(" select ");
        // A positive numRec adds a dialect-specific limit at the start here and at the end below,
        // where fetchLimitEnding returns the builder that is used from then on.
        if (numRec > 0) { caps.fetchLimitBeginning(numRec, sql); }

        // Without a node filter the where clause may be empty, so it is added only when some
        // condition exists.
        if (nodeId == 0)
        {
            sql.append(fieldsList).append(" from ").append(mtdTreeLogTableName);
            if (whereClause.length() > 0)
            {
                sql.append(" where ").append(whereClause);
            }
            // Ordering by NODE_ID first keeps each node's entries together, which the comparisons
            // with the previous entry in getNodeHistory rely on.
            sql.append(" order by NODE_ID, OP_TIME desc, OP_CODE desc, " + fieldId + " desc");
        }
        else
        {
            sql.append(" ").append(fieldsList).append(" from ").append(mtdTreeLogTableName);
            // With a node id the where clause always contains at least the node condition, so it
            // is appended without a length check.
            sql.append(" where ").append(whereClause).append(" order by OP_TIME desc, OP_CODE desc, " + fieldId + " desc");
        }

        if (numRec > 0) { sql = caps.fetchLimitEnding(numRec, sql); }

        return sql.toString();
    }

    //=========================================================================
    public static void checkHistoryPreviousEntry(SSContext context, Node.ModifyNodeArg arg, Node node) throws SQLException
    {
        // 512 - content changed
        if (!node.isNodeAttrChanged(512))
        {
            return;
        }
        // For a node whose content changed, compares the stored content time and modifying user
        // with those of the newest log entry of operation 1 or 4. If they differ, or no such entry
        // exists, an operation 4 with comment "auto recovery" is registered before the update.
        Connector connector = arg.connector;
        DatabaseConnection connection = connector.connection();
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(fieldModificationContentTime).append(',');
        sql.append(fieldModificationUserId);
        sql.append(" from ").append(mtdTreeTableName);
        sql.append(" where ").append(fieldId).append("=?");
        boolean existEntry = false;
        double modificationUserId = 0;
        Timestamp modificationContentTime = new Timestamp(0);
        // The statement is prepared without a label, unlike most queries in this class.
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try
        {
            statement.setDouble(1, node.getId());
            ResultSet resultSet = statement.executeQuery(context);
            // When the node has no row, existEntry stays false and the method returns without
            // registering anything.
            if (resultSet.next())
            {
                modificationContentTime = resultSet.getTimestamp(1);
                modificationUserId = resultSet.getAsDouble(2);
                existEntry = true;
            }
        }
        finally
        {
            statement.close();
        }
        if (!existEntry)
        {
            return;
        }
        sql = new StringBuilder();
        // The log lookup fetches only the newest entry, using the dialect's limit helpers with a
        // limit of 1.
        DatabaseCaps caps = DatabaseType.getMetabaseType().caps();
        sql.append("select ");
        caps.fetchLimitBeginning(1, sql);
        sql.append(fieldModificationContentTime).append(',');
        sql.append(fieldModificationUserId);
        sql.append(" from ").append(mtdTreeLogTableName);
        sql.append(" where ").append(fieldNodeId).append("=?");
        // Operation codes 1 and 4 are the codes that creation and content changes pass to
        // registerMtdOperation elsewhere in this class.
        sql.append(" and ").append(fieldOpCode).append(" in (?,?)");
        sql.append(" order by ").append(fieldOpTime + " desc, ").append(fieldId).append(" desc");
        sql = caps.fetchLimitEnding(1, sql);
        existEntry = false;
        statement = connection.prepareStatement(sql.toString());
        try
        {
            statement.setDouble(1, node.getId());
            statement.setInt(2, 1);
            statement.setInt(3, 4);
            ResultSet resultSet = statement.executeQuery(context);
            try
            {
                if (resultSet.next())
                {
                    // Objects.equals treats two NULL timestamps as equal, so a node with no
                    // content time matches a log entry with none.
                    if (Objects.equals(modificationContentTime, resultSet.getTimestamp(1))
                            && modificationUserId == resultSet.getAsDouble(2))
                    {
                        // Такая запись уже имеется
                        existEntry = true;
                    }
                }
            }
            finally
            {
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }
        if (existEntry)
        {
            return;
        }
        // Registered with the current node type and with the content flag set.
        MtdEngine.registerMtdOperation(context, connection, node.getId(), arg.userId,
                arg.sessionId, "auto recovery", 4,
                true, node.getType());
    }

    //=========================================================================
    public static void updateNodes(SSContext context, Node.ModifyNodeArg arg) throws SQLException, InformException
    {
        // Applies each modified node's changes as a guarded update, registers a log operation for
        // each, refreshes attribute times of touched parents, commits once, and only then writes
        // audit events.
        Connector connector = arg.connector;
        DatabaseConnection connection = connector.connection();
        // Nodes are processed in the iteration order of arg.modifiedNodes, and every update runs
        // on the same connection before the single commit below.
        for (Node node: arg.modifiedNodes)
        {
            NodeChanges changes = new NodeChanges();
            node.getNodeChanges(changes);
            // The content blob is added only when the content flag is set and the node returns
            // non-null content.
            if (node.isNodeAttrChanged(512))
            {
                byte[] content = node.getModifiedContent();
                if (content != null)
                {
                    changes.putBlob(fieldRawContent, node.getModifiedContent());
                }
            }
            // In read-only mode a CONFIG node ends the loop with break, so the nodes after it are
            // not processed; any other node type throws.
            if (Ini.ReadonlyMode)
            {
                if (node.getType() == NodeType.CONFIG)
                {
                    break;
                }else {
                    throw new InformException("Агент запущен в режиме только для чтения!");
                }
            }else {
                // Nodes without changes are skipped entirely, with no update, no log operation and
                // no history check.
                if (changes.isEmpty())
                {
                    continue;
                }
                // Every written row is stamped with this agent's application id and the current
                // time.
                changes.setApplicationId(Core.getApplicationId());
                changes.setApplicationTime(System.currentTimeMillis());
                // The replication id is set on the cached node as well as in the changes written
                // to the row.
                node.setReplId(arg.replId);
                changes.setReplId(arg.replId);
                changes.setReplNodeId(arg.replNodeId);
                // Runs before the update, so it reads the row and log state that the update is
                // about to replace.
                checkHistoryPreviousEntry(context, arg, node);

                // The SET list follows the iteration order of changes, and applyTo binds in the
                // same order, so the two stay aligned.
                StringBuilder sql = new StringBuilder();
                sql.append("update ").append(mtdTreeTableName).append(" set");
                char sep = ' ';
                for (Iterator<NodeRecordChanges.Modification> itch = changes.iterator(); itch.hasNext();)
                {
                    NodeRecordChanges.Modification modification = itch.next();
                    sql.append(sep).append(modification.field).append("=?");
                    sep = ',';
                }
                sql.append(" where ").append(fieldId).append("=?");
                // A non-zero contentStamp makes the update apply only while MOD_CONTENT_TIME still
                // equals the stamp the caller read.
                if (arg.contentStamp != 0)
                {
                    sql.append(" and ").append(fieldModificationContentTime).append("=?");
                }
                PreparedStatement statement = connection.prepareStatement(sql.toString());
                int updateCount;
                try
                {
                    // applyTo returns the next free index. For example, with 3 changes it returns
                    // 4: the id goes to 4 and the stamp, when present, to 5.
                    int paramIndex = changes.applyTo(1, statement);
                    statement.setDouble(paramIndex++, node.getId());
                    if (arg.contentStamp != 0)
                    {
                        statement.setTimestamp(paramIndex, new Timestamp(arg.contentStamp));
                    }
                    updateCount = statement.executeUpdate(context);
                }
                finally
                {
                    statement.close();
                }

                // Zero updated rows means either the stamp no longer matches or the id does not
                // exist; the current row is read only to build the error message.
                if (updateCount == 0)
                {
                    long existingStamp = 0;
                	double userId = 0;
                    sql = new StringBuilder();
                    sql.append("select MT.").append(fieldModificationUserId).append(", MT.").append(fieldModificationContentTime)
                       .append(" from ").append(mtdTreeTableName).append(" MT where MT.").append(fieldId).append("=?");

                    statement = connection.prepareStatement(sql.toString());
                    try
                    {
                        statement.setDouble(1, node.getId());
                        ResultSet resultSet = statement.executeQuery(context);
                        try
                        {
                            if (resultSet.next())
                            {
                            	userId = resultSet.getAsDouble(1);
                            	if (resultSet.wasNull())
                            	{
                            		userId = 0;
                            	}
                                Timestamp timestamp = resultSet.getTimestamp(2);
                                // If the row has no content time, getTime fails; the exception is
                                // logged by the catch below and existingStamp stays 0.
                                existingStamp = timestamp.getTime();
                            }
                        }
                        finally
                        {
                            resultSet.close();
                        }
                    }
                    catch(Throwable e)
                    {
                        Core.logger.error(null, e);
                    }
                    finally
                    {
                        statement.close();
                    }

                    // The message shows readable times, while the detail carries the raw
                    // millisecond values of the same two stamps.
                    StringBuilder msg = new StringBuilder();
                    msg.append("\r\n\r\nПользователь: ");
                    MtdEngine.appendUserNameForLog(msg, userId);
                    msg.append("\r\n").append("Время: ");
                    if (existingStamp != 0)
                    {
                        msg.append(DateTime.unixTimeToReadableString(existingStamp));
                    }else {
                        msg.append('0');
                    }
                    msg.append("\r\nПервоначальное время: ");
                    if (arg.contentStamp != 0)
                    {
                        msg.append(DateTime.unixTimeToReadableString(arg.contentStamp));
                    }else {
                        msg.append('0');
                    }

                    StringBuilder detail = new StringBuilder();
                    detail.append("\r\nПользователь: ");
                    MtdEngine.appendUserNameForLog(detail, userId);
                    detail.append("\r\n").append("Время: ");
                    detail.append(existingStamp);
                    detail.append("\r\nПервоначальное время: ");
                    detail.append(arg.contentStamp);

                    // With a stamp the error reports a concurrent write; without one, zero rows
                    // can only mean the id is missing from the tree.
                    if (arg.contentStamp != 0)
                    {
                        throw new InformException("Узел \"" + node.getName() + "\" [" + NumberConverter.doubleToString(node.getId()) +
                                "] уже записан другим пользователем" + msg.toString()).detail(detail.toString());
                    }else {
                        throw new InformException("Узел \"" + node.getName() + "\" [" + NumberConverter.doubleToString(node.getId()) +
                                                                "] не найден в таблице дерева метаданных").detail(detail.toString());
                    }
                }
                // When the change mask has bit 16 and no audit comment was given, a fixed comment
                // is used instead.
                String comment = arg.auditComment;
                if (node.isNodeChangeMask(16) && Strings.isVoid(comment))
                {
                    comment = "Сортировка узла";
                }
                // Operation 4 is registered for content changes and operation 2 for attribute-only
                // changes.
                MtdEngine.registerMtdOperation(context, connection, node.getId(), arg.userId, arg.sessionId,
                        comment, node.isNodeAttrChanged(512) ? 4 : 2,
                        node.isNodeAttrChanged(512), node.getType());
            }
        }
        // Parent updates are skipped in read-only mode and when no parents were marked as
        // modified.
        if (!Ini.ReadonlyMode && !arg.modifiedParents.empty())
        {
            double[] modpar = arg.modifiedParents.toArray();
            if (modpar.length > 1)
            {
                // Parents are updated in ascending id order.
                Arrays.sort(modpar);
            }
            PreparedStatement ps = null;
            try
            {
                for (double parentId: modpar)
                {
                    // Each parent gets its own current-time reading, so parents processed later
                    // can carry slightly later times.
                    final long modificationTime = System.currentTimeMillis();
                    // A parent that is itself in modifiedNodes is not updated again by id here,
                    // but its cached node still gets the new attribute time below.
                    Node node = arg.modifiedNodes.get(parentId);
                    if (node == null)
                    {
                        if (ps == null)
                        {
                            ps = connection.prepareStatement(updateNodeAttrTimeSql);
                        }
                        ps.setDateTime(1, DateTime.fromUnixTime(modificationTime));
                        ps.setDouble(2, parentId);
                        ps.executeUpdate(context);
                    }
                    // The cached node is looked up through MtdEngine.getNode, separately from the
                    // node in arg.modifiedNodes.
                    node = MtdEngine.getNode(parentId);
                    if (node != null)
                    {
                        node.setModificationAttributeTime(modificationTime);
                    }
                }
            }
            finally
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        // The commit comes after every row update, log operation and parent update, and before the
        // audit events, so the audit entries describe changes that are already committed.
        connector.commit();

        // Only nodes whose attribute flag 16384 is set produce an audit event.
        for (Node node: arg.modifiedNodes)
        {
            if (node.isNodeAttrChanged(16384))
            {
                // Записываем в журнал аудита о смене атрибутов аудита
                AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
                // Nothing is recorded when the events journal is disabled.
                if (journal.isEnabled())
                {
                    AuditJournal.EventParams params = new AuditJournal.EventParams();
                    params.userId = arg.userId;
                    params.loginId = arg.sessionId;
                    params.startTime = params.stopTime = System.currentTimeMillis();
                    // The code is 1 when the node's audit events are switched on and 2 when they
                    // are switched off; start and stop time are the same instant.
                    params.code = node.isAuditEvents() ? 1 : 2;
                    params.nodeId = node.getId();
                    journal.registrateEvent(context, params);
                }
            }
        }
    }

    //=========================================================================
    static void createNode(SSContext ssContext, Connector connector, Node node, String comment)
        throws InformException, SQLException
    {
        // Inserts a new tree row from the node's creation changes, registers operation 1 for it,
        // and commits on the connector's connection.
        NodeChanges changes = new NodeChanges();
        node.getCreationChanges(changes);
        changes.setApplicationId(Core.getApplicationId());
        changes.setApplicationTime(System.currentTimeMillis());

        StringBuilder fields = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // ID is always the first column and placeholder; the remaining columns follow the
        // iteration order of changes.
        fields.append(fieldId);
        values.append('?');
        for (Iterator<NodeRecordChanges.Modification> itch = changes.iterator(); itch.hasNext();)
        {
            NodeRecordChanges.Modification modification = itch.next();
            fields.append(',').append(modification.field);
            values.append(",?");
        }
        StringBuilder sql = new StringBuilder();
        sql.append(createNodeSql).append(" (").append(fields.toString()).append(") VALUES (").append(values).append(')');
        DatabaseConnection connection = connector.connection();
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try
        {
            statement.setDouble(1, node.getId());
            // Change values start at placeholder 2 because placeholder 1 holds the id.
            changes.applyTo(2, statement);
            statement.executeUpdate(ssContext);
        }finally
        {
            statement.close();
        }
        // The operation is registered with the node's own modifying user and session.
        MtdEngine.registerMtdOperation(ssContext, connection, node.getId(), node.getModificationUserId(),
                node.getSessionId(), comment, 1,
                node.isNodeAttrChanged(512), node.getType());
        // Commits immediately, unlike createNodeTransact, so the insert and its log entry become
        // visible together.
        connection.commit();
    }

    //=========================================================================
    public static void createNodeTransact(SSContext ssContext, NodeChanges changes, double nodeId,
            double userId, double sessionId, String comment, int nodeType, DatabaseConnection connection) throws InformException, SQLException
    {
        // Unlike the package-level createNode, no ID column is added here, so the changes must
        // already include one, for example through NodeChanges.setId. The commit is left to the
        // caller.
        changes.setApplicationId(Core.getApplicationId());
        changes.setApplicationTime(System.currentTimeMillis());
        StringBuilder fields = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // The first separator is a space and later ones commas, so the column list and the
        // placeholder list stay the same length.
        char separator = ' ';
        for (Iterator<NodeRecordChanges.Modification> itch = changes.iterator(); itch.hasNext();)
        {
            NodeRecordChanges.Modification modification = itch.next();
            fields.append(separator).append(modification.field);
            values.append(separator).append('?');
            separator = ',';
        }
        StringBuilder sql = new StringBuilder();
        sql.append(createNodeSql).append(" (").append(fields.toString()).append(") VALUES (").append(values).append(')');
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try
        {
            // Values bind from placeholder 1 in the same order as the column list.
            changes.applyTo(1, statement);
            statement.executeUpdate(ssContext);
        }finally
        {
            statement.close();
        }
        // Registers operation 1, with the content flag taken from whether setContent was called on
        // the changes.
        MtdEngine.registerMtdOperation(ssContext, connection, nodeId, userId, sessionId, comment,
                1, changes.isContentChanged, nodeType);
    }

    //=========================================================================
    public static void updateNodeTransact(SSContext ssContext, NodeChanges changes, double nodeId,
            double userId, double sessionId, String comment, int nodeType, DatabaseConnection connection) throws InformException, SQLException
    {
        // Updates one row from the collected changes without a stamp guard and without a commit,
        // then registers operation 4 if content changed and 2 otherwise.
        changes.setApplicationId(Core.getApplicationId());
        changes.setApplicationTime(System.currentTimeMillis());
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(mtdTreeTableName).append(" set");
        char sep = ' ';
        for (Iterator<NodeRecordChanges.Modification> itch = changes.iterator(); itch.hasNext();)
        {
            NodeRecordChanges.Modification modification = itch.next();
            sql.append(sep).append(modification.field).append("=?");
            sep = ',';
        }
        // The id is the last placeholder, at the index returned by applyTo.
        sql.append(" where ").append(fieldId).append("=?");
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try
        {
            // For example, with 2 changes applyTo binds positions 1 and 2 and returns 3, where the
            // id goes.
            int paramIndex = changes.applyTo(1, statement);
            statement.setDouble(paramIndex, nodeId);
            statement.executeUpdate(ssContext);
        }finally
        {
            statement.close();
        }
        // The content flag, not a check of the columns, decides between operation 4 and operation
        // 2.
        MtdEngine.registerMtdOperation(ssContext, connection, nodeId, userId, sessionId, comment,
                changes.isContentChanged ? 4 : 2,
                        changes.isContentChanged, nodeType);
    }

    //=========================================================================
    public static void rawDeleteNodesTransact(SSContext ssContext, double userId, double[] nodeIds, int count,
            DatabaseConnection connection, SSContext context) throws SQLException, IOException, InformException
    {
        // Moves the first count ids of nodeIds under parent 1 and appends to each node's
        // attributes a tag 15 holding its previous parent and the deleting user. Nothing is
        // committed and no log operation is registered here.
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select ").append(fieldParentId).append(',').append(fieldAttributesB64).append(',').append(fieldId);
        selectSql.append(" from ").append(mtdTreeTableName).append(" where ").append(fieldId);
        // One id gives "=?"; more give an IN list with count placeholders.
        if (count == 1)
        {
            selectSql.append("=?");
        }else {
            selectSql.append(" in (?");
            for (int i = 1; i < count; ++i)
            {
                selectSql.append(",?");
            }
            selectSql.append(')');
        }
        // Each update sets the parent and the rebuilt attribute text of one node by id; it runs as
        // a batch of three parameters per row.
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(mtdTreeTableName).append(" set ").append(fieldParentId).append("=?,").append(fieldAttributesB64).append("=?");
        updateSql.append(" where ").append(fieldId).append("=?");
        // The select and the batched updates share the connection, and the batch runs once after
        // all rows have been read.
        SqlCommandBatch command = new SqlCommandBatch();
        command.setSql(updateSql.toString(), 3);

        PreparedStatement select = connection.prepareStatement(selectSql.toString());
        try
        {
            // Only the first count entries of nodeIds are bound, so the array may be longer than
            // count.
            for (int i = 0; i < count; ++i)
            {
                select.setDouble(i + 1, nodeIds[i]);
            }
            ResultSet resultSet = select.executeQuery(ssContext);
            try
            {
                // Only ids that exist produce updates; missing ids are skipped without error.
                while (resultSet.next())
                {
                    double parentId = resultSet.getDouble(1);
                    byte[] attr = Base64BinString.Decode(resultSet.getString(2));
                    double nodeId = resultSet.getDouble(3);
                    // The previous parent comes first and the deleting user second, written as
                    // little-endian doubles.
                    double[] undeleteInfo = { parentId, userId };
                    // The old attribute bytes are copied unchanged, and the new tag is written
                    // after them.
                    ByteArrayOutputStream newAttr = new ByteArrayOutputStream(attr.length + 2 + 8 + 8);
                    newAttr.write(attr);
                    TaggedWriter out = new TaggedWriter(newAttr);
                    // tag 15 - previous parent and deleting user
                    out.putRaw(15, LittleEndian.doubleArrayToBinary(undeleteInfo));
                    out.flush();
                    // As in createContentAttributes, addBatch comes first and the parameters of
                    // that row are set afterwards: the new parent 1, the Base64 attributes and the
                    // node id.
                    command.addBatch(connection, context);
                    command.getParameters().setInteger(0, 1);
                    command.getParameters().setString(1, Base64BinString.Encode(newAttr.toByteArray()));
                    command.getParameters().setDouble(2, nodeId);
                }
            }
            finally
            {
                resultSet.close();
            }
            // Runs after the result set is closed, inside the try whose finally closes the select
            // statement.
            command.execute(connection, context);
        }finally
        {
            select.close();
        }
    }

    //=========================================================================
    public static boolean isNodeExists(SSContext ssContext, double nodeId, DatabaseConnection connection)
            throws SQLException
    {
        // Reports whether a row with the id exists, without loading any of its columns.
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldId).append(" from ").append(mtdTreeTableName).append(" where ").append(fieldId).append("=?");
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try
        {
            statement.setDouble(1, nodeId);
            ResultSet resultSet = statement.executeQuery(ssContext);
            try
            {
                return resultSet.next();
            }finally
            {
                resultSet.close();
            }
        }finally
        {
            statement.close();
        }
    }

    //=========================================================================
    public static void createContentAttributes(Iterable<Node> nodes, DatabaseConnection connection,
            SSContext context) throws SQLException
    {
        // Writes the content attribute of every node that asks for one, as one batch of
        // four-parameter updates flushed at the end.
        SqlCommandBatch command = new SqlCommandBatch();
        command.setSql(createContentAttrSql, 4);
        for (Node node: nodes)
        {
            // Nodes that do not need a content attribute add no batch row.
            if (node.needCreateContentAttr())
            {
                SqlBatchParamList params = command.addBatch(connection, context);
                // The update applies only while the row's content time still equals the time the
                // attribute was built from. A time of 0 also matches a NULL content time.
                long mct = node.getModificationContentTime();
                String contentAttr = Base64BinString.Encode(node.createContentAttr());
                params.setString(0, contentAttr);
                params.setDouble(1, node.getId());
                // The same time goes in twice: as a timestamp for the equality test and as a
                // number for the zero test. For example, mct 0 matches a row with NULL
                // MOD_CONTENT_TIME, while mct 5000 needs a stored time of exactly 5000 ms.
                params.setTimestamp(2, mct);
                params.setDouble(3, mct);
            }
        }
        // A single flush sends whatever rows were added; with no qualifying nodes the batch is
        // empty.
        command.flush(connection, true, context);
    }

    //=========================================================================
    //= class
    public static class NodeChanges extends NodeRecordChanges implements NodeRecordIntf
    {
        //=========================================================================
        @Override public void setContentAttr(byte[] extAttr) throws InformException
        {
            // Each setter records a column/value pair under the matching column constant; binary
            // values are stored as Base64 text.
            putString(fieldContentAttrB64, Base64BinString.Encode(extAttr));
        }

        //=========================================================================
        @Override public void setRawAttributes(byte[] rawAttributes) throws InformException
        {
            // The raw attributes are encoded into ATTRS_B64, the same text form that
            // loadNodeRecord decodes.
            putString(fieldAttributesB64, Base64BinString.Encode(rawAttributes));
        }

        //=========================================================================
        @Override public void setApplicationId(double applicationId)
        {
            putDouble(fieldApplicationId, applicationId);
        }

        //=========================================================================
        @Override public void setApplicationTime(long applicationTime)
        {
            // Times arrive as milliseconds and are recorded as timestamps for the column.
            putTimeStamp(fieldApplicationTime, applicationTime);
        }

        //=========================================================================
        @Override public void setCreationTime(long creationTime)
        {
            putTimeStamp(fieldCreationTime, creationTime);
        }

        //=========================================================================
        @Override public void setDescription(String description)
        {
            putString(fieldNodeDescription, description);
        }

        //=========================================================================
        @Override public void setIdentName(String identName)
        {
            putString(fieldIdentName, identName);
        }

        //=========================================================================
        @Override public void setModificationAttributeTime(long modificationAttributeTime)
        {
            putTimeStamp(fieldModificationAttributeTime, modificationAttributeTime);
        }

        //=========================================================================
        @Override public void setSessionId(double sessionId)
        {
            putDouble(fieldSessionId, sessionId);
        }

        //=========================================================================
        @Override public void setModificationContentTime(long modificationContentTime)
        {
            putTimeStamp(fieldModificationContentTime, modificationContentTime);
        }

        //=========================================================================
        @Override public void setModificationUserId(double modificationUserId)
        {
            putDouble(fieldModificationUserId, modificationUserId);
        }

        //=========================================================================
        @Override public void setName(String name)
        {
            putString(fieldNodeName, name);
        }

        //=========================================================================
        @Override public void setOrderNo(int orderNo)
        {
            putInt(fieldOrderNo, orderNo);
        }

        //=========================================================================
        @Override public void setOwnerId(double ownerId)
        {
            putDouble(fieldOwnerId, ownerId);
        }

        //=========================================================================
        @Override public void setParentId(double parentId)
        {
            putDouble(fieldParentId, parentId);
        }

        //=========================================================================
        @Override public void setType(int type)
        {
            putInt(fieldNodeType, type);
        }

        //=========================================================================
        public void setId(double id)
        {
            // ID is not in NodeRecordIntf; createNodeTransact needs it among the changes because
            // it adds no ID column itself.
            putDouble(fieldId, id);
        }

        //=========================================================================
        public void setContent(byte[] content)
        {
            // Setting the content also raises isContentChanged, which the Transact methods use to
            // choose operation 4 over 2.
            putBlob(fieldRawContent, content);
            isContentChanged = true;
        }

        //=========================================================================
        @Override public void setReplId(double replId)
        {
            // The replication ids go through putNullDouble instead of putDouble, unlike the other
            // numeric columns.
            putNullDouble(fieldReplId, replId);
        }

        //=========================================================================
        @Override public void setReplNodeId(double replNodeId)
        {
            putNullDouble(fieldReplNodeId, replNodeId);
        }

        //=========================================================================
        public boolean isContentChanged = false;

        //=========================================================================
        @Override public void clear()
        {
            // Resets the content flag along with the collected changes, so a reused instance does
            // not report a content change from an earlier use.
            super.clear();
            isContentChanged = false;
        }
    } // class NodeChanges

    //=========================================================================
    //= class
    public static class ConfNode
    {
        //=========================================================================
        public ConfNode(double userId, String name)
        {
            // Creates a new configuration entry with an id from Core.generateId and empty content;
            // create must be called to insert it.
            this.id = Core.generateId();
            this.userId = userId;
            this.name = name;
            this.content = Empty.byteArray;
        }

        //=========================================================================
        public ConfNode(double id, double userId, String name)
        {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.content = Empty.byteArray;
        }

        //=========================================================================
        public ConfNode(double id, byte[] content)
        {
            // Content-only form used for update; name stays null and userId 0, and null content
            // becomes the shared empty array.
            this.id = id;
            this.name = null;
            if (content == null)
            {
                this.content = Empty.byteArray;
            }else {
                this.content = content;
            }
        }

        //=========================================================================
        public ConfNode(double id, DatabaseConnection connection) throws SQLException
        {
            // Loads user and content for an id; the statement is executed with a null script
            // context.
            PreparedStatement statement =
                connection.prepareStatement("ConfNode.ConfNode(id):",
                    "select " + confFieldUserId + ", " + confFieldContent + " from " + mtdConfNodesTableName + " where " + confFieldId + "=?");
            try
            {
                statement.setDouble(1, id);
                ResultSet resultSet = statement.executeQuery(null);
                try
                {
                    // The id is kept even when no row exists, and the entry then has userId 0 and
                    // empty content.
                    this.id = id;
                    if (resultSet.next())
                    {
                        this.userId = resultSet.getAsDouble(1);
                        this.content = resultSet.getBlobBytes(2);
                        // A NULL or missing blob is replaced by the empty array, so content is
                        // never null after loading.
                        if (resultSet.wasNull() || this.content == null)
                        {
                            this.content = Empty.byteArray;
                        }
                    }else {
                        this.content = Empty.byteArray;
                    }
                }finally
                {
                    resultSet.close();
                }
            }finally
            {
                statement.close();
            }
            // Even this read-only load ends with a commit on the connection.
            connection.commit();
        }

        //=========================================================================
        public void create(DatabaseConnection connection) throws SQLException
        {
            // Inserts id, user and name only; content is written later by update.
            PreparedStatement statement =
                connection.prepareStatement("ConfNode.create",
                    "insert into " + mtdConfNodesTableName + " (" + confFieldId + ", " + confFieldUserId + ", " + confFieldName +
                                  ") values (?,?,?)");
            try
            {
                statement.setDouble(1, this.id);
                statement.setDouble(2, this.userId);
                statement.setString(3, this.name);
                statement.executeUpdate(null);
            }finally
            {
                statement.close();
            }
            connection.commit();
        }

        //=========================================================================
        public void update(DatabaseConnection connection) throws SQLException
        {
            // Replaces the stored content of this id and commits; a missing row is updated
            // silently, since the update count is not checked.
            PreparedStatement statement =
                connection.prepareStatement("ConfNode.update",
                    "update " + mtdConfNodesTableName + " set " + confFieldContent + "=? where " + confFieldId + " = ?");
            try
            {
                // Null content is replaced by the empty array, both in this object and in the
                // stored blob.
                if (this.content == null)
                {
                    this.content = Empty.byteArray;
                }
                statement.setBlob(1, this.content);
                statement.setDouble(2, this.id);
                statement.executeUpdate(null);
            }finally
            {
                statement.close();
            }
            connection.commit();
        }

        //=========================================================================
        public static ArrayList<ConfNode> selectUserConf(double userId, DatabaseConnection connection) throws SQLException
        {
            // Returns the user's configuration entries ordered by id, with names but without
            // content, which stays the empty array.
            ArrayList<ConfNode> confNodes = new ArrayList<ConfNode>();
            PreparedStatement statement =
                connection.prepareStatement("ConfNode.selectUserConf",
                    "select " + confFieldId + ", " + confFieldName + " from " + mtdConfNodesTableName +
                    " where " + confFieldUserId + "=? order by id asc");
            try
            {
                statement.setDouble(1, userId);
                ResultSet resultSet = statement.executeQuery(null);
                try
                {
                    while (resultSet.next())
                    {
                        // Each entry is built with the requested user id rather than one read from
                        // the row.
                        confNodes.add(new ConfNode(resultSet.getAsDouble(1), userId, resultSet.getString(2)));
                    }
                }finally
                {
                    resultSet.close();
                }
            }finally
            {
                statement.close();
            }
            connection.commit();
            return confNodes;
        }

        //=========================================================================
        public double id;
        public double userId;
        public String name;
        public byte[] content;

    } // class ConfNode

    //=========================================================================
    public static void createAgentApplication(DatabaseConnection connection, double applicationId) throws SQLException
    {
        // Registers this agent process under applicationId, with server, agent, host, process and
        // worker data from Ini and Core, and commits.
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        // CONNECTED and ACTIVITY are not bound; both take the database's current time through the
        // dialect expression.
        String sql = "insert into " + mtdAgentsTableName +
                     " (" +
                     agentFieldID + ", " +
                     agentFieldServerID + ", " +
                     agentFieldAgentID + ", " +
                     agentFieldAgentName + ", " +
                     agentFieldHostName + ", " +
                     agentFieldAgentPID + ", " +
                     agentFieldWorkerID + ", " +
                     agentFieldAgentVersion + ", " +
                     agentFieldConnected + ", " +
                     agentFieldActivity +
                     ") values(?, ?, ?, ?, ?, ?, ?, ?, " + caps.currentDateTime() + ", " + caps.currentDateTime() + ')';
        PreparedStatement statement = connection.prepareStatement("MetadataNodeReader.createAgentApplication", sql);
        try
        {
            // The version text is MAJOR.MINOR.RELEASE from AgentJARVersion, with " debug" appended
            // for debug builds.
            String version = "" + AgentJARVersion.MAJOR + '.' + AgentJARVersion.MINOR + '.' + AgentJARVersion.RELEASE;
            if (Ini.DebugVersion)
            {
                version += " debug";
            }
            int index = 0;
            ++index;
            statement.setDouble(index, applicationId);
            ++index;
            statement.setString(index, Ini.ServerID);
            ++index;
            statement.setString(index, Ini.AgentID);
            ++index;
            statement.setString(index, Ini.AgentName);
            ++index;
            statement.setString(index, Core.getHostName());
            ++index;
            statement.setDouble(index, Ini.ProcessID);
            ++index;
            statement.setDouble(index, Ini.WorkerID);
            ++index;
            statement.setString(index, version);
            // Runs with the connection's own script context rather than one passed by the caller.
            statement.executeUpdate(connection.getSSContext());
        }
        finally
        {
            statement.close();
        }
        connection.commit();
    }

    //=========================================================================
    public static void deleteAgentApplication(DatabaseConnection connection, double applicationId) throws SQLException
    {
        // Deletes this agent's row by id and commits; the caps lookup on this line has no effect
        // on the SQL.
        connection.getDescriptor().getDatabaseType().caps();
        String sql = "delete from " + mtdAgentsTableName + " where " + agentFieldID + "=?";
        PreparedStatement statement = connection.prepareStatement("MetadataNodeReader.deleteAgentApplication", sql);
        try
        {
            int index = 0;
            ++index;
            statement.setDouble(index, applicationId);
            statement.executeUpdate(connection.getSSContext());
        }
        finally
        {
            statement.close();
        }
        connection.commit();
    }

    //=========================================================================
    public static void deleteObsoleteAgentApplications(DatabaseConnection connection, double applicationId)
    {
        // Removes agent rows whose ACTIVITY is more than 12 minutes old, except the row of
        // applicationId when it is non-zero. SQL errors are logged, not thrown.
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        // 12 minutes expressed in days: 12 / 1440 = 0.008333...
        final double periodDays = 12.0 / (24.0 * 60.0); // 12 минут
        StringBuilder sql = new StringBuilder();
        sql.append("delete from ").append(mtdAgentsTableName).append(" where ");
        // With applicationId 0 no row is exempt, and the id placeholder is left out of both the
        // SQL and the binding.
        if (applicationId != 0)
        {
            sql.append(agentFieldID).append("<>?").append(" and ");
        }
        // The expression built by caps.daysBetween from the current database time and ACTIVITY
        // must exceed the bound period for a row to be deleted.
        caps.daysBetween(sql, caps.currentDateTime(), agentFieldActivity);
        sql.append(">?");
        try
        {
            PreparedStatement statement = connection.prepareStatement("MetadataNodeReader.deleteObsoleteAgentApplications", sql.toString());
            try
            {
                int index = 0;
                if (applicationId != 0)
                {
                    ++index;
                    statement.setDouble(index, applicationId);
                }
                ++index;
                statement.setDouble(index, periodDays);
                statement.executeUpdate(connection.getSSContext());
            }
            finally
            {
                statement.close();
            }
            connection.commit();
        }
        catch (SQLException e)
        {
            // A failed delete leaves the rows in place and does not reach the commit.
            Core.logger.error(null, e);
        }
    }

    //=========================================================================
    public static void updateAgentApplicationActivity(DatabaseConnection connection, double applicationId)
    {
        // Refreshes ACTIVITY for this agent, recreating the agent row through
        // createAgentApplication when the update hits nothing. SQL errors are logged, not thrown.
        DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
        String sql = "update " + mtdAgentsTableName + " set " + agentFieldActivity + '=' + caps.currentDateTime() + " where " + agentFieldID + " = ?";
        try
        {
            PreparedStatement statement = connection.prepareStatement("MetadataNodeReader.updateAgentApplicationActivity", sql);
            int updateCount;
            try
            {
                statement.setDouble(1, applicationId);
                updateCount = statement.executeUpdate(connection.getSSContext());
            }
            finally
            {
                statement.close();
            }
            // Zero rows, for example after another agent's cleanup removed this row, leads to a
            // fresh insert, which commits on its own.
            if (updateCount == 0)
            {
                createAgentApplication(connection, applicationId);
            }
            connection.commit();
        }
        catch (SQLException e)
        {
            Core.logger.error(null, e);
        }
    }

    //=========================================================================
    public static void revokeReplica(SSContext ssContext, double replicaId, double hostNodeId, double hostSessionId)
            throws SQLException, IOException, InformException, InterruptedException
    {
        // Undoes a replica: for every node it touched, the newest log row written before the
        // replica by another source is copied back into the tree, REPL_ID is cleared, operation 4
        // is logged, and the node is resynced into the cache.
        boolean existEntry = false;
        double fldId = 0;
        String comment = null;
        // Holds one entry per node, the first one met in descending log-ID order, that is, the
        // node's newest log row carrying this replica id.
        DoubleHash<RevokeReplicaParams> nodesParams = new DoubleHash<>();
        Connector.Metabase connector = new Connector.Metabase();
        try
        {
            DatabaseConnection connection = connector.connection();
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(MetadataNodeReader.fieldId);
            sql.append(", ").append(fieldNodeId);
            sql.append(", ").append(historyFieldEntryComment);
            sql.append(" from ").append(mtdTreeLogTableName);
            sql.append(" where ").append(fieldReplId).append("=?");
            sql.append(" order by ").append(fieldId).append(" desc");
            // Each stage opens its own metabase connector and closes it in a finally block, so no
            // connection is held across stages.
            PreparedStatement statement = connection.prepareStatement("Replications.revokePex select #1", sql.toString());
            try
            {
                statement.setDouble(1, replicaId);
                ResultSet resultSet = statement.executeQuery(ssContext);
                // The result set is not closed separately; the statement is closed in the finally
                // block.
                while (resultSet.next())
                {
                    fldId = resultSet.getDouble(1);
                    double nodeId = resultSet.getDouble(2);
                    comment = resultSet.getString(3);
                    // Nodes with id 0 or less are skipped; for other nodes, later and therefore
                    // older rows for the same node are ignored.
                    if (nodeId > 0 && nodesParams.get(nodeId) == null)
                    {
                        RevokeReplicaParams params = new RevokeReplicaParams();
                        params.nodeId = nodeId;
                        params.fieldId = fldId;
                        params.comment = comment;
                        nodesParams.add(params);
                    }
                    existEntry = true;
                }
            }finally
            {
                statement.close();
            }
        }finally
        {
            connector.close();
        }

        // Nothing happens when the replica left no log rows for a positive node id.
        if (existEntry && !nodesParams.empty())
        {
            for (RevokeReplicaParams par: nodesParams)
            {
                // Every variable is reset per node, so values from the previous node cannot leak
                // into this one.
                existEntry = false;
                String nodeName = "";
                String attrsStr = null;
                // parentId -1 and nodeType -1 remain when no earlier log row is found.
                double parentId = -1;
                byte[] content = null;
                int code = 0;
                double modContentTime = 0;
                double modAttrsTime = 0;
                double modUserId = 0;
                // nodeType keeps -1 unless an earlier log row is found; that value feeds the type
                // check below and the content-attribute decision.
                int nodeType = -1;
                connector = new Connector.Metabase();
                DatabaseConnection connection;
                StringBuilder sql;
                PreparedStatement statement;
                try
                {
                    connection = connector.connection();
                    sql = new StringBuilder();
                    sql.append("select ");
                    sql.append(fieldParentId);
                    sql.append(", ").append(fieldNodeName);
                    sql.append(", ").append(fieldRawContent);
                    sql.append(", ").append(fieldOpCode);
                    sql.append(", ").append(fieldAttributesB64);
                    sql.append(", ").append(fieldModificationContentTime);
                    sql.append(", ").append(fieldModificationUserId);
                    sql.append(", ").append(fieldModificationAttributeTime);
                    sql.append(", ").append(fieldNodeType);
                    sql.append(" from ").append(mtdTreeLogTableName);
                    // Looks for the newest log row older than the kept replica row for the same
                    // node whose REPL_ID is NULL or belongs to another replica; only that row is
                    // read.
                    sql.append(" where ").append(fieldId).append("<?");
                    sql.append(" and ").append(fieldNodeId).append("=?");
                    // NULL REPL_ID is tested explicitly because a plain inequality does not match
                    // NULL values in SQL.
                    sql.append(" and (").append(fieldReplId).append(" is null or ").append(fieldReplId).append("<>?)");
                    sql.append(" order by ").append(fieldId).append(" desc");
                    statement = connection.prepareStatement("Replications.revokePex select #2", sql.toString());
                    try
                    {
                        statement.setDouble(1, par.fieldId);
                        statement.setDouble(2, par.nodeId);
                        statement.setDouble(3, replicaId);
                        ResultSet resultSet = statement.executeQuery(ssContext);
                        // Only the first row is read, which is the newest because of the
                        // descending ID order.
                        if (resultSet.next())
                        {
                            int i = 1;
                            parentId = resultSet.getDouble(i++);
                            nodeName = resultSet.getString(i++);
                            content = resultSet.getBlobBytes(i++);
                            code = resultSet.getInt(i++);
                            attrsStr = resultSet.getString(i++);
                            modContentTime = resultSet.getDateTime(i++);
                            modUserId = resultSet.getDouble(i++);
                            modAttrsTime = resultSet.getDateTime(i++);
                            nodeType = resultSet.getAsInteger(i++);
                            existEntry = true;
                        }
                    }finally
                    {
                        statement.close();
                    }
                }finally
                {
                    connector.close();
                }

                // Without an earlier row, the node is restored from its creation log row under
                // parent 1 with its name as it was created; if that row gives no name, the node is
                // skipped.
                boolean createdInPex = false;
                // createdInPex marks a node rebuilt from its creation row, so the content lookup
                // below is skipped for it.
                if (!existEntry)
                {
                    if (nodeType != 1 && nodeType != 6 && nodeType != 7 && nodeType != 8)
                    {
                        String oldName = revokePex_createdInPex(ssContext, par.fieldId, par.nodeId);
                        if (Strings.isVoid(oldName))
                        {
                            continue;
                        }
                        createdInPex = true;
                        parentId = 1;
                        nodeName = oldName;
                    }
                }

                // When the earlier row is not itself a content change (code 4), content, content
                // time and modifying user come from the newest earlier operation-4 row.
                // Attributes, name and parent still come from the first lookup.
                if (code != 4 && !createdInPex)
                {
                    connector = new Connector.Metabase();
                    try
                    {
                        connection = connector.connection();
                        sql = new StringBuilder();
                        sql.append("select ");
                        sql.append(fieldRawContent);
                        sql.append(", ").append(fieldModificationContentTime);
                        sql.append(", ").append(fieldModificationUserId);
                        sql.append(" from ").append(mtdTreeLogTableName);
                        sql.append(" where ").append(fieldId).append("<?");
                        sql.append(" and ").append(fieldNodeId).append("=?");
                        sql.append(" and (").append(fieldReplId).append(" is null or ").append(fieldReplId).append("<>?)");
                        // The operation code is bound to 4, and the same replica exclusion and ID
                        // bound apply as in the previous lookup.
                        sql.append(" and ").append(fieldOpCode).append("=?");
                        sql.append(" order by ").append(fieldId).append(" desc");
                        statement = connection.prepareStatement("Replications.revokePex select #3", sql.toString());
                        try
                        {
                            statement.setDouble(1, par.fieldId);
                            statement.setDouble(2, par.nodeId);
                            statement.setDouble(3, replicaId);
                            statement.setInt(4, 4);
                            ResultSet resultSet = statement.executeQuery(ssContext);
                            if (resultSet.next())
                            {
                                int i = 1;
                                content = resultSet.getBlobBytes(i++);
                                modContentTime = resultSet.getDateTime(i++);
                                modUserId = resultSet.getDouble(i++);
                            }
                        }finally
                        {
                            statement.close();
                        }
                    }finally
                    {
                        connector.close();
                    }
                }

                // The restore runs on a fresh connector: update the row, log the operation,
                // commit, then resync from the database.
                connector = new Connector.Metabase();
                try
                {
                    connection = connector.connection();

                    // The restored columns include the raw content and NULL for REPL_ID, so the
                    // row no longer carries this replica's id.
                    sql = new StringBuilder();
                    sql.append("update ").append(mtdTreeTableName);
                    sql.append(" set ");
                    sql.append(fieldParentId).append("=?,");
                    sql.append(fieldNodeName).append("=?,");
                    sql.append(fieldRawContent).append("=?,");
                    sql.append(fieldAttributesB64).append("=?,");
                    sql.append(fieldModificationContentTime).append("=?,");
                    sql.append(fieldModificationUserId).append("=?,");
                    sql.append(fieldModificationAttributeTime).append("=?,");
                    sql.append(fieldContentAttrB64).append("=?,");
                    sql.append(fieldReplId).append("=? ");
                    sql.append(" where ").append(fieldId).append("=?");

                    // A content attribute is regenerated only for nodes of type 12, from the
                    // restored content and its time; for any other type CNT_ATTR_B64 is set to
                    // NULL.
                    byte[] ca = nodeType == 12 ? TableNode.generateContentAttr(par.nodeId, modContentTime, content) : null;
                    String ca64 = null;
                    if (ca != null)
                    {
                        ca64 = Base64BinString.Encode(ca);
                    }

                    statement = connection.prepareStatement("Replications.revokePex update", sql.toString());
                    try
                    {
                        int i = 1;
                        statement.setDouble(i++, parentId);
                        statement.setString(i++, nodeName);
                        statement.setBlob(i++, content);
                        statement.setString(i++, attrsStr);
                        statement.setDateTime(i++, modContentTime);
                        statement.setDouble(i++, modUserId);
                        statement.setDateTime(i++, modAttrsTime);
                        // A NULL or empty generated attribute is stored as SQL NULL rather than as
                        // an empty string.
                        if (Strings.isVoid(ca64))
                        {
                            statement.setNull(i++, SqlDataType.STRING);
                        }else {
                            statement.setString(i++, ca64);
                        }
                        // REPL_ID is cleared, so the restored row no longer refers to any replica.
                        statement.setNull(i++, SqlDataType.DOUBLE);
                        statement.setDouble(i++, par.nodeId);
                        statement.executeUpdate(null);
                    }finally
                    {
                        statement.close();
                    }

                    String commentStr;
                    // Without a stored comment a fixed default is used; otherwise the original
                    // comment is quoted inside the new one.
                    if (Strings.isVoid(par.comment))
                    {
                        commentStr = "Отмена реплики";
                    }else {
                        commentStr = "Отмена \""+par.comment+"\"";
                    }
                    // The operation is logged as a content change (code 4) under hostNodeId and
                    // hostSessionId, with node type 0.
                    MtdEngine.registerMtdOperation(null, connection, par.nodeId, hostNodeId, hostSessionId, commentStr,
                            4, true, 0);

                    // The update and its log entry are committed before the resync reads the row
                    // again.
                    connection.commit();

                    // With fetch false the result set is passed unpositioned to MtdEngine.sync,
                    // which reads it from the start.
                    ClosableResult closableResult = getResultSetForNode(null, par.nodeId, connection, false);
                    try
                    {
                        // The cache is synced using the current time, and the connection is
                        // committed again afterwards.
                        MtdEngine.sync(closableResult, System.currentTimeMillis(), MtdEngine.getMtdCache());
                        connection.commit();
                    }finally
                    {
                        closableResult.close();
                    }
                }finally
                {
                    connector.close();
                }
            }
        }
    }

    //=========================================================================
    private static String revokePex_createdInPex(SSContext ssContext, double fldId, double nodeId) throws SQLException
    {
        // Returns the name stored in the newest creation (operation 1) log row of the node that is
        // older than the given log ID, or null when there is none.
        Connector.Metabase connector = new Connector.Metabase();
        try
        {
            DatabaseConnection connection = connector.connection();
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(fieldNodeName);
            sql.append(" from ").append(mtdTreeLogTableName);
            // Unlike the restore lookups, this query does not exclude replica rows, so a creation
            // written by the replica itself can supply the name.
            sql.append(" where ").append(fieldId).append("<?");
            sql.append(" and ").append(fieldNodeId).append("=?");
            sql.append(" and ").append(fieldOpCode).append("=?");
            sql.append(" order by ").append(fieldId).append(" desc");
            PreparedStatement statement = connection.prepareStatement("Replications.revokePex createdInPex", sql.toString());
            try
            {
                statement.setDouble(1, fldId);
                statement.setDouble(2, nodeId);
                statement.setInt(3, 1);
                ResultSet resultSet = statement.executeQuery(ssContext);
                // Only the newest matching row is read; its name may be NULL, which the caller
                // treats like a missing row.
                if (resultSet.next())
                {
                    return resultSet.getString(1);
                }
            }finally
            {
                statement.close();
            }
        }finally
        {
            connector.close();
        }
        // null tells revokeReplica that no creation row exists, and the node is then skipped.
        return null;
    }

    //=========================================================================
} // class MetadataNodeReader
