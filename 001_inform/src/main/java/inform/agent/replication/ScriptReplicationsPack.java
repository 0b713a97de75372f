/*
 * Gives scripts a "Replications" object for importing pex archives, listing the node ids inside a
 * pex, applying replicas from a zip file or from chunk rows in a database table, and revoking a
 * replica. Pex work checks that the zip holds .PexInfo and .TreeFolders, builds an
 * ImportNodesTree, then runs a PexImportProcess with beforeExecute before doExecute. Replica work
 * opens one ReplicationApplyEngine session, calls process for each inflated chunk in order, then
 * finalizeReplica. On any error it calls rollback, and the session is closed in every case. All
 * calls share the host and root script context captured by the constructor.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.exchange.ExchangeNode;
import inform.agent.exchange.ExchangeSettings;
import inform.agent.exchange.ImportNodesTree;
import inform.agent.exchange.PexImportProcess;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scriptable facade that script code sees under the class name returned by getClassName; every
 * operation goes through the host and context held here.
 */
public class ScriptReplicationsPack extends SmartScriptableObject {

    /**
     * Root context of a ScriptableHost, or null for any other host; it is passed as is to
     * ScriptReplica, PexImportProcess, ReplicationApplyEngine, query execution and revokeReplica.
     */
    public final SSContext ssContext;
    private final ServerSideHost ssHost;

    public ScriptReplicationsPack(Scriptable scope, ServerSideHost ssHost) {
        this.setParentScope(scope);
        this.ssHost = ssHost;

        SSContext ss = null;
        // Only a ScriptableHost can supply a root context, so every other host, and a null host,
        // leaves ssContext null.
        if (ssHost != null && ssHost instanceof ScriptableHost)
        {
            ss = ((ScriptableHost) ssHost).getRootContext();
        }

        this.ssContext = ss;
    }

    /**
     * Each call returns a new ScriptReplica bound to this pack, its host and its context; no
     * replica is cached or shared between calls.
     */
    @SmartScriptableObject.FunctionTag
    public ScriptReplica createReplica() {
        return new ScriptReplica(this, this.ssHost, this.ssContext);
    }

    /**
     * A zip counts as a pex only when both marker entries exist; neither entry is read here.
     */
    private boolean isValidPex(ZipFile zFile) {
        ZipEntry pexInfoEntry = zFile.getEntry(".PexInfo");
        ZipEntry treeFoldersEntry = zFile.getEntry(".TreeFolders");

        return pexInfoEntry != null && treeFoldersEntry != null;
    }

    /**
     * Imports one pex from a path on disk. pexFile is non-null only for a caller-supplied path:
     * then the path is recorded as the source name and the file length as the size. For a temp
     * copy of a binary object, an empty name and size 0 are passed instead. The ids and warnings
     * come from the import process; on any failure the exception propagates and no result is
     * built.
     */
    private LoadPexResult loadPexInternal(String pexPath, File pexFile, LoadPexParams params) throws Throwable {
        if (pexPath.isEmpty())
            throw new InformException("Нет файла для загрузки pex.");

        double exportID = 0;
        double auditRecordID = 0;
        String warnings = "";

        ZipFile zFile = null;

        try {
            // Entry names are decoded as CP866, so the .PexInfo and .TreeFolders lookups match
            // archives written with that code page.
            zFile = new ZipFile(pexPath, Charset.forName("CP866"));

            //контрольная проверка наличия в структуре файла pex папки .PexInfo
            if (!this.isValidPex(zFile))
                throw new InformException("Не удалось распознать содержимое pex.");

            ExchangeSettings settings = new ExchangeSettings();
            // Options can only switch these settings on; when a flag is false, the
            // ExchangeSettings defaults are kept.
            if (params.skipConflictNodes)
                settings.jsSkipConflictNodes = true;

            if (params.detailedAudit) {
                settings.dataAuditAction = ExchangeSettings.DataAuditType.datAudit;
                settings.detailedAudit = true;
            }

            ImportNodesTree importBuilder = new ImportNodesTree(settings);
            importBuilder.loadNodesFromPex(zFile, this.ssHost);

            // Settings are logged and checked after the node tree is loaded and before the import
            // process is built from them.
            settings.logAndCheckSettings();

            PexImportProcess process = new PexImportProcess(this.ssContext, this.ssHost, importBuilder, settings, 0);
            // The mark is passed to beforeExecute, which must run before doExecute on the same
            // open zip.
            process.beforeExecute(zFile, (pexFile != null) ? pexPath : "", params.mark);
            process.doExecute(zFile, (pexFile != null) ? pexFile.length() : 0);

            exportID = process.getExportID();
            auditRecordID = process.getAuditRecordId();
            warnings = process.getWarnings();

        } finally {
            // The zip is closed on success and on failure, so the temp or source file is not left
            // open.
            if (zFile != null)
                zFile.close();
        }

        return new LoadPexResult(exportID, auditRecordID, warnings);
    }

