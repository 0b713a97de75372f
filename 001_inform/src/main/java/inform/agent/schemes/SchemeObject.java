/*
 * Holds one scheme object: its descriptor values, the raw parameter bytes and optional WKB
 * geometries, keyed by ID for DoubleHash. Objects are read from a scheme stream or a modification
 * command (readObject, readDescriptor) or from a shape-table row (readObjectFromTable). They are
 * written back as a tagged sub-stream (write) or as batched INSERT/UPDATE parameters, which share
 * setRowValues. lock and unlock form a per-handle re-entrant lock on the object's monitor. The
 * setters for stored parts set modified, except those for the preceding and following IDs.
 */
package inform.agent.schemes;

import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Объект схемы: описатель (ИД, тип, ревизия, порядок, слой, автор и время изменения...) и его
 * параметры - содержимое графического объекта или свойства схемы. BG - разобранный графический
 * объект (см. SchemeParser).
 *
 * В потоке схемы объект - пустой тэг 20 и за ним подпоток (тэг 202) с тэгами TAG_...; тот же
 * описатель приходит в командах SchemeModificationRequest.
 */
public class SchemeObject implements DoubleHash.Entry
{
	/**
	 * Written as an empty tag followed by sub-stream 202. readObject also accepts the descriptor
	 * carried directly in tag 20.
	 */
	public static final int TAG_OBJECT = 20;

	public static final int TAG_ID = 1;
	public static final int TAG_TYPE = 2;
	public static final int TAG_PARAMS = 3;
	public static final int TAG_REVISION = 4;
	public static final int TAG_ORDER = 5;
	public static final int TAG_PARENT_ID = 6;
	public static final int TAG_LAYER_ID = 7;
	public static final int TAG_LAST_MOD_TIME = 8;
	public static final int TAG_LAST_MOD_USER = 9;
	public static final int TAG_CAPTION = 10;
	public static final int TAG_DELETED = 11;
	public static final int TAG_PRECEDING_ID = 12;
	public static final int TAG_FOLLOWING_ID = 13;
	public static final int TAG_GEOMETRY = 14;
	public static final int TAG_GEOMETRY_LRS = 15;
	public static final int TAG_ACL = 16;

	private double id;
	private int type;
	private byte[] params;
	private int revision;
	private int order;
	private double precedingID, followingID;
	private double parentID, layerID;
	private double lastModTime, lastModUser;
	private String caption;
	private Geometry geometry, geometryLrs;
	private byte[] acl;
	// ИД записи в таблице фигур
	private double recordID;

	private boolean deleted, modified, added;
	/**
	 * Starts as MODIFY until it is set through setSaveCommand.
	 */
	private SaveSchemeObjectCommand saveCommand = SaveSchemeObjectCommand.MODIFY;
	// какие части описателя пришли от клиента
	private boolean contentChanged, parentChanged, layerChanged, orderChanged, aclChanged;

	// владелец блокировки (handle сессии изменения) и глубина её вложенности
	private long lockOwner;
	/**
	 * Counts nested lock calls by the owning handle. A lockOwner of 0 means no one holds the lock.
	 */
	private int lockCount;

	public BaseGraphic BG = null;
	public boolean BGChanged = false;

	public SchemeObject(double id, int type)
	{
		this.id = id;
		this.type = type;
	}

	/**
	 * Returns the ID, so DoubleHash finds objects by their scheme ID.
	 */
	@Override
	public double key()
	{
		return id;
	}

	/**
	 * Читает объект потока схемы, текущий тэг - TAG_OBJECT.
	 */
	static SchemeObject readObject(TaggedReader reader, Scheme scheme) throws IOException
	{
		// сам тэг 20 может нести описатель, иначе описатель - следующий за ним подпоток
		byte[] data = reader.getCurrentTagSize() > 0 ? reader.getRaw() : reader.getSubStreamData();
		// The descriptor is parsed from its own byte array, so the outer reader only moves past
		// the tag or the sub-stream.
		return readDescriptor(new TaggedReader(data));
	}

