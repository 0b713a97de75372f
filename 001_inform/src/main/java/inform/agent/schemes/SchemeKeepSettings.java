/*
 * Holds where a scheme and its shape and primitive data are kept: table IDs as doubles and field
 * IDs as ints, each 0 when not given. The constructor fills the fields from a tagged stream, one
 * tag per field, and then resolves the two geometry field descriptors against the shape table if
 * that table is known. store writes the same tags back and leaves out zero values, so a read
 * followed by a store gives back the same settings. The field-descriptor getters look up the shape
 * table again on every call, except the geometry ones, which return what the constructor resolved.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

import java.io.IOException;

/**
 * Настройки хранения схемы (содержимое узла хранения схем, тип 52, и подпоток тэга 49 схемы):
 * где лежит сама схема (таблица, поле блоба, поле даты), таблица фигур при распределённом
 * хранении с её полями, и таблицы библиотек примитивов. Таблицы - ИД узлов таблиц, поля - ИД полей.
 */
public class SchemeKeepSettings
{
	// схема в блобе
	public static final int TAG_SCHEME_TABLE = 1;
	public static final int TAG_SCHEME_BLOB = 2;
	public static final int TAG_SCHEME_DATE = 3;
	// таблица фигур
	public static final int TAG_TABLE = 10;
	public static final int TAG_SCHEME_ID = 11;
	public static final int TAG_SHAPE_ID = 12;
	public static final int TAG_SHAPE_DATA = 13;
	public static final int TAG_SHAPE_TYPE = 14;
	public static final int TAG_SHAPE_ORDER = 15;
	public static final int TAG_LAYER_ID = 16;
	public static final int TAG_REVISION = 17;
	public static final int TAG_LAST_MOD_DATE = 18;
	public static final int TAG_LAST_MOD_AUTHOR = 19;
	public static final int TAG_CAPTION = 20;
	public static final int TAG_GEOMETRY = 21;
	public static final int TAG_GEOMETRY_LRS = 22;
	// библиотеки примитивов
	public static final int TAG_PRIM_LIB_TABLE = 30;
	public static final int TAG_PRIM_LIB_ID = 31;
	public static final int TAG_PRIM_LIB_BLOB = 32;
	public static final int TAG_PRIM_TABLE = 33;
	public static final int TAG_PRIM_ID = 34;
	public static final int TAG_PRIM_NAME = 35;
	public static final int TAG_PRIM_LIB = 36;
	public static final int TAG_PRIM_BLOB = 37;
	public static final int TAG_PRIM_FOLDER = 38;
	public static final int TAG_PRIM_PARENT = 39;

	/**
	 * A table or field that is never sent keeps the default 0, which store treats as "not set" and
	 * does not write.
	 */
	private double schemeTable, table, primLibTable, primTable;
	private int schemeBlob, schemeDate;
	private int schemeID, shapeID, shapeData, shapeType, shapeOrder, layerID, revision, lastModDate, lastModAuthor,
		caption, geometry, geometryLrs;
	private int primLibID, primLibBlob, primID, primName, primLib, primBlob, primFolder, primParent;

	// поля геометрии; Scheme сбрасывает их, когда в новых настройках таких полей нет
	FieldDescriptor geometryFieldDesc;
	FieldDescriptor geometryLrsFieldDesc;

