/*
 * Loads, caches and saves schemes whose bytes are stored either as MTD node content or in a BLOB
 * field of a database record. Two caches hold soft references to parsed schemes: nodeSchemes is
 * keyed by node id, and tableSchemes is a vector of table, record and field descriptors. A cached
 * scheme is reused only while its recorded size (and, for blobs, its date) still matches the
 * current source; otherwise the entry is dropped and the content is parsed again. Loading methods
 * are static synchronized on the class. Saving goes through trySaveScheme, which takes the
 * scheme's own saving lock, finds the owning cache entry under the class lock, and then writes
 * outside that lock.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.BlobStream;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * Менеджер для разнообразной работы со схемами из Blob-полей.
 * Разработчику (тому, кто пользуется менеджером), который не является
 * разработчиком сервера, не надо смотреть на этот класс, он
 * является вспомогательным. Смотрите класс {@link Scheme}
 */
public class SchemesManager
{
    /**
     * Threshold in milliseconds. Slower saves are only logged as warnings and are not failed.
     */
    private static final long SAVE_CRITICAL_TIME = 5000;

    /** Фильтр, который пропускает все неудаленные объекты схемы */
    private static SchemeObjectFilter aliveObjectsFilter = new SchemeObjectFilter()
        {
        @Override
        public boolean fits(SchemeObject object)
            {
            // Both save paths pass this filter to Scheme.save, so objects marked deleted are left
            // out of the written content.
            return !object.isDeleted();
            }
        };

    /** Получение содержимого схемы с заданным ID */
    static synchronized byte[] openScheme(double nodeID) throws InformException
        {
        // Returns the node's raw bytes from the MTD engine without touching the node cache.
        return MtdEngine.getNodeContent(nodeID);
        }

    /** Получение содержимого схемы из блоба */
    static synchronized byte[] openScheme(SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID)
        throws Exception
        {
        // Without a record id field the "where <id> = ?" clause cannot be built, so null is
        // returned instead of an error.
        TableDescriptor tableDesc = TableDescriptor.get(tableID);
        if (tableDesc.getRecordIdField() == null)
            return null;

        // Находим дескриптор поля, содержимое которого будем читать из blob
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(fieldID);

        // Получаем соединение с БД куда относится дескриптор таблицы
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(),"SchemesManager::openScheme");

        // The outer finally closes the connection whether the query succeeds or throws.
        try
        {
        	// Формируем SQL-текст запроса выборки БД
        	String sql = new SqlStringBuilder()
				.append("select ").append(fieldDesc).append(" from ").append(tableDesc)
				.append(" where ").append(tableDesc.getRecordIdField()).append(" = ?")
				.toString();
            PreparedStatement stmt = db.prepareStatement("openScheme",sql);
            try
            {
            stmt.setQueryTimeout();

            // The record id is bound as a double to the only placeholder.
            stmt.setDouble(1, recordID);
            ResultSet result = stmt.executeQuery(ssContext);

            try
                {
                // A missing row is an error here, whereas getBlobSchemeSize reports it as size -1.
                if (!result.next())
                        throw new InformException(String.format("Схема не найдена в таблице %s, записи %s, поле %d",
                                                                NumberConverter.doubleToString(tableID),
                                                                NumberConverter.doubleToString(recordID),
                                                                fieldID));

                    // The finally blocks below still run after this return: the result set is
                    // closed, then the statement, then the transaction is committed.
                    return result.getBlobBytes(1);
                }

            finally
                {
                result.close();
                }
            }

        finally
            {
            // Commit ends the read transaction. If stmt.close throws, commit is skipped. Errors
            // from either are logged and swallowed so they neither replace the returned bytes nor
            // hide an earlier exception.
            try
                {
                stmt.close();
                db.commit();
                }
            catch (Throwable e)
                {
                Core.logger.error(null,e);
                }
            }
        }

