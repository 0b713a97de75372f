package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.util.ArrayList;

/**
 * Answers the records of a directory (reference) table with the given record ids (request 553),
 * for example the records the values of directory fields refer to, in the framing of
 * GetRecordContent: 39, 27 the fields, then per found record 21, 1 record id, 2 packed values.
 * <p>
 * Content: 5 directory table (the header node by default), 1 record id (once per record),
 * 39 blob receiving mode, 43 geometry format.
 */
public class GetDirectoryRecordContents extends Request {

	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_TABLE = 5;
	public static final int TAG_BLOB_RECEIVING = 39;
	public static final int TAG_GEO_FORMAT = 43;

	public GetDirectoryRecordContents(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		// Ids are passed on in the order given, duplicates included. With no ids the array is
		// empty.
		ArrayList<Double> recordIds = new ArrayList<Double>();
		GetTableRecordsRef.Params params = new GetTableRecordsRef.Params();
		TaggedReader in = createRequestContentReader();
		// Tags this request does not read, such as a fetch limit, are skipped.
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_RECORD_ID:
				recordIds.add(in.getDouble());
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_BLOB_RECEIVING:
				params.blobReceiving = in.getInt();
				break;
			case TAG_GEO_FORMAT:
				params.geoFormat = in.getInt();
				break;
			}
		}
		rqstat.nodeId = tableId;
		double[] ids = new double[recordIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = recordIds.get(i);
		}
		// Access checks, the framing and the empty answers are all left to sendRecords.
		GetRecordContent.sendRecords(this, tableId, ids, params);
	}
}
