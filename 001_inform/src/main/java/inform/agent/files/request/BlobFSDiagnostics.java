/*
 * Reconciles the blob references in table records with the files in the blob store, either as a
 * check or as a cleanup, depending on the constructor flag. execute first checks the admin role,
 * then reads the optional tags and collects the target tables through tables(). For each table it
 * groups the blob fields by mounted storage, opens one connection and calls BFS.cleanup once per
 * storage. Each table advances the progress bar. A table's error is written to the request log
 * unless analyzeThrowable says to rethrow it.
 */
package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.files.BFS;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Сверка ссылок таблиц с блоб-хранилищем (BFS.cleanup): проверка (код 523) или очистка (код 524).
 * <p>
 * Таблица - узел запроса, если это таблица, иначе все таблицы с блоб-файлами вне корзины.
 * Содержимое: TAG_FS_NAME - место хранения (без него - все), TAG_CHECK_SUM - при проверке сверять
 * содержимое файлов хешированного хранилища с их именами, TAG_DELETE_WASTE и TAG_CLEAR_REFS - при
 * очистке удалять неиспользуемые файлы и очищать ссылки на отсутствующие. Отчёт идёт в журнал
 * состояния запроса; ошибка по таблице записывается туда же, и проверка идёт дальше.
 */
public class BlobFSDiagnostics extends Request {

    /**
     * Tag numbers of the request content; the reading loop ignores any other tag, and a repeated
     * tag keeps its last value.
     */
    public static final int TAG_FS_NAME = 1;
    public static final int TAG_CHECK_SUM = 2;
    public static final int TAG_DELETE_WASTE = 3;
    public static final int TAG_CLEAR_REFS = 4;

    /**
     * Decides whether read-only mode blocks the request, and is handed to BFS.cleanup unchanged.
     */
    private final boolean cleanup;

    public BlobFSDiagnostics(RequestHeader rq, boolean cleanup) {
        super(rq, RequestDuration.COMPLEX);
        this.cleanup = cleanup;
    }

