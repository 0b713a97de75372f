/*
 * Keeps the graphic objects of one scheme in a hash keyed by object ID and moves them between
 * memory, a tagged byte stream and an optional database table. The loading constructor reads a
 * stream that may be gzip-compressed, then pulls the table-kept shapes once the stream has
 * supplied keep settings. save writes a compressed stream and sends the shapes with types 201 to
 * 231 to the table as inserts, updates and deletes, while saveAll writes uncompressed descriptors
 * only. Lookups, Z-order sorting, bounds, hit testing and property serialization work on the same
 * object hash. A semaphore lets up to 100 modifiers run at once, while saving takes every permit
 * and so runs alone.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.scripts.SSContext;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Most methods lock the Scheme itself and also lock each SchemeObject while they read or change
 * it, so callers that touch an object's flags should hold that object's monitor too. Within this
 * class, Parsed, Sorted and BoundsCalculated are only ever set to true, and the methods that
 * compute them return early once they are set.
 */
public class Scheme
{

    /**
     * Passed to every query, batch execution and audit object created in this class, and to the
     * parser in parse.
     */
    public final SSContext ssContext = null;

    /**
     * The permit count of lock: a modifier takes one permit and a saver takes all of them, so a
     * save waits until no modifier is active and holds off new modifiers while it runs.
     */
    private static final int MAX_SCHEME_MODIFICATORS = 100;
    /**
     * Batches are sent once their counter exceeds this value, so a batch is sent after its 1001st
     * row; whatever remains is sent when the loop ends.
     */
    private static final int MAX_BATCH_REQUESTS = 1000;

    /**
     * Permits start at MAX_SCHEME_MODIFICATORS; see acquireForModification and acquireForSaving
     * for how they are split.
     */
    private Semaphore lock = new Semaphore(MAX_SCHEME_MODIFICATORS);

    // хранилище графических объектов
    public DoubleHash<SchemeObject> schemeObjects = new DoubleHash<SchemeObject>();
    /**
     * Rebuilt by sortObjects from non-deleted shape objects that have BG set, in ascending order;
     * shapeByXY scans it.
     */
    public List<SchemeObject> SortShapes = new ArrayList<SchemeObject>();
    /**
     * Rebuilt by sortObjects like SortShapes but for layers; each layer's SortIndex equals its
     * position here, and layerByIndex and layerById read it.
     */
    public List<SchemeObject> SortLayers = new ArrayList<SchemeObject>();

    private byte[] params;

    // ID первого и последнего объекта
    private double firstObject;
    /**
     * In this class only unlink writes firstObject and lastObject, moving them to a neighbour or
     * to 0 when the chain becomes empty.
     */
    private double lastObject;

    // номер ревизии
    private AtomicInteger revision = new AtomicInteger();

    // максимальный размер пустого объекта
    private static final int MAX_SIZE_EMPTY_OBG = 200;
    // время создания схемы
    private double schemeStartTime;
    // описатель хранимой схемы
    private SchemeKeepSettings keepSettings = null;
    // прежний описатель хранимой схемы
    private SchemeKeepSettings keepSettingsOld = null;
    // описатель хранимой библиотеки
    private SchemeKeepSettings libKeepSettings = null;
    // ИД схемы
    private double schemeId = -1;
    /**
     * saveAll writes this as a 32-bit int under tag 15 and schemeDate as a double under tag 17;
     * save writes neither.
     */
    public long schemeSize = 0;
    public double schemeDate = 0;
    // цвет фона
    public Color BkColor = Color.WHITE;
    /**
     * Searched by both primById overloads; entries are locked while their Primitives map is read.
     */
    public DoubleHash<PrimLibrary> PrimLibraries = new DoubleHash<PrimLibrary>();
    /**
     * Scanned in order by objIDByShapeID, where the first node that returns a nonzero result wins.
     */
    public DoubleHash<BindingNode> BindingNodes = new DoubleHash<BindingNode>();
    private SchemePageLayout pageLayout = null;
    /**
     * Read by getPageById, which can map ID 0 to SchemePage.DEF_PAGE_ID first.
     */
    public DoubleHash<SchemePage> Pages = new DoubleHash<SchemePage>();
    //флаг проведения парсинга
    public boolean Parsed = false;
    //флаги сортировки и расчета границ схемы
    public boolean KeepSort = true;
    /**
     * Sorted and BoundsCalculated make sortObjects and calcSchemeBounds run once; changes to
     * objects are not reflected until these flags are cleared.
     */
    public boolean Sorted = false;
    public boolean BoundsCalculated = false;
    /**
     * Filled by calcSchemeBounds; right and bottom include the padding described there.
     */
    private double SchemeLeft = 0, SchemeTop = 0, SchemeRight = 0, SchemeBottom = 0;
    private double SchemeWidth = 0, SchemeHeight = 0;
    //свойства схемы
    int hitPrecision = 4;
    public boolean showGrid = true;
    double gridStepX = 0;
    double gridStepY = 0;
    String mapGridStepX = "005°59'59.99\"";
    String mapGridStepY = "004°00'00.00\"";
    int mainRenderingPart = 100;
    byte primInsFlags = 1;
    double zoomingStep = 1.25;
    boolean snapToGrid = false;
    boolean snapToMapGrid = false;
    boolean snapToNearest = false;
    boolean showMapGrid = false;
    boolean showPrimInsDialog = true;
    byte schemeAlign = 5;
    int units = 0;
    int undoRedoDeepnes = 50;
    double zoomSensivity = 110;
    int insMethod = 1;
    boolean drawArrows = true;
    double reperPrimId = 0;
    double viewForm = 0;
    String script = "";
    boolean transparentSelection = true;
    boolean solveConflicts = true;
    byte[] acl = null;
    double dimStyleId = 0;
    boolean needBlink = true;
    boolean showShapeHint = true;
    boolean snapPoints = true;

    /**
     * Builds an empty scheme with schemeId -1, no keep settings and no objects.
     */
    Scheme()
    {
    }

    /**
     * Загружает схему из потока данных формата APPX (возможно, сжатого gzip)
     *
     * @param schemeContentStream = поток данных формата APPX
     * @throws IOException
     * @throws InformException
     * @throws TaggedReaderException
     */
    Scheme(ServerSideHost ssHost, InputStream schemeContentStream, double schemeId, SchemeKeepSettings newKeepSettings)
            throws IOException, TaggedReaderException, InformException, SQLException
    {
        // Set before anything else is read, because loadSeparatelyObjects builds its WHERE clause
        // from this ID.
        this.schemeId = schemeId;

        // getSignature peeks at two bytes without consuming them, so the stream must support
        // mark/reset; for gzip the bytes 0x1f then 0x8b combine to 0x8b1f, which equals
        // GZIP_MAGIC.
        int sig = getSignature(schemeContentStream);
        if (sig == GZIPInputStream.GZIP_MAGIC)
        {
            // gzip
            schemeContentStream = new GZIPInputStream(schemeContentStream);
        }
        TaggedReader schemeReader = new TaggedReader(schemeContentStream);


        SchemeObject obj = null;
        double prevObject = 0;

        // A first tag of 0 means an empty stream: the constructor returns with no objects, no keep
        // settings and no table load.
        int tag = schemeReader.getNextTag();
        if (tag == 0)
        {
            return;
        }
        else if (tag != 150)
        {
            // Any first tag other than 150 is only logged; reading then carries on with the tags
            // that follow.
            Core.logger.info("No scheme TAG_PHENIX_MTD_SIGNATURE, probably, wrong version of scheme");
        }
        boolean loadSeparatelyObjects = false;
        do
        {
            // The loop runs until tag 0; tags not listed in the switch are ignored.
            tag = schemeReader.getNextTag();

            switch (tag)
            {
                case 11:
                    revision.set(schemeReader.getInt());
                    break;
                case 20:
                    obj = SchemeObject.readObject(schemeReader, this);
                    // An object with neither a preceding ID nor an order is chained after the
                    // object read just before it, so stream order becomes chain order. The first
                    // such object gets 0, because prevObject starts at 0.
                    if (obj.getPrecedingID() == 0 && obj.getOrder() == 0)
                    {
                        // устанавливается выше стоящий объект
                        obj.setPrecedingID(prevObject);
                    }
                    // Passing false keeps loaded objects from being marked modified.
                    placeLast(obj, false);
                    prevObject = obj.getID();
                    break;
                case 49:
                    // Tag 49 is followed by a sub-stream holding the keep settings, the same
                    // layout saveKeepSettings writes. The table load is deferred until the whole
                    // stream is read.
                    keepSettings = new SchemeKeepSettings(schemeReader.getSubStreamReader());
                    loadSeparatelyObjects = true;
                    break;
            }
        }
        while (tag != 0);

        if (loadSeparatelyObjects)
        {
            loadSeparatelyObjects(ssHost, newKeepSettings);
        }

        // Loaded objects start unmodified, so the first save sends only what changes after
        // loading. Deleted objects keep their modified flag.
        clearSchemeObjsState();
    }

