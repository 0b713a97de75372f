/*
 * Stores binary field values as files under a mount point resolved by Core.blobfs, laid out as
 * table/field/bucket/record.blob or, for hashed fields, as table/field/sha1/x/yy/<hex>.blob so
 * that equal content shares one file. A BFS instance acts as a per-transaction journal: insert,
 * modify, upload and delete queue paths in rollbacks (newly created files) and commits (superseded
 * files). commit() or rollback() then deletes one list while sparing any path that also appears in
 * the other. Uploaded content waits in the temp folder under a name derived from its SHA-1 digest,
 * and upload checks that digest before moving or hard-linking the file into place. Static helpers
 * read, hash and copy files, age out temp files and reconcile table references with the files on
 * disk, while the nested Replica classes stage replicated chunks in temp files until fixate, close
 * or rollback.
 */
package inform.agent.files;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.Hashing;
import inform.agent.BinFileName;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Работа с файлом бинарных данных.
 */
public class BFS {

    /**
     * Number of numbered bucket folders for non-hashed storage; getBlobPath places a record in
     * folder Hashing.hash(recordId) % 809, so a hash of 1000 would give folder 191.
     */
    private static final int HASH_SIZE = 809;

    // время устаревания временных файлов
    /**
     * 1 сутки.
     */
    public static final long FILE_OBSOLETE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * 72 часа.
     */
    public static final long UPLOAD_OBSOLETE_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Расширение основного BLOB-файла.
     */
    public static final String BFS_EXT = ".blob";

    /**
     * Использовать жёсткие ссылки для дедупликации.
     */
    public static boolean useHardLink = true;

    /**
     * Largest number of ids that clearFileRefs puts in one IN list; each full batch is executed,
     * audited and committed on its own.
     */
    private static final int IN_COUNT_LIMIT = 1000;
    /**
     * Cap on listed items per category in the cleanup report; when a category has more, one '...'
     * line is logged in place of the rest.
     */
    private static final int DIAGNOSTIC_SEND_LIMIT = 100000;

    /**
     * Константы для upload-события.
     */
    public static final int TAG_FILE_SIZE = 1;
    /**
     * Numeric tags 1 through 11 are public constants for the upload event; no code in this class
     * reads them.
     */
    public static final int TAG_CHUNK_SIZE = 2;
    public static final int TAG_HASHSUM = 3;
    public static final int TAG_FIELD_ID = 4;
    public static final int TAG_CHUNKHASH = 5;
    public static final int TAG_CHUNK = 6;
    public static final int TAG_CHUNK_OFFSET = 7;
    public static final int TAG_RECORD_ID = 8;
    public static final int TAG_GETALLCHUNKS = 9;
    public static final int TAG_CHUNK_DATA = 10;
    public static final int TAG_PROGRESS = 11;

    /**
     * Throws an InformException naming the table and field when the field has no blob mount point,
     * or when Core.blobfs has no mount point of that name; ReplicationBlobFile.writeFile calls it
     * before it creates any temp file.
     */
    public static void checkBlobFSField(TableDescriptor table, FieldDescriptor field) {
        String mountPoint = field.getBlobFS();
        if(Strings.isVoid(mountPoint)) {
            String msg = "Не задано место хранения блоб файлов( таблица: " + table.getCaption() +
                                 " [" + NumberConverter.doubleToString(table.getNodeId()) + "], " +
                                 " поле: " + field.getCaption() +
                                 "[" + field.getId() + "]";
            throw new InformException(msg);
        }
        if(!Core.blobfs.hasMountPoint(mountPoint)) {
            String msg = "Не настроено место хранения блоб файлов " + mountPoint +
                                 "( таблица: " + table.getCaption() +
                                 " [" + NumberConverter.doubleToString(table.getNodeId()) + "], " +
                                 " поле: " + field.getCaption() +
                                 "[" + field.getId() + "]";
            throw new InformException(msg);
        }
    }

    /**
     * Создать блоб-файл и вернуть путь.
     * <p>
     * По умолчанию путь: table_id/field_id/hash/record_id.blob
     * */
    public String insert(double tableId, FieldDescriptor fieldDescriptor, double recordId, byte[] content) throws IOException {
        // The returned value is relative to the mount point; the rollback list stores it prefixed
        // with 'point:/' so that apply can resolve it through Core.blobfs later.
        String point = fieldDescriptor.getBlobFS();
        String blobPoint = createBlob(point, tableId, fieldDescriptor, recordId, content);
        if (!Strings.isVoid(blobPoint)) {
            String blobPath = point + ":/" + blobPoint;
            // Hashed paths are never queued for rollback, because the same content file may
            // already be referenced by other records.
            if(!isHashingPath(blobPoint))
                addRollback(blobPath);
        }
        return blobPoint;
    }

    /**
     * Создать блоб-файл и вернуть путь (если content null, то вернет null), старый файл удаляется при фиксации.
     * <p>
     * По умолчанию путь: table_id/field_id/hash/record_id.blob
     * */
    public String modify(String oldBlobPoint, double tableId, FieldDescriptor fieldDescriptor, double recordId, byte[] content) throws IOException {
        String point = fieldDescriptor.getBlobFS();
        // createBlob returns null for null content; then nothing is queued for rollback, but the
        // old file is still queued, so after commit the field has no file.
        String blobPoint = createBlob(point, tableId, fieldDescriptor, recordId, content);
        if (!Strings.isVoid(blobPoint) && !isHashingPath(blobPoint)) {
            addRollback(point + ":/" + blobPoint);
        }
        // The old file is removed only at commit; a rollback deletes the new file and keeps the
        // old one, so the record's previous reference stays valid.
        if (!Strings.isVoid(oldBlobPoint) && !isHashingPath(oldBlobPoint)) {
            addCommit(point + ":/" + oldBlobPoint);
        }
        return blobPoint;
    }

    /**
     * Изменить существующий блоб (удалить старый и создать новый с указанным содержанием).
     * */
    public String modify(SSContext ssContext, DatabaseConnection databaseConnection, double recordId,
                         TableDescriptor table, FieldDescriptor field, byte[] content) throws IOException, SQLException {
        // delete only queues the current file for removal at commit, so the file written by insert
        // can sit beside it until then; null or empty content leaves the field without a file and
        // returns null.
        delete(ssContext, databaseConnection, table, field, recordId);
        if (content == null || content.length == 0) {
            return null;
        } else {
            return insert(table.getNodeId(), field, recordId, content);
        }
    }

    /**
     * Checks the NFS mount only when the folder is missing, then creates the whole folder chain; a
     * failed mkdirs is only logged, so the failure shows up at the caller's next file operation.
     */
    private static void createFolders(File path, String mountPoint) {
        if(path.exists())
            return;
        Core.blobfs.checkNFSMounted(mountPoint);
        if(!path.mkdirs())
            Core.logger.error("Невозможно создать папку '"+path.getAbsolutePath()+'"');
    }