	/**
	 * Читает описатель; флаги ...Changed отмечают пришедшие части.
	 */
	static SchemeObject readDescriptor(TaggedReader in) throws IOException
	{
		// Starts at ID 0 and type 0, and each missing tag keeps its default. A Changed flag is set
		// only when its tag is present, so an order of 0 that was sent is told apart from an order
		// that was not sent.
		SchemeObject so = new SchemeObject(0, 0);
		while (in.getNextTag() != 0)
			switch (in.getCurrentTag())
			{
			case TAG_ID: so.id = in.getDouble(); break;
			case TAG_TYPE: so.type = in.getInt(); break;
			case TAG_PARAMS: so.params = in.getRaw(); so.contentChanged = true; break;
			case TAG_REVISION: so.revision = in.getInt(); break;
			case TAG_ORDER: so.order = in.getInt(); so.orderChanged = true; break;
			case TAG_PARENT_ID: so.parentID = in.getDouble(); so.parentChanged = true; break;
			case TAG_LAYER_ID: so.layerID = in.getDouble(); so.layerChanged = true; break;
			case TAG_LAST_MOD_TIME: so.lastModTime = in.getDouble(); break;
			case TAG_LAST_MOD_USER: so.lastModUser = in.getDouble(); break;
			case TAG_CAPTION: so.caption = in.getUnicode(); break;
			case TAG_DELETED: so.deleted = in.getBoolean(); break;
			case TAG_PRECEDING_ID: so.precedingID = in.getDouble(); break;
			case TAG_FOLLOWING_ID: so.followingID = in.getDouble(); break;
			// Client geometry stays as the received WKB bytes and is not parsed.
			case TAG_GEOMETRY: so.geometry = new WkbGeometry(in.getRaw()); break;
			case TAG_GEOMETRY_LRS: so.geometryLrs = new WkbGeometry(in.getRaw()); break;
			case TAG_ACL: so.acl = in.getRaw(); so.aclChanged = true; break;
			}
		return so;
	}

	/**
	 * Читает объект из строки таблицы фигур; порядок колонок - как в Scheme.loadSeparatelyObjects:
	 * ключ, данные, ИД фигуры, тип, дата и автор изменения, порядок, слой, ревизия, затем поля
	 * геометрии, если они заданы в настройках схемы.
	 */
	static SchemeObject readObjectFromTable(ResultSet result, Scheme scheme) throws SQLException
	{
		// Column 1 is the record key, 2 the data blob, 3 the shape ID and 4 the type.
		SchemeObject so = new SchemeObject(result.getDouble(3), result.getInt(4));
		so.recordID = result.getDouble(1);
		so.params = result.getBlobBytes(2);
		so.lastModTime = result.getDateTime(5);
		so.lastModUser = result.getDouble(6);
		so.order = result.getInt(7);
		so.layerID = result.getDouble(8);
		so.revision = result.getInt(9);
		// Geometry columns follow from column 10 in order. With both configured they are 10 and
		// 11; with only LRS it is read from 10.
		int col = 10;
		SchemeKeepSettings keepSettings = scheme.getKeepSettings();
		if (keepSettings.getGeometryFieldDesc() != null)
			so.geometry = result.getGeometry(col++);
		if (keepSettings.getGeometryLrsFieldDesc() != null)
			so.geometryLrs = result.getGeometry(col);
		return so;
	}

	/**
	 * Сохраняемый вид объекта (в потоке схемы).
	 */
	synchronized void saveObject(TaggedWriter writer) throws IOException, SQLException
	{
		// Synchronized on the object's monitor, the same one that lock and unlock use.
		write(writer, false);
	}

	/**
	 * Описатель для клиента: то же, что saveObject, и признак удаления.
	 */
	synchronized void saveDescriptor(TaggedWriter writer) throws IOException, SQLException
	{
		write(writer, true);
	}

