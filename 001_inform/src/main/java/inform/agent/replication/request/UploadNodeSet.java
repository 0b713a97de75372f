/*
 * Holds the state for applying one replicated node on the receiving server. Attribute bytes are
 * replayed as a node modification. Table data is streamed through a lazily opened TableDataIO
 * upload. A replace request is turned into insert mode once, by truncating the real table and
 * dropping its indices, before the first content write or upload. node, arg, params and tableData
 * must be set before upload is called, and params must be set before applyAttribute can reach
 * content truncation.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.replication.DataReplicationApplyEngine;
import inform.agent.replication.TableDataIO;
import inform.agent.replication.UploadParams;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

/**
 * Частично гидрированный узел, набор полей для примения на узле.
 *
 */
public class UploadNodeSet
{
    private SSContext _ssContext;
    private ServerSideHost _host;
    private UsersTable usersTable = null;
    public Node node;   // нода в на сервере приемнике, после изначального анализа с диффом, в процессе выливки/заливки, текущее состояние
    public TableDataIO tableData;
    public TableDataIO.Upload upload = null;
    public Node.ModifyNodeArg arg;
    public UploadParams params;
    /**
     * Copied into arg.replId by apply before the modified nodes are stamped and saved.
     */
    public double    replicaId = 0;
    /**
     * Raw tagged attribute stream; applyAttribute consumes it and sets it to null, so a second
     * call does nothing.
     */
    public byte[]    attributes = null;

    public boolean moveNodes;
    /**
     * Field set handed to tableData.beginUpload when the upload is opened.
     */
    public final IntegerSet fields = new IntegerSet();  // серверный вариант

    /**
     * Can also be switched on by upload when the node turns out to be the enabled users table; it
     * is never switched back off here.
     */
    public boolean securityChanged;

    public UploadNodeSet(final SSContext ssContext, final ServerSideHost host, boolean securityChanged)
    {
        _ssContext = ssContext;
        _host = host;
        this.securityChanged = securityChanged;
    }

    /**
     * Runs its body at most once per params: it clears replaceData and sets insertData first, so
     * later calls return at once. These flags flip even when the node is not a real table.
     */
    private void truncateData(Node.ModifyNodeArg arg) throws SQLException
    {
        if (!params.replaceData)
            return;
        params.replaceData = false;
        params.insertData = true;

        // 12 - табличный узел
        if (node != null && node.getType() == NodeType.TABLE)
        {
            TableDescriptor tableDescriptor = ((TableNode) node).getDescriptor();
            if (!tableDescriptor.isRealTable())
                return;

            // TODO: drop constraints and indexes only!
            params.recreateIndexes = true;
            // 2.0 - системная база метаданных
            boolean mtdConnection = tableDescriptor.getDbId() == 2.0;
            // The metadata connection is borrowed from arg.connector and left open; any other
            // connection is opened here and closed in the finally block below.
            DatabaseConnection connection = mtdConnection ? arg.connector.connection() : tableDescriptor.getDatabaseDescriptor().connect(_host, "UploadNode");
            try
            {
                Statement statement = connection.createStatement();
                try
                {
                    // Indices are dropped before truncation, and recreateIndexes is passed on to
                    // setContentEx so they can be rebuilt after the load.
                    Restructure.tryDropAllIndices(_ssContext, connection.openScheme(), statement, tableDescriptor, Restructure.DDL_LOGGER);
                }
                finally
                {
                    statement.close();
                }

                // Records are truncated only when the table physically exists in the opened
                // schema.
                if (Restructure.isTableExists(_ssContext, connection.openScheme(), tableDescriptor))
                {
                    DataReplicationApplyEngine.truncateTableRecords(_ssContext, connection, (TableNode) node, arg.userId, params.receiverId, params.replicaId, arg.sessionId, _host.security());
                }
            }
            finally
            {
                if (!mtdConnection)
                    connection.close();
            }
        }
    }

