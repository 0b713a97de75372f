/*
 * Compares the table records of one assembly, chosen by name and version, with the metadata nodes
 * that share their ids, and then either only checks the matching database tables or rebuilds them
 * and writes the assembly content into the metadata nodes. The nested Database class keeps one
 * connection, scheme, statement and restructure context for each database id; these are created
 * only when first needed and kept in a DoubleHash. A metabase connector is opened on the first
 * table record and is committed in the finally block, while the captured database connections are
 * rolled back in Verify mode, committed in Restructure mode, and always released. The result is
 * recorded as a verified or applied state, which is false whenever any exception escapes.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Assemblies;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeContentProvider;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Проверка/применение узлов таблиц сборки к структурам таблиц БД.
 */
public class ApplyAssemblyNodes extends Request
{
    /**
     * Кода операции проверки/применения.
     */
    public enum ApplyAssemblyOperation
    {
        /**
         * Только проверить.
         */
        Verify,
        /**
         * Распространить изменения на структуру таблиц БД.
         */
        Restructure
    };

    /**
     * Виды операции проверки/применения.
     */
    public static final ApplyAssemblyOperation[] APPLY_ASSEMBLY_OPERATION
            = ApplyAssemblyOperation.values();

    /**
     * Структуры баз данных.
     */
    private static class Database implements DoubleHash.Entry
    {
        /**
         * Идентифкатор базы данных.
         */
        final double databaseId;
        /**
         * Соединение с базой данных.
         */
        final DatabaseConnection connection;
        /**
         * Схема базы данных.
         */
        final DbScheme scheme;
        /**
         * SQL DDL операторы для базы данных.
         */
        final Statement statement;
        /**
         * Средство мониторинга проверки базы данных.
         */
        final Restructure.Progress verify;
        /**
         * Контекст для приведения метаданных к структурам БД.
         */
        final Restructure.Context restructureContext;
        
        /**
         * Создает структуру.
         *
         * @param connections
         *      Соединения с базами данных.
         * @param databaseId
         *      Идентфикатор базы данных.
         * @param request
         *      Запрос на применение узлов таблиц сборок.
         * @param operation
         *      Операция проверки/применения.
         *
         * @throws SQLException
         *      Ошибка SQL СУБД.
         */
        public Database(AbstractConnectionManager connections,
                double databaseId, ApplyAssemblyNodes request,
                ApplyAssemblyOperation operation)
                throws SQLException
        {
            this.databaseId = databaseId;

            // The connection comes from the captured manager passed in, so the manager's later
            // commit, rollback or release in execute also covers this connection.
            connection = connections.getConnection(databaseId,
                    "ApplyAssemblyNodes Request");

            scheme = connection.openScheme();
            // Verify mode creates no statement, so it can run no DDL; in Restructure mode the
            // statement is used for DDL and is closed in execute before the results are checked.
            statement = operation == ApplyAssemblyOperation.Verify
                    ? null : connection.createStatement();
            verify = operation == ApplyAssemblyOperation.Verify
                    ? new Restructure.Progress.FromSSHost(request) : null;
            // Both contexts use the UPDATE strategy. The Verify context gets only the verify
            // progress, while the Restructure context also gets the statement, the DDL logger and
            // its own progress; execute later reads wasError and needRestructure from whichever
            // one was built.
            restructureContext = operation == ApplyAssemblyOperation.Verify
                    ? new Restructure.Context(request.ssContext,
                            scheme, Restructure.Strategy.UPDATE, verify)
                    : new Restructure.Context(request.ssContext,
                        scheme, statement, Restructure.DDL_LOGGER,
                        Restructure.Strategy.UPDATE,
                        new Restructure.Progress.FromSSHost(request));
        }

        @Override
        public double key()
        {
            // The database id is the hash key, so databases.get(ntd.getDbId()) finds the one
            // Database shared by all tables in that database.
            return databaseId;
        }
    }

    /**
     * Параметры - уникальный идентфикатор сборки.
     */
    public final int TAG_APPLY_ASSEMBLY_NAME            = 1;
    /**
     * Параметры - версия сборки.
     */
    public final int TAG_APPLY_ASSEMBLY_VERSION         = 2;
    /**
     * Параметры - Код операции проверки/применения.
     */
    public final int TAG_APPLY_ASSEMBLY_OPERATION       = 3;

