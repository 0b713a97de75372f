package inform.agent;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.agent.net.Client;

/**
 * The header that arrives before each request (tag 1, 20 bytes little endian: request id, request
 * code, node id, flags), followed by the request content (tag 3). It also keeps who sent the
 * request, so the request can answer through the client's session.
 */
public class RequestHeader {

	/**
	 * Size of the header on the wire: int id, int request, double nodeId, int flags.
	 */
	public static final int SIZE = 4 + 4 + 8 + 4;

	/**
	 * Shared empty array: content is never null.
	 */
	private static final byte[] NO_CONTENT = new byte[0];

	public final Client client;
	/** Id the client gave the request; every result, chunk and error carries it back. */
	public final int id;
	/** Request code, see RequestFactory. */
	public final int request;
	/** Node the request addresses; 0 means the root node of the user. */
	public final double nodeId;
	public final int flags;

	/** User, session and root node of the client when the request arrived. */
	public final double userId;
	public final double sessionId;
	public final double rootNodeId;
	/** User the client works for when it differs from the login user; 0 when it does not. */
	public double effectiveUserId;
	/**
	 * Personal database session the request works in, as the receiver takes it from the extra
	 * header (tag 123); -1 when the request uses the common connections.
	 */
	public int requestSessionId = -1;

	/**
	 * Set when the result content is deflated: results are then marked packed for the receiver to
	 * inflate.
	 */
	public boolean contentPacked;

	/** Arrival of the header and of the whole content, in ms, for the request statistics. */
	public final long arrivalTime;
	private long contentTime;
	private byte[] content = NO_CONTENT;

	/**
	 * Reads the 20 header bytes received under tag 1 from the given client.
	 */
	public RequestHeader(Client client, byte[] header) throws InformException {
		// A shorter header is rejected; bytes past the 20 are ignored.
		if (header == null || header.length < SIZE)
			throw new InformException("Неверный заголовок запроса");
		this.client = client;
		// Offsets 0, 4, 8 and 16: int, int, double, int, 20 bytes in all.
		this.id = LittleEndian.getInt(header, 0);
		this.request = LittleEndian.getInt(header, 4);
		this.nodeId = LittleEndian.getDouble(header, 8);
		this.flags = LittleEndian.getInt(header, 16);
		// Without a client, user, session and root node are all 0.
		if (client != null) {
			userId = client.getUserId();
			sessionId = client.getSessionId();
			rootNodeId = client.getRootNodeId();
		} else {
			userId = 0;
			sessionId = 0;
			rootNodeId = 0;
		}
		arrivalTime = System.currentTimeMillis();
		// Starts at the arrival time, so a request whose content is never set shows 0 ms reading
		// time.
		contentTime = arrivalTime;
	}

	/**
	 * Content received under tag 3; a null content is taken as empty.
	 */
	public void setContent(byte[] content) {
		this.content = content == null ? NO_CONTENT : content;
		// A later setContent() moves the content time again.
		contentTime = System.currentTimeMillis();
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * Time at which the content was complete; the arrival time while none has come.
	 */
	public long getContentTime() {
		return contentTime;
	}

	@Override
	public String toString() {
		return "rq:" + request + " id:" + id + " n:" + (long) nodeId;
	}
}