	private void write(TaggedWriter writer, boolean descriptor) throws IOException, SQLException
	{
		// The body is built in a separate buffer so it can be appended as sub-stream 202 after the
		// empty tag 20.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(os);
		out.putDouble(TAG_ID, id);
		out.putInt32(TAG_TYPE, type);
		if (params != null)
			out.putRaw(TAG_PARAMS, params);
		// ID, type and revision are always written. Other numbers are left out when 0, and
		// readDescriptor restores them as 0. An empty caption is left out and reads back as null.
		out.putInt32(TAG_REVISION, revision);
		if (order != 0)
			out.putInt32(TAG_ORDER, order);
		if (parentID != 0)
			out.putDouble(TAG_PARENT_ID, parentID);
		if (layerID != 0)
			out.putDouble(TAG_LAYER_ID, layerID);
		if (lastModTime != 0)
			out.putDouble(TAG_LAST_MOD_TIME, lastModTime);
		if (lastModUser != 0)
			out.putDouble(TAG_LAST_MOD_USER, lastModUser);
		if (caption != null && !caption.isEmpty())
			out.putUnicode(TAG_CAPTION, caption);
		if (precedingID != 0)
			out.putDouble(TAG_PRECEDING_ID, precedingID);
		if (followingID != 0)
			out.putDouble(TAG_FOLLOWING_ID, followingID);
		if (geometry != null)
			out.putRaw(TAG_GEOMETRY, geometry.toWKB());
		if (geometryLrs != null)
			out.putRaw(TAG_GEOMETRY_LRS, geometryLrs.toWKB());
		if (acl != null)
			out.putRaw(TAG_ACL, acl);
		// Only descriptors sent to the client carry the deletion flag. The stored stream never
		// does.
		if (descriptor && deleted)
			out.putBool(TAG_DELETED, true);
		out.flush();
		writer.putEmpty(TAG_OBJECT);
		writer.putRaw(202, os);
	}

	/**
	 * Добавляет в пакет вставку строки фигуры; параметры - в порядке колонок INSERT из
	 * Scheme.saveSchemeObjects. Новая строка получает ИД записи.
	 */
	synchronized void addObjectToTable(DatabaseConnection connection, SchemeKeepSettings keepSettings, PreparedStatement stmt,
			double schemeId) throws SQLException
	{
		// A record ID is generated only once. A later call keeps the same ID.
		if (recordID == 0)
			recordID = Core.generateId();
		stmt.setDouble(1, recordID);
		// INSERT values start at 2. Without geometry they are user 2, time 3, layer 4, scheme 5,
		// blob 6, ID 7, order 8, type 9, revision 10 and caption 11, and setRowValues returns 12,
		// which is where geometry goes if configured.
		setRowValues(keepSettings, stmt, 2, schemeId, true);
		stmt.addBatch();
	}

	/**
	 * Добавляет в пакет изменение строки фигуры (по ИД схемы и ИД фигуры), параметры - в порядке
	 * UPDATE из Scheme.saveSchemeObjects.
	 */
	synchronized void updateObjectAtTable(DatabaseConnection connection, SchemeKeepSettings keepSettings, PreparedStatement stmt,
			double schemeId) throws SQLException
	{
		// UPDATE values start at 1. Without geometry they fill 1 to 8 and 9 is returned, so the
		// scheme ID is bound to 9 and the shape ID to 10.
		int idx = setRowValues(keepSettings, stmt, 1, schemeId, false);
		stmt.setDouble(idx++, schemeId);
		stmt.setDouble(idx, id);
		stmt.addBatch();
	}

	private int setRowValues(SchemeKeepSettings keepSettings, PreparedStatement stmt, int idx, double schemeId, boolean insert)
			throws SQLException
	{
		stmt.setDouble(idx++, lastModUser);
		// A time of 0 is stored as SQL NULL, not as a zero date.
		if (lastModTime != 0)
			stmt.setDateTime(idx++, lastModTime);
		else
			stmt.setNull(idx++, SqlDataType.DATE_TIME);
		stmt.setDouble(idx++, layerID);
		if (insert)
			stmt.setDouble(idx++, schemeId);
		if (params != null)
			stmt.setBlob(idx++, params);
		else
			stmt.setNull(idx++, SqlDataType.BLOB);
		if (insert)
			stmt.setDouble(idx++, id);
		stmt.setInt(idx++, order);
		stmt.setInt(idx++, type);
		stmt.setInt(idx++, revision);
		if (caption != null)
			stmt.setString(idx++, caption);
		else
			stmt.setNull(idx++, SqlDataType.STRING);
		// A geometry parameter is bound only when its column is configured. The statement's column
		// list has to follow the same settings, or the indexes shift.
		if (keepSettings.getGeometryFieldDesc() != null)
			idx = setGeometry(stmt, idx, geometry);
		if (keepSettings.getGeometryLrsFieldDesc() != null)
			idx = setGeometry(stmt, idx, geometryLrs);
		return idx;
	}

	private static int setGeometry(PreparedStatement stmt, int idx, Geometry value) throws SQLException
	{
		if (value != null)
			stmt.setGeometry(idx, value);
		else
			stmt.setNull(idx, SqlDataType.GEOMETRY);
		// Returns the next free index, so the callers can keep counting.
		return idx + 1;
	}

