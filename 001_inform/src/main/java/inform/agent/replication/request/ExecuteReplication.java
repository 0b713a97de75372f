package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.NetChanel;
import inform.agent.replication.ReplTags;
import inform.agent.replication.Replication;
import inform.agent.replication.ReplicationChanel;
import inform.agent.replication.RequestResultChanel;

import java.util.zip.DeflaterOutputStream;

/**
 * Runs a replication through the channel of the request node (the RemoteRequest tags of ReplTags):
 * the replication node under TAG_RR_REPLICATE_CHANGES / TAG_RR_REPLICATE_ALL sends the replica to
 * the other server, under TAG_RR_REPLICATE_CHANGES_TO_FILE / TAG_RR_REPLICATE_ALL_TO_FILE to the
 * client: in packed chunks, each a deflate stream of its own, with the replica summary as the
 * result info. TAG_RR_PREV_REPLICATION_DATE gives the begin of the period, TAG_RR_REPLICATE_PARAM_VALUES
 * the channel constants, TAG_RR_REMOTE_SERVER / TAG_RR_REMOTE_DB_NAME another server and agent.
 * A replica sent to a server is answered with its id and size.
 */
public class ExecuteReplication extends Request implements SendReadyResponse {

	public ExecuteReplication(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable {
		double replNodeId = 0;
		boolean full = false;
		boolean toFile = false;
		double periodBegin = 0;
		byte[] constants = null;
		String server = null;
		String agent = null;
		boolean replaceData = false;
		boolean disableAudit = false;
		boolean cancelIfNoData = false;
		TaggedReader in = createRequestContentReader();
		// Unknown tags are skipped. When a tag repeats, the last one wins, and the last replicate
		// tag decides the node, full and toFile.
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
				case ReplTags.TAG_RR_REPLICATE_CHANGES:
				case ReplTags.TAG_RR_REPLICATE_ALL:
				case ReplTags.TAG_RR_REPLICATE_CHANGES_TO_FILE:
				case ReplTags.TAG_RR_REPLICATE_ALL_TO_FILE:
					full = in.getCurrentTag() == ReplTags.TAG_RR_REPLICATE_ALL || in.getCurrentTag() == ReplTags.TAG_RR_REPLICATE_ALL_TO_FILE;
					toFile = in.getCurrentTag() == ReplTags.TAG_RR_REPLICATE_CHANGES_TO_FILE || in.getCurrentTag() == ReplTags.TAG_RR_REPLICATE_ALL_TO_FILE;
					replNodeId = in.getDouble();
					break;
				case ReplTags.TAG_RR_PREV_REPLICATION_DATE:
					periodBegin = in.getDouble();
					break;
				case ReplTags.TAG_RR_REPLICATE_PARAM_VALUES:
					constants = in.getRaw();
					break;
				case ReplTags.TAG_RR_REMOTE_SERVER:
					server = in.getString();
					break;
				case ReplTags.TAG_RR_REMOTE_DB_NAME:
					agent = in.getString();
					break;
				case ReplTags.TAG_RR_REPLACE_DATA:
					replaceData = true;
					break;
				case ReplTags.TAG_RR_DISABLE_AUDIT:
					disableAudit = true;
					break;
				case ReplTags.TAG_RR_CANCEL_IF_NO_DATA:
					cancelIfNoData = true;
					break;
			}
		}
		// A node id of 0 means none was given.
		if (replNodeId == 0) {
			throw new InformException("Не задан узел репликации");
		}
		double chanelId = getNodeID();
		ReplicationChanel chanel;
		if (toFile) {
			// Chain: tagged writer, then deflater, then buffer. The response is marked packed so
			// the client inflates each chunk.
			rq.contentPacked = true;
			result = new ByteArrayOutputStream();
			compression = new CountingDeflater(result);
			writer = new SendReadyTaggedWriter(compression, this);
			chanel = new RequestResultChanel(chanelId, this, writer);
		} else {
			chanel = new NetChanel(chanelId, this);
		}
		chanel.load();
		// The constants are set after load, so the request's values override those of the channel
		// node.
		if (constants != null) chanel.setConstantsContent(constants);
		// The server and agent of the request are set after the channel node, so they win over it.
		if (chanel instanceof NetChanel) {
			if (server != null) ((NetChanel) chanel).setServer(server);
			if (agent != null) ((NetChanel) chanel).setAgent(agent);
		}
		Replication replication = new Replication(ssContext, this, replNodeId, chanel);
		try {
			if (full) replication.setFullReplica();
			if (replaceData) replication.setReplaceData();
			if (disableAudit) replication.setDisableAudit();
			if (cancelIfNoData) replication.setCancelIfNoData();
			replication.execute(periodBegin, 0.0);
		} finally {
			replication.close();
		}
		if (toFile) {
			// A replica of an empty period sends nothing and is answered here.
			if (!finalized) sendResult();
			return;
		}
		// A replica sent to a server is answered with its id and size.
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(answer);
		out.putDouble(ReplTags.TAG_REPL_INFO_REPLICA_ID, replication.getReplicaId());
		out.putDouble(ReplTags.TAG_REPL_INFO_REPLICA_SIZE, chanel.getReplicaSize());
		out.flush();
		sendResult(answer.internalBuffer(), answer.size());
	}

	/**
	 * Sends the data written so far as one packed chunk.
	 */
	@Override
	public void notifyReadyToSend() throws Exception {
		// Only the to-file path has a writer; for a network channel this is a no-op.
		if (writer == null) return;
		writer.flush();
		// Closing finishes the deflate stream, so each chunk can be inflated alone. A fresh
		// deflater and a writer reset follow.
		compression.close();
		// With no unpacked bytes, no chunk goes out, but the deflater is still replaced.
		// sendedSize counts packed bytes, dataSize unpacked ones.
		if (pendingSize > 0) {
			sendChunk(result.internalBuffer(), result.size());
			chunkCount++;
			sendedSize += result.size();
			dataSize += pendingSize;
		}
		pendingSize = 0;
		result = new ByteArrayOutputStream();
		compression = new CountingDeflater(result);
		writer.reset(compression);
	}

	/**
	 * Ends the replica: the rest of the data as a chunk, then the summary as the result info.
	 */
	public void finalizeSend(byte[] info, int infoSize) throws Exception {
		notifyReadyToSend();
		sendResult(null, 0, info, infoSize);
		// execute checks this flag so that a second result is never sent.
		finalized = true;
	}

	public int getChunkCount() {
		return chunkCount;
	}

	public long getDataSize() {
		return dataSize;
	}

	public long getSendedSize() {
		return sendedSize;
	}

	/**
	 * Data handed to the client so far, unpacked, with the part not sent yet.
	 */
	public long getTransferSize() {
		return dataSize + pendingSize;
	}

	/**
	 * A deflate stream that counts the unpacked bytes written to it.
	 */
	private class CountingDeflater extends DeflaterOutputStream {
		CountingDeflater(ByteArrayOutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws java.io.IOException {
			// The single-byte write of DeflaterOutputStream goes through this method too, so every
			// unpacked byte is counted.
			super.write(b, off, len);
			pendingSize += len;
		}
	}

	private ByteArrayOutputStream result = null;
	private DeflaterOutputStream compression = null;
	private SendReadyTaggedWriter writer = null;
	private boolean finalized = false;
	private int chunkCount = 0;
	private long dataSize = 0;
	private long sendedSize = 0;
	private long pendingSize = 0;
}
