package inform.adt.taggedio;

import java.io.OutputStream;

/**
 * A writer for results sent in parts: at each notifyReady() it asks the response to send once
 * notifySize bytes have been written since the last send.
 */
public class SendReadyTaggedWriter extends TaggedWriter {
	private final SendReadyResponse response;
	/**
	 * At 0, the default, every notifyReady call sends.
	 */
	private int notifySize;
	private long sentSize;

	public SendReadyTaggedWriter(OutputStream dataStream, SendReadyResponse response) {
		super(dataStream);
		this.response = response;
	}

	public void setNotifySize(int notifySize) {
		this.notifySize = notifySize;
	}

	/**
	 * The response may reset this writer to a new stream; counting starts again from there.
	 */
	@Override
	public void notifyReady() throws Exception {
		if (stream.size() - sentSize >= notifySize) {
			response.notifyReadyToSend();
			// Read after the response, so bytes it wrote, or the size of a new stream, are not
			// counted toward the next part.
			sentSize = stream.size();
		}
	}
}