	public SchemeKeepSettings(TaggedReader in) throws IOException
	{
		// Reads until getNextTag returns 0. Tags with no case here are passed over, and a repeated
		// tag leaves its last value.
		while (in.getNextTag() != 0)
			switch (in.getCurrentTag())
			{
			case TAG_SCHEME_TABLE: schemeTable = in.getDouble(); break;
			case TAG_SCHEME_BLOB: schemeBlob = in.getInt(); break;
			case TAG_SCHEME_DATE: schemeDate = in.getInt(); break;
			case TAG_TABLE: table = in.getDouble(); break;
			case TAG_SCHEME_ID: schemeID = in.getInt(); break;
			case TAG_SHAPE_ID: shapeID = in.getInt(); break;
			case TAG_SHAPE_DATA: shapeData = in.getInt(); break;
			case TAG_SHAPE_TYPE: shapeType = in.getInt(); break;
			case TAG_SHAPE_ORDER: shapeOrder = in.getInt(); break;
			case TAG_LAYER_ID: layerID = in.getInt(); break;
			case TAG_REVISION: revision = in.getInt(); break;
			case TAG_LAST_MOD_DATE: lastModDate = in.getInt(); break;
			case TAG_LAST_MOD_AUTHOR: lastModAuthor = in.getInt(); break;
			case TAG_CAPTION: caption = in.getInt(); break;
			case TAG_GEOMETRY: geometry = in.getInt(); break;
			case TAG_GEOMETRY_LRS: geometryLrs = in.getInt(); break;
			case TAG_PRIM_LIB_TABLE: primLibTable = in.getDouble(); break;
			case TAG_PRIM_LIB_ID: primLibID = in.getInt(); break;
			case TAG_PRIM_LIB_BLOB: primLibBlob = in.getInt(); break;
			case TAG_PRIM_TABLE: primTable = in.getDouble(); break;
			case TAG_PRIM_ID: primID = in.getInt(); break;
			case TAG_PRIM_NAME: primName = in.getInt(); break;
			case TAG_PRIM_LIB: primLib = in.getInt(); break;
			case TAG_PRIM_BLOB: primBlob = in.getInt(); break;
			case TAG_PRIM_FOLDER: primFolder = in.getInt(); break;
			case TAG_PRIM_PARENT: primParent = in.getInt(); break;
			}
		// getIfExists is used so that reading settings for an unknown shape table does not fail.
		// In that case both geometry descriptors stay null.
		TableDescriptor tableDesc = TableDescriptor.getIfExists(table);
		if (tableDesc != null)
		{
			// A field ID of 0 means there is no geometry column, so no lookup is made and the
			// descriptor stays null.
			geometryFieldDesc = geometry == 0 ? null : tableDesc.getFieldDescriptor(geometry);
			geometryLrsFieldDesc = geometryLrs == 0 ? null : tableDesc.getFieldDescriptor(geometryLrs);
		}
	}

	/**
	 * Записывает настройки в том же виде, в каком их читает конструктор; нулевые значения
	 * не пишутся.
	 */
	public void store(TaggedWriter out) throws IOException
	{
		putTable(out, TAG_SCHEME_TABLE, schemeTable);
		putField(out, TAG_SCHEME_BLOB, schemeBlob);
		putField(out, TAG_SCHEME_DATE, schemeDate);
		putTable(out, TAG_TABLE, table);
		putField(out, TAG_SCHEME_ID, schemeID);
		putField(out, TAG_SHAPE_ID, shapeID);
		putField(out, TAG_SHAPE_DATA, shapeData);
		putField(out, TAG_SHAPE_TYPE, shapeType);
		putField(out, TAG_SHAPE_ORDER, shapeOrder);
		putField(out, TAG_LAYER_ID, layerID);
		putField(out, TAG_REVISION, revision);
		putField(out, TAG_LAST_MOD_DATE, lastModDate);
		putField(out, TAG_LAST_MOD_AUTHOR, lastModAuthor);
		putField(out, TAG_CAPTION, caption);
		// поле геометрии, сброшенное Scheme, больше не сохраняется
		putField(out, TAG_GEOMETRY, geometryFieldDesc == null ? 0 : geometry);
		putField(out, TAG_GEOMETRY_LRS, geometryLrsFieldDesc == null ? 0 : geometryLrs);
		putTable(out, TAG_PRIM_LIB_TABLE, primLibTable);
		putField(out, TAG_PRIM_LIB_ID, primLibID);
		putField(out, TAG_PRIM_LIB_BLOB, primLibBlob);
		putTable(out, TAG_PRIM_TABLE, primTable);
		putField(out, TAG_PRIM_ID, primID);
		putField(out, TAG_PRIM_NAME, primName);
		putField(out, TAG_PRIM_LIB, primLib);
		putField(out, TAG_PRIM_BLOB, primBlob);
		putField(out, TAG_PRIM_FOLDER, primFolder);
		putField(out, TAG_PRIM_PARENT, primParent);
	}