    @Override
    public void execute() throws Throwable {
        // The role is checked before the content is read, so a non-admin gets an exception and
        // nothing is touched.
        if (security().role() != UserRole.ADMIN)
            throw new InformException("Проверка файлового хранилища доступна только администратору");
        // Only cleanup is refused in read-only mode, and it is answered with sendError rather than
        // an exception; a check still runs.
        if (cleanup && Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        // A null or void storage name means every mounted storage; each flag stays false unless
        // its tag is present.
        String fsName = null;
        boolean checkSum = false;
        boolean deleteWaste = false;
        boolean clearRefs = false;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case TAG_FS_NAME:
                    fsName = in.getString();
                    break;
                case TAG_CHECK_SUM:
                    checkSum = in.getBoolean();
                    break;
                case TAG_DELETE_WASTE:
                    deleteWaste = in.getBoolean();
                    break;
                case TAG_CLEAR_REFS:
                    clearRefs = in.getBoolean();
                    break;
            }
        }
        // An unknown named storage fails the whole request before any table is processed.
        if (!Strings.isVoid(fsName) && !Core.blobfs.hasMountPoint(fsName))
            throw new InformException("Не настроено место хранения блоб файлов " + fsName);
        List<TableDescriptor> tables = tables();
        putRequestStateCaption(cleanup ? "Очистка файлового хранилища" : "Проверка файлового хранилища");
        putRequestStateProgressMin(0);
        // The maximum counts every selected table, including those skipped later because no field
        // matches.
        putRequestStateProgressMax(tables.size());
        putRequestStateProgressVisible(true);
        int position = 0;
        for (TableDescriptor table : tables) {
            idle();
            putRequestStateProgressPosition(position++);
            // поля таблицы по местам хранения
            Map<String, ArrayList<FieldDescriptor>> storages = new LinkedHashMap<>();
            // Fields are skipped when they are abstract, have no storage or use an unmounted
            // storage. LinkedHashMap keeps first-seen order. For example, fields A(fs1), B(fs2),
            // C(fs1) with no name give {fs1:[A,C], fs2:[B]}, and the name "FS2" gives {fs2:[B]},
            // because the match ignores case.
            for (FieldDescriptor field : table.getFields()) {
                String blobFS = field.getBlobFS();
                if (field.isAbstract() || Strings.isVoid(blobFS) || !Core.blobfs.hasMountPoint(blobFS))
                    continue;
                if (Strings.isVoid(fsName) || fsName.equalsIgnoreCase(blobFS))
                    storages.computeIfAbsent(blobFS, name -> new ArrayList<>()).add(field);
            }
            // A table without a matching field gets no log line and opens no connection.
            if (storages.isEmpty())
                continue;
            String tableText = "Таблица \"" + table.getCaption() + "\" [" + NumberConverter.doubleToString(table.getNodeId()) + ']';
            putRequestStateText(tableText);
            putRequestStateLog(tableText);
            try {
                // All storages of a table share this one connection, and the finally block closes
                // it even when BFS.cleanup throws.
                DatabaseConnection connection = table.getDatabaseDescriptor().connect(this, "rq:BlobFSDiagnostics");
                try {
                    for (Map.Entry<String, ArrayList<FieldDescriptor>> storage : storages.entrySet())
                        BFS.cleanup(ssContext, connection, table, storage.getKey(), storage.getValue(),
                                cleanup, checkSum, deleteWaste, clearRefs, this);
                } finally {
                    connection.close();
                }
            } catch (Throwable ex) {
                // When analyzeThrowable returns true, the exception ends the whole request.
                // Otherwise the error is logged with the table text and written to the state log,
                // and the loop moves on to the next table.
                AnalyzeThrowable error = new AnalyzeThrowable();
                if (analyzeThrowable(ex, error))
                    throw ex;
                Core.logger.error(toLogString() + ": " + tableText, ex);
                putRequestStateLog("   Ошибка: " + error.message + (error.detailing.isEmpty() ? "" : " (" + error.detailing + ')'));
            }
        }
        // Inside the loop the position reaches only size-1, so this final call shows the bar as
        // complete.
        putRequestStateProgressPosition(position);
    }

    /**
     * Таблица узла запроса или все таблицы с блоб-файлами вне корзины.
     */
    private List<TableDescriptor> tables() throws Throwable {
        List<TableDescriptor> tables = new ArrayList<>();
        // When the request node is itself a table, only that table is returned, without the
        // blob-file or trash checks.
        TableDescriptor requested = TableDescriptor.getIfExists(getNodeID());
        if (requested != null) {
            tables.add(requested);
            return tables;
        }
        // The metabase connection is only read, so it is marked read-only; the finally blocks
        // close the rows before the connector.
        Connector.Metabase connector = new Connector.Metabase("rq:BlobFSDiagnostics");
        try {
            connector.markAsReadonly();
            ClosableResult rows = MetadataNodeReader.getResultSetForTypedNode(ssContext, new int[] {NodeType.TABLE},
                    connector.connection(), false);
            try {
                ResultSet rs = rows.getResultSet();
                int idIndex = rs.findColumn(MetadataNodeReader.fieldId);
                while (rs.next()) {
                    idle();
                    double id = rs.getDouble(idIndex);
                    TableDescriptor table = TableDescriptor.getIfExists(id);
                    Node node = MtdEngine.getNode(id);
                    // Ids that have no table descriptor or no metadata node are skipped, and so
                    // are nodes inside the trash at any depth.
                    if (table == null || node == null || node.isInTrashRecursive())
                        continue;
                    // Only real tables that have blob files can reach BFS.cleanup.
                    if (table.isRealTable() && table.isHasBlobFile())
                        tables.add(table);
                }
            } finally {
                rows.close();
            }
        } finally {
            connector.close();
        }
        return tables;
    }
}