        finally
            {
            db.close();
            }
        }

    /** Получение схемы из заданной MTD-ноды с заданными настройками сохранения в БД */
    static synchronized Scheme getScheme(BasicNode node, ServerSideHost ssHost, SchemeKeepSettings newKeepSettings) throws Exception
        {
        // Same as the full overload with putIntoCache set to true.
        return getScheme(node, true, ssHost, newKeepSettings);
        }

    /**
     * Получение схемы из заданной MTD-ноды с заданными настройками сохранения в БД
     *
     * @param putIntoCache помещать ли ее в кэш
     */
    static synchronized Scheme getScheme(BasicNode node, boolean putIntoCache, ServerSideHost ssHost, SchemeKeepSettings newKeepSettings) throws Exception
        {
        Scheme schemeObj = null;

        // Lookup by node id; a hit must still pass the checks below.
        NodeSchemeDescriptor schemeDesc = nodeSchemes.get(node.getId());
        if (schemeDesc != null)
            {
            // Если такая схема в кэше есть и она не сдохла и в кэше актуальная, то возвращаем ее
            if (schemeDesc != null)
                schemeObj = schemeDesc.schemeRef.get();

            // An entry is current only if the soft reference has not been cleared and the node's
            // present content size equals the size recorded at load. For example, a recorded 1000
            // against a current 1024 falls through and the node is parsed again.
            if (schemeObj != null && node.getContentSize() == schemeDesc.schemeSize)
                return schemeObj;

            // A stale or collected entry is removed before the replacement descriptor is built.
            nodeSchemes.remove(node.getId());
            }

        schemeDesc = new NodeSchemeDescriptor();
        schemeDesc.nodeID = node.getId();

        // Загнать содержимое во входной поток, обработать
        byte[] nodeContent = node.getContent();
        // The whole node content is parsed, and the node id becomes the scheme's id.
        schemeObj = new Scheme(ssHost, new ByteArrayInputStream(nodeContent),node.getId(),newKeepSettings);
        if (schemeObj != null)
            {
            schemeDesc.schemeRef = new SoftReference<Scheme>(schemeObj);
            // The recorded size is the byte length, which is the same measure getContentSize is
            // compared against on the next lookup.
            schemeDesc.schemeSize = nodeContent.length;
            schemeObj.schemeSize = schemeDesc.schemeSize;

            // With putIntoCache false the scheme is returned but is not in nodeSchemes.
            // doSaveScheme cannot find such a scheme and throws for it.
            if (putIntoCache)
                nodeSchemes.add(schemeDesc);

            schemeObj.updateStartTime();
            }

        return schemeObj;
    }

    /** Получение уже загруженной схемы */
    static synchronized Scheme getScheme(double id, byte[] content, ServerSideHost ssHost, SchemeKeepSettings keepSettings) throws Exception
        {
        // Загнать содержимое во входной поток, обработать
        Scheme schemeObj = new Scheme(ssHost, new ByteArrayInputStream(content),id,null);
        // The size comes from the supplied array. Nothing is cached, so trySaveScheme on this
        // scheme ends in the unknown-scheme exception.
        schemeObj.schemeSize = content.length;

        // Если в схеме не заданы настройки сохранения, используем переданные
        if (schemeObj.getKeepSettings() == null)
            schemeObj.setKeepSettings(keepSettings);

        schemeObj.updateStartTime();
        return schemeObj;
        }

    /**
     * Result of the size query. schemeDate stays 0 when no date field was read, and schemeSize is
     * set to -1 when no row matched.
     */
    public static class SchemeSizeDate {
        public long schemeSize = 0;
        public double schemeDate = 0;
    }

    /** Получение размера и даты схемы в блобе */
    static SchemeSizeDate getBlobSchemeSize(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, FieldDescriptor field, FieldDescriptor dateField, double recordID)
        throws InformException, SQLException
        {
        SchemeSizeDate res = new SchemeSizeDate();

        // Узнаем размер схемы.  Для этого необходимо сгенерировать SQL-текст конкретной БД
        String lengthFunc = connection.getDescriptor().getDatabaseType().caps().blobLengthFunction;
        // Some database types have no blob length function in their caps, so the size cannot be
        // measured in SQL and this throws.
        if (lengthFunc == null)
                throw new InformException(String.format("Операция с BLOB полями для данного типа БД не поддерживается: %d", Core.getMetadataDBKind()));

        // Builds "select [<date>,]<lengthFunc>(<field>) as len from <table> where <id> = ?". The
        // date, when present, is column 1.
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ");
        if (dateField != null)
            sql.append(dateField).append(',');
        sql.append(lengthFunc).append('(').append(field).append(") as len");
        sql.append(" from ").append(table).append(" where ").append(table.getRecordIdField()).append(" = ?");

        PreparedStatement stmt = connection.prepareStatement("getBlobSchemeSize",sql.toString());

        try
            {
            stmt.setQueryTimeout();

            stmt.setDouble(1, recordID);

            ResultSet result = stmt.executeQuery(ssContext);
            try
                {
                // The early return covers the found row; with no row, control falls through to the
                // -1 below.
                if (result.next())
                    {
                    if (dateField != null)
                        res.schemeDate = result.getDateTime(1);

                    // The length is found by its alias, so it does not matter whether the date
                    // column comes before it.
                    res.schemeSize = result.getLong(result.findColumn("len"));

                    return res;
                    }
                }
            finally
                {
                result.close();
                }
            }
        finally
            {
            // Only the statement is closed here. This overload neither commits nor closes the
            // connection, because those belong to the caller.
            try
                {
                stmt.close();
                }
            catch (Throwable e)
                {
                Core.logger.error(null,e);
                }
            }

        // -1 never equals a cached size, which is 0 or a blob length, so getScheme treats a
        // vanished record as a cache miss.
        res.schemeSize = -1;

        return res;
        }

    /** Получение размера и даты схемы в блобе */
    static SchemeSizeDate getBlobSchemeSize(SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID) throws InformException, Exception
        {
        // An empty result (size 0, date 0) is returned for tables without a record id field.
        SchemeSizeDate res = new SchemeSizeDate();

        // Достаем описатель таблицы, заданной ID
        TableDescriptor tableDesc = TableDescriptor.get(tableID);
        // Если в таблице ключевое поле ВСЕГДА не задано
        if (tableDesc.getRecordIdField() == null)
            return res;

        // Находим первый дескриптор поля, содержимое которого хранится в blob
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(fieldID);

        // Находим второй дескриптор поля
        FieldDescriptor dateFieldDesc = tableDesc.getFieldDescriptor(dateFieldID);

        // Получаем соединение с БД куда относится дескриптор таблицы
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(),"SchemesManager::getBlobSchemeSize");

        try
            {
            // Commits only after a successful query. The connection is closed in every case.
            res = getBlobSchemeSize(ssContext, db, tableDesc, fieldDesc, dateFieldDesc, recordID);
            db.commit();
            return res;
            }

        finally
            {
            db.close();
            }
        }

    /** Получение схемы из блоба в поле БД (из кэша или с загрузкой) */
       static synchronized Scheme getScheme(SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID, SchemeKeepSettings newKeepSettings)
        throws InformException, Exception
        {
        // Caches the result and creates an empty scheme for an empty blob, because fromOpenRequest
        // is false.
        return getScheme(ssContext, dbMgr, tableID, recordID, fieldID, dateFieldID, true, false, newKeepSettings);
        }

    /** Получение схемы из блоба в поле БД (из кэша или с загрузкой) */
    public static synchronized Scheme getScheme(SSContext ssContext, ConnectionManager dbMgr, double tableID, double recordID, int fieldID, int dateFieldID, boolean putIntoCache, boolean fromOpenRequest, SchemeKeepSettings newKeepSettings)
        throws Exception
       {
        // Достаем описатель таблицы, заданной ID
        TableDescriptor tableDesc = TableDescriptor.get(tableID);
        // Если в таблице ключевое поле ВСЕГДА не задано
        if (tableDesc.getRecordIdField() == null)
            return null;

        // Находим первый дескриптор поля, содержимое которого хранится в blob
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(fieldID);

        // Находим второй дескриптор поля
        FieldDescriptor dateFieldDesc = tableDesc.getFieldDescriptor(dateFieldID);

        // Получаем соединение с БД куда относится дескриптор таблицы
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(),"SchemesManager::getScheme");

        try
            {
            // Получаем размер и дату-время схемы
            SchemeSizeDate sizeDate = getBlobSchemeSize(ssContext, db, tableDesc, fieldDesc, dateFieldDesc, recordID);
            // Size and date are queried first, cheaply, so the blob itself is read only on a cache
            // miss.
            long blobSchemeSize = sizeDate.schemeSize;
            double schemeDate = sizeDate.schemeDate;

            Scheme schemeObj = null;
            // Linear scan on table, record and field id. The date field id is not part of the
            // match.
            for (BlobSchemeDescriptor desc: tableSchemes)
                if (desc.fieldID == fieldID && desc.recordID == recordID && desc.tableID == tableID)
                    {
                    // Если такая схема в кэше есть и она не сдохла и в кэше актуальная, то возвращаем ее
                    schemeObj = desc.scheme.get();
                    if (schemeObj != null)
                        {
                        // Hit when the blob size matches and either no date was read (0) or the
                        // dates are equal. For example, with cached size 2048 and date D, a blob
                        // of 2048 bytes dated D is a hit, while one of 2100 bytes is a miss.
                        if (blobSchemeSize == desc.schemeSize && (schemeDate == 0 || schemeDate == desc.schemeDate))
                            return schemeObj;

                        // The stale entry is cleared and removed. The break is required because
                        // removing from the vector inside a for-each would make the next iteration
                        // throw ConcurrentModificationException. An entry whose reference was
                        // already collected is left in place, and the scan continues.
                        schemeObj = null;
                        desc.scheme.clear();
                        tableSchemes.remove(desc);
                        break;
                        }
                    }

            // Если не было такой схемы или объект сдох
            if (Ini.TraceScheme)
                Core.logger.info("SCHEME: load(t:{},r:{},f:{})",(long)tableID,(long)recordID,fieldID);

            // Формируем SQL-текст запроса выборки БД
            SqlStringBuilder sql = new SqlStringBuilder();
            // Selects the blob as column 1 and the optional date as column 2, which is the reverse
            // of the size query.
            sql.append("select ").append(fieldDesc);
            if (dateFieldDesc != null)
                sql.append(',').append(dateFieldDesc);

            sql.append(" from ").append(tableDesc).append(" where ").append(tableDesc.getRecordIdField()).append(" = ?");

            PreparedStatement stmt = db.prepareStatement("getScheme",sql.toString());
            try
                {
                // t1 and t2 measure the time from finding the row to having a built scheme.
                long t1 = 0, t2 = 0;

                stmt.setQueryTimeout();

                stmt.setDouble(1, recordID);

                ResultSet result = stmt.executeQuery(ssContext);

                try
                {
                BlobStream blobStream = null;

                // With no row, control leaves the try blocks and reaches the final return null.
                if (result.next())
                    {
                    try
                        {
                        t1 = System.currentTimeMillis();

                        // The new descriptor is filled now but is added to tableSchemes only if a
                        // scheme is built and caching is requested.
                        BlobSchemeDescriptor descriptor = new BlobSchemeDescriptor();
                        descriptor.fieldID = fieldID;
                        descriptor.dateFieldID = dateFieldID;
                        descriptor.recordID = recordID;
                        descriptor.tableID = tableID;

                        blobStream = result.getBlobStream(1);
                        // A null stream means the field is empty. Normally an empty Scheme of size
                        // 0 stands in for it. With fromOpenRequest the scheme stays null, so null
                        // is returned and nothing is cached.
                        if (blobStream == null)
                            {
                            if (!fromOpenRequest)
                                {
                                descriptor.scheme = new SoftReference<Scheme>(schemeObj = new Scheme());
                                descriptor.schemeSize = 0;
                                schemeObj.schemeSize = descriptor.schemeSize;
                                }
                            }
                        else
                            {
                            // The scheme is parsed from the stream with the record id as its id.
                            // Its size is taken from the stream length, matching what the length
                            // function measures on the next lookup.
                            schemeObj = new Scheme(dbMgr.getSSHost(), blobStream, recordID, newKeepSettings);
                            descriptor.scheme = new SoftReference<Scheme>(schemeObj);
                            descriptor.schemeSize = blobStream.length();
                            schemeObj.schemeSize = descriptor.schemeSize;
                            }

                        // With no date field the date is 0, which makes the date check in the
                        // lookup always pass.
                        if (dateFieldDesc != null)
                            descriptor.schemeDate = result.getDateTime(2);
                        else
                            descriptor.schemeDate = 0;

                        if (schemeObj != null)
                            {
                            schemeObj.schemeDate = descriptor.schemeDate;
                            schemeObj.updateStartTime();

                            // Only a built scheme is cached. The empty-blob case under
                            // fromOpenRequest never adds a descriptor.
                            if (putIntoCache)
                                tableSchemes.add(descriptor);
                            }

                        t2 = System.currentTimeMillis();

                        // Logs the load time at info level for every blob load.
                        Core.logger.info("Загрузка схемы {}: {}ms",NumberConverter.doubleToString(recordID), t2 - t1);

                        return schemeObj;
                        }
                    finally
                        {
                        // The blob stream is closed after parsing even when parsing throws. Close
                        // errors are only logged.
                        try
                            {
                            if (blobStream != null) blobStream.close();
                            }
                        catch (Throwable e)
                            {
                            Core.logger.error(null,e);
                            }
                        }
                    }                        
                }

            finally
                {
                result.close();
                }
            }

            finally
            {
            // Same close-then-commit handling as in openScheme.
            try
                {
                stmt.close();
                db.commit();
                }
            catch (Throwable e)
                {
                Core.logger.error(null,e);
                }
            }

            // Reached only when no row matched the record id.
            return null;
        }

        finally
            {
            // The connection is closed on every path, including the early cache-hit return.
            db.close();
            }
       }

    /**
     * Finds the cache entry by reference identity under the class lock, checking node entries
     * first and then blob entries. The actual write runs after the lock is released. A scheme
     * found in neither cache causes an exception.
     */
    private static void doSaveScheme(SSContext ssContext, ConnectionManager dbMgr, Request request, Scheme scheme) throws InformException, Exception
        {
        // Является ли она NodeSchemа или BlobSchemа? Для начала найдем такую схему
        // в массивах кэшированных схем в нодах
        NodeSchemeDescriptor nodeDesc = null;
        BlobSchemeDescriptor blobDesc = null;
        synchronized (SchemesManager.class)
            {
            for (NodeSchemeDescriptor desc: nodeSchemes)
                if (desc != null && desc.schemeRef.get() == scheme)
                    {
                    nodeDesc = desc;
                    break;
                    }

            // Теперь в массиве схем из полей БД
            if (nodeDesc == null)
                for (BlobSchemeDescriptor desc: tableSchemes)
                    if (desc != null && desc.scheme.get() == scheme)
                        {
                        blobDesc = desc;
                        break;
                        }
            }

        // Node entries take precedence, and the method returns after the matching save so that at
        // most one save runs.
        if (nodeDesc != null)
            {
            saveScheme(request, nodeDesc);
            return;
            }

        if (blobDesc != null)
            {
            saveScheme(ssContext, dbMgr, request, blobDesc);
            return;
            }
        // Reached for schemes loaded without caching or evicted since loading.
        throw new InformException("Неизвестная схема!");
        }

    /** Функция, пытающаяся сохранить заданную схему (если она не сохраняется уже в другом потоке) */
    static boolean trySaveScheme(SSContext ssContext, ConnectionManager dbMgr, Request request, Scheme scheme) throws InformException, Exception
        {
        boolean saved = false;
        // When tryAcquireForSaving refuses, nothing is written and false is returned.
        if (scheme.tryAcquireForSaving())
            {
            try
                {
                // Any exception from the save propagates, and saved stays false.
                doSaveScheme(ssContext, dbMgr, request, scheme);
                saved = true;
                }
            finally
                {
                // Release happens in finally so a failed save still frees the scheme. A release
                // error is logged, so it does not replace the save exception.
                try
                    {
                    scheme.releaseFromSaving();
                    }
                catch (Throwable e)
                    {
                    Core.logger.error(null,e);
                    }
                }
            }
        return saved;
        }

    /** Сохранение схемы в базу данных */
    private static void saveScheme(SSContext ssContext, ConnectionManager dbMgr, Request request, BlobSchemeDescriptor schemeDesc)
        throws Exception
        {
        // A cleared reference means there is nothing left to write, and the method returns
        // silently.
        Scheme scheme = schemeDesc.scheme.get();
        if (scheme == null)
            return;

        // Stays true until every step below has succeeded. Any exception leaves it true, and the
        // finally then evicts the cache entry so the next load reads the database again.
        boolean needClearCache = true;

        // Достаем описатель таблицы, заданной ID
        TableDescriptor tableDesc = TableDescriptor.get(schemeDesc.tableID);
        // Если в таблице ключевое поле ВСЕГДА не задано
        if (tableDesc.getRecordIdField() == null)
            return;

        // Находим первый дескриптор поля, содержимое которого будем сохранять в blob
        FieldDescriptor fieldDesc = tableDesc.getFieldDescriptor(schemeDesc.fieldID);

        // Получаем соединение с БД куда относится дескриптор таблицы
        DatabaseConnection db = dbMgr.getConnection(tableDesc.getDbId(),"SchemesManager::saveScheme");

        try
            {
            long t1 = new Date().getTime();
            // The previous size is used only to size the buffer. The previous date is kept unless
            // a date field is written.
            long schemeSize = schemeDesc.schemeSize;
            double schDate = schemeDesc.schemeDate;

            FieldDescriptor schemeDateDesc = null;

            // The date field comes from the scheme's own keep settings, not from the descriptor's
            // dateFieldID.
            if (scheme.getKeepSettings() != null)
                schemeDateDesc = tableDesc.getFieldDescriptor(scheme.getKeepSettings().getSchemeDate());

            // Формируем SQL-текст запроса на изменение БД
            SqlStringBuilder sql = new SqlStringBuilder();
            // For example, "update T set F = ?, D = ? where ID = ?". The record id is parameter 3
            // with a date and parameter 2 without one.
            sql.append("update ").append(tableDesc).append(" set ").append(fieldDesc).append(" = ?");
            if (schemeDateDesc != null)
                sql.append(',').append(schemeDateDesc).append(" = ?");
            sql.append(" where ").append(tableDesc.getRecordIdField()).append(" = ?");

            PreparedStatement stmt = db.prepareStatement("saveScheme",sql.toString());
            try
                {
                stmt.setQueryTimeout();

                // The buffer is 32768 bytes, or 110% of the previous size when that is larger. For
                // example, a previous size of 100000 gives 110000.
                int defSchemeSize = 32768;
                if (schemeSize > defSchemeSize)
                    // Используем наличие предыдущей версии для оптимизации закладки памяти под массив
                    defSchemeSize = (int) (schemeSize * 1.1);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream(defSchemeSize);

                // Сохранение объекта в поток
                scheme.save(outStream, aliveObjectsFilter, schemeDesc.recordID, request, db);
                outStream.close();

                schemeSize = outStream.size();
                // The buffer is bound with an explicit byte count, so only the bytes written by
                // save go into the blob.
                stmt.setBlob(1, outStream.internalBuffer(), (int)schemeSize);

                if (schemeDateDesc != null)
                    {
                    // Текущее время, округленное до целых секунд
                    schDate = DateTime.currentDateTime();
                    // The date is in days, with the time of day as a fraction, truncated to whole
                    // seconds. For example, 45000.5000123 gives 0.5000123 × 86400 = 43201.06,
                    // which becomes 43201 seconds, so the result is 45000 + 43201/86400. This same
                    // value is cached and later compared with == against the date read back.
                    schDate = (int)schDate + (int)(86400 * (schDate - (int)schDate)) / 86400.0;

                    stmt.setDateTime(2, schDate);
                    // Идентификатор записи для условия where
                    stmt.setDouble(3, schemeDesc.recordID);
                    }
                else
                    stmt.setDouble(2, schemeDesc.recordID);

                stmt.executeUpdate(ssContext);
                }

            finally
                {
                try
                    {
                    stmt.close();
                    }
                catch (Throwable e)
                    {
                    Core.logger.error(null,e);
                    }
                }

                // Uses the connection's active audit if there is one; otherwise creates one, with
                // zero user and session ids when there is no request.
                TableDataAudit audit = db.getTableDataAudit();

                // Если у соединения нет "включенного" аудита, создаем его сами
                if (audit == null)
                    audit =
                        new TableDataAudit(dbMgr.context, db,
                                request == null ? 0 : request.getUserID(),
                                request == null ? 0 : request.getEffectiveUserID(), 0, 0,
                                request == null ? 0 : request.getSessionID());

                // The modification is registered and flushed on the same connection before the
                // commit below.
                audit.registrateModification(tableDesc, schemeDesc.recordID, AuditModification.MODIFY);

                audit.flush();

                if (request != null)
                    request.idle();

            // One commit covers both the blob update and the audit rows.
            db.commit();

            long t2 = new Date().getTime();
            // The measured time spans statement preparation through commit.
            if ((t2-t1) > SAVE_CRITICAL_TIME)
                {
                Core.logger.warn("Too long saving to blob: {} msec",(t2-t1));
                }

            // Listeners are notified only after the commit has succeeded.
            Core.notifyRecordChanged(schemeDesc.tableID, schemeDesc.recordID);

            // если мы здесь, то никаких exception-ов у нас не возникло
            needClearCache = false;

            // Recording the new size and date lets the next getScheme size and date check match,
            // so the in-memory scheme is reused instead of being reparsed.
            schemeDesc.schemeSize = schemeSize;
            scheme.schemeSize = schemeDesc.schemeSize;

            schemeDesc.schemeDate = schDate;
            scheme.schemeDate = schemeDesc.schemeDate;
            }

        finally
            {
            // Eviction is done under the class lock, like every other structural change to
            // tableSchemes, so it cannot interleave with the scans in getScheme or doSaveScheme.
            if (needClearCache)
                {
                schemeDesc.scheme.clear();
                synchronized (SchemesManager.class)
                    {
                    tableSchemes.remove(schemeDesc);
                    }
                }
            // The connection is closed even after a failure. No explicit rollback is issued in
            // this method.
            db.close();
            }
        // Освобождаем ссылку на схему
        scheme = null;
        }

    /** Сохранение схемы в ноду MTD */
    private static void saveScheme(Request request, NodeSchemeDescriptor schemeDesc) throws Exception, InformException, SQLException
        {
        // A collected scheme is skipped without error.
        Scheme scheme = schemeDesc.schemeRef.get();
        if (scheme != null)
            {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            long t1 = new Date().getTime();

            // The node variant is saved without a request or connection, unlike the blob save.
            scheme.save(outStream, aliveObjectsFilter, schemeDesc.nodeID);

            long t2 = new Date().getTime();

            // Here request is dereferenced unconditionally, whereas the blob save accepts a null
            // request.
            MtdEngine.setNodeContent(
            		request.getSSContext(),
                request,
                schemeDesc.nodeID,
                0,
                outStream.toByteArray(),
                request.getUserID(),
                request.getSessionID(),
                request.security());

            long t3 = new Date().getTime();

            // The three timings are checked separately against the same threshold, so one slow
            // save can log up to three warnings.
            if ((t2-t1) > SAVE_CRITICAL_TIME)
                {
                Core.logger.warn("Too long saving to byte stream: {} msec",(t2-t1));
                }

            if ((t3-t2) > SAVE_CRITICAL_TIME)
                {
                Core.logger.warn("Too long storing node content: {} msec",(t3-t2));
                }

            if ((t3-t1) > SAVE_CRITICAL_TIME)
                {
                Core.logger.warn("Too long saving node-scheme: {} msec",(t3-t1));
                }

            // Recording the written size keeps the cache current, because the node lookup compares
            // it with the node's new content size. Node schemes carry no date.
            schemeDesc.schemeSize = outStream.size();
            scheme.schemeSize = schemeDesc.schemeSize;
            }
        }

    /** Дескриптор для схем, которые созданы из блоба в MTD-ноде */
    private static class NodeSchemeDescriptor implements DoubleHash.Entry
        {
        /**
         * This is the key that DoubleHash uses through key().
         */
        private double nodeID;
        private SoftReference<Scheme> schemeRef;
        /**
         * Compared with node.getContentSize() to decide whether a cached scheme is still current.
         */
        private int schemeSize;

        @Override
        public double key()
            {
            return nodeID;
            }
        }

    /** Дескриптор для схем, которые созданы из блоба из БД */
    private static class BlobSchemeDescriptor
        {
        /**
         * Together with recordID and fieldID, this identifies the cache entry in getScheme's scan.
         */
        private double tableID;
        private double recordID;
        private int fieldID;
        /**
         * Stored at load but not compared in any lookup here.
         */
        private int dateFieldID;
        /**
         * A soft reference, so the garbage collector may clear it. The lookups and the save treat
         * a cleared reference as a miss.
         */
        private SoftReference<Scheme> scheme;
        /**
         * The blob length at load or last save, and 0 for an empty field.
         */
        private long schemeSize;
        /**
         * Date in days, kept at 0 when the table has no date field.
         */
        private double schemeDate;
        }

    /** Кэш схем для нод MTD */
    private static DoubleHash<NodeSchemeDescriptor> nodeSchemes = new DoubleHash<NodeSchemeDescriptor>();
    /** Кэш схем для блобов в полях БД */
    private static Vector<BlobSchemeDescriptor> tableSchemes = new Vector<BlobSchemeDescriptor>();
    }
