package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Различные значения нескольких полей за один запрос (запрос 560): one GetDistinctValues list per
 * requested field.
 * <p>
 * Content: 5 - table of the fields that follow (the header node by default), 3 - a field, each
 * starting one list, 6 - field of the shown text of the list, 23 - fetch limit of every list.
 * Answer, per requested field in its order: 5 - table, 3 - field, 2 - the list as GetDistinctValues
 * answers it (empty without access to the table data).
 */
public class GetMultipleDistinctValues extends GetDistinctValues {

	public static final int TAG_VALUES = 2;

	private static class Item {
		final double tableId;
		final int fieldId;
		int displayFieldId;

		Item(double tableId, int fieldId) {
			this.tableId = tableId;
			this.fieldId = fieldId;
		}
	}

	public GetMultipleDistinctValues(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		// The table starts as the header node; a table tag changes it only for the field tags that
		// come after it.
		double tableId = getNodeID();
		// With no limit tag every list is unlimited; the last limit tag read applies to all lists,
		// wherever it stands, and a limit of zero or less gives empty lists.
		int fetchLimit = Integer.MAX_VALUE;
		List<Item> items = new ArrayList<Item>();
		Item item = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_FIELD:
				item = new Item(tableId, in.getInt());
				items.add(item);
				break;
			case TAG_DISPLAY_FIELD:
				// A display field tag goes to the latest field; one before any field is ignored.
				if (item != null) {
					item.displayFieldId = in.getInt();
				}
				break;
			case TAG_FETCH_LIMIT:
				fetchLimit = in.getInt();
				break;
			}
		}

		RequestResult result = new RequestResult(this, 8192);
		TaggedWriter out = result.getWriter();
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetMultipleDistinctValues");
		try {
			for (Item i : items) {
				idle();
				// The buffer is reused for every field, so it is emptied before each list is
				// written.
				data.reset();
				TaggedWriter values = new TaggedWriter(data);
				TableDescriptor td = readableTable(this, i.tableId);
				// An unreadable table still gets its entry with an empty list, so the answer keeps
				// one entry per requested field.
				if (td != null && fetchLimit > 0) {
					FieldDescriptor value = selectableField(td, i.fieldId);
					// A display field id of 0 means the list has no shown text field.
					FieldDescriptor display = i.displayFieldId == 0 ? null : selectableField(td, i.displayFieldId);
					writeDistinctValues(values, cm, td, value, display, null, fetchLimit);
				}
				values.flush();
				out.putDouble(TAG_TABLE, i.tableId);
				out.putInt32(TAG_FIELD, i.fieldId);
				out.putRaw(TAG_VALUES, data);
				result.sendChunkIf(4032);
			}
			cm.commit();
		} finally {
			cm.release();
		}
		result.sendResult();
	}
}
