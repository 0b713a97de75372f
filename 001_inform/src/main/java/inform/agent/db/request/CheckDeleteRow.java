package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.AccessMask;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks before a delete whether records of a table are referred to (request 35): the directory
 * fields that refer to the table in tables checking the referring integrity
 * (RecordRefsCountRequest.references) are searched for records referring to them; a record
 * referring to itself does not count. The answer lists what prevents a delete; it is empty when
 * the records may be deleted.
 * <p>
 * Content: 5 table (the header node by default), 1 record id (once per record). Answer per record
 * and referring field, in the tags of RecordRefsCountRequest: 21, 1 record id, 5 referring table,
 * 3 directory field, 4 number of referring records.
 */
public class CheckDeleteRow extends Request {

	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_TABLE = 5;
	public static final int TAG_REFERENCE = 21;

	public CheckDeleteRow(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// The table defaults to the header node. If tag 5 is sent more than once, the last value
		// wins.
		double tableId = getNodeID();
		ArrayList<Double> recordIds = new ArrayList<Double>();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_RECORD_ID:
				recordIds.add(in.getDouble());
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			}
		}
		// The statistics record the table that was actually checked.
		rqstat.nodeId = tableId;
		checkRequestAccess(getNode(tableId), AccessMask.READ_DATA);

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		List<RecordRefsCountRequest.Reference> references = RecordRefsCountRequest.references(tableId, this);
		// Without referring fields or record ids, no connection is taken and the answer is empty.
		if (!references.isEmpty() && !recordIds.isEmpty()) {
			ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:CheckDeleteRow");
			try {
				for (RecordRefsCountRequest.Reference ref : references) {
					// Each referring table may be in another database, so each reference takes the
					// connection of its own table's database.
					DatabaseConnection connection = cm.getConnection(ref.table.getDbId(), "rq:CheckDeleteRow");
					// A personal session keeps its connection writable.
					if (!cm.isPersonalSession()) {
						connection.markAsReadonly();
					}
					StringBuilder sql = new StringBuilder("select count(*)");
					ref.appendFromWhere(connection, sql);
					// One statement per reference is reused for every record id.
					PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), sql.toString());
					try {
						statement.setQueryTimeout();
						for (double recordId : recordIds) {
							idle();
							int count = ref.count(statement, recordId, ssContext);
							// Only records that are referred to get an entry, so an empty answer
							// means every record may be deleted.
							if (count > 0) {
								out.putEmpty(TAG_REFERENCE);
								out.putDouble(TAG_RECORD_ID, recordId);
								ref.write(out, count);
							}
						}
					}finally {
						statement.close();
					}
				}
				// Committed only after all counts have succeeded. The capture is released even on
				// failure.
				cm.commit();
			}finally {
				cm.release();
			}
		}
		result.sendResult();
	}
}