    /**
     * Запрос на применение узлов таблиц сборок.
     *
     * @param rq Пакет запроса.
     */
    public ApplyAssemblyNodes(RequestHeader rq)
    {
        // COMPLEX duration, because one request may rebuild many tables across several databases.
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable
    {
        // Defaults apply when a tag is missing: empty name and version, and Verify when no
        // operation tag is sent.
        String assemblyName = "";
        String assemblyVersion = "";
        ApplyAssemblyOperation operation = ApplyAssemblyOperation.Verify;

        TaggedReader in = createRequestContentReader();

        // Tags not listed in the switch are skipped without error.
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case TAG_APPLY_ASSEMBLY_NAME:
                    assemblyName = in.getString();
                    break;

                case TAG_APPLY_ASSEMBLY_VERSION:
                    assemblyVersion = in.getString();
                    break;

                case TAG_APPLY_ASSEMBLY_OPERATION:
                    int operationCode = in.getInt();

                    // Codes are indexes into the enum values: 0 means Verify and 1 means
                    // Restructure. An out-of-range code such as 2 or -1 is ignored and leaves the
                    // earlier value, normally Verify.
                    if (0 <= operationCode && operationCode < APPLY_ASSEMBLY_OPERATION.length)
                    {
                        operation = APPLY_ASSEMBLY_OPERATION[operationCode];
                    }
                    break;
            }
        }

        if (operation == ApplyAssemblyOperation.Verify)
        {
            putRequestStateInstruction(
                    "Проверка узлов таблиц сборки");
        }
        else
        {
            putRequestStateInstruction(
                    "Применение узлов таблиц сборки");
        }

        // Opened only when the first TABLE record is found; if the assembly has none it stays null
        // and the finally block skips its commit.
        Connector connector = null;
        DoubleHash<Database> databases = new DoubleHash<>();
        // Connections are captured for the request session and must be released in finally on
        // every path.
        AbstractConnectionManager connections
                = ConnectionManager.capture(getRequestSessionID(),
                        this, "ApplyAssemblyNodes Request");

