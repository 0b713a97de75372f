/*
 * Applies an incoming replica, read as a tagged stream, to the local metabase and to the table
 * databases. process() may be fed several TaggedReaders in turn, and its state persists between
 * them. The stage field routes each tag: INIT collects the replica header, CHECK_TABLE_STRUCT
 * verifies local fields, TABLE_METADATA and METADATA build a NodeRecord per node and flush it
 * through one pending metabase connection, and TABLE_DATA streams rows into a shared TableDataIO
 * upload. Tag 99 triggers commit(); finalizeReplica() then writes the audit entry and releases
 * connections, rollback() discards pending work after a failure, and close() releases the replica
 * lock.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"CollectionDeclaredAsConcreteClass", "FieldCanBeLocal"})
public class ReplicationApplyEngine {

    // Base message for every stream-format failure; throwInvalidReplicationStream attaches the
    // caller's detail text to it.
    private static final String INVALID_REPLICATION = "Реплика повреждена или имеет новый формат";

    // Always throws, so callers that test for a null upload and call this never reach the code
    // that follows.
    public static void throwInvalidReplicationStream(String detailing) throws ApplyException {
        throw new ApplyException(INVALID_REPLICATION).detail(detailing);
    }

    // Called once for every tag that process() reads; does nothing when no host is set.
    public void idle() {
        if (ssHost != null) {
            ssHost.idle();
        }
    }

    // Millisecond timestamps: startTime is reset by each tag read in INIT, metadataTime and
    // dataTime are reset when the stage switches, and endTime is reset at every stage switch and
    // at every commit().
    public long startTime;
    long metadataTime;
    long dataTime;
    long endTime;

    // Receives one status line per table or node; any exception it throws is logged and swallowed
    // by the caller.
    public interface ProgressInfo {
        void updateProgress(String text) throws Exception;
    }

    // Bit flags OR-ed into initSate by processInit; checkInitState needs the first three before
    // any stage switch and then sets INIT_STATE_CHECKED so that later checks return at once.
    private static final int INIT_STATE_RECEIVER_CHECKED = 0x00000001;
    private static final int INIT_STATE_REPLICA_ID_RECEIVED = 0x00000002;
    private static final int INIT_STATE_REPLICA_NODE_RECEIVED = 0x00000004;
    private static final int INIT_STATE_CHECKED = 0x00000008;

    // Parser mode for process(); it changes only on tags 16, 17, 18 and 28.
    public enum Stage {
        INIT,
        CHECK_TABLE_STRUCT,
        TABLE_METADATA,
        METADATA,
        TABLE_DATA
    }

    private final ServerSideHost ssHost;

    // Read from tag 19.
    private double replicantId;
    // Node being assembled between tag 1 and tag 15; set back to null once the node has been
    // flushed or skipped.
    private NodeRecord nodeRecord = null;
    // Set by tag 30 inside a node and cleared by tag 1; together with replaceData it makes
    // flushTableNode truncate the table's records.
    private boolean dataReplicationFollow = false;
    // Set by tag 31 and copied into uploadParams for every table.
    private boolean deferredCheckConstraints = false;
    // Raw node content from tag 13; tag 1 does not clear it, so it holds whatever tag 13 last
    // delivered.
    private byte[] nodeContent = null;
    // Reused change set, cleared before each flush instead of being reallocated.
    private MetadataNodeReader.NodeChanges nodeChanges = null;

    private final AuditJournal.ReplicationParams audit;
    private Stage stage;
    private final AbstractConnectionManager connectionManager;
    // Opened lazily by process() and marked pending-dirty; commit() commits, closes and nulls it,
    // and rollback() closes it without committing.
    private DatabaseConnection metabaseConnection;
    // Created at tag 18; upload is one open upload that is reused for every table until commit or
    // rollback.
    private TableDataIO tableData = null;
    private TableDataIO.Upload upload = null;
    private UploadParams uploadParams = null;
    // Ids of nodes handled in this replica; they are skipped if they come again, and they are kept
    // out of the deletion done by commit().
    private final DoubleSet processedNodes = new DoubleSet();
    // Existing children that were missing from a parent's tag-14 list; commit() deletes them
    // unless they were processed later.
    private final DoubleSet nodesToDelete = new DoubleSet();
    // Ids of nodes that sent a tag-14 child list.
    private final DoubleSet syncChildrenNodes = new DoubleSet();
    // Table id mapped to parent and content; flushTableNode fills it, and getProcessedTable fills
    // it lazily for tables absent from the metadata.
    private final DoubleHash<ProcessedTable> processedTables = new DoubleHash<>();
    private String auditComment = null;
    // Counts metadata writes since the last commit or rollback; any non-zero value makes those
    // methods invalidate the node cache.
    private int mtdChangeCount = 0;
    // Number of parts committed since the last finalizeReplica; the audit success entry is written
    // only when it is positive.
    private int commitCount;
    private double replicaId = 0;
    private double processingNodeId = 0;
    // True once tag 26 has taken the replica lock; close() uses it to release that lock.
    private boolean lockReplica = false;
    // Holds the INIT_STATE_* bits.
    private int initSate = 0;
    private boolean replaceData = false;
    // Set by the first rollback with an error, so that only one failure per batch reaches the
    // journal; process() and commit() reset it.
    private boolean rollbackRegistered = false;
    // Set by user and group nodes or by data for the users table; finalizeReplica then invalidates
    // security data.
    private boolean securityChanged;
    private UsersTable usersTable = null;
    // Set when a table node has to be moved under the receiver; waitMtdCache consumes it before
    // the first upload.
    private boolean needUpdateMtdCache = false;
    private final double receiverId;
    // From tag 32; used only in log and error text.
    private double backReceiverId = 0;
    // Size and file name announced by tags 94 and 95, used as fallbacks in the audit entry.
    private long replicaSize = 0;
    private String replicaFileName = null;
    private final Replication.ReplicaContext ssContext;
    // Set by tag 99 and cleared by tags 20, 26 and 27, so every new header needs its own end
    // marker before finalizeReplica will succeed.
    private boolean wasEndOfReplica = false;
    private ProgressInfo progressInfo;

    // Fills the audit record and builds a dedicated context and connection manager, then checks
    // the receiver node: it must exist and have type IMPORT. The receiver's content may name an
    // account under tag 1, and a non-zero id must resolve to an existing account. Each failure is
    // journalled through registerFailed before it is raised.
    public ReplicationApplyEngine(
        SSContext parentContext, double receiverId, ServerSideHost ssHost, ProgressInfo progressInfo
    ) throws IOException {
        this.receiverId = receiverId;
        this.ssHost = ssHost;
        stage = Stage.INIT;

        audit = new AuditJournal.ReplicationParams();
        audit.opCode = 2;
        audit.timeBeginOperation = DateTime.currentDateTime();
        audit.userNodeId = ssHost.security().id;
        audit.chanelId = receiverId;
        commitCount = 0;
        this.progressInfo = progressInfo;

        ssContext = new Replication.ReplicaContext(SSContext.getContext(parentContext));
        ssContext.type = "Применение реплики";
        ssContext.chanelId = receiverId;

        connectionManager = new ConnectionManager(ssContext, "ReplicationApplyEngine", true);
        needUpdateMtdCache = false;

        double accountId = 0.0;
        Node receiver = MtdEngine.getNode(receiverId);
        // 23 - тип узла приема репликации
        if (receiver == null || receiver.getType() != NodeType.IMPORT) {
            // Journals before raising the error, so a start that fails still leaves a failure
            // entry.
            registerFailed("Не найден узел приема репликации " + NumberConverter.doubleToString(receiverId));
            MtdEngine.throwDetailError("Не найден узел приема репликации", receiverId);
        }
        byte[] receiverContent = receiver.getRealNode().getContent();
        TaggedReader in = new TaggedReader(receiverContent);
        // Only tag 1 matters and the last one wins; without it accountId stays 0, which means no
        // account.
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 1: // пользователь узла приема
                accountId = in.getNodeID();
                break;
            }
        }
        AccountNode account = null;
        if (accountId != 0) {
            account = MtdEngine.getAccountNode(accountId);
            if (account == null) {
                String text = "Не найден пользователь["
                    + (long) accountId
                    + "], настроенный в узле приема реплики "
                    + receiver.getName()
                    + '['
                    + (long) receiverId
                    + ']'
                ;
                registerFailed(text);
                throw new InformException(text);
            }
        }

        // Shared by every table upload; tags 20 and 24 change it later.
        uploadParams = new UploadParams(receiverId, account);
        uploadParams.auditData = true;
    }

    public double getReplicaId() {
        return replicaId;
    }

    public double getProcessingNodeId() {
        return processingNodeId;
    }

    public Stage getStage() {
        return stage;
    }

    // Fails unless tag 99 was seen, commits what remains and writes the success audit entry only
    // if commit() did something since the last call. The finally block closes a leftover upload
    // and releases connections even when the commit fails; after a successful commit() upload is
    // already null.
    public double finalizeReplica(long replicaSize, String fileName) throws InformException, IOException, SQLException {
        double auditID = 0;
        try {
            if (!wasEndOfReplica) {
                throw new ReplicationException("Отсутствует завершающая часть реплики");
            }
            commit();
            if (commitCount > 0) {
                commitCount = 0;
                AuditJournal jornal = new AuditJournal(AuditJournal.Journal.REPLICATION);
                audit.timeEndOperation = DateTime.currentDateTime();
                audit.successfullyResult = true;
                // Takes the larger of the two sizes, so with 1000 passed in and 1200 from tag 94
                // the audit records 1200.
                if (replicaSize < this.replicaSize) {
                    audit.replicaSize = this.replicaSize;
                } else {
                    audit.replicaSize = replicaSize;
                }
                if (fileName != null) {
                    audit.fileName = fileName;
                } else {
                    audit.fileName = replicaFileName;
                }
                auditID = jornal.registerReplication(ssContext, audit);
            }
            // Done only after the commit succeeds, so security data is refreshed to match
            // committed nodes.
            if (securityChanged) {
                AccountNode.invalidateSecurity();
            }
        } finally {
            if (upload != null) {
                tableData.closeUpload(upload);
            }
            connectionManager.release();
        }
        return auditID;
    }

    // Works in a fixed order: it deletes vanished children, commits and drops the metabase
    // connection, commits and closes the upload, and then invalidates the node cache. Each part
    // that runs adds one to commitCount.
    private void commit() throws SQLException, IOException, InformException {
        if (metabaseConnection != null) {
            // Filters out ids processed in this replica; with nodesToDelete {5, 7} and
            // processedNodes {7}, only 5 is deleted, because 7 came back, for example under
            // another parent.
            double[] list = nodesToDelete.toArray();
            double[] toDelete = new double[list.length];
            int deleteCount = 0;
            for (double id : list) {
                if (!processedNodes.contains(id)) {
                    toDelete[deleteCount++] = id;
                }
            }
            if (deleteCount > 0) {
                MetadataNodeReader.rawDeleteNodesTransact(
                    ssContext, ssHost.getUserID(), toDelete, deleteCount, metabaseConnection, ssContext
                );
                ++mtdChangeCount;
            }
            // The connection is nulled after closing, so the next process() call opens a new one.
            metabaseConnection.commit();
            metabaseConnection.close();
            metabaseConnection = null;

            ++commitCount;
        }
        if (upload != null) {
            upload.applyEngine.commit();
            tableData.closeUpload(upload);
            upload = null;

            ++commitCount;
        }
        // Invalidation counts as a commit part, so a replica that changed only metadata still gets
        // an audit entry.
        if (mtdChangeCount > 0) {
            MtdEngine.invalidate();
            ++commitCount;
        }
        mtdChangeCount = 0;
        rollbackRegistered = false;
        endTime = System.currentTimeMillis();
    }

    // Closes the metabase connection without committing, rolls back and closes the upload, and
    // invalidates the node cache if metadata changed. Each step logs its own failure so the rest
    // still runs. Flush methods call this and rethrow, and process() calls it again for the same
    // failure; rollbackRegistered nulls the second error so the journal gets one entry.
    public void rollback(Throwable error) {
        if (rollbackRegistered) {
            error = null;
        } else {
            rollbackRegistered = (error != null);
        }
        if (metabaseConnection != null) {
            try {
                metabaseConnection.close();
            } catch (Throwable ex) {
                Core.logger.error(null, ex);
            }
            metabaseConnection = null;
        }
        if (upload != null) {
            try {
                upload.applyEngine.rollback();
            } catch (Throwable ex) {
                Core.logger.error(null, ex);
            }
            try {
                tableData.closeUpload(upload);
            } catch (Throwable ex) {
                Core.logger.error(null, ex);
            }
        }
        upload = null;
        if (mtdChangeCount > 0) {
            MtdEngine.invalidate();
        }
        mtdChangeCount = 0;
        if (error != null) {
            registerFailed(AuditJournal.getJournalErrorText(error));
        }
    }

    // A failure to write the journal is only logged, so it cannot hide the error being reported.
    private void registerFailed(String msg) {
        AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
        audit.timeEndOperation = DateTime.currentDateTime();
        audit.successfullyResult = false;
        audit.resultMessage = msg;

        try {
            journal.registerReplication(ssContext, audit);
        } catch (InformException ex) {
            Core.logger.error(null, ex);
        }
    }

    // Releases the lock taken at tag 26, using the replication node id stored in the audit record.
    public void close() {
        if (lockReplica) {
            LockEngine.unlockReplica(audit.replNodeId, receiverId);
        }
    }

    // Runs only when needUpdateMtdCache is set; it invalidates the cache and then polls wasLoaded
    // once a second up to 100 times, returning without an error if the cache never reloads. If the
    // cache is loaded on the third check (i = 2), the wait is logged as 2.
    private void waitMtdCache() throws InterruptedException {
        if (! needUpdateMtdCache) {
            return;
        }
        needUpdateMtdCache = false;
        MtdEngine.invalidate();
        for (int i = 0; i < 100; i++) {
            if (MtdEngine.wasLoaded()) {
                if (i > 1) {
                    Core.logger.info("Ожидание обновления кеша узлов {} раз (секунд)", i);
                }
                return;
            }
            TimeUnit.SECONDS.sleep(1);
        }
    }

    // Describes the replication node and receiver; built at tag 26, extended with the data slice
    // at tag 22, and attached as detail to errors. It stays null until tag 26 arrives.
    private String nodeMessage;

    // May be called several times with parts of one replica. Each tag first calls idle(). Tag 99
    // commits and returns, and any later tags in that reader are left unread. Metadata errors roll
    // back before they are rewrapped; table data errors get the table name unless they are already
    // ApplyExceptions. CancelRequestException passes through unchanged; any other error is remade
    // with nodeMessage.
    public void process(TaggedReader in) throws InformException, SQLException {
        rollbackRegistered = false;
        if (metabaseConnection == null) {
            metabaseConnection = connectionManager.getConnection(2.0, "ReplicationApplyEngine");
            metabaseConnection.setPendingDirty();
        }
        try {
            while (in.next()) {
                idle();
                // 99 - конец реплики
                if (in.getCurrentTag() == 99) {
                    wasEndOfReplica = true;
                    commit();
                    return;
                }
                switch (stage) {
                case INIT:
                    // Runs for every tag read while in INIT, so startTime ends up as the time of
                    // the last header tag.
                    metadataTime = dataTime = endTime = startTime = System.currentTimeMillis();
                    processInit(in);
                    break;

                case CHECK_TABLE_STRUCT:
                    processCheckTableStruct(in);
                    break;

                case TABLE_METADATA:
                case METADATA:
                    try {
                        processMetadata(in);
                    } catch (Throwable ex) {
                        try {
                            rollback(ex);
                        } catch (Throwable rollbackEx) {
                            throw ApplyException.remake(null, nodeMessage + '\n' + rollbackEx.toString(), ex);
                        }
                        throw ApplyException.remake(null, nodeMessage, ex);
                    }
                    break;

                case TABLE_DATA:
                    try {
                        processTableData(in);
                    } catch (ApplyException ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        throw ApplyException.remake(getApplyTableDataError(processingNodeId), nodeMessage, ex);
                    }
                    break;
                }
            }
        } catch (CancelRequestException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw ApplyException.remake(null, nodeMessage, ex);
        }
    }

    // Uses the not-found wording when the node name lookup returns null, and otherwise the name
    // followed by the id in brackets.
    private String getApplyTableDataError(double tableId) {
        StringBuilder msg = new StringBuilder();
        String caption = MtdEngine.tryGetNodeName(tableId);
        if (caption == null) {
            msg.append("таблица ").append((long) tableId).append(" не найдена");
        } else {
            msg.append("данные таблицы ")
                .append(MtdEngine.tryGetNodeName(tableId))
                .append(" [").append((long) tableId).append(']')
            ;
        }
        return msg.toString();
    }

    // Handles header tags and also serves as the fallback for CHECK_TABLE_STRUCT, so stage
    // switches work from both stages. Tags 16, 17, 18 and 28 require a complete header through
    // checkInitState. Unknown tags are ignored.
    private void processInit(TaggedReader in) throws IOException, TaggedReaderException, ApplyException {
        switch (in.getCurrentTag()) {
        case 16: // начало метаданных таблиц
            checkInitState();
            stage = Stage.TABLE_METADATA;
            metadataTime = dataTime = endTime = System.currentTimeMillis();
            break;
        case 17: // начало метаданных узлов
            checkInitState();
            stage = Stage.METADATA;
            metadataTime = dataTime = endTime = System.currentTimeMillis();
            break;
        // Only the data timestamps move here; metadataTime keeps its earlier value.
        case 18: // начало данных таблиц
            checkInitState();
            stage = Stage.TABLE_DATA;
            dataTime = endTime = System.currentTimeMillis();
            tableData = new TableDataIO(ssContext, ssHost);
            break;
        case 19:
            replicantId = in.getDouble();
            break;
        case 20:
            wasEndOfReplica = false;
            // One value is stored in the audit record, in the upload parameters and in the field,
            // so the journal and the uploads see the same replica id.
            audit.replicaId = uploadParams.replicaId = replicaId = in.getDouble();
            auditComment = "Реплика " + NumberConverter.doubleToString(audit.replicaId);

            initSate |= INIT_STATE_REPLICA_ID_RECEIVED;
            Core.logger.info("replica-id: {}", NumberConverter.doubleToString(audit.replicaId));
            break;
        case 21:
            audit.dataSliceBegin = in.getDouble();
            break;
        case 22:
            audit.dataSliceEnd = in.getDouble();
            // Extended only when tag 26 came first; otherwise the slice is stored but neither
            // logged nor added to the message.
            if (nodeMessage != null) {
                nodeMessage += ", data-slice-begin: " + DateTime.toString(audit.dataSliceBegin)
                    + ", data-slice-end: " + DateTime.toString(audit.dataSliceEnd)
                ;
                Core.logger.info(
                    "Приём реплики [replnode-id: {}, receiver-id: {}, back-receiver-id: {}, replica-id: {}, data-slice-begin: {}, data-slice-end: {}]",
                    NumberConverter.doubleToString(audit.replNodeId),
                    NumberConverter.doubleToString(receiverId),
                    NumberConverter.doubleToString(backReceiverId),
                    NumberConverter.doubleToString(replicaId),
                    DateTime.toString(audit.dataSliceBegin),
                    DateTime.toString(audit.dataSliceEnd)
                );

            }
            break;
        case 24:
            uploadParams.auditData = false;
            Core.logger.info("Режим репликации: аудит отключен");
            break;
        case 25:
            replaceData = true;
            Core.logger.info("Режим репликации: полное замещение данных");
            break;
        case 26:
            wasEndOfReplica = false;
            initSate |= INIT_STATE_REPLICA_NODE_RECEIVED;
            audit.replNodeId = in.getDouble();
            if (ssContext != null) {
                ssContext.nodeId = audit.replNodeId;
            }
            // Uses the ids known at this point, so a replica id or back receiver that arrives
            // later shows as 0 in this message.
            nodeMessage = "\"" + MtdEngine.tryGetNodeName(audit.replNodeId) + '"'
                + " через узел приема "
                + '"' + NumberConverter.doubleToString(receiverId) + '"'
                + "[replnode-id: " + NumberConverter.doubleToString(audit.replNodeId)
                + ", receiver-id: " + NumberConverter.doubleToString(receiverId)
                + ", back-receiver-id: " + NumberConverter.doubleToString(backReceiverId)
                + ", replica-id: " + NumberConverter.doubleToString(replicaId) + '"'
            ;
            assert !lockReplica;
            // A non-null locker is treated as a conflict and raised as an error; lockReplica is
            // set only when the lock is taken.
            LockEngine.Locker locker = LockEngine.lockReplica(audit.replNodeId, receiverId, ssHost.getUserID());
            if (locker != null) {
                throw new ApplyException("Репликация по данному узлу приема уже применяется")
                    .detail(nodeMessage)
                ;
            }
            lockReplica = true;
            break;
        case 27:
            wasEndOfReplica = false;
            double destinationId = in.getDouble();
            // The ids must match exactly as doubles; a mismatch stops the apply before any change
            // is made.
            if (destinationId != receiverId) {
                throw new ApplyException("Заданный узел приема и узел приема реплики не совдадают")
                    .detail(nodeMessage)
                ;
            }
            initSate |= INIT_STATE_RECEIVER_CHECKED;
            break;
        case 28:
            checkInitState();
            stage = Stage.CHECK_TABLE_STRUCT;
            break;
        case 31:
            deferredCheckConstraints = true;
            break;
        case 32:
            backReceiverId = in.getDouble();
            break;
        case 94:
            replicaSize = in.getLong();
            break;
        case 95:
            replicaFileName = in.getString();
            break;
        }
    }

    // Checks run in a fixed order, so the first missing header item decides the message; once all
    // three are present, the CHECKED bit makes later calls return at once.
    private void checkInitState() throws ApplyException {
        if ((initSate & INIT_STATE_CHECKED) != 0) {
            return;
        }
        if ((initSate & INIT_STATE_RECEIVER_CHECKED) == 0) {
            throw new ApplyException("Не задан узел приема")
                .detail(nodeMessage)
            ;
        }
        if ((initSate & INIT_STATE_REPLICA_ID_RECEIVED) == 0) {
            throw new ApplyException("Не задан ID реплики")
                .detail(nodeMessage)
            ;
        }
        if ((initSate & INIT_STATE_REPLICA_NODE_RECEIVED) == 0) {
            throw new ApplyException("Не задан узел репликации")
                .detail(nodeMessage)
            ;
        }
        initSate |= INIT_STATE_CHECKED;
    }

    // Each record names a field id, an int that is read and discarded, and a caption. The field
    // must exist in the local descriptor and must not be abstract, and the first mismatch raises
    // an error. Only presence is checked here; the field's properties are not compared.
    private void checkTableStruct(double tableId, byte[] struct) throws IOException {
        TableDescriptor table = TableDescriptor.get(tableId);
        TaggedReader in = new TaggedReader(struct);
        while (in.next()) {
            int fieldId = in.getInt(1);
            in.getInt(2);
            String caption = in.getString(3);
            FieldDescriptor field = table.getFieldDescriptor(fieldId);
            if (field == null) {
                String msg = "Не найдено поле "
                    + caption
                    + " [" + fieldId + "]"
                    + " таблицы " + table.getCaption()
                    + " [" + (long) table.getNodeId() + "]"
                ;
                throw new ApplyException(msg);
            }
            if (field.isAbstract()) {
                String msg = "Не найдено физическое поле "
                    + caption
                    + " [" + fieldId + "]"
                    + " таблицы " + table.getCaption()
                    + " [" + (long) table.getNodeId() + "]"
                ;
                throw new ApplyException(msg);
            }
        }
    }

    // Tag 29 carries a table id followed by its field list as raw bytes under tag 202.
    @SuppressWarnings("DefaultLocale")
    private void processCheckTableStruct(TaggedReader in) throws IOException, InformException, SQLException {
        switch (in.getCurrentTag()) {
        case 29: // таблица и описание её полей (тег 202)
            checkTableStruct(in.getDouble(), in.getRaw(202));
            break;
        default:
            processInit(in);
            break;
        }
    }

    // Tags 1 to 13 fill nodeRecord, tag 14 sends a child list, tag 15 flushes the node, tags 16 to
    // 18 switch stage, tag 23 carries credentials and tag 30 marks that data follows. Unknown tags
    // are ignored. Unlike INIT, tags 16 and 17 here skip checkInitState.
    @SuppressWarnings({"AssignmentToMethodParameter", "DefaultLocale", "MagicConstant"})
    private void processMetadata(TaggedReader in) throws IOException, InformException, SQLException {
        switch (in.getCurrentTag()) {
        case 1: // начало узла
            processingNodeId = in.getDouble();
            dataReplicationFollow = false;
            // Each node starts as a fresh MODIFIED record, so fields from the previous node never
            // carry over (nodeContent excepted).
            nodeRecord = new NodeRecord(NodeStatus.MODIFIED);
            nodeRecord.setId(processingNodeId);
            break;
        case 2:
            nodeRecord.setParentId(in.getDouble());
            break;
        case 3:
            nodeRecord.setType(in.getInt());
            break;
        case 4:
            nodeRecord.setName(in.getAnsi());
            break;
        case 5:
            nodeRecord.setIdentName(in.getAnsi());
            break;
        case 6:
            nodeRecord.setDescription(in.getAnsi());
            break;
        case 7:
            nodeRecord.setOwnerId(in.getDouble());
            break;
        case 8:
            nodeRecord.setOrderNo(in.getInt());
            break;
        case 9:
            // The stream carries DateTime values, which are converted before they are stored.
            nodeRecord.setCreationTime(DateTime.toUnixTime(in.getDouble()));
            break;
        case 10:
            nodeRecord.setModificationContentTime(DateTime.toUnixTime(in.getDouble()));
            break;
        case 11:
            nodeRecord.setModificationUserId(in.getDouble());
            break;
        case 12:
            nodeRecord.setRawAttributes(in.getRaw());
            break;
        case 13:
            nodeContent = in.getRaw();
            break;
        case 14: // список дочерних узлов
            // Existing children absent from the list are queued for deletion; with children {10,
            // 11, 12} and list {10, 12}, child 11 is queued. The deletion waits until commit() and
            // is dropped if 11 is processed later in the replica.
            double[] syncChildren = LittleEndian.toDoubleArray(in.getRaw());
            double[] children = MetadataNodeReader.getNodeChildrenIds(
                ssContext, metabaseConnection, nodeRecord.getId()
            );
            for (double child : children) {
                boolean missing = true;
                for (double sync : syncChildren) {
                    if (child == sync) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    nodesToDelete.add(child);
                }
            }
            syncChildrenNodes.add(nodeRecord.getId());
            break;
        case 15: // конец узла
            // In table metadata a table that was already processed is skipped without a flush and
            // without counting a change.
            if (stage == Stage.TABLE_METADATA) {
                if (processedNodes.contains(nodeRecord.getId())) {
                    nodeRecord = null;
                    break;
                }
                try {
                    flushTableNode();
                    if (progressInfo != null) {
                        try {
                            progressInfo.updateProgress("Метаданные таблицы " + nodeRecord.getName());
                        } catch (Exception ex) {
                            Core.logger.error(null, ex);
                        }
                    }
                } catch (Throwable ex) {
                    throw ApplyException.remake(
                        "Применение метаданных таблицы [таблица: " + NumberConverter.doubleToString(processingNodeId) + "]",
                        nodeMessage,
                        ex
                    );
                }
            } else {
                try {
                    // 12 - узел таблицы
                    if (nodeRecord.getType() != NodeType.TABLE && processedNodes.contains(nodeRecord.getId())) {
                        nodeRecord = null;
                        break;
                    }
                    flushMetadataNode();
                    if (progressInfo != null) {
                        try {
                            progressInfo.updateProgress("Узел " + nodeRecord.getName());
                        } catch (Exception ex) {
                            Core.logger.error(null, ex);
                        }
                    }
                } catch (InformException ex) {
                    throw ApplyException.remake(
                        "Применение метаданных узла [узел: " + NumberConverter.doubleToString(processingNodeId) + "]",
                        nodeMessage,
                        ex
                    );
                }
            }
            // Marks the node processed and counts a change even when the flush returned early
            // without writing.
            processedNodes.add(nodeRecord.getId());
            nodeRecord = null;
            ++mtdChangeCount;
            break;
        case 16:
            stage = Stage.TABLE_METADATA;
            metadataTime = dataTime = endTime = System.currentTimeMillis();
            break;
        case 17:
            stage = Stage.METADATA;
            metadataTime = dataTime = endTime = System.currentTimeMillis();
            break;
        case 18:
            // Commits the metadata first, so the node cache and table structures are settled
            // before rows arrive.
            commit();
            stage = Stage.TABLE_DATA;
            dataTime = endTime = System.currentTimeMillis();
            tableData = new TableDataIO(ssContext, ssHost);
            break;
        case 23: // данные аутентификации пользователя
            // The node is marked processed before the credentials are applied, so a failure still
            // keeps it out of child deletion.
            processedNodes.add(nodeRecord.getId());
            try {
                flushAuthentication(in.getStreamReader());
            } catch (Throwable ex) {
                throw ApplyException.remake(
                    "Применение аутентификации пользователя [ узел: " + NumberConverter.doubleToString(processingNodeId) + "]",
                    nodeMessage,
                    ex
                );
            }
            ++mtdChangeCount;
            break;
        case 30:
            dataReplicationFollow = true;
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    private void processTableData(TaggedReader in) throws IOException, InformException, InterruptedException {
        switch (in.getCurrentTag()) {
        case 91: // начало данных таблицы
            double tableId = in.getDouble();
            processingNodeId = tableId;
            Core.logger.info("[ {} ] {} import data", NumberConverter.doubleToString(tableId), MtdEngine.tryGetNodeName(tableId));
            if (progressInfo != null) {
                String tableName = MtdEngine.tryGetNodeName(tableId);
                if (tableName == null) {
                    tableName = "";
                }
                try {
                    progressInfo.updateProgress("Данные таблицы " + tableName);
                } catch (Exception ex) {
                    Core.logger.error(null, ex);
                }
            }
            checkSecurityChanging(tableId);
            ProcessedTable table = getProcessedTable(tableId);
            // Full replacement applies only to tables whose content was not replicated in this
            // run. With replaceData on and an existing table updated in metadata,
            // contentReplicated is true, so replaceData becomes false and insertData stays true;
            // that table was truncated in flushTableNode if data followed.
            uploadParams.replaceData = replaceData && !table.contentReplicated;
            uploadParams.insertData = replaceData;
            uploadParams.deferredCheckConstraints = deferredCheckConstraints;

            if (upload == null) {
                // Waits for a pending cache reload so that beginUpload sees a table that was just
                // moved.
                waitMtdCache();
                try {
                    upload = tableData.beginUpload(tableId, table.content, uploadParams, IntegerSet.EMPTY);
                    upload.detailing = nodeMessage;
                } catch (Throwable ex) {
                    throw ApplyException.remake(getApplyTableDataError(tableId), nodeMessage, ex);
                }
            } else {
                try {
                    // The current table is ended on the shared engine before the upload is rebound
                    // to the new table.
                    upload.applyEngine.endUploadTableData();
                } catch (Throwable ex) {
                    throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
                }

                upload.tableId = tableId;

                upload.params = uploadParams;
                upload.applyEngine.setReplaceData(uploadParams.replaceData);
                upload.applyEngine.setInsertData(uploadParams.insertData);

                try {
                    upload.tableInfo = new TableDescriptor(tableId, table.content, true);

                    // The field filter goes back to all fields for every table; a later tag 93 can
                    // narrow it.
                    upload.fields = IntegerSet.EMPTY;
                    upload.applyEngine.beginUploadTableData(upload.tableInfo);
                } catch (Throwable ex) {
                    throw ApplyException.remake(getApplyTableDataError(tableId), nodeMessage, ex);
                }
            }
            break;

        case 92: // конец данных таблицы
            if (upload == null) {
                throwInvalidReplicationStream(nodeMessage);
            }
            try {
                upload.applyEngine.endUploadTableData();
            } catch (Throwable ex) {
                throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
            }
            break;

        case 93: // список полей данных таблицы
            if (upload == null) {
                throwInvalidReplicationStream(nodeMessage);
            }
            // Field ids arrive as little-endian doubles and are cast to int for the filter.
            double[] fields = LittleEndian.toDoubleArray(in.getRaw());
            IntegerSet filter = new IntegerSet();
            for (double field : fields) {
                filter.add((int)field);
            }
            upload.fields = filter;
            break;

        default:
            if (upload == null) {
                throwInvalidReplicationStream(nodeMessage);
            }
            try {
                tableData.processUploadTag(upload, in);
            } catch (Throwable ex) {
                throw ApplyException.remake(getApplyTableDataError(upload.tableId), nodeMessage, ex);
            }
        }
    }

    // Caches tables not seen in the metadata by loading their node; contentReplicated false means
    // data replacement still applies to them.
    private ProcessedTable getProcessedTable(double tableId) throws InformException {
        ProcessedTable table = processedTables.get(tableId);
        if (table == null) {
            BasicNode node = MtdEngine.getValidTranslatedNode(tableId);
            table = new ProcessedTable(tableId, node.getParentId());
            table.content = node.getContent();
            table.contentReplicated = false;
            processedTables.add(table);
        }
        return table;
    }

    // Runs the structure update on a separate connection to the table's own database and commits
    // it there, apart from the metabase transaction. It returns null for tables that cannot be
    // restructured; otherwise it returns the set that restructTableIndices needs.
    private IntegerSet restructTable(TableDescriptor nd, TableDescriptor od) throws IOException, SQLException {
        if (Restructure.isRestructurable(nd)) {
            DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructTable");
            try {
                DbScheme scheme = connection.openScheme();
                Statement statement = connection.createStatement();
                try {
                    IntegerSet up = Restructure.updateStructure(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
                    connection.commit();
                    return up;
                } finally {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        }
        return null;
    }

    // Second phase, run after the metabase commit, using the set returned by restructTable.
    private void restructTableIndices(TableDescriptor nd, TableDescriptor od, IntegerSet up) throws IOException, SQLException {
        DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructTableIndices");
        try {
            DbScheme scheme = connection.openScheme();
            Statement statement = connection.createStatement();
            try {
                Restructure.restructureIndices(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, up, Restructure.Progress.NULL);
                connection.commit();
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    // Runs both phases on one connection and skips the indices when updateStructure returns null;
    // used when the node's metadata is unchanged.
    private void restructExistingTableNode() throws IOException, SQLException {
        TableDescriptor nd = new TableDescriptor(nodeRecord.getId(), nodeContent);
        if (Restructure.isRestructurable(nd)) {
            TableDescriptor od = TableDescriptor.get(nodeRecord.getId());
            DatabaseConnection connection = nd.getDatabaseDescriptor().connect(ssHost, "ReplicationApplyEngine::restructExistingTableNode");
            try {
                DbScheme scheme = connection.openScheme();
                Statement statement = connection.createStatement();
                try {
                    IntegerSet up = Restructure.updateStructure(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, Restructure.Progress.NULL);
                    if (up != null) {
                        Restructure.restructureIndices(ssContext, scheme, statement, nd, od, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, up, Restructure.Progress.NULL);
                    }
                    connection.commit();
                } finally {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        }
    }

    @SuppressWarnings("MagicConstant")
    private void flushTableNode() throws SQLException, InformException {
        Core.logger.info("метаданные таблицы " + NumberConverter.doubleToString(nodeRecord.getId()));
        if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection)) {
            // needUpdateMtdCache makes the first data upload wait for the cache to reflect this
            // move.
            nodeRecord.setParentId(receiverId);
            needUpdateMtdCache = true;
        }
        if (nodeChanges == null) {
            nodeChanges = new MetadataNodeReader.NodeChanges();
        } else {
            nodeChanges.clear();
        }
        Node oldNode = MtdEngine.getNode(nodeRecord.getId());
        try {
            if (oldNode != null) {
                oldNode.lockBarrier(0.0);
                // The shortcut is taken only while Ini.SkipRestructureIfUnchanged is off; with it
                // on, unchanged tables go through the full path below.
                if (!Ini.SkipRestructureIfUnchanged && oldNode.isSame(nodeRecord) && oldNode instanceof BasicNode) {
                    byte[] oldContent = ((BasicNode)oldNode).getContent(0.0);
                    if (Arrays.equals(oldContent, nodeContent)) {
                        // обновление структур таблиц и индексов
                        restructExistingTableNode();
                        if (replaceData && dataReplicationFollow) {
                            DataReplicationApplyEngine.truncateTableRecords(ssContext, metabaseConnection, (TableNode) MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId()), receiverId, replicaId, ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
                        }
                        return;
                    }
                }
            }

            boolean isNewNode = !MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getId(), metabaseConnection);
            if (isNewNode) {
                nodeChanges.setId(nodeRecord.getId());
                nodeChanges.setType(nodeRecord.getType());
                nodeChanges.setCreationTime(nodeRecord.getCreationTime());
            }
            nodeChanges.setParentId(nodeRecord.getParentId());
            nodeChanges.setName(nodeRecord.getName());
            nodeChanges.setIdentName(nodeRecord.getIdentName());
            nodeChanges.setDescription(nodeRecord.getDescription());
            nodeChanges.setOwnerId(nodeRecord.getOwnerId());
            nodeChanges.setOrderNo(nodeRecord.getOrderNo());
            nodeChanges.setModificationContentTime(nodeRecord.getModificationContentTime());
            nodeChanges.setModificationUserId(nodeRecord.getModificationUserId());
            nodeChanges.setRawAttributes(nodeRecord.getRawAttributes());
            nodeChanges.setContent(nodeContent);
            nodeChanges.setModificationAttributeTime(System.currentTimeMillis());
            nodeChanges.setReplId(replicaId);
            nodeChanges.setReplNodeId(receiverId);

            TableDescriptor nd = new TableDescriptor(nodeRecord.getId(), nodeContent);
            // A new table is compared with an empty descriptor, so its whole structure is created.
            TableDescriptor od = isNewNode
                ? new TableDescriptor(nodeRecord.getId(), Empty.byteArray)
                : TableDescriptor.get(nodeRecord.getId())
            ;
            IntegerSet restructed = null;
            // Restructures always while the skip flag is off; with it on, only new tables or
            // tables whose content differs from the cache.
            if (
                !Ini.SkipRestructureIfUnchanged
                    || isNewNode
                    || !Arrays.equals(nodeContent, MtdEngine.getNodeContent(nodeRecord.getId()))
            ) {
                restructed = restructTable(nd, od); // обновление структур таблиц и индексов
            }

            if (isNewNode) {
                MetadataNodeReader.createNodeTransact(
                    ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
                );
            } else {
                if (replaceData && dataReplicationFollow) {
                    DataReplicationApplyEngine.truncateTableRecords(ssContext, metabaseConnection, (TableNode) MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId()), receiverId, replicaId, ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
                }
                MetadataNodeReader.updateNodeTransact(
                    ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
                );
            }
            // This commit makes the table metadata durable before the indices are built, so a
            // later rollback cannot undo it.
            metabaseConnection.commit();

            if (restructed != null) {
                restructTableIndices(nd, od, restructed);
            }

            // Reloads the node so that later lookups and uploads see the new descriptor.
            MtdEngine.getValidNodeSync(ssContext, nodeRecord.getId());

            ProcessedTable table = new ProcessedTable(nodeRecord.getId(), nodeRecord.getParentId());
            table.content = nodeContent;
            // Only an existing table counts as replicated content; a new table keeps data
            // replacement enabled.
            table.contentReplicated = !isNewNode;
            processedTables.add(table);
        } catch (SQLException ex) {
            try {
                rollback(ex);
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            throw ex;
        } catch (Throwable ex) {
            try {
                rollback(ex);
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            throw InformException.wrap(ex);
        }
    }

    @SuppressWarnings("MagicConstant")
    private void flushMetadataNode() throws InformException {
        Core.logger.info("метаданные узла " + NumberConverter.doubleToString(nodeRecord.getId()));
        if (nodeChanges == null) {
            nodeChanges = new MetadataNodeReader.NodeChanges();
        } else {
            nodeChanges.clear();
        }
        try {
            // 12 - узел таблицы: переносится только родитель
            if (nodeRecord.getType() == NodeType.TABLE) {
                double tableParentID = -1;
                ProcessedTable table = processedTables.get(nodeRecord.getId());
                if (table == null) {
                    // A table with no cached entry and not yet processed is skipped quietly if it
                    // sent a tag-14 list itself; otherwise the stream is rejected as invalid.
                    if (!processedNodes.contains(nodeRecord.getId())) {
                        if (syncChildrenNodes.contains(nodeRecord.getId())) {
                            return;
                        }
                        throwInvalidReplicationStream(nodeMessage);
                    }
                    tableParentID = MtdEngine.getValidTranslatedNode(nodeRecord.getId()).getParentId();
                } else {
                    tableParentID = table.parentId;
                }
                if (tableParentID == nodeRecord.getParentId()) {
                    return;
                }
                if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection)) {
                    return;
                }
                nodeChanges.setParentId(nodeRecord.getParentId());
                nodeChanges.setReplId(replicaId);
                MetadataNodeReader.updateNodeTransact(
                    ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
                );
                return;
            } else {
                if (!MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getParentId(), metabaseConnection)) {
                    MtdEngine.throwDetailError("Вышестоящий узел не найден", nodeRecord.getParentId());
                }
            }
            Node oldNode = MtdEngine.getNode(nodeRecord.getId());
            boolean isNewNode = !MetadataNodeReader.isNodeExists(ssContext, nodeRecord.getId(), metabaseConnection);
            if (isNewNode) {
                nodeChanges.setId(nodeRecord.getId());
                nodeChanges.setType(nodeRecord.getType());
                nodeChanges.setCreationTime(nodeRecord.getCreationTime());
            } else if (oldNode != null) {
                // An unchanged node is skipped before lockBarrier, so no barrier is taken for it.
                if (oldNode.isSame(nodeRecord) && oldNode instanceof BasicNode) {
                    byte[] oldContent = ((BasicNode)oldNode).getContent(0.0);
                    if (Arrays.equals(oldContent, nodeContent)) {
                        return;
                    }
                }
                oldNode.lockBarrier(0.0);
            }

            nodeChanges.setParentId(nodeRecord.getParentId());
            nodeChanges.setName(nodeRecord.getName());
            nodeChanges.setIdentName(nodeRecord.getIdentName());
            nodeChanges.setDescription(nodeRecord.getDescription());
            nodeChanges.setOwnerId(nodeRecord.getOwnerId());
            nodeChanges.setOrderNo(nodeRecord.getOrderNo());
            nodeChanges.setModificationContentTime(nodeRecord.getModificationContentTime());
            nodeChanges.setModificationUserId(nodeRecord.getModificationUserId());
            nodeChanges.setRawAttributes(nodeRecord.getRawAttributes());
            nodeChanges.setContent(nodeContent);
            nodeChanges.setModificationAttributeTime(System.currentTimeMillis());
            nodeChanges.setReplId(replicaId);
            nodeChanges.setReplNodeId(receiverId);

            // узлы пользователей и групп влияют на безопасность
            switch (nodeRecord.getType()) {
            case 3:
            case 4:
            case 57:
                securityChanged = true;
                break;
            }
            if (isNewNode) {
                MetadataNodeReader.createNodeTransact(
                    ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
                );
            } else {
                MetadataNodeReader.updateNodeTransact(
                    ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
                );
            }
        } catch (Throwable ex) {
            try {
                rollback(ex);
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            throw InformException.wrap(ex);
        }
    }

    // Acts only on USER accounts, and needs a 16-byte hash under tag 101 and an 8-byte salt under
    // tag 102; otherwise it does nothing. It copies the stored attributes, replacing tags 101 and
    // 102 in place, and writes only if at least one of them differs. An account with no stored 101
    // or 102 tag does not get one added.
    private void flushAuthentication(TaggedReader in) throws IOException, InformException {
        AccountNode accountNode = MtdEngine.getValidAccountNode(nodeRecord.getId());
        if (accountNode.getType() != NodeType.USER) {
            return;
        }
        byte[] hash = null;
        byte[] salt = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
            case 101: // хеш пароля
                hash = in.getRaw();
                break;
            case 102: // соль пароля
                salt = in.getRaw();
                break;
            }
        }
        if (hash == null || hash.length != 16 || salt == null || salt.length != 8) {
            return;
        }
        TaggedReader oldAttr = new TaggedReader(accountNode.getRawAttributes());
        ByteArrayOutputStream newRawAttr = new ByteArrayOutputStream();
        TaggedWriter newAttr = new TaggedWriter(newRawAttr);
        while (oldAttr.next()) {
            switch (oldAttr.getCurrentTag()) {
            case 101:
                // A second tag 101 after one that matched ends the method without writing; tag 102
                // is handled the same way.
                if (hash == null) {
                    return;
                }
                newAttr.putRaw(101, hash);
                byte[] bin = oldAttr.getRaw();
                if (Arrays.equals(bin, hash)) {
                    hash = null;
                }
                break;
            case 102:
                if (salt == null) {
                    return;
                }
                newAttr.putRaw(102, salt);
                bin = oldAttr.getRaw();
                if (Arrays.equals(bin, salt)) {
                    salt = null;
                }
                break;
            default:
                oldAttr.transferTag(newAttr);
                break;
            }
        }
        // For example, a stored hash equal to the incoming one with a different salt leaves salt
        // non-null, so the new attributes are written.
        if (hash == null && salt == null) {
            return;
        }
        // Flushes buffered tags before toByteArray reads the stream.
        newAttr.flush();

        if (nodeChanges == null) {
            nodeChanges = new MetadataNodeReader.NodeChanges();
        } else {
            nodeChanges.clear();
        }
        nodeChanges.setRawAttributes(newRawAttr.toByteArray());
        nodeChanges.setModificationAttributeTime(System.currentTimeMillis());
        try {
            MetadataNodeReader.updateNodeTransact(
                ssContext, nodeChanges, nodeRecord.getId(), ssHost.getUserID(), ssHost.getSessionID(), auditComment, nodeRecord.getType(), metabaseConnection
            );
        } catch (Throwable ex) {
            try {
                rollback(ex);
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            throw InformException.wrap(ex);
        }
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    private void checkSecurityChanging(double tableNodeId) throws IOException {
        if (securityChanged) {
            return;
        }
        if (usersTable == null) {
            usersTable = new UsersTable();
        }
        if (!usersTable.enabled() || usersTable.getTableID() != tableNodeId) {
            return;
        }
        securityChanged = true;
    }

    // Entry keyed by table id; flushMetadataNode compares parentId to detect a move, and
    // contentReplicated turns off data replacement in processTableData.
    private static class ProcessedTable implements DoubleHash.Entry {
        final double id;
        final double parentId;
        byte[] content = null;
        boolean contentReplicated = false;

        ProcessedTable(double id, double parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        @Override
        public double key() {
            return id;
        }
    }
}
