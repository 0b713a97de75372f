package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.net.AgentConnection;

import java.io.IOException;

/**
 * Channel to another server: logs in to its agent (server, agent, login and password from the
 * channel node, tags 10..13) and sends the replica to its ApplyReplica request (512) for the
 * receiver node, the first part as the request content and the others as input chunks.
 */
public class NetChanel extends PackedChanel {
	private static final int APPLY_REPLICA_REQUEST = 512;

	public NetChanel(double id, ServerSideHost ssHost) {
		super(id, ssHost);
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	/**
	 * The connection to the other server, open after connect.
	 */
	public AgentConnection getConnection() {
		if (connection == null) throw new InformException("Нет соединения с удалённым сервером");
		return connection;
	}

	@Override
	protected void loadTag(TaggedReader in) throws IOException, TaggedReaderException {
		// Other tags go to the base class.
		switch (in.getCurrentTag()) {
			case ReplTags.TAG_REPL_REMOTE_SERVER_URL:
				server = in.getString();
				break;
			case ReplTags.TAG_REPL_REMOTE_DB_NAME:
				agent = in.getString();
				break;
			case ReplTags.TAG_REPL_REMOTE_LOGIN:
				login = in.getString();
				break;
			case ReplTags.TAG_REPL_REMOTE_PASSWORD:
				password = in.getString();
				break;
			default:
				super.loadTag(in);
				break;
		}
	}

	/**
	 * Opens the connection for the replica; the apply request for the receiver node starts with the
	 * first part, so the connection can serve other requests (checksums of a metadata sync) before.
	 */
	@Override
	public SendReadyTaggedWriter connect(double replicaId) throws InformException {
		close();
		Core.logger.info("Репликация через сеть: сервер {}, агент {}", server, agent);
		// A new connection per replica; any earlier one was closed above.
		connection = new AgentConnection(ssHost, server, agent, login, password, id);
		// A null request marks that the next part starts the apply request.
		request = null;
		return openWriter();
	}

	@Override
	protected void sendPart(byte[] data, int size) throws Exception {
		AgentConnection connection = getConnection();
		if (request == null) {
			// Copies exactly size bytes; the buffer given can be longer than the part.
			byte[] params = new byte[size];
			System.arraycopy(data, 0, params, 0, size);
			request = new AgentConnection.Request(APPLY_REPLICA_REQUEST, receiverId);
			request.setParams(params);
			connection.request(request);
		} else {
			connection.sendChunk(data, size);
		}
	}

	/**
	 * Ends the input of the apply request and waits until the other server has applied the replica.
	 */
	@Override
	protected void commit() throws InformException, IOException {
		// A commit with no part sent fails, as there is nothing to apply.
		if (request == null) throw new InformException("Реплика не передана");
		AgentConnection connection = getConnection();
		connection.sendEndOfChunks();
		// Blocks until the other server answers.
		connection.waitForResult();
		byte[][] result = request.getResult();
		if (result != null) {
			for (byte[] chunk : result) {
				TaggedReader in = new TaggedReader(chunk);
				while (in.next()) {
					// The audit record id in the result is only used in the log at ready.
					if (in.getCurrentTag() == ReplTags.TAG_REPL_INFO_AUDIT_ID) remoteAuditId = in.getDouble();
				}
			}
		}
	}

	@Override
	protected void ready(Readme target, byte[] readme, int readmeLength) throws InformException {
		Core.logger.info("Реплика применена на удалённом сервере {} (запись журнала {})\n{}", connection == null ? server : connection.context,
				NumberConverter.doubleToString(remoteAuditId), target.getReadme());
	}

	@Override
	public void cancel() {
		// Cancels only a running request; the connection stays open until close.
		if (connection != null && connection.hasRequest()) {
			connection.cancelCurrentRequest();
		}
	}

	@Override
	public void close() {
		if (connection == null) return;
		try {
			connection.close();
		} finally {
			connection = null;
			request = null;
		}
	}

	@Override
	public int getOperationCode() {
		return 1;
	}

	@Override
	public boolean isValid() {
		// Unlike the other channels, valid only while connected.
		return connection != null;
	}

	@Override
	public String getName() {
		return "Репликация через сеть";
	}

	private String server = null;
	private String agent = null;
	private String login = null;
	private String password = null;
	private double remoteAuditId = 0.0;
	private AgentConnection connection = null;
	private AgentConnection.Request request = null;
}
