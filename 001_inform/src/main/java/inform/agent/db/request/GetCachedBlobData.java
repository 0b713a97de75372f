/*
 * Serves a stored blob to a client that may already hold a cached copy. The request gives the blob
 * id, optionally the size and Adler-32 checksum of the client's copy, and an optional byte limit.
 * When both size and checksum are given, the blob is read in full to compare, and a match returns
 * the single byte 1. Otherwise the blob is read again and sent as code 0 plus content. If it
 * exceeds the limit, the reply is code -1 alone, or in header mode code 2 with the first chunk
 * read.
 */
package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.types.BlobValueId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Adler32;

public class GetCachedBlobData extends Request {

	private static final int TAG_CBD_BLOB_SIZE = 1;
	private static final int TAG_CBD_BLOB_CHECKSUM = 2;
	private static final int TAG_CBD_BLOB_ID = 3;
	private static final int TAG_CBD_BLOB_LIMIT = 4;
	
	public static final byte RESULT_CODE_LIMITED = -1;
	public static final byte RESULT_CODE_CONTENT = 0;
	public static final byte RESULT_CODE_CACHED = 1;
	public static final byte RESULT_CODE_HEADER = 2;
	
	/**
	 * In header mode an over-limit blob is answered with its first chunk instead of only the
	 * limited code.
	 */
	private final boolean blobHeaderMode;

	public GetCachedBlobData(RequestHeader rq, boolean blobHeaderMode) {
		super(rq, RequestDuration.DATA_ACCESS);
		this.blobHeaderMode = blobHeaderMode;
	}

	public void execute() throws Throwable {
		TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
		int size = 0;
		long checkSum = 0L;
		boolean isSize = false;
		boolean isCheckSum = false;
		BlobValueId blobId = null;
		int limit = 0;
		while(in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_CBD_BLOB_SIZE: {
				size = in.getInt();
				isSize = true;
				break;
			}
			case TAG_CBD_BLOB_CHECKSUM: {
				checkSum = in.getUnsignedInt();
				isCheckSum = true;
				break;
			}
			case TAG_CBD_BLOB_ID: {
				blobId = new BlobValueId(in.getRaw());
				break;
			}
			case TAG_CBD_BLOB_LIMIT: {
				limit = in.getInt();
				break;
			}
			}
		}
		byte[] blobHeader = null;
		boolean sendHeader = false;
		BlobDataReader blobData = new BlobDataReader(getRequestSessionID(), this, (limit > 0));
		try {
			// Both tags are needed for the cache check; with only one, the request goes straight
			// to sending content.
			if (isSize && isCheckSum) {
				int blobSize = 0;
				Adler32 blobCheckSum = new Adler32();
				InputStream blobIn = blobData.readData(null, getNodeID(), blobId);
				try {
					if (limit > 0) {
						long bs = blobData.getBlobSize();
						// In header mode an over-limit blob is still read in full, so a matching
						// cached copy yields code 1 rather than the header.
						if (bs > limit) {
							if (!blobHeaderMode) {
								byte[] result = {RESULT_CODE_LIMITED};
								sendResult(result);
								return;
							}
							sendHeader = true;
						}
					}
					if (blobIn != null) {
						byte[] buffer = new byte[4096];
						int bytesReaden;
						do {
							bytesReaden = blobIn.read(buffer);
							if (bytesReaden > 0) {
								blobSize += bytesReaden;
								blobCheckSum.update(buffer, 0, bytesReaden);
								// Only the first read that returns data is kept, so the header
								// holds at most 4096 bytes.
								if (blobHeaderMode && (blobHeader == null)) {
									blobHeader = Arrays.copyOf(buffer, bytesReaden);
								}
							}
							idle();
						}while(bytesReaden > -1);
					}
				}finally {
					if (blobIn != null) {
						blobIn.close();
					}
				}
				// Example: a client copy of 10000 bytes whose checksum equals this blob's gets
				// just the byte 1 and no content.
				if (blobSize == size && blobCheckSum.getValue() == checkSum) {
					byte[] result = {RESULT_CODE_CACHED};
					sendResult(result);
					return;
				}
				if (blobHeaderMode && sendHeader && (blobHeader != null)) {
					byte[] result = {RESULT_CODE_HEADER};
					sendChunk(result);
					sendResult(blobHeader);
					return;
				}
			}
			// The blob is opened again because the stream above was consumed and closed.
			InputStream blobIn = blobData.readData(null, getNodeID(), blobId);
			try {
				if (limit > 0) {
					long bs = blobData.getBlobSize();
					if (bs > limit) {
						if (blobHeaderMode) {
							byte[] buffer = new byte[4096];
							int bytesReaden;
							do {
								bytesReaden = blobIn.read(buffer);
								if (bytesReaden > 0) {
									byte[] result = {RESULT_CODE_HEADER};
									sendChunk(result);
									sendResult(buffer, bytesReaden);
									return;
								}
								idle();
							}while(bytesReaden > -1);
							return;
						}
						byte[] r = {RESULT_CODE_LIMITED};
						sendResult(r);
						return;
					}
				}				
				// A zero byte precedes the content chunks, and the empty final sendResult ends the
				// reply, also for an empty or missing blob.
				byte[] result = {RESULT_CODE_CONTENT};
				sendChunk(result);
				if (blobIn != null) {
					byte[] buffer = new byte[4096];
					int bytesReaden;
					do {
						bytesReaden = blobIn.read(buffer);
						if (bytesReaden > 0) {
							sendChunk(buffer, bytesReaden);
						}
						idle();
					}while(bytesReaden > -1);
				}
			}finally {
				if (blobIn != null) {
					blobIn.close();
				}
			}
			sendResult();
		}finally {
			blobData.release();
		}
	}
}