    /**
     * The node parameter shadows the field, so the node returned by modifyNode stays local;
     * applyAttribute re-reads the field afterwards.
     */
    private void apply(Node.ModifyNodeArg arg, Node node, TaggedReader in, int mask) throws IOException, InformException, SQLException
    {
        arg.in = in;
        node = arg.modifyNode(node);

        byte[] content = null;
        // Content is written as arg.userId unless a tag 32 in the stream supplies another user id.
        double contentUserId = arg.userId;
        int tag;
        while (in.next())
        {
            tag = in.getCurrentTag();
            switch (tag)
            {
                case 32:
                    contentUserId = in.getDouble();
                    break;
                case 22:
                    // Tag 22 is applied only when moveNodes is set, and the node's new parent is
                    // then recorded in modifiedParents.
                    if (moveNodes)
                    {
                        node.loadReplicationTag(tag, arg, 13);
                        arg.modifiedParents.add(node.getParentId());
                    }
                    break;
                case 14:
                    // Content is kept only when bit 8 of mask is set; applyAttribute passes
                    // exactly 8, so content is read there.
                    if ((mask & 8) != 0)
                        content = in.getRaw();
                    break;
                // Tag 20 is read past and ignored.
                case 20:
                    break;
                default:
                    node.loadReplicationTag(tag, arg, 13);
                    break;
            }
        }
        // The attribute time is stamped with the current wall-clock time after every tag has been
        // loaded.
        node.setModificationAttributeTime(System.currentTimeMillis());
        arg.contentModificationTime = node.getModificationContentTime();

        if (content != null && node.isContentApplicable())
        {
            // The barrier is locked before truncation and before the content is written.
            node.lockBarrier(0);

            truncateData(arg);
            double userId = arg.userId;
            arg.userId = contentUserId;     // подмена пользователя на время загрузки содержимого
            try
            {
                if (node instanceof TableNode)
                    ((TableNode) node).setContentEx(content, arg, params.recreateIndexes);
                else
                    ((BasicNode) node).setContent(content, arg);
            }
            finally
            {
                // Restored in finally, so a failing content load does not leave arg running under
                // the content user.
                arg.userId = userId;
            }
        }

        arg.replId = replicaId;
        // Each modified node is stamped with the replica id, then updateNodes stores them all in
        // one call.
        for (Node n : arg.modifiedNodes)
        {
            n.setNodeChangingProps(arg);
        }
        MtdEngine.updateNodes(_ssContext, arg);
    }

    public void applyAttribute(Node.ModifyNodeArg arg) throws IOException, SQLException
    {
        if (attributes == null)
            return;
        apply(arg, node, new TaggedReader(attributes), 8);
        attributes = null;
        // The node is re-fetched by id, because apply only replaced its local copy.
        node = MtdEngine.getValidNode(node.getId());
    }

    void upload(TaggedReader in) throws InformException, SQLException, IOException, NoSuchAlgorithmException
    {
        // The users-table check runs only until securityChanged becomes true, and the UsersTable
        // instance is created once.
        if (!securityChanged && node != null)
        {
            if (usersTable == null)
                usersTable = new UsersTable();
            if (usersTable.enabled() && usersTable.getTableID() == node.getId())
                securityChanged = true;
        }

        if (upload == null)
        {
            // Truncation runs before beginUpload, so a replace request is already in insert mode
            // when the upload opens.
            truncateData(arg);

            upload = tableData.beginUpload((BasicNode) node, params, fields);
            // For a table that is not a real current table, the upload is closed and left null, so
            // the chunk is dropped and the next call tries to open it again.
            if (!upload.isRealCurrentTable())
            {
                tableData.closeUpload(upload);
                upload = null;
                return;
            }

            // The label has the form "[<node id>] <node name>".
            upload.detailing = "[" + NumberConverter.doubleToString(node.getId()) + "] " + node.getName();
        }

        tableData.processUpload(upload, in);
    }
}