    /**
     * Accepts a BinaryObject, or a script string holding a path. Any other non-null source does
     * nothing and returns null. A string or ConsString option sets only the mark for binary input.
     * A script object option is parsed for path and binary input alike.
     */
    @SmartScriptableObject.FunctionTag
    public LoadPexResult loadPex(Object source, Object options) throws IOException, Throwable {
        LoadPexResult result = null;

        if (source == null)
            throw new InformException("Аргумент функции не может иметь null-вое значение.");

        LoadPexParams params = new LoadPexParams();

        if (source instanceof BinaryObject) {
            BinaryObject binObj = (BinaryObject) source;

            // The bytes are copied to a temp file because loadPexInternal opens the pex through
            // ZipFile by path; the file is deleted once the import returns.
            File file = File.createTempFile("pex", "temp");
            String path = file.getPath();
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(binObj.toByteArray());
            fos.flush();
            fos.close();

            // With binary input a plain string option is the mark; an options object replaces
            // params completely, including the mark.
            if (options instanceof String || options instanceof ConsString) {
                params.mark = options.toString();
            } else if (options instanceof ScriptableObject) {
                params = loadPexParseOptions((ScriptableObject) options);
            }

            result = this.loadPexInternal(path, null, params);
            file.delete();
        } else if (source instanceof String || source instanceof ConsString) {
            // A script path is resolved through the mounted file system first; an empty result is
            // rejected before any file is opened.
            String s = Core.mountfs.resolvePath(source.toString());
            if (s.isEmpty())
                throw new InformException("Пустой путь к файлу недопустим.");

            File file = new File(s);
            if (options instanceof ScriptableObject) {
                params = loadPexParseOptions((ScriptableObject) options);
            }

            // For path input the mark is always cleared, even when the options object set
            // auditNameFile.
            params.mark = null;

            result = this.loadPexInternal(s, file, params);
        }

        return result;
    }

    /**
     * Builds fresh parameters from a script object. A non-string auditNameFile is ignored. The two
     * flags are cast to Boolean, so a present value of any other type makes the cast throw instead
     * of being treated as false.
     */
    private LoadPexParams loadPexParseOptions(ScriptableObject options) {
        LoadPexParams params = new LoadPexParams();

        if (options.has("auditNameFile", null)) {
            Object param = options.get("auditNameFile", null);
            if (param instanceof String || param instanceof ConsString) {
                params.mark = param.toString();
            }
        }

        if (options.has("skipConflictNodes", null)) {
            Object param = options.get("skipConflictNodes", null);
            if ((Boolean) param) {
                params.skipConflictNodes = true;
            }
        }

        if (options.has("detailedAudit", null)) {
            Object param = options.get("detailedAudit", null);
            if ((Boolean) param) {
                params.detailedAudit = true;
            }
        }

        return params;
    }

    /**
     * Depth-first, parent before children: a node's id is added before its subtree. A node without
     * a record ends the walk for its whole subtree, so its children are not listed either.
     */
    private void collectPexNodes(ExchangeNode node, ArrayList<String> list) {
        if (node == null || node.nodeRecord() == null)
            return;

        // добавляем current узел в Набор узлов
        list.add(NumberConverter.doubleToString(node.nodeRecord().getId()));

        // итерация по Детям узла
        for (int i = 0; i < node.children().size(); i++)
            this.collectPexNodes(node.children().get(i), list);
    }

