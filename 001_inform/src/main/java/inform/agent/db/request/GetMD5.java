package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.mtd.AccessMask;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * MD5 of the values of BLOB or file fields (request 529), so a client can compare a value with a
 * file of its own without downloading it. The content gives the blob ids (tag 3, once per value,
 * as in GetCachedBlobData); the header node is the database (the table's database when 0). The
 * answer gives per value its blob id (tag 3) and TAG_MD5, the 16 bytes of the digest or NULL for
 * a NULL value or a missing record. Values of tables whose data the user may not read are left
 * out.
 */
public class GetMD5 extends Request {

	/**
	 * The digest given for a NULL value; ScriptDigest and GetMD5Fields write it for a NULL value
	 * of any field.
	 */
	public static final byte[] NULL = new byte[16];

	public static final int TAG_MD5 = 1;
	public static final int TAG_BLOB_ID = 3;

	public GetMD5(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		ArrayList<BlobValueId> blobIds = new ArrayList<BlobValueId>();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_BLOB_ID:
				blobIds.add(new BlobValueId(in.getRaw()));
				break;
			}
		}
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		BlobDataReader blobData = new BlobDataReader(getRequestSessionID(), this);
		try {
			for (BlobValueId blobId : blobIds) {
				// A denied value is skipped without its blob id. The answer can hold fewer entries
				// than were asked, so readers pair them by blob id.
				if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(blobId.getTableId())))) {
					continue;
				}
				// The database is resolved for each value. A header node of 0 means the table of
				// that blob id.
				double databaseId = getNodeID() != 0 ? getNodeID() : TableDescriptor.get(blobId.getTableId()).getDbId();
				InputStream blobIn = blobData.readData(null, databaseId, blobId);
				out.putRaw(TAG_BLOB_ID, blobId.toBytes());
				// A NULL value or a missing record gives the NULL digest, not an empty one.
				out.putRaw(TAG_MD5, blobIn == null ? NULL : digest(blobIn, this));
			}
		}finally {
			blobData.release();
		}
		result.sendResult();
	}

	/**
	 * MD5 of the rest of the stream, which is closed.
	 */
	static byte[] digest(InputStream in, Request request) throws IOException, NoSuchAlgorithmException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[65536];
			int count;
			// The stream is read to its end in 64 KiB steps. idle runs after each read, so long
			// values keep the request alive.
			while ((count = in.read(buffer)) > -1) {
				md.update(buffer, 0, count);
				request.idle();
			}
			return md.digest();
		}finally {
			// The stream is closed in every case, including when the digest algorithm is not
			// available.
			in.close();
		}
	}
}
