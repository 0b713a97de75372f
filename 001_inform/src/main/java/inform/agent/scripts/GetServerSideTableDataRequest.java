/*
 * Runs a server-side table node and sends the records its script produces. The request tags are
 * read first, then the node type and read rights are checked, and only then is a script context
 * entered and a connection manager captured. The table is loaded, its script runs, and its
 * onQueryData handler fills the result rowset; the changes are committed before any record is
 * sent. sendRecords copies the rowset, sorts it by the node's sorting and packs each record
 * through RowValues, which serves row values as 1-based columns. The finally blocks release the
 * table, the connection manager and the context in the reverse order of taking them.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.SortField;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * Данные серверной таблицы (запрос 504): the node of the header is the server-side table
 * (NodeType.SERVERSIDE_TABLE). Its script runs, then its onQueryData handler, which adds the
 * records to "table"; the records are sent as GetTableRecordsRef sends them (39 - blob receiving,
 * 27 - fields, then 21, 1 - record id, 2 - packed values per record), sorted by the sorting of the
 * node. Without the right to read its data the answer is empty.
 * <p>
 * Tags: 23 - fetch limit (0 gives an empty answer), 32 - constants, 39 - blob receiving,
 * 41 - owner node, 42 - owner datasource, 43 - geometry format, 50 - placement of nulls in
 * sorting, 153 followed by a 202 sub-stream - values of the parameters.
 */
public class GetServerSideTableDataRequest extends Request
{
	public static final int TAG_FETCH_LIMIT = 23;
	public static final int TAG_CONSTANTS = 32;
	public static final int TAG_BLOB_RECEIVING = 39;
	public static final int TAG_OWNER_NODE = 41;
	public static final int TAG_OWNER_UID = 42;
	public static final int TAG_GEO_FORMAT = 43;
	public static final int TAG_NULL_SORT_KIND = 50;
	public static final int TAG_INPUT_PARAMETERS = 153;

	public GetServerSideTableDataRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute() throws Throwable
	{
		// Without tag 23 every record is sent.
		int fetchLimit = Integer.MAX_VALUE;
		int blobReceiving = 0;
		int geoFormat = 0;
		int nullSortKind = 0;
		byte[] constantsContent = null;
		byte[] parametersContent = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0)
		{
			switch (in.getCurrentTag())
			{
				case TAG_FETCH_LIMIT:
					fetchLimit = in.getInt();
					// A limit of 0 answers at once with an empty result, before the node is read
					// or checked.
					if (fetchLimit == 0)
					{
						sendResult();
						return;
					}
					break;
				case TAG_CONSTANTS:
					constantsContent = in.getRaw();
					break;
				case TAG_BLOB_RECEIVING:
					blobReceiving = in.getInt();
					break;
				case TAG_OWNER_NODE:
					ssContext.ownerId = in.getDouble();
					break;
				case TAG_OWNER_UID:
					ssContext.uid = in.getInt();
					break;
				case TAG_GEO_FORMAT:
					geoFormat = in.getInt();
					break;
				case TAG_NULL_SORT_KIND:
					nullSortKind = in.getInt();
					break;
				case TAG_INPUT_PARAMETERS:
					// The parameter values stay as raw sub-stream bytes until the table has loaded
					// and can parse them against its constants.
					parametersContent = in.getSubStreamData();
					break;
			}
		}

		Node node = getNode(getNodeID());
		rqstat.nodeId = node.getId();
		if (node.getType() != NodeType.SERVERSIDE_TABLE)
			throw new InformException("Узел не является серверной таблицей").detail(node.toLogString());
		// Missing read rights give an empty answer, while a node of the wrong type throws.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node)))
		{
			sendResult();
			return;
		}