	/**
	 * A table ID of 0 (or -0.0, which compares equal to it) is not written. The constructor leaves
	 * an absent tag at 0, so the round trip still holds.
	 */
	private static void putTable(TaggedWriter out, int tag, double value) throws IOException
	{
		if (value != 0)
			out.putDouble(tag, value);
	}

	/**
	 * Same zero rule as putTable, applied to int field IDs.
	 */
	private static void putField(TaggedWriter out, int tag, int value) throws IOException
	{
		if (value != 0)
			out.putInt32(tag, value);
	}

	public double getSchemeTable() { return schemeTable; }
	public int getSchemeBlob() { return schemeBlob; }
	public int getSchemeDate() { return schemeDate; }

	/** Таблица фигур */
	public double getTable() { return table; }
	public int getSchemeID() { return schemeID; }
	public int getShapeID() { return shapeID; }

	public double getPrimLibTable() { return primLibTable; }
	public int getPrimLibID() { return primLibID; }
	public int getPrimLibBlob() { return primLibBlob; }
	public double getPrimTable() { return primTable; }
	public int getPrimID() { return primID; }
	public int getPrimName() { return primName; }
	public int getPrimLib() { return primLib; }
	public int getPrimBlob() { return primBlob; }
	public int getPrimFolder() { return primFolder; }
	public int getPrimParent() { return primParent; }

	/** Описатель таблицы фигур; ошибка, если такой таблицы нет */
	public TableDescriptor getTableDesc()
	{
		// Resolved on each call rather than cached, so every descriptor getter below depends on
		// the shape table being known when it is called.
		return TableDescriptor.get(table);
	}

	/** Первичный ключ таблицы фигур - поле ИД записи */
	public FieldDescriptor getPrimaryKeyFieldDesc() { return getTableDesc().getRecordIdField(); }
	/**
	 * Passes the stored ID straight to the shape table. Unlike the geometry fields, a 0 here is
	 * not filtered out before the lookup.
	 */
	public FieldDescriptor getSchemeIDFieldDesc() { return field(schemeID); }
	public FieldDescriptor getShapeIDFieldDesc() { return field(shapeID); }
	public FieldDescriptor getShapeDataFieldDesc() { return field(shapeData); }
	public FieldDescriptor getShapeTypeFieldDesc() { return field(shapeType); }
	public FieldDescriptor getShapeOrderFieldDesc() { return field(shapeOrder); }
	public FieldDescriptor getLayerIDFieldDesc() { return field(layerID); }
	public FieldDescriptor getRevisionFieldDesc() { return field(revision); }
	public FieldDescriptor getLastModificationDateFieldDesc() { return field(lastModDate); }
	public FieldDescriptor getLastModificationAuthorFieldDesc() { return field(lastModAuthor); }
	public FieldDescriptor getCaptionFieldDesc() { return field(caption); }
	/**
	 * Returns the descriptor resolved in the constructor, or null. SchemeObject uses null to
	 * decide that the geometry column is neither read nor written.
	 */
	public FieldDescriptor getGeometryFieldDesc() { return geometryFieldDesc; }
	public FieldDescriptor getGeometryLrsFieldDesc() { return geometryLrsFieldDesc; }

	/**
	 * Shared lookup for the non-geometry field getters. Each call goes through getTableDesc.
	 */
	private FieldDescriptor field(int fieldId)
	{
		return getTableDesc().getFieldDescriptor(fieldId);
	}
}
