package inform.agent.replication;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.SendReadyResponse;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.ServerSideHost;

import java.util.zip.DeflaterOutputStream;

/**
 * Base of the channels that send a replica in parts, each part a deflate stream of its own, as
 * ApplyReplica and the readers of replica files and tables take them.
 */
abstract class PackedChanel extends ReplicationChanel implements SendReadyResponse {

	PackedChanel(double id, ServerSideHost ssHost) {
		super(id, ssHost);
	}

	/**
	 * Delivers one packed part; parts are numbered from 1 by getChunkCount.
	 */
	protected abstract void sendPart(byte[] data, int size) throws Exception;

	protected SendReadyTaggedWriter openWriter() {
		raw = new ByteArrayOutputStream();
		writer = new SendReadyTaggedWriter(raw, this);
		dataSize = 0;
		sendedSize = 0;
		chunkCount = 0;
		return writer;
	}

	@Override
	public void notifyReadyToSend() throws Exception {
		// Before openWriter there is nothing to send.
		if (writer == null) return;
		writer.flush();
		// An empty buffer makes no part, so a flush with nothing written adds no empty part.
		if (raw.size() == 0) return;
		ByteArrayOutputStream packed = new ByteArrayOutputStream(raw.size() / 4 + 64);
		DeflaterOutputStream compression = new DeflaterOutputStream(packed);
		compression.write(raw.internalBuffer(), 0, raw.size());
		compression.close();
		// dataSize counts unpacked bytes, sendedSize packed ones.
		dataSize += raw.size();
		raw.reset();
		// The writer is reset onto the emptied buffer before sending, so the next part starts
		// empty.
		writer.reset(raw);
		// Raised before sendPart, so sendPart sees its own number through getChunkCount.
		chunkCount++;
		sendPart(packed.internalBuffer(), packed.size());
		sendedSize += packed.size();
		idle();
	}

	@Override
	protected void flush() throws Exception {
		notifyReadyToSend();
	}

	@Override
	protected int getChunkCount() {
		return chunkCount;
	}

	@Override
	public boolean getWriteInfo(WriteInfo info) {
		// Reports only when a part was sent since the last call.
		if (info.chunkCount == chunkCount) return false;
		info.chunkCount = chunkCount;
		info.dataSize = dataSize;
		info.sendedSize = sendedSize;
		return true;
	}

	@Override
	public long getTransferSize() {
		// Includes bytes written but not yet packed.
		return dataSize + (raw == null ? 0 : raw.size());
	}

	@Override
	public long getReplicaSize() {
		return sendedSize;
	}

	@Override
	public boolean setMaxChunkSize(int size) {
		// Parts follow the chunk sizes of the replication.
		return false;
	}

	private ByteArrayOutputStream raw = null;
	private SendReadyTaggedWriter writer = null;
	private long dataSize = 0;
	private long sendedSize = 0;
	private int chunkCount = 0;
}
