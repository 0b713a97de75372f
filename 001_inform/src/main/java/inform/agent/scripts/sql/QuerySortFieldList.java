/*
 * Holds a query's sort order as SortField entries, built either from SortingField objects or from
 * tagged stream records. contains checks a separate list of QuerySortField entries, while fields
 * and isEmpty expose only the SortField list.
 */
package inform.agent.scripts.sql;

import inform.adt.LittleEndian;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.SortField;
import inform.agent.db.SortingField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class QuerySortFieldList {

	private final ArrayList<SortField> list = new ArrayList<SortField>();

	public static class QuerySortField {
		public int fieldId;
		public boolean ascending;
		public int fieldPosition = -1; // position inside column list
		public QueryNode node;
		public String fieldSql = null;
	}

	public final ArrayList<QuerySortField> querySortFields = new ArrayList<QuerySortField>();

	public ArrayList<SortField> fields() {
		return list;
	}

	public QuerySortFieldList() {
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public void addFrom(Iterable<SortingField> sorting) {
		for (SortingField sf : sorting) {
			SortField field = new SortField();
			sf.transferTo(field);
			list.add(field);
		}
	}

	public QuerySortFieldList(Iterable<SortingField> sorting) {
		addFrom(sorting);
	}

	public boolean contains(int fieldId) {
		for (QuerySortField sf : querySortFields) {
			if (sf.fieldId == fieldId)
				return true;
		}
		return false;
	}

	void addFromStream(int nextTag, TaggedReader reader) throws IOException, TaggedReaderException {
		byte[] data = new byte[reader.getCurrentTagSize()];
		reader.getRaw(data, data.length);
		// The record holds three little-endian ints: the field id at offset 0, the ascending flag
		// at 4 and a path flag at 8, where any non-zero flag means true.
		int fieldId = LittleEndian.getInt(data, 0);
		int ascending = LittleEndian.getInt(data, 4);
		int path = LittleEndian.getInt(data, 8);
		SortField sortField = new SortField(ascending!=0);
		sortField.addField(fieldId);
		if (path!=0) {
			// A non-zero path flag means the next tag, which is expected to carry the same tag
			// number, holds the join path.
			int tag = reader.getNextTag();
			assert tag==nextTag;
			byte[] pathData = new byte[reader.getCurrentTagSize()];
			reader.getRaw(pathData, pathData.length);
			LittleEndianDataInputStream pathStream=new LittleEndianDataInputStream(new ByteArrayInputStream(pathData));
			// The path is a run of 12-byte pairs, each a double table id followed by an int field
			// id. With 20 bytes, one pair is added, then a double is read from the last 8 bytes
			// and dropped because no int follows.
			while (pathStream.available()>0 && pathStream.available()>=8) {
				double pathTableId = pathStream.readDouble();
				if (pathStream.available()<4) break;
				int pathFieldId = pathStream.readInt();
				sortField.addField(pathTableId, pathFieldId);
			}
		}
		list.add(sortField);
	}

}
