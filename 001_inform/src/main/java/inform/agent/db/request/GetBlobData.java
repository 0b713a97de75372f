package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.mtd.AccessMask;

import java.io.InputStream;

/**
 * Sends the value of a BLOB or file field of a record (request 33), the one a record answer
 * gives as a BlobValueId when blobs are not sent with the records. The content is the blob id
 * (tag 3, as in GetCachedBlobData); the header node is the database, as in GetCachedBlobData (the
 * table's database when 0). The value goes as raw chunks; a NULL value, a missing record or a
 * table whose data the user may not read give an empty answer.
 */
public class GetBlobData extends Request {

	public static final int TAG_BLOB_ID = 3;

	public GetBlobData(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		BlobValueId blobId = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_BLOB_ID:
				blobId = new BlobValueId(in.getRaw());
				break;
			}
		}
		if (blobId == null) {
			throw new InformException("Не задан идентификатор значения BLOB-поля");
		}
		rqstat.nodeId = blobId.getTableId();
		// Denied access gives an empty answer, the same answer as a NULL value, so the client
		// cannot tell the two apart.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(blobId.getTableId())))) {
			sendResult();
			return;
		}
		// A header node of 0 means the database of the table the blob id names.
		double databaseId = getNodeID() != 0 ? getNodeID() : TableDescriptor.get(blobId.getTableId()).getDbId();
		BlobDataReader blobData = new BlobDataReader(getRequestSessionID(), this);
		try {
			InputStream blobIn = blobData.readData(null, databaseId, blobId);
			if (blobIn != null) {
				try {
					byte[] buffer = new byte[65536];
					int count;
					// The value is sent in chunks of at most 64 KiB. A read of zero bytes sends
					// nothing, but idle is still called.
					while ((count = blobIn.read(buffer)) > -1) {
						if (count > 0) {
							sendChunk(buffer, count);
						}
						idle();
					}
				}finally {
					blobIn.close();
				}
			}
			// The final result follows the last chunk, and is sent even when there was no value.
			sendResult();
		}finally {
			// The reader is released in finally, after the stream itself is closed.
			blobData.release();
		}
	}
}