        try
        {
            ArrayList<NodeRecord> records
                    = Assemblies.loadAssemblyNodes(assemblyName, assemblyVersion);

            for (NodeRecord record : records)
            {
                // Records of other types are skipped completely.
                if (record.getType() == NodeType.TABLE)
                {
                    NodeContentProvider assemblyContent = record.getAssemblyContent();
                    // ntd is the new table descriptor, built from the binary and DSL content that
                    // the assembly carries.
                    TableDescriptor ntd = new TableDescriptor(record.getId(),
                            record.getName(),
                            assemblyContent.getBinaryContent(),
                            assemblyContent.getDslContent());

                    putRequestStateText(ntd.toString());
                    NodeRecord metadataRecord = new NodeRecord();
                    TableNode tableNode;

                    if (connector == null)
                    {
                        connector = new Connector.Metabase(
                                "ApplyAssemblyNodes Request");
                    }

                    // loadNodeRecord fills metadataRecord and returns true when a metadata node
                    // with the assembly record's id already exists.
                    if (MetadataNodeReader.loadNodeRecord(ssContext,
                            connector.connection(), record.getId(), metadataRecord))
                    {
                        // A type mismatch, and then an instance that is not a TableNode, both
                        // throw the same conflict message; the catch block then records a false
                        // state.
                        if (metadataRecord.getType() != record.getType())
                        {
                            throw new InformException("Существующий узел метаданных ["
                                    + NumberConverter.doubleToString(metadataRecord.getId()) + "]"
                                    + metadataRecord.getName()
                                    + " не является таблицей"
                                    + ", конфликтует с узлом сборки");
                        }

                        Node metadataNode = MtdCache.createNodeInstance(metadataRecord);

                        if (!(metadataNode instanceof TableNode))
                        {
                            throw new InformException("Существующий узел метаданных ["
                                    + NumberConverter.doubleToString(metadataRecord.getId()) + "]"
                                    + metadataRecord.getName()
                                    + " не является таблицей"
                                    + ", конфликтует с узлом сборки");
                        }

                        tableNode = (TableNode) metadataNode;
                    }
                    else
                    {
                        // No metadata node exists yet. Restructure creates one with the assembly's
                        // id, name, type and order number under parent 14.0. Verify leaves
                        // tableNode null, so otd stays null and the table is compared with no old
                        // descriptor.
                        if (operation == ApplyAssemblyOperation.Restructure)
                        {
                            AddNode.AddNodeParams params = new AddNode.AddNodeParams();
                            params.nodeId = record.getId();
                            params.parentId = 14.0;
                            params.name = record.getName();
                            params.typeId = record.getType();

                            Node metadataNode = AddNode.createNodeInstanceImpl(this, params, record.getOrderNo());

                            if (metadataNode instanceof TableNode)
                            {
                                tableNode = (TableNode) metadataNode;
                            }
                            else
                            {
                                throw new InformException(
                                        "Ошибка создания узла метаданных таблицы ["
                                        + NumberConverter.doubleToString(record.getId()) + "]"
                                        + record.getName());
                            }

                            // The new node is stored through the metabase connector, with a text
                            // that names the assembly and its version.
                            MtdEngine.createNewNode(ssContext, connector, metadataNode,
                                    "Применение сборки " + assemblyName + " v" + assemblyVersion);
                        }
                        else
                        {
                            tableNode = null;
                        }
                    }

                    TableDescriptor otd = null;
                    BasicNode.NodeContent nodeContent = null;

                    // otd, the old descriptor, is built from the node's current content after
                    // invalidateContent; for a node just created in Restructure mode it is built
                    // from that new node's content.
                    if (tableNode != null)
                    {
                        tableNode.invalidateContent();
                        nodeContent = tableNode.getNodeContent(0, false);
                        otd = new TableDescriptor(record.getId(),
                                record.getName(), nodeContent.content, nodeContent.dslContent);
                    }

                    // структура перестраивается только для невиртуальных таблиц
                    // во внутренних базах данных или с управляемой внешней структурой
                    boolean needRestructure;

                    // Example: a non-virtual table with a nonzero database id in a non-external
                    // database needs a rebuild unless its kind is EXTERNAL without managed
                    // structure. A table whose database is external, or whose database id is 0,
                    // never needs one.
                    if (ntd.getKind() != TableDescriptor.Kind.VIRTUAL && ntd.getDbId() != 0)
                    {
                        DatabaseDescriptor db = ntd.getDatabaseDescriptor();

                        needRestructure = !db.isExternal()
                                && (ntd.getKind() != TableDescriptor.Kind.EXTERNAL
                                || ntd.isExternalStructureManaged());
                    }
                    else
                    {
                        needRestructure = false;
                    }

                    if (needRestructure)
                    {
                        // Each database id gets one Database object, made on first use and reused
                        // for the following tables of that database.
                        Database db = databases.get(ntd.getDbId());

                        if (db == null)
                        {
                            db = new Database(connections, ntd.getDbId(), this, operation);
                            databases.add(db);
                        }

                        // updateStructure compares ntd with otd in the database's context; its
                        // return value, when not null, lists dropped indexes for the index pass
                        // below.
                        IntegerSet droppedIndexes =
                                Restructure.updateStructure(db.restructureContext, ntd, otd);

                        // The node content is replaced after updateStructure and before the index
                        // pass. Index restructuring runs only when updateStructure reports dropped
                        // indexes, and not for a new table in Verify mode (no old descriptor and no
                        // table yet to compare indexes with).
                        if (operation == ApplyAssemblyOperation.Restructure)
                        {
                            setTableNodeContent(connector, tableNode, assemblyContent, nodeContent,
                                    record.getModificationContentTime());
                        }

                        if (droppedIndexes != null && otd != null)
                        {
                            Restructure.restructureIndices(db.restructureContext, ntd, otd, droppedIndexes);
                        }
                    }
                    else
                    {
                        // Tables that need no rebuild still get the assembly content written into
                        // their node in Restructure mode.
                        if (operation == ApplyAssemblyOperation.Restructure)
                        {
                            setTableNodeContent(connector, tableNode, assemblyContent, nodeContent,
                                    record.getModificationContentTime());
                        }
                    }
                }
            }

            // Statements are closed before success is checked and before the connections are
            // committed.
            for (Database db : databases)
            {
                if (db.statement != null)
                    db.statement.close();
            }

            boolean success = true;

            // One database with an error or with changes still pending makes the whole run fail.
            // For example, in Verify mode a single table that differs from its database structure
            // sets needRestructure, and the user is told to apply the assembly.
            for (Database db : databases)
            {
                if (db.restructureContext.wasError() || db.restructureContext.needRestructure())
                {
                    success = false;
                    break;
                }
            }

            // Verify records the check result and rolls back the database connections, so nothing
            // done during the check is kept.
            if (operation == ApplyAssemblyOperation.Verify)
            {
                Assemblies.registerAssemblyVerifiedState(ssContext, connector,
                        assemblyName, assemblyVersion,
                        DateTime.currentDateTime(), success);

                if (success)
                {
                    putRequestStateText(
                            "Все узлы таблиц сборки соответствуют структурам таблиц в СУБД");
                }
                else
                {
                    putRequestStateText(
                            "Необходимо выполнить применение узлов таблиц сборки "
                            + "к структурам таблиц в СУБД");
                }

                connections.rollback();
            }
            else
            {
                // Restructure records the applied result and commits the DDL and other work on the
                // database connections.
                Assemblies.registerAssemblyAppliedState(ssContext, connector,
                        assemblyName, assemblyVersion,
                        DateTime.currentDateTime(), success);

                if (success)
                {
                    putRequestStateText(
                            "Все узлы таблиц сборки применены "
                            + "к структурам таблиц в СУБД");
                }
                else
                {
                    putRequestStateText(
                            "Не удалось применить узлы таблиц сборки "
                            + "к структурам таблиц в СУБД");
                }

                connections.commit();
            }
        }
        catch (Throwable e)
        {
            // On any failure a false state is recorded; errors while recording are only logged, so
            // the original exception is still rethrown below.
            try
            {
                if (operation == ApplyAssemblyOperation.Verify)
                {
                    Assemblies.registerAssemblyVerifiedState(ssContext, connector,
                            assemblyName, assemblyVersion,
                            DateTime.currentDateTime(), false);
                }
                else
                {
                    Assemblies.registerAssemblyAppliedState(ssContext, connector,
                            assemblyName, assemblyVersion,
                            DateTime.currentDateTime(), false);
                }
            }
            catch (Throwable ex)
            {
                Core.logger.error(null, ex);
            }

            throw e;
        }
        finally
        {
            // The metabase connector is committed on both success and failure, so the recorded
            // state and the node changes made before a failure are kept; a failed commit is only
            // logged.
            if (connector != null)
            {
                try
                {
                    connector.commit();
                }
                catch (Throwable e)
                {
                    Core.logger.error(null, e);
                }
            }

            // Release runs on every path, after the commit or rollback above.
            connections.release();
        }
    }

    /**
     * Устанавливает метаданные таблицы.
     *
     * @param connector
     *      Подключение к базе метаданных.
     * @param tableNode
     *      Изменяемый узел метаданных.
     * @param assemblyContent
     *      Новые метаданные узла.
     * @param nodeContent
     *      Старые метаданные узла.
     * @param contentStamp
     *      Метка времени для новых метаданных узла.
     *
     * @throws SQLException
     *      Ошибка SQL СУБД.
     */
    private void setTableNodeContent(Connector connector, TableNode tableNode,
            NodeContentProvider assemblyContent,
            BasicNode.NodeContent nodeContent, long contentStamp)
            throws SQLException
    {
        // The caller needs WRITE access on the node; after that lockBarrier is called with the
        // request's session before the content is changed.
        checkAccess(tableNode, AccessMask.WRITE);

        tableNode.lockBarrier(getSessionID());

        byte[] binContent = assemblyContent.getBinaryContent();
        String dslContent = assemblyContent.getDslContent();

        // Content is written only when the binary bytes or the DSL text differ from the old
        // content, or when there is no old content. Identical content causes no update at all.
        if (nodeContent == null || !Arrays.equals(nodeContent.content, binContent)
                || !Strings.equals(nodeContent.dslContent, dslContent))
        {
            Node.ModifyNodeArg arg =
                    new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED,
                    security());

            arg.userId = getUserID();
            arg.sessionId = getSessionID();
            arg.ssContext = ssContext;
            // The new content takes the assembly record's modification time; contentStamp is set
            // from the old content's lastContentTime only when old content exists.
            arg.contentModificationTime = contentStamp;

            if (nodeContent != null)
            {
                arg.contentStamp = nodeContent.lastContentTime;
            }

            // The content is first set on the node object and then stored through updateNodes,
            // using the same arg that carries the user, session and stamps.
            tableNode.internalSetModifiedContent(binContent, dslContent, arg);
            MtdEngine.updateNodes(ssContext, arg);
        }
    }
    
}
