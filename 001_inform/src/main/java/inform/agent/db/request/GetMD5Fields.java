package inform.agent.db.request;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * MD5 of the values of fields of records (request 546): the digest a script gets from
 * net.createMD5() updated with the same fields of the record in the same order (ScriptDigest).
 * Numbers and booleans go little-endian, strings as UTF-8, text blobs as their ANSI bytes; binary
 * blobs, files and geometries (WKB) as the MD5 of their content; a NULL value as GetMD5.NULL.
 * <p>
 * Content: 5 table (the header node by default), 1 record id (once per record), 3 field id (once
 * per field, in the order of the digest; all stored fields of the table in their order when none
 * is given). The answer gives per found record 21, 1 record id and 2 the 16 bytes of the digest;
 * it is empty when the user may not read the table data.
 */
public class GetMD5Fields extends Request {

	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_MD5 = 2;
	public static final int TAG_FIELD = 3;
	public static final int TAG_TABLE = 5;
	public static final int TAG_RECORD = 21;

	public GetMD5Fields(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		ArrayList<Double> recordIds = new ArrayList<Double>();
		ArrayList<Integer> fieldIds = new ArrayList<Integer>();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_RECORD_ID:
				recordIds.add(in.getDouble());
				break;
			case TAG_FIELD:
				fieldIds.add(in.getInt());
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			}
		}
		rqstat.nodeId = tableId;
		// Denied access gives an empty answer rather than an error.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(tableId)))) {
			sendResult();
			return;
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		// A virtual table or a request with no record ids is answered empty without running any
		// SQL.
		if (!table.isOperableTable() || recordIds.isEmpty()) {
			sendResult();
			return;
		}
		FieldDescriptor recordId = table.getRecordIdField();
		// The record id field must be numeric, because the ids are selected and answered as
		// doubles.
		if (recordId == null || !recordId.getType().isNumeric()) {
			throw new InformException("У таблицы нет поля идентификатора записи").detail(table.toString());
		}
		ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		// With no fields asked, every stored field goes into the digest in table order. An
		// abstract field that was asked for is an error instead of being skipped, because skipping
		// it would change the digest.
		if (fieldIds.isEmpty()) {
			for (FieldDescriptor field : table.getFields()) {
				if (!field.isAbstract()) {
					fields.add(field);
				}
			}
		}else {
			// A repeated field id is hashed as many times as it is listed.
			for (int fieldId : fieldIds) {
				FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
				if (field.isAbstract()) {
					throw new InformException("Значение поля не хранится в таблице").detail(field.toString());
				}
				fields.add(field);
			}
		}
		double[] ids = new double[recordIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = recordIds.get(i);
		}
		// Columns of the query: the record id first, then the fields in the list's order.
		GeneratedSql sql = new GetRecordContent.RecordsSql(table, fields, ids);

		RequestResult result = new RequestResult(this, 8192);
		TaggedWriter out = result.getWriter();
		DataFilter.query(this, table, sql, rs -> {
			// One digest is shared by all records. md.digest() resets it, so each record's digest
			// starts fresh.
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The bytes go nowhere; they only feed the digest.
			LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), md));
			while (rs.next()) {
				idle();
				// the record id is the first column, the fields follow it
				for (int i = 0; i < fields.size(); i++) {
					// The first field is column 2, the second field column 3, and so on.
					writeValue(data, rs, i + 2, fields.get(i));
				}
				// The flush must come before md.digest(), or bytes still buffered would count for
				// the next record.
				data.flush();
				out.putEmpty(TAG_RECORD);
				out.putDouble(TAG_RECORD_ID, rs.getDouble(1));
				out.putRaw(TAG_MD5, md.digest());
				result.sendChunkIf(4032);
			}
		});
		result.sendResult();
	}

	/**
	 * Writes the value of the field in the column as ScriptDigest writes the value of a field.
	 */
	private void writeValue(LittleEndianDataOutputStream out, ResultSet rs, int column, FieldDescriptor field)
			throws IOException, SQLException, NoSuchAlgorithmException {
		boolean isNull;
		switch (field.getType()) {
		case BOOLEAN: {
			// Primitive getters return false or 0 for NULL, so wasNull must be checked right after
			// each call.
			boolean v = rs.getBoolean(column);
			isNull = rs.wasNull();
			if (!isNull) {
				out.writeBoolean(v);
			}
			break;
		}
		case INTEGER: {
			int v = rs.getInt(column);
			isNull = rs.wasNull();
			if (!isNull) {
				out.writeInt(v);
			}
			break;
		}
		case PRIMARY_KEY:
		case FLOAT:
		case INTERVAL:
		case DIRECTORY:
		// All of these enter the digest as an 8-byte little-endian double.
		case METATREE_NODE: {
			double v = rs.getDouble(column);
			isNull = rs.wasNull();
			if (!isNull) {
				out.writeDouble(v);
			}
			break;
		}
		case DATE_TIME: {
			// A date-time is hashed as the double getDateTime gives, not as text.
			double v = rs.getDateTime(column);
			isNull = rs.wasNull();
			if (!isNull) {
				out.writeDouble(v);
			}
			break;
		}
		case STRING:
		// A big number is hashed as its text, which keeps all its digits.
		case BIG_NUMBER:
		case UNICODE: {
			String v = rs.getString(column);
			isNull = v == null;
			if (!isNull) {
				out.writeUTF8(v);
			}
			break;
		}
		case BLOB:
		case FILE: {
			InputStream content = blobContent(rs, column, field);
			isNull = content == null;
			if (isNull) {
				break;
			}
			// A text blob adds its own bytes. A binary blob or file adds only the 16-byte MD5 of
			// its content.
			if (field.getType() == DataType.BLOB && field.getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
				try {
					IO.transfer(content, out);
				}finally {
					content.close();
				}
			}else {
				// GetMD5.digest closes the content stream itself.
				out.write(GetMD5.digest(content, this));
			}
			break;
		}
		case GEOMETRY: {
			Geometry v = rs.getGeometry(column);
			isNull = v == null;
			if (!isNull) {
				ByteArrayOutputStream wkb = new ByteArrayOutputStream();
				// Only the 16-byte MD5 of the WKB enters the record's digest, not the WKB itself.
				v.serializeWkb(wkb);
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(wkb.internalBuffer(), 0, wkb.size());
				out.write(md.digest());
			}
			break;
		}
		default:
			// One field of an unsupported type fails the whole request, not just that record.
			throw new InformException("тип поля " + field.getType() + " не поддерживается").detail(field.toString());
		}
		if (isNull) {
			// A NULL value always adds 16 bytes, whatever the field type. A NULL integer therefore
			// adds 16 bytes where a value adds 4.
			out.write(GetMD5.NULL);
		}
	}

	/**
	 * The content of a blob or file value: the blob file whose path the column holds for a field
	 * kept in a blob file system, else the column; null for a NULL value or a missing file.
	 */
	private static InputStream blobContent(ResultSet rs, int column, FieldDescriptor field) throws IOException, SQLException {
		// For a field kept in a blob file system the column holds a path, and an empty path counts
		// as NULL.
		if (!Strings.isVoid(field.getBlobFS())) {
			String path = rs.getString(column);
			return Strings.isVoid(path) ? null : BFS.getFileStream(field, path);
		}
		// The whole value is loaded into memory before it is hashed.
		byte[] v = rs.getBlobBytes(column);
		return v == null ? null : new ByteArrayInputStream(v);
	}
}