	/**
	 * Блокирует объект для сессии изменения handle; блокировка одной сессией может быть вложенной.
	 */
	synchronized void lock(long handle) throws InterruptedException
	{
		// wait releases the monitor. The loop checks the owner again after each wake-up, because
		// notifyAll wakes every waiter. The owning handle goes past without waiting, so locking is
		// re-entrant.
		while (lockOwner != 0 && lockOwner != handle)
			wait();
		lockOwner = handle;
		lockCount++;
	}

	/**
	 * Снимает один уровень блокировки сессии handle; чужую блокировку не трогает.
	 */
	synchronized void unlock(long handle)
	{
		// An unlock by another handle is ignored. The owner is cleared, and waiters are woken,
		// only when the count falls back to 0.
		if (lockOwner != handle)
			return;
		if (--lockCount == 0)
		{
			lockOwner = 0;
			notifyAll();
		}
	}

	synchronized long getLockOwner()
	{
		return lockOwner;
	}

	// сеттеры сохраняемых частей отмечают объект изменённым (его запишет следующее сохранение)
	public double getID() { return id; }
	public int getType() { return type; }

	public byte[] getParams() { return params; }
	public void setParams(byte[] params) { this.params = params; modified = true; }

	public int getRevision() { return revision; }
	public void setRevision(int revision) { this.revision = revision; modified = true; }

	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; modified = true; }

	public double getPrecedingID() { return precedingID; }
	/**
	 * Changing the preceding or following ID does not set modified.
	 */
	public void setPrecedingID(double precedingID) { this.precedingID = precedingID; }
	public double getFollowingID() { return followingID; }
	public void setFollowingID(double followingID) { this.followingID = followingID; }

	public double getParentID() { return parentID; }
	public void setParentID(double parentID) { this.parentID = parentID; modified = true; }
	public double getLayerID() { return layerID; }
	public void setLayerID(double layerID) { this.layerID = layerID; modified = true; }

	public void setLastModTime(double lastModTime) { this.lastModTime = lastModTime; modified = true; }
	public void setLastModUser(double lastModUser) { this.lastModUser = lastModUser; modified = true; }

	public String getCaption() { return caption; }
	public void setCaption(String caption) { this.caption = caption; modified = true; }

	public Geometry getGeometry() { return geometry; }
	public void setGeometry(Geometry geometry) { this.geometry = geometry; modified = true; }
	public Geometry getGeometryLrs() { return geometryLrs; }
	public void setGeometryLrs(Geometry geometryLrs) { this.geometryLrs = geometryLrs; modified = true; }

	public double getRecordID() { return recordID; }

	public boolean isDeleted() { return deleted; }
	/**
	 * Marks the object modified, so a deletion is written by the next save.
	 */
	public void setDeleted(boolean deleted) { this.deleted = deleted; modified = true; }
	public boolean isModified() { return modified; }
	/**
	 * setModified and setAdded change only their own flag.
	 */
	public void setModified(boolean modified) { this.modified = modified; }
	public boolean isAdded() { return added; }
	public void setAdded(boolean added) { this.added = added; }

	SaveSchemeObjectCommand getSaveCommand() { return saveCommand; }
	void setSaveCommand(SaveSchemeObjectCommand saveCommand) { this.saveCommand = saveCommand; }

	/**
	 * These flags are set only by readDescriptor. Objects built from a table row or by the
	 * constructor report false.
	 */
	public boolean isContentChanged() { return contentChanged; }
	public boolean isParentChanged() { return parentChanged; }
	public boolean isLayerChanged() { return layerChanged; }
	public boolean isOrderChanged() { return orderChanged; }
	public boolean isAclChanged() { return aclChanged; }

	@Override
	public String toString()
	{
		return String.format("SchemeObject[id %s, type %d, revision %d]", NumberConverter.doubleToString(id), type, revision);
	}

	/**
	 * Геометрия, пришедшая от клиента в виде WKB.
	 */
	private static class WkbGeometry extends Geometry
	{
		/**
		 * store writes the bytes under tag 2, and toWKB returns the same array it was given.
		 */
		private static final int TAG_WKB = 2;
		private final byte[] wkb;

		WkbGeometry(byte[] wkb)
		{
			super(2);
			this.wkb = wkb;
		}

		@Override
		protected void store(TaggedWriter out) throws IOException
		{
			out.putRaw(TAG_WKB, wkb);
		}

		@Override
		public byte[] toWKB()
		{
			return wkb;
		}
	}
}