    /**
     * Loads only the node tree of a pex with default settings and collects ids from every root;
     * nothing is imported and no audit is written.
     */
    private void decomposePexIntoNodesInternal(String pexPath, ArrayList<String> list) throws Throwable {
        if (pexPath.isEmpty())
            throw new InformException("Нет файла для загрузки pex.");

        ZipFile zFile = null;

        try {
            zFile = new ZipFile(pexPath, Charset.forName("CP866"));

            //контрольная проверка наличия в структуре файла pex папки .PexInfo
            if (!this.isValidPex(zFile))
                throw new InformException("Не удалось распознать содержимое pex.");

            ExchangeSettings settings = new ExchangeSettings();

            ImportNodesTree importBuilder = new ImportNodesTree(settings);
            importBuilder.loadNodesFromPex(zFile, this.ssHost);

            for (int i = 0; i < importBuilder.rootNodes().size(); i++)
                this.collectPexNodes(importBuilder.rootNodes().get(i), list);

        } finally {
            if (zFile != null)
                zFile.close();
        }
    }

    /**
     * Returns script-visible Object[] of node id strings in tree order, for example ["10", "11",
     * "12"] for a root 10 with children 11 and 12. A source of any other type gives an empty
     * array.
     */
    @SmartScriptableObject.FunctionTag
    public Object decomposePexIntoNodes(Object source) throws IOException, Throwable {
        if (source == null)
            throw new InformException("Аргумент функции не может иметь null-вое значение.");

        ArrayList<String> list = new ArrayList<String>();

        if (source instanceof BinaryObject) {
            BinaryObject binObj = (BinaryObject) source;

            // Binary input goes through a temp file for the same reason as in loadPex, and is
            // deleted after the ids are collected.
            File file = File.createTempFile("pex", "temp");
            String path = file.getPath();

            FileOutputStream fos = new FileOutputStream(path);
            fos.write(binObj.toByteArray());

            fos.flush();
            fos.close();

            this.decomposePexIntoNodesInternal(path, list);
            file.delete();
        } else if (source instanceof String || source instanceof ConsString) {
            String s = Core.mountfs.resolvePath(source.toString());
            if (s.isEmpty())
                throw new InformException("Пустой путь к файлу недопустим.");

            this.decomposePexIntoNodesInternal(s, list);
        }

        return list.toArray();
    }