    /**
     * Clears the modified flag of every non-deleted object, holding each object's lock while doing
     * so.
     */
    private void clearSchemeObjsState()
    {
        for (Iterator<SchemeObject> it = schemeObjects.iterator(); it.hasNext(); )
        {
            SchemeObject object = it.next();
            assert object != null;
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    object.setModified(false);
                }
            }
        }
    }

    /**
     * Appends every table row of this scheme as an object, without marking it modified. It needs
     * keepSettings and schemeId to be set already, which the constructor guarantees.
     */
    private void loadSeparatelyObjects(ServerSideHost ssHost, SchemeKeepSettings newKeepSettings)
            throws InformException, SQLException, IOException
    {
        if (keepSettings == null)
        {
            return;
        }
        // The connection belongs to the database of the shape table and is closed in the outer
        // finally even if the query fails.
        DatabaseConnection conn = keepSettings.getTableDesc().getDatabaseDescriptor().connect(ssHost, "Scheme::loadSeparatelyObjects");

        try
        {
            // When new settings are given without geometry or LRS fields, those fields are also
            // dropped from the loaded settings, so the SELECT below leaves out those columns. A
            // null newKeepSettings keeps the loaded settings as they are.
            if (newKeepSettings != null)
            {
                if (newKeepSettings.getGeometryFieldDesc() == null)
                {
                    keepSettings.geometryFieldDesc = null;
                }
                if (newKeepSettings.getGeometryLrsFieldDesc() == null)
                {
                    keepSettings.geometryLrsFieldDesc = null;
                }
            }

            TableDescriptor tableDesc = keepSettings.getTableDesc();
            DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();


            FieldDescriptor geom = keepSettings.getGeometryFieldDesc();
            FieldDescriptor glrs = keepSettings.getGeometryLrsFieldDesc();

            // The ninth SELECT slot receives the revision column followed by the optional geometry
            // and LRS columns, so the rows have nine, ten or eleven columns.
            String geomStr = keepSettings.getRevisionFieldDesc().getRawName();

            if (geom != null)
            {
                geomStr += "," + geom.getRawName();
            }
            if (glrs != null)
            {
                geomStr += "," + glrs.getRawName();
            }

            // The schema name of the database, if any, is prefixed to the table name with a dot.
            String schemeStr = "";
            if (dbDesc.getScheme() != null)
            {
                schemeStr = dbDesc.getScheme() + ".";
            }

            // schemeId is inserted as text with %s, which uses Double.toString, so an ID of 12345
            // appears as 12345.0 in the WHERE clause.
            String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s%s WHERE %s = %s"
                    , keepSettings.getPrimaryKeyFieldDesc().getRawName()
                    , keepSettings.getShapeDataFieldDesc().getRawName()
                    , keepSettings.getShapeIDFieldDesc().getRawName()
                    , keepSettings.getShapeTypeFieldDesc().getRawName()
                    , keepSettings.getLastModificationDateFieldDesc().getRawName()
                    , keepSettings.getLastModificationAuthorFieldDesc().getRawName()
                    , keepSettings.getShapeOrderFieldDesc().getRawName()
                    , keepSettings.getLayerIDFieldDesc().getRawName()
                    , geomStr
                    , schemeStr
                    , tableDesc.getRawName()
                    , keepSettings.getSchemeIDFieldDesc().getRawName()
                    , schemeId);

            PreparedStatement stmt = conn.prepareStatement(sql);
            try
            {
                final long t1 = System.currentTimeMillis();
                SchemeObject object = null;
                ArrayList<Double> ids = new ArrayList<Double>();
                // The result, the statement and the connection are each closed in their own nested
                // finally, so they close in reverse order of opening even on failure.
                ResultSet result = stmt.executeQuery(ssContext);
                try
                {
                    while (result.next())
                    {
                        object = SchemeObject.readObjectFromTable(result, this);
                        // The ID list is used only for the row count in the timing log below.
                        ids.add(object.getID());
                        placeLast(object, false);
                    }
                }
                finally
                {
                    result.close();
                }
                long t2 = System.currentTimeMillis();
                Core.logger.info("Загрузка фигур ({}) схемы {}: {}ms"
                        , ids.size()
                        , NumberConverter.doubleToString(schemeId)
                        , t2 - t1);

            }
            finally
            {
                stmt.close();
            }
            // The read-only work is committed before the connection is closed in the finally
            // block.
            conn.commit();
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Takes one of the 100 permits and blocks while a save holds them all. Every call must be
     * paired with releaseFromModification.
     */
    void acquireForModification() throws InterruptedException
    {
        lock.acquire();
    }

    void releaseFromModification()
    {
        lock.release();
    }

    public double getFirstObject()
    {
        return firstObject;
    }

    public double getLastObject()
    {
        return lastObject;
    }

    /**
     * Semaphore.acquire(n) waits until all 100 permits are free at once, so it waits for current
     * modifiers to release. The permit count is logged first at debug level.
     */
    void acquireForSaving() throws InterruptedException
    {
        Core.logger.debug("Available permissions for scheme modification: {}", lock.availablePermits());
        lock.acquire(MAX_SCHEME_MODIFICATORS);
    }

    /**
     * Returns false at once if any modifier holds a permit; only a true result must be paired with
     * releaseFromSaving.
     */
    boolean tryAcquireForSaving()
    {
        return lock.tryAcquire(MAX_SCHEME_MODIFICATORS);
    }

    /**
     * Returns all 100 permits; calling it without having taken them would raise the permit count
     * above the limit.
     */
    void releaseFromSaving()
    {
        lock.release(MAX_SCHEME_MODIFICATORS);
    }

    /**
     * Возвращает descriptor графического объекта по ИД и типу. Генерит exception при отсутствии объекта
     *
     * @param type = тип объекта, id = ИД запрашиваемого объекта
     * @return
     * @throws NoSuchObjectException
     */
    synchronized SchemeObject getObject(int type, double iD) throws NoSuchObjectException
    {
        SchemeObject object = schemeObjects.get(iD);
        // Three cases count as "no such object": the ID is absent, the object has another type, or
        // it is flagged deleted.
        if (object == null || object.getType() != type || object.isDeleted())
        {
            throw new NoSuchObjectException(type, iD);
        }
        return object;
    }

    /**
     * Возвращает descriptor графического объекта по ИД и типу
     *
     * @param type = тип объекта, id = ИД запрашиваемого объекта
     * @return
     */
    synchronized SchemeObject getObjectSilent(int type, double iD)
    {
        // Uses the same three tests as getObject but returns null instead of throwing.
        SchemeObject object = schemeObjects.get(iD);
        if (object == null || object.getType() != type || object.isDeleted())
        {
            return null;
        }
        return object;
    }

    /**
     * Matches by ID only, ignoring type, and hides deleted objects.
     */
    synchronized SchemeObject getObjectSilent(double objID)
    {
        final SchemeObject object = schemeObjects.get(objID);
        return ((object == null) || object.isDeleted()) ? null : object;
    }

    /**
     * With retDeleted true a deleted object is returned as well; only an absent ID yields null.
     */
    synchronized SchemeObject getObjectSilent(double objID, boolean retDeleted)
    {
        final SchemeObject object = schemeObjects.get(objID);
        return ((object == null) || (object.isDeleted() && !retDeleted)) ? null : object;
    }

    /**
     * Возвращает время создания схемы
     *
     * @return
     */
    synchronized double GetStartTime()
    {
        return schemeStartTime;
    }

    /**
     * Обновляет время создания схемы
     */
    synchronized void updateStartTime()
    {
        // Converts the current epoch milliseconds with DateTime.fromUnixTime; both save methods
        // write this value under tag 14.
        schemeStartTime = DateTime.fromUnixTime((new Date()).getTime());
    }

    /**
     * Записывает пустой объект переменного размера
     *
     * @param writer
     * @throws IOException
     */
    public void AddEmtyObj(TaggedWriter writer) throws IOException
    {
        //размер пустого объекта зависит от текущего времени
        int EmptySize = (int) (System.currentTimeMillis() % MAX_SIZE_EMPTY_OBG);
        // The length is the current milliseconds modulo 200, so from 0 to 199; for example, a
        // clock reading ending in 1234567 gives 1234567 % 200 = 167 bytes.
        byte[] EptyObj = new byte[EmptySize];
        //заполняем значениями pos(от 0 до 199), чтобы оно не автоматом заполнилось нулевыми значениями
        for (int pos = 0; pos < EmptySize; pos++)
        {
            // Each byte holds its own index cast to byte, so positions above 127 wrap to negative
            // values; for example, position 150 stores -106.
            EptyObj[pos] = (byte) pos;
        }
        // The tag is written even when the array is empty.
        writer.putRaw(13, EptyObj);
    }

    /**
     * Passes no request and no connection, so when keepSettings is set, saveSchemeObjects returns
     * at once and the table-kept shapes are neither written to the table nor to the stream.
     */
    synchronized void save(OutputStream output, SchemeObjectFilter filter, double schemeId)
            throws IOException, InformException, SQLException
    {
        save(output, filter, schemeId, null, null);
    }

    //записывает настройки хранения схемы
    public synchronized void saveKeepSettings(TaggedWriter writer) throws IOException
    {
        // A null writer makes this a no-op.
        if (writer == null)
        {
            return;
        }
        // The settings are first written to their own buffer, then emitted as an empty tag 49
        // followed by that buffer as raw tag 202, which the loading constructor reads back through
        // getSubStreamReader. keepSettings must be non-null here; both callers in this class check
        // this.
        ByteArrayOutputStream subOut = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(subOut);
        keepSettings.store(subWriter);
        subWriter.flush();
        writer.putEmpty(49);
        writer.putRaw(202, subOut);
    }

    /**
     * ids is a flat list of pairs (shape ID, record ID) as built by checkSharedShapesTable1 and
     * getAllSharedShapes. Only the even positions, the shape IDs, are used. For example, [7, 101,
     * 9, 102] deletes the rows for shapes 7 and 9 of this scheme.
     */
    private void deleteFromSharedTable(ArrayList<Double> ids, DatabaseConnection conn, double schemeId, SchemeKeepSettings keepSettingsOld)
            throws SQLException
    {
        // A null or empty list sends no statement at all.
        if ((ids == null) || (ids != null && ids.size() == 0))
        {
            return;
        }
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = ?"
                , keepSettingsOld.getTableDesc().getRawName()
                , keepSettingsOld.getShapeIDFieldDesc().getRawName()
                , keepSettingsOld.getSchemeIDFieldDesc().getRawName());
        PreparedStatement stmt = conn.prepareStatement(sql);
        int pos = 0;
        int index = 0;
        try
        {
            for (Double id : ids)
            {
                if (pos % 2 == 0)
                {
                    stmt.setDouble(1, id);
                    stmt.setDouble(2, schemeId);
                    stmt.addBatch();
                    // index counts rows added since the last send, so the statement is flushed
                    // periodically and the final executeBatch sends the remainder.
                    if (++index > MAX_BATCH_REQUESTS)
                    {
                        index = 0;
                        stmt.executeBatch(ssContext);
                    }
                }
                pos++;
            }
            stmt.executeBatch(ssContext);
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Runs the table part of a save in a fixed order: audit setup, save-command marking and
     * deletes, then one pass that inserts or updates table shapes and writes every other fitting
     * object to the stream. OnlyAdd is true when there are no old keep settings, so every table
     * shape is inserted rather than updated.
     */
    private synchronized void saveSchemeObjects(Request request, DatabaseConnection connection, double schemeId, TaggedWriter writer,
                                                SchemeObjectFilter filter, boolean OnlyAdd)
            throws IOException, InformException, SQLException
    {
        // Without a connection nothing is marked or cleared, so the flags stay as they are for a
        // later save.
        if (connection == null)
        {
            return;
        }

        // Reuses the audit already attached to the connection if there is one; otherwise it builds
        // one from the request's user, effective user and session IDs, using 0 for each when the
        // request is null.
        TableDataAudit tda = connection.getTableDataAudit();
        if (tda == null)
        {
            tda = new TableDataAudit(ssContext, connection, ((request == null) ? 0 : request.getUserID())
                    , ((request == null) ? 0 : request.getEffectiveUserID()), 0, 0
                    , ((request == null) ? 0 : request.getSessionID()));
        }
        tda.setBatchMode(true);
        TableDescriptor tableDesc = keepSettings.getTableDesc();


        //удаляем из базы фигуры, удалённые в схеме
        final ArrayList<Double> deleted = checkSharedShapesTable1(connection, schemeId);
        deleteFromSharedTable(deleted, connection, schemeId, keepSettings);

        // Odd positions in the pair list are record IDs, so each deleted row is audited by its
        // record ID.
        if (deleted != null && deleted.size() > 0)
        {
            int pos = 0;
            for (Double id : deleted)
            {
                if (pos % 2 != 0)
                {
                    tda.registrateModification(tableDesc, id, AuditModification.DELETE);
                }
                pos++;
            }
        }
        //добавляем новые/изменившиеся в базе
        final Iterator<SchemeObject> it = schemeObjects.iterator();

        //   а) подготавливаем insert для таблицы фигур
        //   б) подготавливаем update для таблицы фигур
        //   затем добавляем/изменяем фигуры в таблице
        FieldDescriptor geom = keepSettings.getGeometryFieldDesc();
        FieldDescriptor glrs = keepSettings.getGeometryLrsFieldDesc();
        StringBuilder addSQL, updateSQL;

        // insert
        addSQL = new StringBuilder("INSERT INTO ");
        addSQL.append(keepSettings.getTableDesc().getRawName()).append('(');
        addSQL.append(keepSettings.getPrimaryKeyFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getLastModificationAuthorFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getLastModificationDateFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getLayerIDFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getSchemeIDFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getShapeDataFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getShapeIDFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getShapeOrderFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getShapeTypeFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getRevisionFieldDesc().getRawName()).append(',');
        addSQL.append(keepSettings.getCaptionFieldDesc().getRawName());
        if (geom != null)
        {
            addSQL.append(',').append(geom.getRawName());
        }
        if (glrs != null)
        {
            addSQL.append(',').append(glrs.getRawName());
        }
        addSQL.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
        if (geom != null) addSQL.append(", ?");
        if (glrs != null) addSQL.append(", ?");
        addSQL.append(')');

        // update
        updateSQL = new StringBuilder("UPDATE ").append(keepSettings.getTableDesc().getRawName()).append(" SET ");
        updateSQL.append(keepSettings.getLastModificationAuthorFieldDesc().getRawName()).append("=?, ");
        updateSQL.append(keepSettings.getLastModificationDateFieldDesc().getRawName()).append("=?, ");
        updateSQL.append(keepSettings.getLayerIDFieldDesc().getRawName()).append("=?, ");
        updateSQL.append(keepSettings.getShapeDataFieldDesc().getRawName()).append("=?, ");        
        updateSQL.append(keepSettings.getShapeOrderFieldDesc().getRawName()).append("=?, ");       
        updateSQL.append(keepSettings.getShapeTypeFieldDesc().getRawName()).append("=?, ");
        updateSQL.append(keepSettings.getRevisionFieldDesc().getRawName()).append("=?, ");
        updateSQL.append(keepSettings.getCaptionFieldDesc().getRawName()).append("=?");

        if (geom != null)
        {
            updateSQL.append(',').append(geom.getRawName()).append("=?");
        }
        if (glrs != null)
        {
            updateSQL.append(',').append(glrs.getRawName()).append("=?");
        }
        updateSQL.append(" WHERE ");
        updateSQL.append(keepSettings.getSchemeIDFieldDesc().getRawName()).append("=?");
        updateSQL.append(" AND ");
        updateSQL.append(keepSettings.getShapeIDFieldDesc().getRawName()).append("=?");

        // Both statements are prepared once, reused for every object and closed in the finally
        // block.
        PreparedStatement addStmt = connection.prepareStatement(addSQL.toString());
        PreparedStatement updateStmt = connection.prepareStatement(updateSQL.toString());

        try
        {
            int addStmtCounter = 0;
            int updateStmtCounter = 0;

            while (it.hasNext())
            {
                SchemeObject object = it.next();
                assert object != null;
                synchronized (object)
                {
                    if (!object.isDeleted())
                    {
                        // Types 201 to 231 are kept in the table; every other non-deleted type
                        // goes to the stream if the filter accepts it.
                        if (201 <= object.getType() &&
                                object.getType() <= 231)
                        {
                            // The ADD command is set only for objects that are both modified and
                            // added. A MODIFY object is updated only if it is modified, so
                            // unchanged table shapes send nothing.
                            if (OnlyAdd || object.getSaveCommand().equals(SaveSchemeObjectCommand.ADD))
                            {
                                object.addObjectToTable(connection, keepSettings, addStmt, schemeId);
                                addStmtCounter++;
                                tda.registrateModification(tableDesc, object.getRecordID(), AuditModification.APPEND);
                            }
                            else if (object.isModified())
                            {
                                object.updateObjectAtTable(connection, keepSettings, updateStmt, schemeId);
                                updateStmtCounter++;
                                tda.registrateModification(tableDesc, object.getRecordID(), AuditModification.MODIFY);
                            }
                            // kept external
                            if (addStmtCounter > MAX_BATCH_REQUESTS)
                            {
                                addStmt.executeBatch(ssContext);
                                addStmtCounter = 0;
                            }
                            if (updateStmtCounter > MAX_BATCH_REQUESTS)
                            {
                                updateStmt.executeBatch(ssContext);
                                updateStmtCounter = 0;
                            }
                        }
                        else if (filter.fits(object))
                        {
                            // kept in x-scheme
                            object.saveObject(writer);
                        }
                        // Only non-deleted objects lose their added flag.
                        object.setAdded(false);
                    }
                    // The modified flag is cleared even for deleted objects, so a deleted shape is
                    // not queued for removal again on the next save.
                    object.setModified(false);
                }
            }
            // Sends whatever is left in both batches; this may be empty.
            addStmt.executeBatch(ssContext);
            updateStmt.executeBatch(ssContext);
        }
        finally
        {
            addStmt.close();
            updateStmt.close();
        }
        // The audit records are flushed only after both statements have been sent and closed.
        tda.flush();
    }

    /**
     * Сохраняет схему
     *
     * @param output
     * @param filter = фильтр, если нужно пропустить какие-то фигуры
     * @throws IOException
     * @throws InformException
     * @throws SQLException
     */
    synchronized void save(OutputStream output, SchemeObjectFilter filter, double schemeId, Request request,
                           DatabaseConnection connection)
            throws IOException, InformException, SQLException
    {
        // The stream is gzip-compressed through a 1 MiB buffer; the header tags follow.
        GZIPOutputStream compressor = new GZIPOutputStream(output);
        TaggedWriter writer = new TaggedWriter(new BufferedOutputStream(compressor, 1024 * 1024));

        // тэг начала схемы
        writer.putEmpty(150);
        // версия
        writer.putInt32(10, 1);
        // ревизия схемы
        writer.putInt32(11, revision.get());
        // время создания
        writer.putDouble(14, schemeStartTime);

        // With keep settings, the settings tag precedes the objects, and the table shapes go to
        // the table while the other objects go to the stream. OnlyAdd is true when keepSettingsOld
        // is null.
        if (keepSettings != null)
        {
            // запись настроек графики
            saveKeepSettings(writer);

            // запись фигур в таблицу
            saveSchemeObjects(request, connection, schemeId, writer, filter, ((keepSettingsOld == null) ? true : false));
        }
        else
        {
        	// Without keep settings every non-deleted object accepted by the filter is written to
        	// the stream, whatever its type.
        	final Iterator<SchemeObject> it = schemeObjects.iterator();
        	while (it.hasNext())
	        {
	        	final SchemeObject object = it.next();
	        	assert object != null;
	        	synchronized (object)
	        	{
	        		if (!object.isDeleted() && filter.fits(object))
	        			object.saveObject(writer);
	        	}
	        }
        }
        // The variable-length padding follows the last object.
        AddEmtyObj(writer);

        // The writer is flushed before finish() so the buffer reaches the compressor; finish()
        // writes the gzip trailer without closing the caller's stream.
        writer.flush();

        compressor.finish();

        // Old table settings with no current ones mean every row of this scheme in the old table
        // is deleted and audited; this branch needs a non-null connection.
        if (keepSettings == null && keepSettingsOld != null)
        {
            TableDataAudit tda = connection.getTableDataAudit();
            if (tda == null)
            {
                tda = new TableDataAudit(ssContext, connection
                        , ((request == null) ? 0 : request.getUserID())
                        , ((request == null) ? 0 : request.getEffectiveUserID())
                        , 0, 0
                        , ((request == null) ? 0 : request.getSessionID()));

            }

            tda.setBatchMode(true);
            TableDescriptor tableDesc = keepSettingsOld.getTableDesc();
            //удаляем то, что есть в таблице
            final ArrayList<Double> deleted = getAllSharedShapes(connection, schemeId, keepSettingsOld);
            deleteFromSharedTable(deleted, connection, schemeId, keepSettingsOld);

            if (deleted != null && deleted.size() > 0)
            {
                int pos = 0;
                for (Double id : deleted)
                {
                    if (pos % 2 != 0)
                    {
                        tda.registrateModification(tableDesc, id, AuditModification.DELETE);
                    }
                    pos++;
                }
            }
            tda.flush();
            Core.logger.info(
                    "Перевод схемы " + NumberConverter.doubleToString(schemeId) + " на сосредоточенное хранение");
        }
        else if (keepSettings != null && keepSettingsOld == null)
        {
            // The reverse switch only logs here, because saveSchemeObjects already inserted every
            // shape with OnlyAdd true.
            Core.logger.info(
                    "Перевод схемы " + NumberConverter.doubleToString(schemeId) + " на распределенное хранение");
        }
    }

    /**
     * Logs the first and last chain IDs and the IDs of deleted objects, each in brackets between
     * dashes; for example, deleted objects 5 and 9 give "-[5]-[9]-".
     */
    void logObjects()
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append("-");
        final Iterator<SchemeObject> it = schemeObjects.iterator();
        while (it.hasNext())
        {
            final SchemeObject object = it.next();
            assert object != null;
            synchronized (object)
            {
                if (object.isDeleted())
                {
                    bldr.append(String.format("[%s]", NumberConverter.doubleToString(object.getID())));
                    bldr.append("-");
                }
            }
        }
        Core.logger.debug("first {}, last {}", NumberConverter.doubleToString(this.firstObject),
                NumberConverter.doubleToString(this.lastObject));
        Core.logger.debug(bldr.toString());
    }

    /**
     * Includes deleted objects.
     */
    synchronized void saveAll(OutputStream output, SchemeObjectFilter filter, boolean SameStartTime) throws IOException, InformException, SQLException
    {
        saveAll(output, filter, SameStartTime, true);
    }

    /**
     * Writes an uncompressed stream of object descriptors rather than objects, and adds the size
     * and date tags that save omits. A null filter accepts every object.
     */
    synchronized void saveAll(OutputStream output, SchemeObjectFilter filter, boolean SameStartTime, boolean saveDelObjs)
            throws IOException, InformException, SQLException
    {
        TaggedWriter writer = new TaggedWriter(output);

        // тэг начала схемы
        writer.putEmpty(150);
        // версия
        writer.putInt32(10, 1);
        // ревизия схемы
        writer.putInt32(11, revision.get());
        // время создания
        writer.putDouble(14, schemeStartTime);
        //размер схемы
        writer.putInt32(15, (int) schemeSize);
        //дата документа на котором базируется схема
        writer.putDouble(17, schemeDate);
        if (keepSettings != null)
        {
            // запись настроек графики
            saveKeepSettings(writer);
        }

        int savedCount = 0;
        for (Iterator<SchemeObject> it = schemeObjects.iterator(); it.hasNext(); )
        {
            SchemeObject object = it.next();
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    if ((filter == null) || (filter.fits(object)))
                    {
                        Core.logger.debug("Saving object {} {}", object, ((object.isDeleted() ? ", deleted" : "")));
                        object.saveDescriptor(writer);
                        savedCount++;
                    }
                }
            }
        }
        // Deleted objects come after all live ones, so a reader sees every live descriptor before
        // any deleted one.
        if (saveDelObjs)
        {
            // save deleted objs too!
            for (Iterator<SchemeObject> it = schemeObjects.iterator(); it.hasNext(); )
            {
                SchemeObject object = it.next();
                synchronized (object)
                {
                    if (object.isDeleted() && ((filter == null) || (filter.fits(object))))
                    {
                        Core.logger.debug("Saving object {} {}", object, ((object.isDeleted() ? ", deleted" : "")));
                        object.saveDescriptor(writer);
                        savedCount++;
                    }
                }
            }
        }
        // When the start time changed, tag 40 is followed by one tag 41 per non-deleted object ID;
        // this list ignores the filter.
        if (!SameStartTime)
        {
            {
                writer.putEmpty(40);
                for (Iterator<SchemeObject> it = schemeObjects.iterator(); it.hasNext(); )
                {
                    SchemeObject object = it.next();
                    synchronized (object)
                    {
                        if (!object.isDeleted())
                        { writer.putDouble(41, object.getID()); }
                    }
                }
            }
        }
        writer.flush();
        Core.logger.debug("Saved {} objects", savedCount);
    }

    /**
     * Размещает один объекта в конец списка
     *
     * @param schemeObj
     * @throws NoSuchObjectException
     */
    synchronized void placeLast(SchemeObject schemeObj) throws NoSuchObjectException
    {
        // The one-argument form always marks the object modified.
        placeLast(schemeObj, true);
    }

    /**
     * Adds the object to the hash without checking for an existing ID, unlike placeUnlinked, and
     * does not touch firstObject, lastObject or the neighbour links.
     */
    synchronized void placeLast(SchemeObject schemeObj, boolean changeObj) throws NoSuchObjectException
    {
        schemeObjects.add(schemeObj);
        if (changeObj)
            schemeObj.setModified(true);
    }

    /**
     * Размещает один объекта без связи с последующим объектом
     *
     * @throws ObjectExistsException
     */
    synchronized void placeUnlinked(SchemeObject so) throws ObjectExistsException
    {
        // The existence check uses type and ID and skips deleted objects, so a deleted object or
        // one of another type with the same ID does not stop the add.
        SchemeObject existing = getObjectSilent(so.getType(), so.getID());
        if (existing == null)
        {
            schemeObjects.add(so);
            return;
        }
        throw new ObjectExistsException(so.getType(), so.getID(), existing.getRevision());
    }

    /**
     * Убирает один объект из последовательности обьектов
     *
     * @throws NoSuchObjectException
     */
    synchronized void unlink(double objID) throws NoSuchObjectException
    {
        // Removes an object from the doubly linked chain kept through preceding and following IDs,
        // where 0 means no neighbour. The four cases are: alone, head, tail and middle. Every
        // neighbour lookup happens before any link changes, so a thrown NoSuchObjectException
        // leaves the chain as it was.
        SchemeObject current, followingItem, precedingItem;

        current = schemeObjects.get(objID);
        if (current == null)
        {
            throw new NoSuchObjectException(objID);
        }

        // An object with no neighbours must be both ends; removing it empties the chain, so both
        // ends become 0.
        if ((current.getPrecedingID() == 0) && (current.getFollowingID() == 0))
        {
            assert (firstObject == objID) && (lastObject == objID);
            firstObject = 0;
            lastObject = 0;
        }
        else
        {
            // Removing the head makes its successor the new head. A mismatch with firstObject is
            // logged at debug level before the assert, which only fires when assertions are
            // enabled.
            if ((current.getPrecedingID() == 0) && (current.getFollowingID() != 0))
            {
                if (firstObject != objID)
                {
                    Core.logger.debug("Erroneous obj {}, first {}", NumberConverter.doubleToString(objID),
                            NumberConverter.doubleToString(firstObject));
                    logObjects();
                }
                assert (firstObject == objID);

                followingItem = schemeObjects.get(current.getFollowingID());
                if (followingItem == null)
                {
                    throw new NoSuchObjectException(current.getFollowingID());
                }

                followingItem.setPrecedingID(0);
                firstObject = current.getFollowingID();
            }
            else if ((current.getPrecedingID() != 0) && (current.getFollowingID() == 0))
            {
                if (lastObject != objID)
                {
                    Core.logger.debug("Erroneous obj {}, last {}", NumberConverter.doubleToString(objID),
                            NumberConverter.doubleToString(lastObject));
                    logObjects();
                }
                assert (lastObject == objID);

                precedingItem = schemeObjects.get(current.getPrecedingID());
                if (precedingItem == null)
                {
                    throw new NoSuchObjectException(current.getPrecedingID());
                }

                precedingItem.setFollowingID(0);
                lastObject = current.getPrecedingID();
            }
            else
            {
                // For a middle object both neighbours are looked up first, then linked to each
                // other.
                followingItem = schemeObjects.get(current.getFollowingID());
                if (followingItem == null)
                {
                    throw new NoSuchObjectException(current.getFollowingID());
                }

                precedingItem = schemeObjects.get(current.getPrecedingID());
                if (precedingItem == null)
                {
                    throw new NoSuchObjectException(current.getPrecedingID());
                }

                precedingItem.setFollowingID(current.getFollowingID());
                followingItem.setPrecedingID(current.getPrecedingID());
            }
        }
        // The removed object keeps no links, so it can be placed again.
        current.setPrecedingID(0);
        current.setFollowingID(0);
    }

    /**
     * Возвращает количество объектов в хранилище
     *
     * @return
     */
    synchronized int getObjectsCount()
    {
        // Nothing in this class removes entries from the hash, so objects flagged deleted are
        // included in the count.
        return schemeObjects.size();
    }

    AtomicInteger getRevision()
    {
        // Returns the live counter, not a copy of its value.
        return revision;
    }


    /**
     * Возвращает первые 2 байта потока как число (младший байт первым), не сдвигая позицию потока;
     * -1, если байтов меньше двух
     *
     * @param stream - поток данных
     */
    int getSignature(InputStream stream) throws IOException
    {
        if (!stream.markSupported())
        {
            throw new IOException("mark()/reset() not supported by input stream");
        }
        // A read limit of 2 covers the two bytes read before reset().
        stream.mark(2);
        int lo = stream.read();
        int hi = stream.read();
        stream.reset();

        // A stream shorter than two bytes gives -1, which never equals GZIP_MAGIC, so the stream
        // is read uncompressed.
        if ((lo < 0) || (hi < 0))
        {
            return -1;
        }
        // Little-endian assembly: the bytes 0x1f then 0x8b give (0x8b << 8) | 0x1f = 0x8b1f.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    /**
     * Описатель хранимой схемы
     */
    public SchemeKeepSettings getKeepSettings()
    {
        return keepSettings;
    }

    /**
     * Whether this is null decides how save stores shapes and, together with keepSettingsOld,
     * which storage switch happens.
     */
    public void setKeepSettings(SchemeKeepSettings keepSettings)
    {
        this.keepSettings = keepSettings;
    }

    public SchemeKeepSettings getKeepSettingsOld()
    {
        return keepSettingsOld;
    }

    /**
     * save uses this to choose between inserting every shape and deleting the old table rows.
     */
    public void setKeepSettingsOld(SchemeKeepSettings keepSettings)
    {
        this.keepSettingsOld = keepSettings;
    }

    /**
     * Описатель хранимой библиотеки
     */
    public SchemeKeepSettings getLibKeepSettings()
    {
        return libKeepSettings;
    }

    public void setLibKeepSettings(SchemeKeepSettings keepSettings)
    {
        this.libKeepSettings = keepSettings;
    }

    //отмечает команду сохранения для объектов схемы и возвращает пары (ИД фигуры, ИД записи)
    //для удалённых изменённых фигур, хранимых в таблице
    private synchronized ArrayList<Double> checkSharedShapesTable1(DatabaseConnection conn, double schemeID)
            throws InformException, SQLException
    {
        // With no keep settings, null is returned and no save command is set; the delete and audit
        // steps then do nothing.
        if (keepSettings == null)
        {
            return null;
        }
        // A table without a record-ID field also returns null, before any save command is set, so
        // objects keep whatever command they had before.
        TableDescriptor tableDesc = TableDescriptor.get(keepSettings.getTable());
        if (tableDesc.getRecordIdField() == null)
        {
            return null;
        }

        ArrayList<Double> deleted = new ArrayList<Double>();
        final Iterator<SchemeObject> it = schemeObjects.iterator();
        while (it.hasNext())
        {
            final SchemeObject object = it.next();
            assert object != null;
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    // Only objects both modified and added get ADD; every other live object,
                    // changed or not, gets MODIFY.
                    if (object.isModified() && object.isAdded())
                    {
                        object.setSaveCommand(SaveSchemeObjectCommand.ADD);
                    }
                    else
                    {
                        object.setSaveCommand(SaveSchemeObjectCommand.MODIFY);
                    }
                }
            }
        }
        // A second pass collects modified, deleted table shapes as pairs; deleted shapes whose
        // flag was cleared by an earlier save are skipped.
        for (Iterator<SchemeObject> it1 = schemeObjects.iterator(); it1.hasNext(); )
        {
            SchemeObject object = it1.next();
            synchronized (object)
            {
                if (object.isModified())
                {
                    if (object.isDeleted())
                    {
                        if (201 <= object.getType() &&
                                object.getType() <= 231)
                        {
                            // ИД фигуры и ИД записи
                            deleted.add(object.getID());
                            deleted.add(object.getRecordID());
                        }
                    }
                }
            }
        }
        return deleted;
    }

    //input= connection for shared shapes table and ID scheme
    //возвращает пары (ИД фигуры, ИД записи) для всех фигур схемы в таблице
    private synchronized ArrayList<Double> getAllSharedShapes(DatabaseConnection conn, double schemeID,
                                                              SchemeKeepSettings keepSettingsOld)
            throws InformException, SQLException
    {
        if (keepSettingsOld == null)
        {
            return null;
        }
        // The old settings supply the table and the names of the shape-ID and scheme-ID fields,
        // while the table's own record-ID field is used as the key.
        TableDescriptor tableDesc = TableDescriptor.get(keepSettingsOld.getTable());
        DatabaseDescriptor dbDesc = tableDesc.getDatabaseDescriptor();

        if (tableDesc.getRecordIdField() == null)
        {
            return null;
        }
        ArrayList<Double> DbIds = null;

        FieldDescriptor PrimaryKeyFieldDesc = tableDesc.getRecordIdField();
        FieldDescriptor shapeIDFieldDesc = tableDesc.getFieldDescriptor(keepSettingsOld.getShapeID());
        FieldDescriptor schemeIDFieldDesc = tableDesc.getFieldDescriptor(keepSettingsOld.getSchemeID());

        String schemeStr = "";
        if (dbDesc.getScheme() != null)
        {
            schemeStr = dbDesc.getScheme() + ".";
        }

        // Selects the key and shape ID of every row belonging to the scheme; the scheme ID is
        // bound as a parameter.
        String sql = String.format("SELECT %s, %s FROM %s%s WHERE %s = ? ", PrimaryKeyFieldDesc.getRawName(),
                shapeIDFieldDesc.getRawName(), schemeStr, tableDesc.getRawName(), schemeIDFieldDesc.getRawName());

        PreparedStatement stmt = conn.prepareStatement("actualSharedShapesState", sql);

        try
        {
            stmt.setQueryTimeout();
            stmt.setDouble(1, schemeID);
            ResultSet result = stmt.executeQuery(ssContext);
            try
            {
                DbIds = new ArrayList<Double>();
                while (result.next())
                {
                    // Column 2, the shape ID, is added before column 1, the key, giving the same
                    // (shape ID, record ID) pairs as checkSharedShapesTable1.
                    DbIds.add(result.getDouble(2));
                    DbIds.add(result.getDouble(1));
                }
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            // A failure while closing is logged rather than thrown, so it cannot replace an
            // exception from the query.
            try
            {
                stmt.close();
            }
            catch (Throwable ex)
            { Core.logger.error((String) null, ex); }
        }
        return DbIds;
    }

    public double getSchemeId()
    {
        return schemeId;
    }

    // Возвращает true, если у какого-либо неудалённого объекта задан порядок (order != 0)
    // если хранилище пустое возвращает false
    public boolean SchemeOrdered()
    {
        boolean Res = false;
        for (final Iterator<SchemeObject> it = schemeObjects.iterator(); it.hasNext(); )
        {
            final SchemeObject object = it.next();
            assert object != null;
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    if (object.getOrder() != 0)
                    { Res = true; }
                }
            }
        }
        return Res;
    }


    //разбирает внутреннюю структуру объектов схемы
    public void parse(ConnectionManager dbMgr)
            throws IOException, TaggedReaderException, InformException, SQLException
    {
        // Parsed is set only after ParseProps returns, so a failed parse is retried on the next
        // call.
        if (Parsed)
        {
            return;
        }
        SchemeParser Parser = new SchemeParser();
        Parser.ParseProps(ssContext, dbMgr, this);
        Parsed = true;
    }

    /**
     * Orders objects by ascending order; for example, orders 3 and 5 give -2, so 3 comes first.
     * Collections.sort is stable, so equal orders keep hash iteration order.
     */
    private static final Comparator<SchemeObject> CMP = new Comparator<SchemeObject>()
    {
        public int compare(SchemeObject o1, SchemeObject o2)
        {
            return o1.getOrder() - o2.getOrder();
        }
    };

    //сортирует список шейпов по Z порядку
    public synchronized void sortObjects() throws IllegalAccessException, InstantiationException
    {
        // Does nothing when sorting is disabled or already done.
        if (!KeepSort || Sorted)
        {
            return;
        }

        SortShapes.clear();
        SortLayers.clear();
        final Iterator<SchemeObject> it = schemeObjects.iterator();
        while (it.hasNext())
        {
            final SchemeObject object = it.next();
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    // Objects without BG take part in neither list, so they are invisible to hit
                    // testing and layer lookup.
                    if (SchemeObjectsTypes.ObjTypeIsShape(object.getType()) && object.BG != null)
                    {
                        SortShapes.add(object);
                    }
                    else if (SchemeObjectsTypes.ObjTypeIsLayer(object.getType()) && object.BG != null)
                    {
                        SortLayers.add(object);
                    }
                }
            }
        }
        Collections.sort(SortShapes, CMP);
        Collections.sort(SortLayers, CMP);


        // Each layer's SortIndex is its position in the sorted list; for example, the third layer
        // gets 2.
        SchemeObject layer = null;
        for (int j = 0; j < SortLayers.size(); j++)
        {
            layer = SortLayers.get(j);
            synchronized (layer)
            {
                ((PhxLayer) layer.BG).SortIndex = j;
            }
        }
        Sorted = true;
    }

    //рассчитывает размеры схемы по фигурам
    public synchronized void calcSchemeBounds()
    {
        // Runs once; later object changes are ignored until BoundsCalculated is cleared.
        if (BoundsCalculated)
        {
            return;
        }

        SchemeLeft = SchemeTop = SchemeRight = SchemeBottom = 0;
        // The first live shape with BG sets all four edges, and later shapes only widen them; with
        // no such shape every bound stays 0.
        boolean First = true;

        final Iterator<SchemeObject> it = schemeObjects.iterator();
        while (it.hasNext())
        {
            final SchemeObject object = it.next();
            synchronized (object)
            {
                if (!object.isDeleted())
                {
                    if (SchemeObjectsTypes.ObjTypeIsShape(object.getType()))
                    {
                        if (object.BG != null)
                        {
                            if (First)
                            {
                                SchemeLeft = object.BG.Left;
                                SchemeTop = object.BG.Top;
                                SchemeRight = object.BG.Right;
                                SchemeBottom = object.BG.Bottom;
                                First = false;
                            }
                            else
                            {
                                if (object.BG.Left < SchemeLeft)
                                {
                                    SchemeLeft = object.BG.Left;
                                }
                                if (object.BG.Top < SchemeTop)
                                {
                                    SchemeTop = object.BG.Top;
                                }
                                if (object.BG.Right > SchemeRight)
                                {
                                    SchemeRight = object.BG.Right;
                                }
                                if (object.BG.Bottom > SchemeBottom)
                                {
                                    SchemeBottom = object.BG.Bottom;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Right and bottom grow by the larger extent divided by 256. For example, shapes spanning
        // 512 wide and 256 high give 2, so the width becomes 514 and the height 258.
        double pixSize0 = (SchemeRight - SchemeLeft) / 256.0;
        if ((SchemeRight - SchemeLeft) < (SchemeBottom - SchemeTop))
        {
            pixSize0 = (SchemeBottom - SchemeTop) / 256.0;
        }

        SchemeBottom += pixSize0;
        SchemeRight += pixSize0;

        SchemeWidth = SchemeRight - SchemeLeft;
        SchemeHeight = SchemeBottom - SchemeTop;

        BoundsCalculated = true;
    }

    //находит объекты базы по связанным с ними shape id слоя карты
    public double objIDByShapeID(double ID)
    {
        // 0 means no node knows the shape; otherwise the first nonzero answer from a node is
        // returned.
        double res = 0;
        final Iterator<BindingNode> it = BindingNodes.iterator();
        while (it.hasNext())
        {
            final BindingNode node = it.next();
            assert node != null;
            synchronized (node)
            {
                res = node.getDBObject(ID);
                if (res != 0)
                { break; }
            }
        }
        return res;
    }

    //находит примитив по ID в библиотеках примитивов
    public Primitive primById(double primId)
    {
        // Non-positive IDs return null at once; libraries are searched in hash order, null entries
        // are skipped, and the first match wins.
        if (primId <= 0)
        {
            return null;
        }
        Primitive prim = null;
        final Iterator<PrimLibrary> it = PrimLibraries.iterator();
        while (it.hasNext())
        {
            final PrimLibrary lib = it.next();
            if (lib == null)
            {
                continue;
            }
            synchronized (lib)
            {
                prim = lib.Primitives.get(primId);
            }
            if (prim != null)
            {
                return prim;
            }
        }

        return null;
    }

    /**
     * Looks in one library only; non-positive IDs, or an unknown library ID, give null.
     */
    public Primitive primById(double primId, double libId)
    {
        Primitive r;
        if ((primId <= 0) || (libId <= 0))
        {
            return null;
        }
        PrimLibrary lib = PrimLibraries.get(libId);
        if (lib == null)
        {
            return null;
        }
        synchronized (lib)
        {
            r = lib.Primitives.get(primId);
        }
        return r;
    }

    //находит фигуру на координатах x,y мировой системы
    public SchemeObject shapeByXY(double x, double y, boolean bindOnly, boolean ignoreTexts, String layersConfig)
    {
        // Returns the first shape in SortShapes whose box holds the point, so the lowest order
        // wins; it depends on sortObjects having filled SortShapes. Layer visibility is looked up
        // only when the layer ID changes between consecutive shapes. Since OldLayerID and
        // LayerVisible start at 0 and false, shapes with layer ID 0 are never hit.
        boolean LayerVisible;
        double OldLayerID;
        SchemeObject res = null;
        SchemeObject shape = null, LayerObject;

        // With sorting disabled, SortShapes is not trusted and null is returned.
        if (!KeepSort)
        {
            return res;
        }
        OldLayerID = 0;
        LayerVisible = false;
        LayerObject = null;
        shape = null;

        for (int j = 0; j < SortShapes.size(); j++)
        {
            shape = SortShapes.get(j);
            synchronized (shape)
            {
                if (shape.BG != null)
                {
                    if (ignoreTexts && (SchemeObjectsTypes.ObjTypeIsText(shape.getType())))
                    {
                        continue;
                    }

                    if (shape.BG.LayerID != OldLayerID)
                    {
                        OldLayerID = shape.BG.LayerID;
                        LayerObject = this.schemeObjects.get(shape.BG.LayerID);
                        if (LayerObject != null)
                        {
                            synchronized (LayerObject)
                            {
                                LayerVisible = (LayerObject.BG != null)
                                        ? ((PhxLayer) LayerObject.BG).getConfigVisible(layersConfig)
                                        : false;
                            }
                        }
                    }
                    if (LayerVisible)
                    {

                        // The box test includes its edges: Left ≤ x ≤ Right and Top ≤ y ≤ Bottom.
                        if (x >= shape.BG.Left && x <= shape.BG.Right && y >= shape.BG.Top &&
                                y <= shape.BG.Bottom)
                        {
                            // With bindOnly, a hit shape that no binding node maps to a database
                            // object is skipped and the search goes on.
                            if (bindOnly && (objIDByShapeID(shape.getID()) == 0))
                            { continue; }

                            res = shape;
                            return res;
                        }
                    }
                }
            }
        }
        return res;
    }

    //возвращает слой по индексу массива SortLayers
    public SchemeObject layerByIndex(int index)
    {
        SchemeObject res = null;
        if (!KeepSort)
        {
            return res;
        }
        // Out-of-range indexes and disabled sorting both give null rather than an exception.
        if (index < 0 || index >= SortLayers.size())
        {
            return res;
        }

        res = SortLayers.get(index);

        return res;
    }

    /**
     * Возвращает слой по его id
     *
     * @param layerId = Id слоя
     * @return
     */
    public SchemeObject layerById(double layerId)
    {
        SchemeObject res = null;
        // Searches only SortLayers, so a layer left out of the last sort, for example one without
        // BG, is not found.
        for (int index = 0; index < SortLayers.size(); index++)
        {
            if (SortLayers.get(index).getID() == layerId)
            {
                return SortLayers.get(index);
            }
        }

        return res;
    }

    public double getSchemeLeft()
    {
        return SchemeLeft;
    }

    public double getSchemeTop()
    {
        return SchemeTop;
    }

    public double getSchemeRight()
    {
        return SchemeRight;
    }

    public double getSchemeBottom()
    {
        return SchemeBottom;
    }

    public double getSchemeWidth()
    {
        return SchemeWidth;
    }

    public double getSchemeHeight()
    {
        return SchemeHeight;
    }

    /**
     * Creates the layout on first use and returns the same instance afterwards.
     */
    public SchemePageLayout getPageLayout()
    {
        if (pageLayout == null)
        {
            pageLayout = new SchemePageLayout();
        }

        return pageLayout;
    }

    public SchemePage getPageById(double id, boolean normalize)
    {
        // With normalize, ID 0 stands for SchemePage.DEF_PAGE_ID.
        if (normalize)
        {
            if (id == 0)
            {
                id = SchemePage.DEF_PAGE_ID;
            }
        }

        return Pages.get(id);
    }

    /**
     * Builds a property object whose type and ID are both objType and whose params encode one
     * field: booleans as a single byte 1 or 0, ints and doubles through LittleEndian, strings
     * through String.getBytes with the platform charset. A type not listed throws InformException.
     */
    public SchemeObject createPropObject(int objType) throws IOException
    {
        SchemeObject obj = new SchemeObject(objType, objType);

        byte[] propParamsTrue = new byte[]{1};
        byte[] propParamsFalse = new byte[]{0};
        switch (objType)
        {
            // The page layout is serialized with its own tagged writer and stored as raw bytes.
            case -34:
                SchemePageLayout pLayout = getPageLayout();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TaggedWriter writer = new TaggedWriter(os);
                pLayout.store(writer);
                writer.flush();

                obj.setParams(os.toByteArray());
                break;
            case -33:
                obj.setParams(this.snapPoints ? propParamsTrue : propParamsFalse);
                break;
            case -32:
                obj.setParams(this.showShapeHint ? propParamsTrue : propParamsFalse);
                break;
            case -31:
                obj.setParams(this.needBlink ? propParamsTrue : propParamsFalse);
                break;
            case -30:
                obj.setParams(LittleEndian.doubleToBinary(this.dimStyleId));
                break;
            case -29:
                // The params hold fixed zero values written under tags 151, 162, 163 and 151
                // again; they do not depend on any field.
                os = new ByteArrayOutputStream();
                writer = new TaggedWriter(os);
                writer.putDouble(151, 0);
                writer.putInt32(162, 0);
                writer.putInt32(163, 0);
                writer.putDouble(151, 0);
                writer.flush();

                obj.setParams(os.toByteArray());
                break;
            case -28:
                // The ACL bytes are passed as they are and may be null.
                obj.setParams(this.acl);
                break;
            case -27:
                obj.setParams(LittleEndian.intToBinary(this.insMethod));
                break;
            case -26:
                obj.setParams(this.solveConflicts ? propParamsTrue : propParamsFalse);
                break;
            case -25:
                obj.setParams(this.transparentSelection ? propParamsTrue : propParamsFalse);
                break;
            case -24:
                // A null script yields null params rather than an empty array.
                obj.setParams((this.script == null) ? null : this.script.getBytes());
                break;
            case -23:
                obj.setParams(LittleEndian.intToBinary(this.units));
                break;
            case -22:
                obj.setParams(new byte[]{this.schemeAlign});
                break;
            case -21:
                obj.setParams(new byte[]{this.primInsFlags});
                break;
            case -20:
                obj.setParams(LittleEndian.doubleToBinary(this.viewForm));
                break;
            case -19:
                obj.setParams(LittleEndian.doubleToBinary(this.reperPrimId));
                break;
            case -18:
                obj.setParams(this.drawArrows ? propParamsTrue : propParamsFalse);
                break;
            case -16:
                // The color is packed with red in the low byte; for example, RGB(255, 128, 0)
                // gives 0x0080FF, which is 33023.
                obj.setParams(LittleEndian
                        .intToBinary((this.BkColor.getBlue() << 16) | (this.BkColor.getGreen() << 8) | (this.BkColor.getRed())));
                break;
            case -15:
                obj.setParams(LittleEndian.doubleToBinary(this.zoomSensivity));
                break;
            case -14:
                obj.setParams(LittleEndian.intToBinary(this.undoRedoDeepnes));
                break;
            case -13:
                obj.setParams(this.showPrimInsDialog ? propParamsTrue : propParamsFalse);
                break;
            case -12:
                obj.setParams(showMapGrid ? propParamsTrue : propParamsFalse);
                break;
            case -11:
                obj.setParams(showGrid ? propParamsTrue : propParamsFalse);
                break;
            case -10:
                obj.setParams(this.snapToNearest ? propParamsTrue : propParamsFalse);
                break;
            case -9:
                obj.setParams(this.snapToMapGrid ? propParamsTrue : propParamsFalse);
                break;
            case -8:
                obj.setParams(this.snapToGrid ? propParamsTrue : propParamsFalse);
                break;
            case -7:
                obj.setParams(LittleEndian.doubleToBinary(this.zoomingStep));
                break;
            case -6:
                obj.setParams(LittleEndian.intToBinary(this.hitPrecision));
                break;
            case -4:
                obj.setParams((this.mapGridStepX == null) ? null : this.mapGridStepX.getBytes());
                break;
            case -5:
                obj.setParams((this.mapGridStepY == null) ? null : this.mapGridStepY.getBytes());
                break;
            case -2:
                obj.setParams(LittleEndian.doubleToBinary(this.gridStepX));
                break;
            case -3:
                obj.setParams(LittleEndian.doubleToBinary(this.gridStepY));
                break;
            case -1:
                obj.setParams(LittleEndian.intToBinary(this.hitPrecision));
                break;
            default:
                throw new InformException("Неизвестный тип свойства схемы: " + objType);
        }

        return obj;
    }


}