    /**
     * Изменить существующий блоб (удалить старый и создать новый из временного файла в файловом хранилище).
     * <p>
     * Временный файл ищется по контрольной сумме SHA-1, содержимое сверяется с переданной суммой.
     */
    public String upload(SSContext ssContext, ServerSideHost host, DatabaseConnection databaseConnection, boolean modify, double recordId,
                         TableDescriptor table, FieldDescriptor field, byte[] digest) throws IOException, SQLException {
        // The content must already be in the temp folder under the name derived from digest (see
        // setTempBlob, uploadTempBlob and moveFile); with modify set, the record's current file is
        // first queued for deletion at commit.
        if (modify) {
            delete(ssContext, databaseConnection, table, field, recordId);
        }
        if (host != null)
            host.idle();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        // tempPath is 'mount:/temp/<name>' and sourceFile is its resolved absolute path;
        // fixFilePath is that path with .blob appended, where a hard-link source copy is kept
        // after an earlier upload of the same temp file.
        String tempPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
        String sourceFile = Core.blobfs.resolvePath(tempPath);
        String fixFilePath = sourceFile + BFS_EXT;
        File uploadedFilePath = new File(sourceFile + BFS_EXT);
        // When no .blob copy exists yet, the raw temp file is opened read-write so it can be
        // renamed later; otherwise the existing .blob copy is opened read-only and is not renamed.
        boolean needFix = !uploadedFilePath.exists();
        String openMode;
        if (needFix) {
            openMode = "rw";
            uploadedFilePath = new File(sourceFile);
        } // Блоб файл переданный при редакции не имеет расширение .blob
        else {
            openMode = "r";
        }
        // The file stays open through hashing and naming; every exit path below closes it before
        // any rename.
        try (RandomAccessFile uploadedFile = new RandomAccessFile(uploadedFilePath, openMode)) {
            boolean checkHash = true;
            // For non-hashed fields with hard links on, a path already recorded in fixedFiles by
            // this instance was checked earlier, so the re-hash is skipped; hashed fields are
            // checked every time.
            if (!field.isHashedBlobFs() && useHardLink) {
                if (fixedFiles != null)
                    checkHash = !fixedFiles.containsKey(fixFilePath);
                // уже сверяли контрольную сумму для файла
            }
            if (checkHash) {
                md.reset();
                // Reads in 1 MiB chunks, calling host.idle between reads, and compares the final
                // SHA-1 with the caller's digest; a mismatch throws with the temp path as detail
                // before any file is moved.
                byte[] chunk = new byte[1024 * 1024];
                for (; ; ) {
                    if (host != null)
                        host.idle();
                    int size = uploadedFile.read(chunk);
                    if (size < 0) {
                        byte[] uploadedDigest = md.digest();
                        if (!Arrays.equals(digest, uploadedDigest))
                            throw new InformException("Контрольная сумма блоб-файла не совпадает с переданной").detail(tempPath);
                        break;
                    }
                    if (size == 0)
                        continue;
                    md.update(chunk, 0, size);
                }
            }
            // Hashed fields are named by the hex digest and others by the record id; the digest
            // text also selects the folder layout in getBlobPath.
            String digestText = field.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
            String name = getBlobFileName(recordId, digestText);
            String blobPoint = name;
            {
                StringBuilder blobPointBuilder = new StringBuilder();
                getBlobPath(blobPointBuilder, table.getNodeId(), field, recordId, digestText);
                String mountPoint = field.getBlobFS();
                File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
                createFolders(path, mountPoint);
                // Searches for a free name: the first pass tries the plain name and each taken
                // name moves on to name_0, name_1 and so on, so with name and name_0 present the
                // file becomes name_1.
                for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                    if (host != null)
                        host.idle();
                    File file = new File(path, blobPoint + BFS_EXT);
                    // A hashed target is moved in only if it is absent; otherwise the temp file
                    // stays where it is until cleanupTemp ages it out, and no rollback entry is
                    // added because the target may be shared.
                    if (field.isHashedBlobFs()) { // в хешированном хранилище файл с тем же содержимым переиспользуется
                        blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                        // The handle is released before the rename so the file is not held open
                        // while it moves.
                        uploadedFile.close();
                        if (!file.exists())
                            uploadedFilePath.renameTo(file);
                        return blobPointBuilder.toString();
                    }
                    if (file.exists()) {
                        blobPoint = name + '_' + i;
                        continue;
                    }
                    blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                    String result = blobPointBuilder.toString();
                    String bfs_path = field.getBlobFS() + ":/" + result;
                    // Queued so that a rollback deletes the new storage file.
                    addRollback(bfs_path);
                    // With hard links the storage file and the .blob copy in temp share data: the
                    // raw temp file is first renamed to fixFilePath, replacing any stale copy, and
                    // then linked, so a later upload of the same temp file by this instance finds
                    // it through fixedFiles and skips hashing.
                    if (useHardLink) { // поддержка hard link для дедупликации данных
                        if (fixedFiles == null)
                            fixedFiles = new HashMap<>();
                        // fixedFiles maps each path to itself and is read only through
                        // containsKey; it lives as long as this BFS instance, across commit and
                        // rollback.
                        fixedFiles.put(fixFilePath, fixFilePath);
                        File fixFile = new File(fixFilePath);
                        uploadedFile.close();
                        if (needFix) {
                            BFS.deleteFile(fixFile);
                            uploadedFilePath.renameTo(fixFile);
                        }
                        FileHardLink.createHardLink(file.getAbsolutePath(), fixFile.getAbsolutePath());
                    } else {
                        uploadedFile.close();
                        uploadedFilePath.renameTo(file);
                    }
                    uploadedFilePath.setReadOnly();
                    return result;
                }

            }/*not reached while records count less than Integer.MAX_VALUE*/
            return null;
        }/* try (RandomAccessFile uploadedFile = new RandomAccessFile(uploadedFilePath, openMode))*/
    }

    /**
     * Версия upload для репликатора, т.к. там другая логика работы (читаем данные прямо из потока).
     * */
    private String replicate(SSContext ssContext, ServerSideHost host, DatabaseConnection databaseConnection, boolean modify, double recordId,
                             TableDescriptor table, FieldDescriptor field, File uploadedPath,RandomAccessFile uploadedFile, String digestText) throws IOException, SQLException {
        // Uses the same placement rules as upload, but the content already sits in a replication
        // temp file named by ReplicationBlobFile, so there is no digest check and no hard link;
        // digestText is non-null only for hashed fields.
        if (modify) {
            delete(ssContext, databaseConnection, table, field, recordId);
        }
        if (host != null)
            host.idle();
        String name = getBlobFileName(recordId, digestText);
        String blobPoint = name;
        {
            StringBuilder blobPointBuilder = new StringBuilder();
            getBlobPath(blobPointBuilder, table.getNodeId(), field, recordId, digestText);
            String blobPointPath = blobPointBuilder.toString();

            String mountPoint = field.getBlobFS();
            File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointPath));
            createFolders(path, mountPoint);

            for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                if (host != null)
                    host.idle();
                File file = new File(path, blobPoint + BFS_EXT);
                // When the hashed target already exists, the temp file is left open and in place;
                // ReplicationBlobFile.fixate then closes and deletes it.
                if (field.isHashedBlobFs()) { // в хешированном хранилище файл с тем же содержимым переиспользуется
                    String result = blobPointPath + '/' + blobPoint + BFS_EXT;
                    if (!file.exists()) {
                        uploadedFile.close();
                        uploadedPath.renameTo(file);
                        uploadedPath.setReadOnly();
                    }
                    return result;
                }
                if (file.exists()) {
                    blobPoint = name + '_' + i;
                    continue;
                }
                String result = blobPointPath + '/' + blobPoint + BFS_EXT;
                String bfs_path = field.getBlobFS() + ":/" + result;
                // Queued for this BFS instance's rollback; ReplicationBlobFile.rollback also
                // deletes this path itself.
                addRollback(bfs_path);
                uploadedFile.close();
                uploadedPath.renameTo(file);
                uploadedPath.setReadOnly();
                return result; /*файлы с одинаковыми данными + дедупликация репликатор не поддерживает*/
            }

        }/*not reached while records count less than Integer.MAX_VALUE*/
        return null;
    }

    /**
     * Удалить все блоб-файлы записи таблицы.
     *
     * @param connection подключение к БД
     * @param recordId Идентификатор записи
     * @param table дескриптор таблицы
     */
    public void delete(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, double recordId) throws SQLException {
        // Builds 'select f1,f2 from table T where T.<id>=?' over every FILE field that has a blob
        // mount point, keeping the field order in fields so that result column i+1 maps back to
        // fields[i].
        if (!table.isHasBlobFile())
            return;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select");
        char comma = ' ';
        ArrayList<FieldDescriptor> fields = new ArrayList<>();
        for (FieldDescriptor field : table.getFields()) {
            if (field.getType() == DataType.FILE) {
                if(!Strings.isVoid(field.getBlobFS())) {
                    fields.add(field);
                    sql.append(comma).append(field);
                    comma = ',';
                }
            }
        }
        sql.append(" from ").appendFull(table).append(" T").
                append(" where T.").append(table.getRecordIdField()).append("=?");
        PreparedStatement statement = connection.prepareStatement("BFS.delete record blobs", sql.toString());
        try {
            statement.setDouble(1, recordId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                while (fetch.next()) {
                    int index = 1;
                    for (FieldDescriptor field : fields) {
                        String blobPoint = fetch.getString(index++);
                        // Empty values and hashed paths are skipped; every other path is queued
                        // for removal when the transaction commits, not deleted now.
                        if (!Strings.isVoid(blobPoint) && !fetch.wasNull()) // wasNull будет false, если значение в колонке не null
                            if(!isHashingPath(blobPoint))
                                addCommit(field.getBlobFS()+":/" + blobPoint);
                    }
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Returns the stored relative path of one field for one record, or null when the table has no
     * blob files, no row matches, or the value is null or empty; only the first row is read.
     */
    public static String selectBlobPath(SSContext ssContext, DatabaseConnection connection, TableDescriptor table,
                                        FieldDescriptor field, double recordId) throws SQLException {
        if (!table.isHasBlobFile())
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select").append(' ').append(field);
        sql.append(" from ").appendFull(table).append(" T").
                append(" where T.").append(table.getRecordIdField()).append("=?");
        PreparedStatement statement = connection.prepareStatement("BFS.delete record blobs", sql.toString());
        try {
            statement.setDouble(1, recordId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                while (fetch.next()) {
                    String blobPoint = fetch.getString(1);
                    if (Strings.isVoid(blobPoint) || fetch.wasNull())
                        return null;
                    return blobPoint;
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
        return null;
    }

    /**
     * Удалить блоб-файл записи таблицы.
     *
     * @param connection подключение к БД
     * @param recordId Идентификатор записи
     * @param table дескриптор таблицы
     */
    public void delete(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, FieldDescriptor field,
                       double recordId) throws SQLException {
        // Hashed paths are never queued, since other records may reference the same content file.
        String blobPoint = selectBlobPath(ssContext, connection, table, field, recordId);
        if(!Strings.isVoid(blobPoint))
            if(!isHashingPath(blobPoint))
                addCommit(field.getBlobFS()+":/" + blobPoint);
    }

    /**
     * Подтвердить транзакцию.
     * <p>
     * Удаляются файлы, которые использовались до изменения.
     */
    public void commit() {
        // Deletes the superseded files, sparing any path that was also created in this
        // transaction, then drops both lists so the instance can journal the next transaction.
        apply(commits, rollbacks);
        commits = null;
        rollbacks = null;
    }

    /**
     * Отменить транзакцию.
     * <p>
     * Удаляются созданные файлы.
     */
    public void rollback() {
        // Deletes the files created in this transaction, sparing any that were also queued as
        // superseded, and resets both lists; fixedFiles is left as it is.
        apply(rollbacks, commits);
        commits = null;
        rollbacks = null;
    }

    /**
     * Turns a stored relative path into an absolute file path through the field's mount point.
     */
    public static String getResolvedFilePath(FieldDescriptor fieldDescriptor, String blobPath){
        return Core.blobfs.resolvePath(fieldDescriptor.getBlobFS()+":/" + blobPath);
    }

    /**
     * Возвращает поток с данными файла для записи в БД.
     *
     * @param fieldDescriptor поле таблицы. Путь к файлу на сервере БД
     * @param blobPath путь к каталогу блоб-файла на сервере БД
     */
    public static InputStream getFileStream(FieldDescriptor fieldDescriptor, String blobPath)
            throws FileNotFoundException {
        // Returns null rather than throwing when the file is absent; the caller owns the returned
        // stream and must close it.
        String filePath = Core.blobfs.resolvePath(fieldDescriptor.getBlobFS()+":/" + blobPath);
        File file = new File(filePath);
        if (!file.exists())
            return null;
        return new FileInputStream(file);
    }

    /**
     * Возвращает массив байт с данными файла для записи в БД.
     *
     * @param fieldDescriptor поле таблицы. Путь к файлу на сервере БД
     * @param blobPath путь к каталогу блоб-файла на сервере БД
     */
    public static byte[] getFileBytes(FieldDescriptor fieldDescriptor, String blobPath) throws IOException {
        String filePath = Core.blobfs.resolvePath(fieldDescriptor.getBlobFS() + ":/" + blobPath);
        File file = new File(filePath);
        if (!file.exists())
            return null;
        // One read call is expected to fill the buffer; a shorter read throws an InformException
        // with both sizes and the path.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream inputStream = new FileInputStream(file)) {
            int ln = inputStream.read(bytes);
            if (ln != bytes.length)
                throw new InformException("Размер прочитанных данных не совпадает с файлом " +ln + " "+ bytes.length + " "+filePath);
            return bytes;
        }
    }

    /**
     * A missing file returns 0, the same as an empty one.
     */
    public static long getFileSize(FieldDescriptor fieldDescriptor, String blobPath) throws IOException {
        String filePath = Core.blobfs.resolvePath(fieldDescriptor.getBlobFS() + ":/" + blobPath);
        File file = new File(filePath);
        if (!file.exists())
            return 0;
        return file.length();
    }

    // применить транзакцию
    private void apply(ArrayList<String> list, ArrayList<String> skipList) {
        // Deletes each resolved path in list unless an equal string appears in skipList; the match
        // is exact text, so both lists must use the same 'mount:/relative' form that insert,
        // modify, upload and delete build. Delete failures are logged, not thrown.
        if (list == null)
            return;
        for (String bp : list) {
            boolean skip = false;
            if (skipList != null) {
                for (String s : skipList) {
                    if (s.equals(bp)) {
                        skip = true;
                        break;
                    }
                }
            }
            if (skip)
                continue;
            File file = new File(Core.blobfs.resolvePath(bp));
            BFS.deleteFileSilent(file, "BFS.apply", Ini.TraceBlobFS);
        }
    }

    // добавить путь к списку файлов, которые следует удалить при откате транзакции
    private void addRollback(String blobPoint) {
        // Empty paths are ignored, and the list is created on first use, so a transaction that
        // touches no blob files allocates nothing.
        if (Strings.isVoid(blobPoint))
            return;
        if (rollbacks == null)
            rollbacks = new ArrayList<>();
        rollbacks.add(blobPoint);
    }

    // добавить путь к списку файлов, которые следует удалить при фиксации транзакции
    private void addCommit(String blobPoint) {
        // Same rules as addRollback, but for the list that commit deletes.
        if (Strings.isVoid(blobPoint))
            return;
        if (commits == null)
            commits = new ArrayList<>();
        commits.add(blobPoint);
    }

    /**
     * Classifies a '/'-split relative path by which segment starts with a Java identifier start
     * character, such as a letter, '_' or '$'. 'temp/...' gives PATH_STD and any other word in the
     * first segment gives PATH_HASHING_ALL. For '12/5/sha1/a/1b/a1b2….blob' from getBlobPath, '12'
     * and '5' start with digits and 'sha1' with a letter, giving PATH_HASHING_FIELD, while
     * '12/5/191/17.blob' gives PATH_STD.
     */
    private static int whatAPath(String[] path) {
        if (path == null || path.length == 0)
            return 0;
        String s = path[0];
        if (Strings.isVoid(s))
            return 0;
        if (Character.isJavaIdentifierStart(s.charAt(0))) {
            if (s.equalsIgnoreCase("temp"))
                return PATH_STD;
            return PATH_HASHING_ALL;
        }
        // Paths with fewer than three segments, or with fewer than four when the second segment is
        // numeric, count as standard.
        if (path.length < 3)
            return PATH_STD;
        s = path[1];
        if (Character.isJavaIdentifierStart(s.charAt(0)))
            return PATH_HASHING_TABLE;
        if (path.length < 4)
            return PATH_STD;
        s = path[2];
        if (Character.isJavaIdentifierStart(s.charAt(0)))
            return PATH_HASHING_FIELD;
        return PATH_STD;
    }

    /**
     * Keeps shared content files out of the commit and rollback delete lists; because it splits on
     * '/', the path must use forward slashes.
     */
    private static boolean isHashingPath(String path) {
        if (Strings.isVoid(path))
            return false;
        return (whatAPath(path.split("/")) & PATH_IS_HASHING) != 0;/*path - не file.path (/, а не \\)*/
    }

    // сформировать путь к блоб-файлу
    private static void getBlobPath(StringBuilder path, double tableId, FieldDescriptor field, double recordId, String digestText) {
        // With a digest text longer than four characters the path is tableId/fieldId/sha1/first
        // char/next two chars, so 'a1b2c3…' gives '12/5/sha1/a/1b' for table 12 and field 5 of fs
        // type 1 (any other type uses 'unknown'). Otherwise it is tableId/fieldId/bucket. Neither
        // case appends a file name.
        if (digestText != null && digestText.length() > 4) {
            path.append(NumberConverter.doubleToString(tableId)).append('/').append(field.getId());
            int blobFsType = field.getBlobFSType();
            switch (blobFsType) {
                default:
                case 0:
                    path.append("/unknown/");
                    break;
                case 1:
                    path.append("/sha1/");
                    break;
            }
            path.append(digestText, 0, 1).append('/').append(digestText, 1, 3);
        } else {
            int hashIndex = Hashing.hash(recordId) % HASH_SIZE;
            path.append(NumberConverter.doubleToString(tableId)).append('/').append(field.getId()).append('/').append(hashIndex);
        }
    }

    // получить имя блоб файла
    private static String getBlobFileName(double recordId, String digestText) {
        if (digestText == null)
            return NumberConverter.doubleToString(recordId);
        return digestText;
    }

    /**
     * Bit flags returned by whatAPath; PATH_IS_HASHING joins the three hashed layouts so
     * isHashingPath can test them with one mask.
     */
    private static final int PATH_STD = 1;
    private static final int PATH_HASHING_ALL = 2;
    private static final int PATH_HASHING_TABLE = 4;
    private static final int PATH_HASHING_FIELD = 8;
    private static final int PATH_IS_HASHING = PATH_HASHING_ALL | PATH_HASHING_TABLE | PATH_HASHING_FIELD;

    /**
     * Creates the mount's temp folder if needed and returns the relative path 'temp/<name>', where
     * name is BinFileName.binToString of the digest; setTempBlob, uploadTempBlob, moveFile and
     * upload all derive the same name from the same digest, and that is how upload finds the
     * content.
     */
    public static String getFullTempPath(TableDescriptor table, FieldDescriptor field, byte[] digest) {
        String name = BinFileName.binToString(digest);
        StringBuilder path = new StringBuilder();
        path.append("temp");
        String mountPoint = field.getBlobFS();
        File file = new File(Core.blobfs.resolvePath(mountPoint+':' + '/' + path));
        createFolders(file, mountPoint);
        path.append('/').append(name);
        return path.toString();
    }

    /**
     * Запишем контент в темп-файл, вернем (sha-1) контрольную сумму.
     * */
    public static byte[] setTempBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field, byte[] content, int size)
            throws IOException {
        // Only the first size bytes of content are hashed and written; the returned digest is the
        // key the caller later passes to upload. Null content returns null and writes nothing.
        if (content == null)
            return null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        md.update(content, 0, size);
        byte[] digest = md.digest();

        if (host != null)
            host.idle();

        String blobPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
        String filePath = Core.blobfs.resolvePath(blobPath);

        try (RandomAccessFile stream = new RandomAccessFile(filePath, "rw")) {
            if (host != null)
                host.idle();
            // Setting the length first means a file left at this name ends up exactly size bytes
            // long.
            stream.setLength(size);
            if (host != null)
                host.idle();
            stream.write(content, 0, size);
            if (host != null)
                host.idle();
        }
        return digest;
    }

    /**
     * Откроем BLOB-файл и прочитаем его, вернем контрольную сумму.
     * */
    public static byte[] uploadBlobDigest(ServerSideHost host, RandomAccessFile content) throws IOException {
        // Rewinds to the start first, unlike getDigest, which hashes from the current position;
        // the file pointer is left at the end afterwards.
        if (content == null)
            return null;
        content.seek(0);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        byte[] chunk = new byte[1024 * 1024];
        for (; ; ) {
            if (host != null)
                host.idle();
            int size = content.read(chunk);
            if (size < 0)
                break;
            if (size == 0)
                continue;
            md.update(chunk, 0, size);
        }
        return md.digest();
    }

    /**
     * Скопируем контент в файл по контрольной сумме, вернем путь в хешированном хранилище (для upload).
     * */
    public static String uploadHashedBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field, byte[] digest, RandomAccessFile content)
            throws IOException {
        // Returns null for non-hashed fields. Record id 0 is passed because, with a digest text,
        // the path depends only on table, field and digest, and content is copied only when the
        // target is absent, so equal content is stored once.
        if (!field.isHashedBlobFs())
            return null;
        String blobPoint = Strings.bytes2hex(digest);
        {
            StringBuilder blobPointBuilder = new StringBuilder();
            getBlobPath(blobPointBuilder, table.getNodeId(), field, 0, blobPoint);
            String mountPoint = field.getBlobFS();
            File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
            File file = new File(path, blobPoint + BFS_EXT);
            if (!file.exists()) { // копируем содержимое BLOB-файла
                BFS.createFolders(path, mountPoint);
                content.seek(0);
                try (RandomAccessFile stream = new RandomAccessFile(file.getAbsolutePath(), "rw")) {
                    byte[] chunk = new byte[1024 * 1024];
                    // Presetting the length reserves the full size; the chunk loop then fills it
                    // from offset 0, where content was rewound.
                    stream.setLength(content.length());
                    for (; ; ) {
                        if (host != null)
                            host.idle();
                        int size = content.read(chunk);
                        if (size < 0)
                            break;
                        if (size == 0)
                            continue;
                        stream.write(chunk, 0, size);
                    }
                    if (host != null)
                        host.idle();
                }
            }
            blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
            return blobPointBuilder.toString();
        }

    }

    /**
     * Скопируем контент во временный файл по контрольной сумме.
     * */
    public static void uploadTempBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field, byte[] digest,
                                      RandomAccessFile content) throws IOException {
        // Always overwrites the temp file at the digest's name; the digest is taken as given and
        // not recomputed here, so a mismatch is caught only by upload's later check.
        content.seek(0);
        if (host != null)
            host.idle();
        String blobPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
        String filePath = Core.blobfs.resolvePath(blobPath);
        try (RandomAccessFile stream = new RandomAccessFile(filePath, "rw")) {
            byte[] chunk = new byte[1024 * 1024];
            stream.setLength(content.length());
            for (; ; ) {
                if (host != null)
                    host.idle();
                int size = content.read(chunk);
                if (size < 0)
                    break;
                if (size == 0)
                    continue;
                stream.write(chunk, 0, size);
            }
            if (host != null)
                host.idle();
        }
    }

    /**
     * Переместим файл во временный файл по контрольной сумме (move), вернем контрольную сумму.
     * */
    public static byte[] moveFile(ServerSideHost host, TableDescriptor table, FieldDescriptor field, String filePath) throws IOException {
        // The source is resolved through Core.mountfs and the target through Core.blobfs; the file
        // is hashed from its start and then renamed, not copied, into the temp folder, and a
        // failed rename throws and leaves the source in place.
        File file = Core.mountfs.resolve(new File(filePath));
        byte[] digest;
        try (RandomAccessFile content = new RandomAccessFile(file, "r")) {
            digest = BFS.getDigest(host, content);
        }
        if (host != null)
            host.idle();
        String blobPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
        File file2 = Core.blobfs.resolve(new File(blobPath));
        boolean renameTo = file.renameTo(file2);
        if (!renameTo)
            throw new InformException("Не удалось переименовать файл \"" + file.getPath() + "\" в \"" +
                    file2.getPath() + '"');
        return digest;
    }

    /**
     * Hashes from the current file position to the end in 1 MiB chunks, calling host.idle between
     * reads; a null file returns null.
     */
    public static byte[] getDigest(ServerSideHost host, RandomAccessFile content) throws IOException {
        if (content == null)
            return null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        byte[] chunk = new byte[1024 * 1024];
        for (; ; ) {
            if (host != null)
                host.idle();
            int size = content.read(chunk);
            if (size < 0)
                break;
            if (size == 0)
                continue;
            md.update(chunk, 0, size);
        }
        return md.digest();
    }

    // создать блоб-файл и вернуть путь
    private static String createBlob(String mountPoint, double tableId, FieldDescriptor field, double recordId, byte[] content) throws IOException {
        // Null content returns null, while zero-length content still produces an empty file.
        if (content == null)
            return null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        byte[] digest = md.digest(content);
        String digestText = field.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
        String name = getBlobFileName(recordId, digestText);
        String blobPoint = name;
        {
            StringBuilder blobPointBuilder = new StringBuilder();
            getBlobPath(blobPointBuilder, tableId, field, recordId, digestText);
            File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
            createFolders(path, mountPoint);
            // For non-hashed record 17 when 17.blob exists, pass 0 sees it and switches to 17_0,
            // and pass 1 writes 17_0.blob if that is free. Hashed fields write on the first pass
            // when the file is absent, and otherwise return the existing file's path without
            // writing.
            for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                File file = new File(path, blobPoint + BFS_EXT);
                if (!file.exists()) {
                    // пишем файл
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(content);
                        stream.flush();
                        blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                        return blobPointBuilder.toString();
                    }
                } else {
                    if (field.isHashedBlobFs()) { // в хешированном хранилище файл с тем же содержимым переиспользуется
                        blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                        return blobPointBuilder.toString();
                    }
                    blobPoint = name + '_' + i;
                }
            }

        } /*not reached while records count less than Integer.MAX_VALUE*/
        return null;
    }

    // список файлов, которые следует удалить при фиксации транзакции
    private ArrayList<String> commits = null;

    // список файлов, которые следует удалить при откате транзакции
    private ArrayList<String> rollbacks = null;

    // список файлов, используемых для hard link из-за дедупликации.
    private HashMap<String, String> fixedFiles = null;

    /**
     * Pairs an existing storage file with the number of table references that cleanup found for
     * it; a count of zero marks the file as waste.
     */
    public static class FileUse {
        final File file;
        int useCount = 0;
        public FileUse(File file) {
            this.file = file;
        }
    }

    /**
     * Collects files under one table/field folder, keyed by their path relative to the mount, such
     * as '12/5/191/17.blob'; this is the form stored in the table, so references can be matched by
     * map lookup.
     */
    private static void enumerateFiles(String blobPoint, String blobPath, HashMap<String, FileUse> files) {
        File blobfs = new File(Core.blobfs.resolvePath(blobPoint + ":/" + blobPath));
        if (!blobfs.exists() || !blobfs.isDirectory())
            return;
        enumerateFolderFiles(blobfs, blobPath, files);
    }

    /**
     * Recurses into subfolders, extending the key with '/' and the child name; entries that vanish
     * or are neither file nor folder are skipped, and an unreadable folder contributes nothing.
     */
    private static void enumerateFolderFiles(File folder, String folderName, HashMap<String, FileUse> files) {
        String[] children = folder.list();
        if (children == null)
            return;
        for (String childName : children) {
            File child = new File(folder, childName);
            if (!child.exists())
                continue;
            if (child.isDirectory()) {
                enumerateFolderFiles(child, folderName + '/' + childName, files);
            } else
                if (child.isFile()) {
                files.put(folderName + '/' + childName, new FileUse(child));
                 }
        }
    }

    /**
     * Удаление устаревшего неиспользуемого файла.
     * @return true файл был удален данной операцией
     * */
    public static boolean cleanupFile(File file, long obsoleteInterval) {
        // Age is measured from the last modification time; a file older than obsoleteInterval is
        // made writable and deleted, returning true only if both steps succeed, and a younger or
        // missing file returns false.
        if (!file.exists())
            return false;
        long lifeTime = System.currentTimeMillis() - file.lastModified();
        if (lifeTime > obsoleteInterval)
            return file.setWritable(true) && file.delete();
        return false;
    }

    public static void cleanupTemp(ServerSideHost host) {
        // Scans each mount's temp folder one level deep, without descending into subfolders.
        String[] mountPoints = Core.blobfs.getMountNames();
        for (String mountPoint: mountPoints) {
            if (host != null)
                host.idle();
            String blobfs = Core.blobfs.resolvePath(mountPoint + ":/temp");
            File tempFolder = new File(blobfs);
            if (!tempFolder.exists() || !tempFolder.isDirectory())
                continue;
            String[] files = tempFolder.list();
            if (files == null)
                continue;
            for (String name : files) {
                if (host != null)
                    host.idle();
                // Files with an extension other than .blob, compared ignoring case, are kept (for
                // example 'x.tmp'); extensionless digest files get the one-day age and .blob files
                // the three-day age.
                int extIndex = name.lastIndexOf('.');
                if (extIndex >= 0) {
                    String ext = name.substring(extIndex);
                    /*блоб-файлы все удаляем, о наличии в БД ссылок - не уточняем*/
                    if (!ext.equalsIgnoreCase(BFS_EXT))
                        continue;
                }
                File file = new File(tempFolder, name);
                if (!file.isFile())
                    continue;
                if (extIndex < 0) // файлы, принятые в upload, но не подтвержденные (сутки)
                    cleanupFile(file, FILE_OBSOLETE_INTERVAL);
                else // блоб-файлы с расширением ".blob" - (3 суток)
                    cleanupFile(file, UPLOAD_OBSOLETE_INTERVAL);
            }
        }
    }

    /**
     *  Сверка ссылок таблицы с блоб-хранилищем; при cleanup удаляются избыточные файлы и очищаются ссылки на отсутствующие.
     */
    public static void cleanup(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, String fsName, ArrayList<FieldDescriptor> fields,
                               boolean cleanup, boolean checkSum, boolean delWaste, boolean clearRefs, ServerSideHost host) throws Throwable {
        // Runs in three phases: read every reference, compare the references with the files on
        // disk, then optionally delete waste and clear references and report. checkSum is switched
        // off if any field is not hashed, since only hashed names contain the digest to compare
        // against.
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select");
        char comma = ' ';
        FieldDescriptor pk = table.getRecordIdField();
        sql.append(comma).append(pk);
        comma = ',';
        for (FieldDescriptor field : fields) {
            sql.append(comma).append(field);
            if(checkSum && !field.isHashedBlobFs())
                checkSum = false;
        }
        sql.append(" from ").appendFull(table);
        ArrayList<FileRec> requiredFiles = new ArrayList<>();
        PreparedStatement statement = connection.prepareStatement("BFS.cleanup", sql.toString());
        try {
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                while (fetch.next()) {
                    double recID = fetch.getDouble(1);
                    // One FileRec per non-empty reference; column 1 is the record id and column
                    // i+1 holds the path for fields[i-1].
                    for (int i = 1; i <= fields.size(); ++i) {
                        String blobPoint = fetch.getString(i + 1);
                        if (!fetch.wasNull() && !Strings.isVoid(blobPoint)) {
                            requiredFiles.add(new FileRec(blobPoint, recID, fields.get(i - 1).getId()));
                        }
                    }
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
        // перечень файлов, реально находящихся в хранилище
        String blobPath = NumberConverter.doubleToString(table.getNodeId());
        // Only the table/field folders of the given fields are listed, so files under other fields
        // or in the temp folder are never counted as waste.
        HashMap<String, FileUse> existingFiles = new HashMap<>();
        for (FieldDescriptor field : fields)
            enumerateFiles(fsName, blobPath + '/' + field.getId(), existingFiles);
        ArrayList<Integer> absent = new ArrayList<>(); // нужны, но отсутствуют - в блоб-хранилище
        ArrayList<Integer> out = new ArrayList<>();
        // A reference found in the map raises that file's use count; one not found is classed as
        // 'out' if it names an existing file, resolved against the working directory when
        // relative, and as 'absent' otherwise.
        for (int i = 0; i < requiredFiles.size(); ++i) {
            FileRec fileRec = requiredFiles.get(i);
            String fileName = fileRec.fileName;
            FileUse fileUse = existingFiles.get(fileName);
            if (fileUse != null) {
                ++fileUse.useCount;
                continue;
            }
            File file = new File(fileName); // файл, который размещен вне файлового хранилища
            if (file.exists() && file.isFile()) {
                out.add(i);
            } else {
                absent.add(i);
            }
        }
        // избыточные файлы: есть в хранилище, но не используются
        ArrayList<String> waste = new ArrayList<>();
        // Files with a use count of zero are waste; each of the others counts once toward the
        // useful totals, however many records share it.
        long usefulSize = 0;
        int usefulCount = 0;
        long wasteSize = 0;
        for (Map.Entry<String, FileUse> entry : existingFiles.entrySet()) {
            FileUse fileUse = entry.getValue();
            long fileSize = fileUse.file.length();
            if (fileUse.useCount > 0) {
                usefulSize += fileSize;
                ++usefulCount;
                continue;
            }
            waste.add(entry.getKey());
            wasteSize += fileSize;
        }
        ArrayList<Integer> checkSumErr = new ArrayList<>(); // файлы с неверной контрольной суммой
        // Checksums are checked only in report mode (cleanup false) and only for files that exist
        // in the store; a file passes when its SHA-1 hex occurs anywhere in its stored path, and a
        // file shared by several records is hashed once per reference.
        if(!cleanup && checkSum) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw InformException.wrap(e);
            }
            for (int i = 0; i < requiredFiles.size(); ++i) {
                FileRec fileRec = requiredFiles.get(i);
                String fileName = fileRec.fileName;
                FileUse fileUse = existingFiles.get(fileName);
                if (fileUse == null || fileUse.useCount == 0)
                    continue;
                try (RandomAccessFile file = new RandomAccessFile(fileUse.file, "r")) {
                    md.reset();
                    byte[] chunk = new byte[1024 * 1024];
                    for (; ; ) {
                        int size = file.read(chunk);
                        if (size < 0)
                            break;
                        if (size == 0)
                            continue;
                        md.update(chunk, 0, size);
                    }
                    byte[] uploadedDigest = md.digest();
                    String digestText = Strings.bytes2hex(uploadedDigest);
                    if (digestText.length()!=0 && fileName.contains(digestText))
                        continue;
                    checkSumErr.add(i);
                }
            }
        }
        // Waste is deleted only when both cleanup and delWaste are set; each file is made writable
        // first, and only successful deletions count toward cleanupSize and the deleted list.
        ArrayList<String> deleted = new ArrayList<>();
        long cleanupSize = 0;
        // удаление файлов
        if (cleanup && delWaste && !waste.isEmpty()) {
            for (String fileName : waste) {
                FileUse fileUse = existingFiles.get(fileName);
                long fileSize = fileUse.file.length();
                fileUse.file.setWritable(true);
                if(fileUse.file.delete()) {
                    cleanupSize += fileSize;
                    deleted.add(fileName);
                }
            }
        }
        // For each field, the absent references of that field are gathered and passed to
        // clearFileRefs; their indexes count as cleared only when it returns true.
        ArrayList<Integer> clearedRefs = new ArrayList<>();
        // Очистка ссылок в БД на отсутсвующие блоб-файлы
        if (cleanup && clearRefs && !absent.isEmpty()) {
            /*Обработка ссылок на блоб-файлы по полям*/
            for (FieldDescriptor field : fields) {
                ArrayList<Double> ids = new ArrayList<>();
                ArrayList<Integer> tmpCleared = new ArrayList<>();
                for(int j=0; j < absent.size(); j++) {
                    FileRec fileRec = requiredFiles.get(absent.get(j));
                    if (fileRec.fieldID == field.getId()) {
                        ids.add(fileRec.recordID);
                        tmpCleared.add(absent.get(j));
                    }
                }
                if (!ids.isEmpty() && BFS.clearFileRefs(host, table, field, ids)) {
                    clearedRefs.addAll(tmpCleared);
                }
            }
        }
        ArrayList<String> SumRes = new ArrayList<>();
        String tab = "   ";
        String tab2 = tab+tab;
        // errCount sums waste, out, absent and checksum failures; deletions and cleared references
        // can exist only when waste or absent is non-empty, so they are reported only in that
        // branch.
        int errCount = waste.size() + out.size() + absent.size() + checkSumErr.size();
        host.putRequestStateLog("Проверка файлового хранилища \"" + fsName + "\"");
        SumRes.add(tab + "Кол-во используемых файлов: " + usefulCount + " шт. (размер " + usefulSize + " байт)");
        host.putRequestStateLog(SumRes.get(SumRes.size()-1));
        if (errCount>0) {
            // pfx is the mount root with each backslash or doubled slash turned into '/', and it
            // is put in front of every listed path so the log shows full locations.
            String pfx = Core.blobfs.resolvePath(fsName + ":/").replaceAll("\\\\|//","/");
            if (!waste.isEmpty()) {
                String  s = tab + "Кол-во избыточных файлов: " + waste.size() + " шт. (размер " + wasteSize + " байт)";
                host.putRequestStateLog(s);
                SumRes.add(s);
                // Each category logs at most DIAGNOSTIC_SEND_LIMIT paths, then '...' when more
                // exist; the heading line is also kept in SumRes.
                int count = waste.size()<=DIAGNOSTIC_SEND_LIMIT ? waste.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    host.putRequestStateLog(tab2 + pfx + waste.get(i));
                }    
                if (count<waste.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            if (!out.isEmpty()) {
                String  s = tab + "Кол-во файлов расположенных вне хранилища: " + out.size() + " шт.";
                host.putRequestStateLog(s);
                SumRes.add(s);
                int count = out.size()<=DIAGNOSTIC_SEND_LIMIT ? out.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(out.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName +" (запись " + NumberConverter.doubleToString(fileRec.recordID)+ ")");
                } 
                if (count<out.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            if (!absent.isEmpty()) {
                String  s = tab + "Кол-во отсутствующих файлов: " + absent.size() + " шт.";
                host.putRequestStateLog(s);
                SumRes.add(s);
                int count = absent.size()<=DIAGNOSTIC_SEND_LIMIT ? absent.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(absent.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName +" (запись " + NumberConverter.doubleToString(fileRec.recordID)+ ")");
                } 
                if (count<absent.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            if (!checkSumErr.isEmpty()) {
                String  s = tab + "Кол-во файлов c неверной контрольной суммой: " + checkSumErr.size() + " шт.";
                host.putRequestStateLog(s);
                SumRes.add(s);
                int count = checkSumErr.size()<=DIAGNOSTIC_SEND_LIMIT ? checkSumErr.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(checkSumErr.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName +" (запись " + NumberConverter.doubleToString(fileRec.recordID)+ ")");
                }
                if (count<checkSumErr.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            if (!deleted.isEmpty()) {
                String  s = tab + "Кол-во удаленных файлов: " + deleted.size() + " шт. (размер " + cleanupSize + " байт)";
                host.putRequestStateLog(s);
                SumRes.add(s);
                int count = deleted.size()<=DIAGNOSTIC_SEND_LIMIT ? deleted.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    host.putRequestStateLog(tab2 + pfx + deleted.get(i));
                }
                if (count<deleted.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            if (!clearedRefs.isEmpty()) {
                String  s = tab + "Кол-во очищенных ссылок отсутствующих файлов: " + clearedRefs.size() + " шт.";
                host.putRequestStateLog(s);
                SumRes.add(s);
                int count = clearedRefs.size()<=DIAGNOSTIC_SEND_LIMIT ? clearedRefs.size() : DIAGNOSTIC_SEND_LIMIT;
                for (int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(clearedRefs.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName +" (запись " + NumberConverter.doubleToString(fileRec.recordID)+ ")");
                }
                if (count<clearedRefs.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
            }
            // After a blank line the collected headings are logged again as a summary.
            host.putRequestStateLog("");
            for (int i = 0; i < SumRes.size(); i++) {
                host.putRequestStateLog(SumRes.get(i));
            }
        } else {
            host.putRequestStateLog(tab + "Ошибок не обнаружено.");
        }
    }

    /**
     * Очистка (зануление) ссылок на блоб-файл по таблице/полю и набору id записей-владельцев в БД.
     * */
    private static boolean clearFileRefs(ServerSideHost ssHost, TableDescriptor tDesc, FieldDescriptor fDesc,
                                         ArrayList<Double> ids) throws Throwable {
        // Returns false without touching the database when there are no ids, no raw table name, no
        // record id field or no field.
        if (ids.isEmpty()) {
            return false;
        }
        String tName = tDesc.getRawName();
        if (tName == null) {
            return false;
        }
        FieldDescriptor pkDesc = tDesc.getRecordIdField();
        if (pkDesc==null || fDesc==null) {
            return false;
        }
        DatabaseDescriptor dbDesc = tDesc.getDatabaseDescriptor();
        // Works on its own connection, which is committed batch by batch and always closed, so
        // batches already committed stay committed if a later one fails.
        DatabaseConnection conn = dbDesc.connect(ssHost, "rq:BlobFSDiagnostics");
        try {
            TableDataAudit audit = new TableDataAudit(ssHost.getSSContext(), conn, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
            // Each id is registered as a MODIFY in the audit before its batch runs, and the audit
            // is flushed just before each commit.
            audit.setBatchMode(true);

            StringBuilder SetStr = new StringBuilder();
            SetStr.append(fDesc.getRawName()).append("=");
            SetStr.append("NULL");

            StringBuilder WhereStr = new StringBuilder();
            WhereStr.append(pkDesc.getRawName());

            StringBuilder InStr = new StringBuilder();
            int counter = 0;
            int count = ids.size();
            // Ids enter the IN list in Double.toString form, such as 17.0. A batch is sent when
            // the counter reaches a multiple of IN_COUNT_LIMIT or the last id, so 2500 ids give
            // statements at 1000, 2000 and 2500.
            for (Double recID : ids) {
                if (InStr.length() > 0) {
                    InStr.append(",");
                }
                InStr.append(recID);
                audit.registrateModification(tDesc, recID, AuditModification.MODIFY);
                ++counter;
                if (counter % IN_COUNT_LIMIT == 0 || counter == count) {
                    String sql = String.format("UPDATE %s.%s SET %s WHERE %s IN (%s)", dbDesc.getScheme(), tName, SetStr, WhereStr, InStr);
                    PreparedStatement stmt = conn.prepareStatement(sql);
                    try {
                        stmt.execute(ssHost.getSSContext());
                    } finally {
                        try {stmt.close();} catch (Throwable e) {Core.logger.error(null, e);}
                    }
                    audit.flush();
                    conn.commit();
                    InStr.setLength(0);
                }
            }

        } finally {
            conn.close();
        }
        return true;
    }

    /**
     * Удалить файл, не выбрасывать исключение (только log).
     */
    public static void deleteFileSilent(File file, String prefix, boolean log) {
        // A missing file is a no-op. The file is made writable first because placed files are set
        // read-only, and a failure at either step is logged, not thrown.
        if (!file.exists())
            return;
        if (!file.setWritable(true)) {
            Core.logger.error("Невозможно удалить файл \"" + file.getName() + '"');
            return;
        }
        if (!file.delete())
            Core.logger.error("Невозможно удалить файл \"" + file.getName() + '"');
        if (log)
            Core.logger.info("{}: delete {}", prefix, file.getPath());
    }

    /**
     * Удалить файл, при неудаче выбрасывается IOException.
     */
    public static void deleteFile(File file) throws IOException {
        // Same steps as deleteFileSilent, but failure raises IOException; upload uses it to remove
        // a stale .blob copy before renaming the temp file onto that path.
        if(!file.exists())
            return;
        if (!file.setWritable(true))
            throw new IOException("Невозможно удалить файл \"" + file.getName() + '"');
        if (!file.delete())
            throw new IOException("Невозможно удалить файл \"" + file.getName() + '"');
    }

    /**
     * Holds one record's replicated field content: writeFile appends chunks to a temp file while
     * hashing them, endWrite sets the final length and digest, and fixate moves the file into
     * storage through BFS.replicate. DoubleHash keys it by record id.
     */
    public static class ReplicationBlobFile implements DoubleHash.Entry{
        final TableDescriptor table;
        final FieldDescriptor field;
        final double recordId;
        File tempFile;
        String uploadedPoint = null;
        RandomAccessFile uploadedFile;
        final MessageDigest md;
        public byte[] digest = null;
        public ReplicationBlobFile(TableDescriptor table, FieldDescriptor field, double recordId) throws NoSuchAlgorithmException {
            this.field = field;
            this.table = table;
            this.recordId = recordId;
            md = MessageDigest.getInstance("SHA-1");
        }

        public String logInfo() {
            StringBuilder msg = new StringBuilder();
            msg.append("Таблица: ").append(this.table.toString()).append(" Поле: ");
            field.toLogString(msg);
            msg.append(" Запись: ").append(NumberConverter.doubleToString(this.recordId));
            return msg.toString();
        }
        /**
         * createNewFile returns false when the name is taken, which makes writeFile try the next
         * suffix; I/O errors are wrapped together with the path.
         */
        private static boolean createTempBlobFile(File file) {
            try {
                return file.createNewFile();
            } catch (Exception e) {
                throw InformException.wrap(e,"createTempBlobFile: "+file.getAbsolutePath());
            }
        }
        public void writeFile(byte[] chunk) throws IOException {
            // The temp file is created on the first chunk only, as
            // temp/<tableId>_<fieldId>-<recordId>_<i>.blob with the first free i, such as
            // 12_5-17_0.blob, so cleanupTemp treats it with the .blob age.
            if (uploadedFile == null) {
                BFS.checkBlobFSField(table, field);
                {
                    String mountPoint = field.getBlobFS();
                    String temp = Core.blobfs.resolvePath(mountPoint + ":/" + "temp/");
                    File tempFilePath = new File(temp);
                    BFS.createFolders(tempFilePath, mountPoint);
                    int i=0;
                    String middle = NumberConverter.doubleToString(table.getNodeId()) + '_' + field.getId() + '-'
                            + NumberConverter.doubleToString(this.recordId) + '_';
                    String prefix = temp + middle;
                    for (; i < Integer.MAX_VALUE; ++i) {
                        String tempPath = prefix + i + BFS.BFS_EXT;
                        tempFile = new File(tempPath);
                        Core.logger.info("ReplicationBlobFile: try create {}",tempPath);
                        if (createTempBlobFile(tempFile)) {
                            uploadedFile = new RandomAccessFile(tempFile, "rw");
                            break;
                        }
                    }
                }
            }
            uploadedFile.write(chunk);
            // Whole chunks are written and hashed, so the digest covers exactly the bytes written.
            md.update(chunk, 0, chunk.length);
        }

        public void endWrite() throws IOException {
            // Ends the file at the last written byte and finalises digest; this must run before
            // fixate, which reads digest for hashed fields.
            uploadedFile.setLength(uploadedFile.getFilePointer());
            digest = md.digest();
            Core.logger.info("ReplicationBlobFile: write {}", tempFile.getPath());
        }

        public String fixate(SSContext ssContext, ServerSideHost host, DatabaseConnection databaseConnection, BFS bfs, boolean modify)
                throws IOException, SQLException{
            // Returns null when nothing was written. After replicate renames the temp file,
            // deleteFileSilent finds nothing at the old path and does nothing; when a hashed
            // target already existed, the unused temp file is deleted here instead.
            if (uploadedFile == null)
                return null;
            String digestText = field.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
            uploadedPoint = bfs.replicate(ssContext, host, databaseConnection, modify, recordId, table, field, tempFile, uploadedFile,digestText);
            Core.logger.info("ReplicationBlobFile: move {} to {}", tempFile.getPath(), uploadedPoint);
            uploadedFile.close();
            uploadedFile = null;
            if (tempFile != null)
                BFS.deleteFileSilent(tempFile, "ReplicationBlobFile.fixate", Ini.TraceBlobFS);
            tempFile = null;
            return uploadedPoint;
        }

        /**
         * Closes and deletes the temp file and, if fixate placed a file at a non-hashed path,
         * deletes that stored file as well; shared hashed files are kept.
         */
        public void rollback() throws IOException{
            if (uploadedFile == null) {
                if (tempFile != null)
                    BFS.deleteFileSilent(tempFile, "ReplicationBlobFile.rollback n1", Ini.TraceBlobFS);
                tempFile = null;
                return;
            }
            try {
                uploadedFile.close();
                uploadedFile = null;
            } finally {
                if (tempFile != null)
                    BFS.deleteFileSilent(tempFile, "ReplicationBlobFile.rollback n2", Ini.TraceBlobFS);
                tempFile = null;
                if(!Strings.isVoid(uploadedPoint))
                    if(!BFS.isHashingPath(uploadedPoint)) {
                        String bfs_path = field.getBlobFS() + ":/" + uploadedPoint;
                        File file = new File(Core.blobfs.resolvePath(bfs_path));
                        BFS.deleteFileSilent(file, "ReplicationBlobFile.rollback n3", Ini.TraceBlobFS);
                    }
                uploadedPoint = null;
            }
        }

        /**
         * Called by Replica.commit: releases the handle and any leftover temp file but keeps the
         * stored file, and forgets uploadedPoint.
         */
        public void close() throws IOException {
            if (uploadedFile == null) {
                if (tempFile != null)
                    BFS.deleteFileSilent(tempFile, "ReplicationBlobFile.close n1", Ini.TraceBlobFS);
                tempFile = null;
                return;
            }
            try {
                uploadedFile.close();
                uploadedFile = null;
            } finally {
                if (tempFile != null)
                    BFS.deleteFileSilent(tempFile, "ReplicationBlobFile.close n2", Ini.TraceBlobFS);
                tempFile = null;
                uploadedPoint = null;
            }
        }

        @Override
        public double key() {
            return this.recordId;
        }
    }


    /**
     * BLOB-файлы поля по записям.
     * */
    public static class ReplicationBlobFileRecords {
        public final FieldDescriptor field;
        /**
         * Keyed by record id through ReplicationBlobFile.key().
         */
        public final DoubleHash<ReplicationBlobFile> records = new DoubleHash<>();
        public ReplicationBlobFileRecords(FieldDescriptor field) {
            this.field = field;
        }
    }


    /**
     * BLOB-файлы таблицы по полям.
     * */
    public static class ReplicationBlobFileTable implements DoubleHash.Entry {
        public final TableDescriptor table;
        /**
         * Field groups are kept in a list and found by linear search on field id.
         */
        public final ArrayList<ReplicationBlobFileRecords> fields = new ArrayList<>();
        public ReplicationBlobFileTable(TableDescriptor table) {
            this.table = table;
        }

        @Override
        public double key() {
            return this.table.getNodeId();
        }
    }


    /**
     * Все BLOB-файлы реплики.
     * */
    public static class Replica {
        /**
         * Three-level index: table id, then field id, then record id.
         */
        public final DoubleHash<ReplicationBlobFileTable> tables = new DoubleHash<>();

        /**
         * Returns null when the table, the field or the record has no staged file.
         */
        public ReplicationBlobFile getFile(TableDescriptor tableInfo, int fieldId, double recordId) {
            ReplicationBlobFileTable table = tables.get(tableInfo.getNodeId());
            if (table != null)
                for (ReplicationBlobFileRecords field: table.fields)
                    if (field.field.getId() == fieldId)
                        return field.records.get(recordId);
            return null;
        }

        /**
         * Closes every staged file, logging and continuing past errors so that one failure does
         * not leave the rest open.
         */
        public void commit() {
            for (ReplicationBlobFileTable table: tables)
                for (ReplicationBlobFileRecords field : table.fields)
                    for (ReplicationBlobFile file : field.records)
                        try {
                            file.close();
                        } catch (Throwable e) {
                            Core.logger.error(null, e);
                        }
        }


        /**
         * Rolls back every staged file with the same log-and-continue handling as commit.
         */
        public void rollback() {
            for (ReplicationBlobFileTable table: tables)
                for (ReplicationBlobFileRecords field : table.fields)
                    for (ReplicationBlobFile file : field.records)
                        try {
                            file.rollback();
                        } catch (Throwable e) {
                            Core.logger.error(null, e);
                        }
        }

        /**
         * Creates the table and field groups on first use; a second file for the same record and
         * field throws IllegalStateException, so each record has at most one staged file per
         * field.
         */
        public ReplicationBlobFile addFile(TableDescriptor tableInfo, int fieldId, double recordId)
                throws NoSuchAlgorithmException{
            ReplicationBlobFileTable table = tables.get(tableInfo.getNodeId());
            if (table == null) {
                table = new ReplicationBlobFileTable(tableInfo);
                tables.add(table);
            }
            ReplicationBlobFileRecords field = null;
            for (ReplicationBlobFileRecords f: table.fields) {
                if (f.field.getId() == fieldId) {
                    field = f;
                    break;
                }
            }
            if (field == null) {
                field = new ReplicationBlobFileRecords(tableInfo.getExistingFieldDescriptor(fieldId));
                table.fields.add(field);
            }
            ReplicationBlobFile rbf = field.records.get(recordId);
            if (rbf != null) {
                throw new IllegalStateException();
            }
            rbf = new ReplicationBlobFile(tableInfo, tableInfo.getExistingFieldDescriptor(fieldId), recordId);
            field.records.add(rbf);
            return rbf;
        }
    }

    /**
     * Контрольная сумма для блоб прикладного объекта
     * */
    public static class BlobDigest {
        public final byte[] digest;
        public BlobDigest(byte[] digest) {
            this.digest = digest;
        }
    }

    /**
     * Ссылка (путь в хранилище) для блоб прикладного объекта
     * */
    public static class BlobRef {
        public final String ref;
        public BlobRef(String ref) {
            this.ref = ref;
        }
    }

    /**
     * Ссылка на файл из записи таблицы
     * */
    public static class FileRec {
        /**
         * Holds the reference exactly as stored in the table, relative to the mount point, which
         * is the same form enumerateFolderFiles uses as keys.
         */
        final String fileName; // путь к файлу
        final double recordID; // recID записи-владельца файла
        final int fieldID; // id поля записи-владельца файла
        public FileRec(String fileName, double recordID, int fieldID) {
            this.fileName = fileName;
            this.recordID = recordID;
            this.fieldID = fieldID;
        }
    }
}
