package inform.agent.db.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.types.BlobValueId;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Packs fetched records for the client. The metadata lists the fields (tag 1 field id, tag 2 type
 * id) in the order their values follow in every record. A record holds one tagged value per field,
 * the tag being the SqlDataType code of the value: 1 NULL, 2 integer, 3 double, 4 ANSI string,
 * 5 blob content, 6 date, 7 Unicode string, 8 boolean, 9 geometry; tag 11 carries a BlobValueId
 * instead of the content.
 */
public class PackedRowContent
{
	/** Blob values are sent as their content. Any other mode sends a BlobValueId to fetch later. */
	private static final int BLOB_RECEIVING_CONTENT = 0;
	/** Geometries are sent in their tagged form. Any other format sends WKB. */
	private static final int GEO_FORMAT_TAGGED = 0;

	private static final int TAG_FIELD_ID = 1;
	private static final int TAG_FIELD_TYPE = 2;
	/**
	 * A NULL is written as tag 1, the UNSUPPORTED code, with no payload.
	 */
	private static final int TAG_NULL = SqlDataType.UNSUPPORTED.toInteger();
	/**
	 * 11 lies past the SqlDataType codes 1 to 10, so it cannot be read as a value tag.
	 */
	private static final int TAG_BLOB_ID = 11;

	private final int blobReceiving;
	private final int geoFormat;
	private final boolean geometryClient;
	/**
	 * This buffer is reused for every geometry the instance packs. One instance therefore must not
	 * pack records from two threads at once.
	 */
	private final ByteArrayOutputStream geometryData = new ByteArrayOutputStream();
	private final TaggedWriter geometryWriter = new TaggedWriter(geometryData);

	/**
	 * @param blobReceiving how blob values are sent
	 * @param geoFormat how geometries are sent
	 * @param geometryClient false when the client cannot take geometries; they are sent as NULL
	 */
	public PackedRowContent(int blobReceiving, int geoFormat, boolean geometryClient)
	{
		this.blobReceiving = blobReceiving;
		this.geoFormat = geoFormat;
		this.geometryClient = geometryClient;
	}

	public void packMetadata(List<FieldDescriptor> fields, ByteArrayOutputStream data) throws IOException
	{
		TaggedWriter out = new TaggedWriter(data);
		for (FieldDescriptor field : fields)
		{
			out.putInt32(TAG_FIELD_ID, field.getId());
			// Records list their values in this same field order, and the client matches values to
			// fields by position.
			out.putInt32(TAG_FIELD_TYPE, field.getType().toInt());
		}
		out.flush();
	}

	/**
	 * Packs the current record of values. columnsMap gives for each field its 1-based column in
	 * values, or -1 when the query has no column for it (sent as NULL). tableId and rowId identify
	 * blob values sent by reference.
	 */
	public void packRecordContent(MultitypeArrayGetter values, List<FieldDescriptor> fields, int[] columnsMap, double tableId, double rowId, ByteArrayOutputStream data)
		throws IOException, SQLException
	{
		TaggedWriter out = new TaggedWriter(data);
		for (int i = 0; i < fields.size(); i++)
		{
			FieldDescriptor field = fields.get(i);
			int column = columnsMap[i];
			// Columns are 1-based, so 0 is treated as missing just like -1.
			if (column <= 0)
			{
				out.putEmpty(TAG_NULL);
				continue;
			}
			switch (field.getType())
			{
				case BOOLEAN:
				{
					// wasNull is checked after the read because a NULL reads back as false or 0.
					boolean v = values.getBoolean(column);
					if (values.wasNull())
						out.putEmpty(TAG_NULL);
					else
						out.putBool(SqlDataType.BOOLEAN.toInteger(), v);
					break;
				}
				case INTEGER:
				{
					int v = values.getInt(column);
					if (values.wasNull())
						out.putEmpty(TAG_NULL);
					else
						out.putInt32(SqlDataType.INTEGER.toInteger(), v);
					break;
				}
				case PRIMARY_KEY:
				case FLOAT:
				case INTERVAL:
				case DIRECTORY:
				case METATREE_NODE:
				{
					double v = values.getDouble(column);
					if (values.wasNull())
						out.putEmpty(TAG_NULL);
					else
						out.putDouble(SqlDataType.DOUBLE.toInteger(), v);
					break;
				}
				case DATE_TIME:
				{
					double v = values.getDateTime(column);
					if (values.wasNull())
						out.putEmpty(TAG_NULL);
					else
						out.putDouble(SqlDataType.DATE_TIME.toInteger(), v);
					break;
				}
				case UNICODE:
				{
					// Strings and blobs show NULL through a null result, so wasNull is not needed
					// here.
					String v = values.getString(column);
					if (v == null)
						out.putEmpty(TAG_NULL);
					else
						out.putUnicode(SqlDataType.UNICODE.toInteger(), v);
					break;
				}
				case BLOB:
				{
					// In this mode even a NULL blob gets an id, because the column is never read.
					if (blobReceiving != BLOB_RECEIVING_CONTENT)
					{
						// The content is not read here; the client fetches it by this id.
						out.putRaw(TAG_BLOB_ID, new BlobValueId(tableId, field.getId(), rowId).toBytes());
						break;
					}
					byte[] v = values.getBlobBytes(column);
					if (v == null)
						out.putEmpty(TAG_NULL);
					else
						out.putRaw(SqlDataType.BLOB.toInteger(), v);
					break;
				}
				case GEOMETRY:
				{
					// For a client without geometry support, the column is not read at all and
					// NULL is sent.
					Geometry v = geometryClient ? values.getGeometry(column) : null;
					if (v == null)
						out.putEmpty(TAG_NULL);
					else if (geoFormat == GEO_FORMAT_TAGGED)
					{
						// The buffer is reset so that it holds only this geometry's tags.
						geometryData.reset();
						v.serialize(geometryWriter);
						// The writer is flushed so the whole tagged form is in the buffer before
						// it is written out.
						geometryWriter.flush();
						out.putRaw(SqlDataType.GEOMETRY.toInteger(), geometryData);
					}
					else
						out.putRaw(SqlDataType.GEOMETRY.toInteger(), v.toWKB());
					break;
				}
				default:
				{
					// STRING, BIG_NUMBER, FILE (a file reference) and untyped columns go as text.
					String v = values.getString(column);
					if (v == null)
						out.putEmpty(TAG_NULL);
					else
						out.putAnsi(SqlDataType.STRING.toInteger(), v);
					break;
				}
			}
		}
		out.flush();
	}
}
