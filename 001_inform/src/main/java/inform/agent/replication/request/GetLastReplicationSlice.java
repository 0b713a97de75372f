package inform.agent.replication.request;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;
import inform.agent.replication.ReplTags;

/**
 * End of the data slice of the last successful replication of the request node: sent through the
 * channel given under TAG_RR_GET_LAST_EXPORT_DATE, or applied through the receiver given under
 * TAG_RR_GET_LAST_IMPORT_DATE. Each is answered under its own tag, 0 when there was none.
 */
public class GetLastReplicationSlice extends Request {

	/**
	 * Middle duration; one journal lookup is made for each tag asked.
	 */
	public GetLastReplicationSlice(RequestHeader rq) {
		super(rq, RequestDuration.MIDDLE);
	}

	@Override
	public void execute() throws Throwable {
		double replNodeId = getNodeID();
		AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		TaggedReader in = createRequestContentReader();
		// Tags other than the two are skipped; an empty request gives an empty answer.
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
				case ReplTags.TAG_RR_GET_LAST_EXPORT_DATE:
				case ReplTags.TAG_RR_GET_LAST_IMPORT_DATE: {
					// The answer repeats the request tag so the caller can tell export from
					// import; a tag asked twice is answered twice, in order.
					int tag = in.getCurrentTag();
					// Applied replicas are journaled with the receiver in place of the channel.
					DateTime date = journal.getLastSuccessfulReplication(ssContext, replNodeId, in.getDouble());
					// 0.0 rather than a missing tag, so every tag asked gets an answer.
					out.putDouble(tag, date == null ? 0.0 : date.value());
					break;
				}
			}
		}
		out.flush();
		sendResult(result.internalBuffer(), result.size());
	}
}