    /**
     * Applies a replica zip: an .info entry gives the receiver node id and the chunk count, and
     * entries replica.1 to replica.N each hold one deflate-compressed tagged stream. Refused
     * outright while the agent is read-only.
     */
    @SmartScriptableObject.FunctionTag
    public void loadReplicationFile(String fileName) throws IOException, TaggedReaderException, SQLException {

        if (Ini.ReadonlyMode)
            throw new InformException("Агент запущен в режиме только для чтения!");

        String filePath = Core.mountfs.resolvePath(fileName);

        // One message covers every way the archive can fail to look like a replica: no .info, an
        // unreadable header or a missing chunk entry.
        String msg = "Файл '" + fileName + "' не является файлом реплики";

        double receiverId = 0;
        int chunkCount = 0;
        long replicaSize = 0;
        String nodeMessage = null;

        File file = new File(filePath);
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry;
            entry = zip.getEntry(".info");
            if (entry == null)
                throw new InformException(msg);

            try {
                InputStream inputStream = zip.getInputStream(entry);
                TaggedReader in = new TaggedReader(inputStream);
                // Reads header tags until both the receiver id (tag 1) and the chunk count (tag 8)
                // are non-zero, or the stream ends; other tags are skipped. If the stream ends
                // first, the missing value stays 0, and a count of 0 means no chunk entry is read.
                do {
                    if (!in.next())
                        break;
                    switch (in.getCurrentTag()) {
                        case 1:
                            receiverId = in.getDouble();
                            break;
                        case 8:
                            chunkCount = in.getInt();
                            break;
                    }
                } while (receiverId == 0 || chunkCount == 0);
            } catch (Throwable ex) {
                // Any read error in the header, including a malformed tag, is rethrown with the
                // "not a replica" message.
                throw InformException.wrap(ex, msg);
            }

            Node receiver = MtdEngine.getNode(receiverId);
            // The receiver must exist and be an IMPORT node; throwDetailError reports the id
            // otherwise.
            if (receiver == null || receiver.getType() != NodeType.IMPORT) {
                MtdEngine.throwDetailError("Не найден узел приема репликации", receiverId);
            }

            // Label such as "[42] Name" used in the log lines and in the exception thrown on
            // failure.
            nodeMessage = '[' + NumberConverter.doubleToString(receiverId) + "] " + receiver.getName();

            long startTime = System.currentTimeMillis();

            Core.logger.info("--- Начало приема реплики {}", nodeMessage);
            // открываем сессию
            ReplicationApplyEngine applier =
                    new ReplicationApplyEngine(this.ssContext, receiverId, ssHost, null);
            try {
                // Chunks are applied strictly in number order, for example replica.1, replica.2
                // and replica.3 for a count of 3. A missing entry throws inside this try, so the
                // partly applied session is rolled back.
                for (int no = 1; no <= chunkCount; no++) {

                    String entryName = "replica." + no;
                    entry = zip.getEntry(entryName);
                    if (entry == null) {
                        throw new InformException(msg);
                    }
                    InputStream input = zip.getInputStream(entry);

                    InflaterInputStream compression = new InflaterInputStream(input);
                    applier.process(new TaggedReader(compression));
                }

                // Only after every chunk succeeds is the replica finalized, with the archive's
                // byte length and file name.
                applier.finalizeReplica(file.length(), file.getName());

                Core.logger.info("--- Завершение приема реплики {} replicaId: {}", nodeMessage, NumberConverter.doubleToString(applier.getReplicaId()));
                Core.logger.info("Время приема реплики {}", System.currentTimeMillis() - startTime);
                // The stage times are differences between the timestamps the applier records:
                // table metadata, then node metadata, then data.
                Core.logger.info("Время выполнения реплики метаданных таблиц {}", applier.metadataTime - applier.startTime);
                Core.logger.info("Время выполнения реплики метаданных узлов {}", applier.dataTime - applier.metadataTime);
                Core.logger.info("Время выполнения реплики данных {}", applier.endTime - applier.dataTime);
                Core.logger.info("Время выполнения реплики {}", applier.endTime - applier.startTime);
            } catch (Throwable ex) {
                // The failing node and stage reported by the applier are logged before the
                // rollback.
                Core.logger.info("--- Ошибка при приеме реплики {} replicaId: {}\r\n node: {} stage: {} {}",
                        nodeMessage,
                        NumberConverter.doubleToString(applier.getReplicaId()),
                        NumberConverter.doubleToString(applier.getProcessingNodeId()),
                        applier.getStage(),
                        ex);

                // A failure inside rollback is only logged, so the original exception is the one
                // rethrown below.
                try {
                    applier.rollback(ex);
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }

                throw ApplyException.remake(null, nodeMessage, ex);
            } finally {
                // закрываем сессию
                applier.close();
            }
        } finally {
            // The outer finally closes the zip even when the header check or the receiver lookup
            // throws before a session exists.
            zip.close();
        }
    }

    /**
     * Applies a replica stored as rows of a table set up in the receiver node's content. Returns
     * false without opening a session when the rows for replicaId are absent or inconsistent.
     * Returns true once every chunk is applied and the replica is finalized; an apply error is
     * thrown instead.
     */
    @SmartScriptableObject.FunctionTag
    public boolean loadReplicaFromTable(double replicaId, double receiverId) throws InformException, IOException, TaggedReaderException, SQLException {

        Node receiver = MtdEngine.getNode(receiverId);
        if (receiver == null || receiver.getType() != NodeType.IMPORT) {
            MtdEngine.throwDetailError("Не найден узел приема репликации", receiverId);
        }

        byte[] receiverContent = receiver.getRealNode().getContent();
        String nodeMessage = '[' + NumberConverter.doubleToString(receiverId) + "] " + receiver.getName();

        long startTime = System.currentTimeMillis();
        TaggedReader reader = new TaggedReader(receiverContent);
        double outputTableId = 0;
        int replicaIdFieldId = 0;
        int chunkNoFieldId = 0;
        int chunkCountFieldId = 0;
        int chunkContentFieldId = 0;
        int chunkFlagId = 0;
        // The receiver content is a tagged stream; only tag 31 is read, as a sub-stream with the
        // table id (tag 1) and the field ids for replica id, chunk number, chunk count, content
        // and flag (tags 2 to 6). If tag 31 appears more than once, later values overwrite earlier
        // ones.
        TABLE: while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 31:
                    TaggedReader in = reader.getSubStreamReader();

                    FIELDS:
                    while (in.next()) {
                        switch (in.getCurrentTag()) {
                            case 1:
                                outputTableId = in.getNodeID();
                                continue FIELDS;
                            case 2:
                                replicaIdFieldId = in.getFieldID();
                                continue FIELDS;
                            case 3:
                                chunkNoFieldId = in.getFieldID();
                                continue FIELDS;
                            case 4:
                                chunkCountFieldId = in.getFieldID();
                                continue FIELDS;
                            case 5:
                                chunkContentFieldId = in.getFieldID();
                                continue FIELDS;
                            case 6:
                                chunkFlagId = in.getFieldID();
                                continue FIELDS;
                        }
                    }
                    continue TABLE;
            }
        }

        // Each of the five fields is looked up with the message shown for when that field is not
        // configured, before any connection is opened.
        TableDescriptor table = TableDescriptor.get(outputTableId);

        FieldDescriptor fieldReplicaId = table.getValidFieldDescriptor(
                replicaIdFieldId, "Не настроено поле 'ID реплики'");

        FieldDescriptor fieldChunkContent = table.getValidFieldDescriptor(
                chunkContentFieldId, "Не настроено поле 'Часть реплики'");

        FieldDescriptor fieldChunkCount = table.getValidFieldDescriptor(
                chunkCountFieldId, "Не настроено поле 'Количество частей'");

        FieldDescriptor fieldChunkNo = table.getValidFieldDescriptor(
                chunkNoFieldId, "Не настроено поле 'Номер части'");

        FieldDescriptor fieldFlag = table.getValidFieldDescriptor(
                chunkFlagId, "Не настроено поле 'Флаг части'");

        DatabaseDescriptor database = table.getDatabaseDescriptor();
        DatabaseConnection connection = database.connect(this.ssHost, "ScriptReplicationsPack::loadReplicaFromTable");
        try {
            // Проверить последовательность частей репликаци в таблице
            {
                // First pass counts the rows for this replica, then checks that their chunk
                // numbers and declared counts agree with that total.
                int chunkCount = 0;
                {
                    SqlStringBuilder sql = new SqlStringBuilder();
                    sql.append("select count(*) from ").append(table).append(
                            " where ").append(fieldReplicaId).append("=?");

                    PreparedStatement statement = connection.prepareStatement(sql.toString());
                    try {
                        statement.setDouble(1, replicaId);

                        ResultSet resultSet = statement.executeQuery(this.ssContext);
                        try {
                            if (resultSet.next()) {
                                chunkCount = resultSet.getInt(1);
                            }
                        } finally {
                            resultSet.close();
                        }
                    } finally {
                        statement.close();
                    }
                }

                // No rows yet means nothing to apply; the caller gets false, and the connection is
                // closed by the outer finally.
                if (chunkCount == 0) {
                    return false;
                }

                {
                    SqlStringBuilder sql = new SqlStringBuilder();
                    sql.append("select T.").append(fieldChunkNo).append(",");
                    sql.append("T.").append(fieldChunkCount).append(" from ");

                    sql.append(table).append(" T");
                    sql.append(" where T.").append(fieldReplicaId).append("=?");
                    sql.append(" order by T.").append(fieldChunkNo);

                    PreparedStatement statement = connection.prepareStatement(sql.toString());
                    try {
                        statement.setDouble(1, replicaId);

                        ResultSet resultSet = statement.executeQuery(this.ssContext);
                        try {
                            // Rows sorted by chunk number must read 1, 2, ..., n, and each must
                            // declare a count equal to the row total. For example, 3 rows numbered
                            // 1, 2, 3 with count 3 pass. Rows numbered 1, 3 fail at the second
                            // row, and a duplicate 1, 1 also fails there. A null number or count
                            // also gives false.
                            int chunkNo = 0;
                            while (resultSet.next()) {
                                int no = resultSet.getInt(1);
                                if (resultSet.wasNull()) {
                                    return false;// ошибка в метаданных
                                }
                                chunkNo++;

                                if (no != chunkNo) {
                                    return false;// отсутствует очередная часть
                                }

                                no = resultSet.getInt(2);
                                if (resultSet.wasNull()) {
                                    return false;// ошибка в метаданных
                                }
                                if (chunkCount != no) {
                                    return false;// ошибка в метаданных о количестве частей
                                }
                            }

                            // Compares the rows actually read with the earlier count, since they
                            // come from two separate queries.
                            if (chunkNo != chunkCount) {
                                return false;// ошибка в метаданных
                            }
                        } finally {
                            resultSet.close();
                        }
                    } finally {
                        statement.close();
                    }
                }
            }

            // Sum of the stored blob sizes, compressed, reported to finalizeReplica instead of a
            // file length.
            long replicaSize = 0;

            Core.logger.info("--- Начало приема реплики {}", nodeMessage);
            // открываем сессию
            ReplicationApplyEngine applier =
                    new ReplicationApplyEngine(this.ssContext, receiverId, ssHost, null);
            try {
                {
                    SqlStringBuilder sql = new SqlStringBuilder();
                    // Third query reads flag and content in chunk-number order, the same order
                    // checked above.
                    sql.append("select T.").append(fieldFlag).append(", T.").append(fieldChunkContent).append(" from ");
                    sql.append(table).append(" T");
                    sql.append(" where ").append(fieldReplicaId).append("=?");
                    sql.append(" order by ").append(fieldChunkNo);

                    PreparedStatement statement = connection.prepareStatement(sql.toString());
                    try {
                        statement.setDouble(1, replicaId);

                        ResultSet resultSet = statement.executeQuery(this.ssContext);
                        try {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();

                            while (resultSet.next()) {
                                // Flag bit 1 marks the first row of a chunk and bit 2 its last
                                // row. A row with both bits (flag 3) is a whole chunk and is
                                // inflated straight from its blob stream. Other rows are collected
                                // in out until the end bit, for example flags 1, 0, 2 form one
                                // chunk from three rows.
                                int flag = resultSet.getInt(1);
                                if ((flag & 3) == 3) {
                                    // без перемещения в ByteArrayOutputStream

                                    BlobStream input = resultSet.getBlobStream(2);
                                    // The blob length is counted before inflating, so the size is
                                    // that of the stored compressed data.
                                    replicaSize += input.length();

                                    InflaterInputStream compression = new InflaterInputStream(input);
                                    applier.process(new TaggedReader(compression));

                                } else {

                                    // A start bit while bytes are still buffered means the
                                    // previous chunk never got its end bit.
                                    if ((flag & 1) != 0
                                            && out.size() != 0) {
                                        throw new ReplicationException(
                                                "Начало следующей части реплики без завершение предыдущей")
                                                .detail(nodeMessage);
                                    }

                                    // A null blob adds nothing to the size.
                                    byte[] bytes = resultSet.getBlobBytes(2);
                                    if (bytes != null)
                                        replicaSize += bytes.length;
                                    out.write(bytes);

                                    if ((flag & 2) != 0) {
                                        out.flush();

                                        // The buffered bytes from 0 to size form one compressed
                                        // chunk; it is fully handed to the applier before the next
                                        // row is written into the reset buffer.
                                        InputStream input = new ByteArrayInputStream(out.internalBuffer(), 0, out.size());
                                        out.reset();

                                        InflaterInputStream compression = new InflaterInputStream(input);
                                        applier.process(new TaggedReader(compression));
                                    }
                                }
                            }
                            // Bytes left after the last row mean the final chunk has no end bit.
                            if (out.size() != 0) {
                                throw new ReplicationException(
                                        "Отсутствует завершающая часть реплики")
                                        .detail(nodeMessage);
                            }
                        } finally {
                            resultSet.close();
                        }
                    } finally {
                        statement.close();
                    }
                }

                // No file name exists for table input, so null is passed with the summed blob
                // size.
                applier.finalizeReplica(replicaSize, null);

                Core.logger.info(
                        "--- Завершение приема реплики {} replicaId: {}",
                        nodeMessage,
                        NumberConverter.doubleToString(applier.getReplicaId()));
                Core.logger.info("Время приема реплики {}", System.currentTimeMillis()
                        - startTime);
                Core.logger.info(
                        "Время выполнения реплики метаданных таблиц {}",
                        applier.metadataTime - applier.startTime);
                Core.logger.info(
                        "Время выполнения реплики метаданных узлов {}",
                        applier.dataTime - applier.metadataTime);
                Core.logger.info("Время выполнения реплики данных {}", applier.endTime
                        - applier.dataTime);
                Core.logger.info("Время выполнения реплики {}", applier.endTime
                        - applier.startTime);
            } catch (Throwable ex) {

                // Same failure handling as the file variant: log the node and stage, roll back,
                // then rethrow with the node label.
                Core.logger
                        .info(
                                "--- Ошибка при приеме реплики {} replicaId: {}\r\n node: {} stage: {} {}",
                                nodeMessage,
                                NumberConverter.doubleToString(applier.getReplicaId()),
                                NumberConverter.doubleToString(applier
                                        .getProcessingNodeId()),
                                applier.getStage(), ex);
                try {
                    applier.rollback(ex);
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
                // When the agent is stopping or the host was cancelled, those reasons are appended
                // to the label on new lines, so the thrown error shows why the apply stopped.
                try {
                    String coreReason = Core.getAgentStopReason();
                    String thisReason = this.ssHost == null ? null : this.ssHost
                            .getCancelReason();
                    StringBuilder msg = null;
                    if (coreReason != null) {
                        msg = new StringBuilder();
                        msg.append(nodeMessage).append('\n').append(coreReason);
                    }
                    if (thisReason != null) {
                        if (msg == null) {
                            msg = new StringBuilder();
                            msg.append(nodeMessage);
                        }
                        msg.append('\n').append(thisReason);
                    }
                    if (msg != null)
                        nodeMessage = msg.toString();
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
                try {
                    String coreReason = Core.getAgentStopReason();
                    String thisReason = this.ssHost == null ? null : this.ssHost
                            .getCancelReason();
                    StringBuilder msg = null;
                    if (coreReason != null) {
                        msg = new StringBuilder();
                        msg.append(nodeMessage).append('\n').append(coreReason);
                    }
                    if (thisReason != null) {
                        if (msg == null) {
                            msg = new StringBuilder();
                            msg.append(nodeMessage);
                        }
                        msg.append('\n').append(thisReason);
                    }
                    if (msg != null)
                        nodeMessage = msg.toString();
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
                // The exception is rebuilt with the label, which may now carry the stop or cancel
                // reasons.
                throw ApplyException.remake(null, nodeMessage, ex);
            } finally {
                // закрываем сессию
                applier.close();
            }
        } finally {
            // Runs on every exit, including the early false returns during validation.
            connection.close();
        }

        return true;
    }

    /**
     * Revokes a replica on behalf of the host's node and session, so it needs a non-null host.
     */
    @SmartScriptableObject.FunctionTag
    public void revokePex(double replicaId) throws SQLException, IOException, InformException, InterruptedException {
        MetadataNodeReader.revokeReplica(this.ssContext, replicaId, this.ssHost.getNodeID(), this.ssHost.getSessionID());
    }

    /**
     * Name under which scripts see this object.
     */
    @Override
    public String getClassName() {
        return "Replications";
    }

    /**
     * Per-call load options; the defaults keep the plain behaviour: no mark, conflicts not
     * skipped, no detailed audit.
     */
    private class LoadPexParams {
        /**
         * Label passed to beforeExecute; set from a string option or from auditNameFile.
         */
        public String mark = null;
        public boolean skipConflictNodes = false;
        public boolean detailedAudit = false;

        public LoadPexParams() {
        }
    }

    /**
     * Script-visible result of loadPex; its values are fixed at construction and only read through
     * the property getters.
     */
    public class LoadPexResult extends SmartScriptableObject {
        private double _replicaID;
        private double _auditRecordID;
        private String _warnings;

        public LoadPexResult(double replicaID, double auditRecordID, String warnings) {
            this._replicaID = replicaID;
            this._auditRecordID = auditRecordID;
            this._warnings = warnings;
        }

        @Override
        public String getClassName() {
            return "LoadPexResult";
        }

        @Override
        public String toString() {
            // Gives the class name, not the stored ids or warnings.
            return this.getClassName();
        }

        @PropertyTag
        public double getReplicaID() {
            return this._replicaID;
        }

        /**
         * Exposes the audit record id from the import under the script property name LogRecordID.
         */
        @PropertyTag
        public double getLogRecordID() {
            return this._auditRecordID;
        }

        @PropertyTag
        public String getWarnings() {
            return this._warnings;
        }
    }
}