		Context cx = ContextFactory.getGlobal().enterContext();
		try
		{
			ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetServerSideTableDataRequest");
			try
			{
				ServerSideTable table = new ServerSideTable(ssContext, nullSortKind, node.getId(), this, cm, null);
				try
				{
					// load must come first: the constants and parameter values set below go into
					// what it has read.
					table.load();
					table.setBlobReceiving(blobReceiving);
					if (constantsContent != null)
						table.setConstantsContent(constantsContent);
					if (parametersContent != null)
						table.getParameters().loadParametersValues(table.getConstants(), new TaggedReader(parametersContent));
					// The scope is set before executeScript so the script runs inside the
					// request's top-level scope.
					table.setParentScope(ScriptableRequest.createTopLevelScope(cx, table, this, cm));
					table.executeScript(cx);
					if (Strings.isVoid(table.getOnQueryData()))
						throw new InformException("Не назначен обработчик события onQueryData для " + node.toLogString());
					ScriptableObject.callMethod(table, table.getOnQueryData(), new Object[0]);
					// Modifications the handler left unsaved abort the request before the commit;
					// the finally blocks still close the table and release the manager.
					if (cm.hasModifications())
						throw new InformException("Имеются несохраненные модификации в модуле " + node.toLogString());
					cm.commit();
					sendRecords(table, fetchLimit, blobReceiving, geoFormat);
				}
				finally
				{
					table.close();
				}
			}
			finally
			{
				cm.release();
			}
		}
		finally
		{
			Context.exit();
		}
	}

	private void sendRecords(ServerSideTable table, int fetchLimit, int blobReceiving, int geoFormat) throws Exception
	{
		TableDescriptor metadata = table.getTable().getMetadata();
		// Geometry fields go only to clients of level 3; for others they are left out of the
		// metadata and of every record.
		boolean geometryClient = client().isClientLevel(3);
		List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		for (FieldDescriptor field : metadata.getFields())
		{
			if (field.isAbstract() || (!geometryClient && field.getType() == DataType.GEOMETRY))
				continue;
			fields.add(field);
		}
		// Column i+1 of RowValues is the i-th sent field, so three fields give {1, 2, 3}.
		int[] columnsMap = new int[fields.size()];
		for (int i = 0; i < columnsMap.length; i++)
			columnsMap[i] = i + 1;

		// The whole rowset is copied so it can be sorted; the fetch limit applies after sorting,
		// to the first records in sorted order.
		List<Row> rows = new ArrayList<Row>();
		Rowset rowset = table.getResultRowset();
		rowset.reset();
		while (rowset.next())
			rows.add(rowset.getCurrentRow());
		if (table.isSorting())
			rows.sort(comparator(table.getSorting()));

		RequestResult result = new RequestResult(this, 8192);
		TaggedWriter out = result.getWriter();
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		PackedRowContent content = new PackedRowContent(blobReceiving, geoFormat, geometryClient);
		RowValues values = new RowValues(fields);
		int count = 0;
		for (Row row : rows)
		{
			if (count >= fetchLimit)
				break;
			idle();
			// The header (tag 39, then the packed field list under 27) is written only before the
			// first record, so an empty rowset gives a result with no header.
			if (count == 0)
			{
				out.putInt32(39, blobReceiving);
				data.reset();
				content.packMetadata(fields, data);
				out.putRaw(27, data);
			}
			// Before each record the result may send on what has been written so far.
			result.sendChunkIf(4032);
			// One RowValues is reused; pointing it at the row is what packRecordContent reads.
			values.row = row;
			data.reset();
			content.packRecordContent(values, fields, columnsMap, metadata.getNodeId(), row.getId(), data);
			out.putEmpty(21);
			out.putDouble(1, row.getId());
			out.putRaw(2, data);
			count++;
		}
		result.sendResult();
	}

	/**
	 * Orders the records by the first field of each sort path (a path through directories sorts
	 * by the reference itself); nulls go as the null sort kind says, first by default.
	 */
	private static Comparator<Row> comparator(Iterable<SortingField> sorting)
	{
		// Sort fields are chained with thenComparing in the node's order, so later fields only
		// break ties of earlier ones.
		Comparator<Row> result = null;
		for (SortingField sf : sorting)
		{
			SortField path = new SortField();
			sf.transferTo(path);
			// Entries with an empty path add no ordering.
			if (path.getPath().isEmpty())
				continue;
			int fieldId = path.getPath().get(0).fieldId;
			boolean ascending = path.isAscending();
			// Only kind 2 puts nulls last; any other kind puts them first.
			boolean nullsLast = sf.getNullSortKind() == 2;
			Comparator<Row> c = (a, b) -> compareValues(value(a, fieldId), value(b, fieldId), ascending, nullsLast);
			result = result == null ? c : result.thenComparing(c);
		}
		// With no usable sort field all records compare equal, and List.sort being stable keeps
		// the rowset order.
		return result != null ? result : (a, b) -> 0;
	}

	private static Object value(Row row, int fieldId)
	{
		FieldDescriptor field = row.getTableDescriptor().getFieldDescriptor(fieldId);
		return field == null ? null : row.getValue(field.getIndex());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b, boolean ascending, boolean nullsLast)
	{
		if (a == null || b == null)
		{
			if (a == b)
				return 0;
			// With a null and nullsLast true, (true == true) gives 1 and the null goes after; with
			// nullsLast false it gives -1. This returns before the ascending flip, so descending
			// order does not move nulls.
			return (a == null) == nullsLast ? 1 : -1;
		}
		int c;
		// Numbers of any boxed type compare by double value, so 3 and 2.5 order correctly; other
		// values of the same Comparable class use their own order, and mixed types fall back to
		// comparing their text.
		if (a instanceof Number && b instanceof Number)
			c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		else if (a instanceof Comparable && a.getClass() == b.getClass())
			c = ((Comparable) a).compareTo(b);
		else
			c = ValueCaster.toString(a).compareTo(ValueCaster.toString(b));
		// Only non-null comparisons are reversed for descending order.
		return ascending ? c : -c;
	}

	/**
	 * The values of a record as columns: column i is the i-th sent field.
	 */
	private static class RowValues implements MultitypeArrayGetter
	{
		private final List<FieldDescriptor> fields;
		Row row;
		/**
		 * Set by every getter, so wasNull reports on the most recent read, as in JDBC.
		 */
		private boolean wasNull;

		RowValues(List<FieldDescriptor> fields)
		{
			this.fields = fields;
		}

		private Object get(int idx)
		{
			// idx is 1-based over the sent fields; the field's own index then locates the value in
			// the row.
			Object v = row.getValue(fields.get(idx - 1).getIndex());
			wasNull = v == null;
			return v;
		}

		@Override
		public int getColumnCount()
		{
			return fields.size();
		}

		@Override
		public String getColumnLabel(int idx)
		{
			return fields.get(idx - 1).getRawName();
		}

		@Override
		public boolean wasNull()
		{
			return wasNull;
		}

		@Override
		public String getString(int idx)
		{
			Object v = get(idx);
			return v == null ? null : ValueCaster.toString(v);
		}

		@Override
		public int getInt(int idx)
		{
			Object v = get(idx);
			// A null reads as 0 here (false for booleans); callers tell it from a real zero by
			// wasNull.
			return v == null ? 0 : ValueCaster.toInt(v);
		}

		@Override
		public double getDouble(int idx)
		{
			Object v = get(idx);
			return v == null ? 0 : ValueCaster.toDouble(v);
		}

		@Override
		public boolean getBoolean(int idx)
		{
			Object v = get(idx);
			return v != null && ValueCaster.toBoolean(v);
		}

		@Override
		public double getDateTime(int idx)
		{
			// Date-times travel as the double the row holds.
			return getDouble(idx);
		}

		@Override
		public byte[] getBlobBytes(int idx)
		{
			Object v = get(idx);
			return v == null ? null : ValueCaster.toBytes(v);
		}

		@Override
		public Geometry getGeometry(int idx)
		{
			Object v = get(idx);
			// Values that are not Geometry read as null.
			return v instanceof Geometry ? (Geometry) v : null;
		}
	}
}
