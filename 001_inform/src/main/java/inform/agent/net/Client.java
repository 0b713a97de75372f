package inform.agent.net;

import inform.adt.InformException;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestFactory;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;
import inform.agent.am.AMRequest;
import inform.agent.am.Telemeter;
import inform.agent.db.DBLogin;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A logged in connection. Each request comes as its header (tagRequestHeader), optionally the
 * extra header (tagRequestExtraHeader: the int number of the personal database session), and its
 * content (tagContent); RequestFactory builds it and RequestExecutor runs it. Further input of a
 * running request comes as tagChunkedData (the int request id) followed by tagContent or
 * tagChunkedDataEnd; tagCancelRequest (the int request id) cancels it. tagPing is answered with
 * tagPong, tagLoginOut closes the connection.
 */
public class Client extends ClientProtocol {

	/**
	 * Fields of a statistics slice besides tagUserNodeID, tagConnectedClientID, tagAgentBegin and
	 * tagAgentEnd; each slice is a tagCmdAgentStatistics sub-stream.
	 */
	public static final int
		TAG_STAT_REQUEST_COUNT = 1,
		TAG_STAT_REQUEST_TIME = 2;

	/**
	 * Requests a client of a version the server does not accept may still make, to update itself:
	 * DownloadClient, DownloadRenewal and Ping.
	 */
	private static final int[] UPDATE_REQUESTS = { 69, 110, 1024 };

	/**
	 * Ids are unique within the agent process and start at 1.
	 */
	private static final AtomicInteger ID_GEN = new AtomicInteger();

	private final ClientSession session;
	private final int clientId = ID_GEN.incrementAndGet();
	/**
	 * Set by setLoginInfo after construction. The getters and handleTag dereference it, so it must
	 * be set before the first tag is handled.
	 */
	ClientLoginInfo loginInfo;
	final Statistics statistics = new Statistics(clientId);
	/** Requests waiting or running, by their id. */
	private final ConcurrentHashMap<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();
	/**
	 * volatile because isLive() is read by threads that send notifications, while close() runs on
	 * another thread.
	 */
	private volatile boolean closed;

	// What is being received; tags are handled on one thread at a time.
	private RequestHeader pending;
	private boolean chunkExpected;
	private int chunkRequestId;

	/**
	 * The database logins of the user are not kept: requests connect with the login of the
	 * database itself (Request.getDBLogin).
	 */
	Client(ClientSession session, Collection<DBLogin> dbLogins) {
		this.session = session;
	}

	void setLoginInfo(ClientLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public int getClientId() {
		return clientId;
	}

	public ClientSession getSession() {
		return session;
	}

	public double getUserId() {
		return loginInfo.userId;
	}

	public String getUserName() {
		return loginInfo.userName;
	}

	public double getSessionId() {
		return loginInfo.sessionId;
	}

	/**
	 * Id of the login session: the session id the client was given (or came back with) at login.
	 */
	public double getLoginId() {
		return loginInfo.sessionId;
	}

	public double getRootNodeId() {
		return loginInfo.rootNodeId;
	}

	public VersionInfo getVersion() {
		return loginInfo.clientVersion;
	}

	public ProductInfo getProduct() {
		return loginInfo.productInfo;
	}

	public Security security() {
		return loginInfo.secutity;
	}

	/**
	 * True when the client declared at least this level (tagClientLevel) at login.
	 */
	public boolean isClientLevel(int level) {
		return loginInfo.clientLevel >= level;
	}

	/**
	 * The user the client works for from now on (0: the login user again); requests received later
	 * carry it in their header.
	 */
	public void setEffectiveUserId(double userId) {
		loginInfo.effectiveUserId = userId;
	}

	@Override
	public boolean isLive() {
		return !closed && !session.isClosing() && !Core.isAgentStopped();
	}

	public boolean hasRunningRequests() {
		return !requests.isEmpty();
	}

	@Override
	public void handleTag(AbstractTaggedReader in) throws Exception {
		try {
			switch (in.getCurrentTag()) {
			case tagRequestHeader:
				// A new header replaces one still waiting for its content, and that earlier header
				// is dropped.
				pending = new RequestHeader(this, in.getRaw());
				// Taken now, so a later SetEffectiveUser does not change requests already
				// received.
				pending.effectiveUserId = loginInfo.effectiveUserId;
				break;
			case tagRequestExtraHeader:
				if (pending != null)
					pending.requestSessionId = in.getInt();
				break;
			case tagContent:
				// A tagContent right after tagChunkedData is input for a running request, not the
				// content of a new one. Chunks for a request that has already finished are
				// dropped.
				if (chunkExpected) {
					chunkExpected = false;
					Request request = requests.get(chunkRequestId);
					if (request != null)
						request.putInputChunk(in.getRaw());
				} else if (pending != null) {
					RequestHeader rq = pending;
					// Cleared before start so that a second tagContent cannot start the same
					// header twice.
					pending = null;
					rq.setContent(in.getRaw());
					start(rq);
				}
				break;
			case tagChunkedData:
				chunkRequestId = in.getInt();
				chunkExpected = true;
				break;
			case tagChunkedDataEnd:
				if (chunkExpected) {
					chunkExpected = false;
					Request request = requests.get(chunkRequestId);
					if (request != null)
						request.putInputEnd();
				}
				break;
			case tagCancelRequest: {
				Request request = requests.get(in.getInt());
				if (request != null)
					request.cancel("Запрос отменен клиентом");
				break;
			}
			case tagPing: {
				TaggedWriter out = session.createWriter();
				out.putEmpty(tagPong);
				out.flush();
				break;
			}
			case tagLoginOut:
				session.close(false);
				break;
			}
		} catch (Exception ex) {
			Core.logger.error("Client " + clientId, ex);
			session.close(false);
		}
	}

	/**
	 * Builds the request and queues it; a request that cannot be built is answered with the error.
	 */
	private void start(RequestHeader rq) {
		Request request;
		try {
			// A client of an unsupported version may still make the update requests; anything else
			// is refused with a message asking to update.
			if (loginInfo.discardedVersion && !isUpdateRequest(rq.request))
				throw new InformException("Версия клиента " + loginInfo.clientVersion + " не поддерживается сервером")
					.detail("Обновите клиент");
			// Agent manager connections bypass RequestFactory.create, and every request becomes a
			// ManagerRequest.
			request = loginInfo.agentManager ? new ManagerRequest(rq) : RequestFactory.create(rq);
		} catch (Throwable ex) {
			// A build failure still becomes a queued request, so the client gets an error answer
			// for this id.
			request = new Refusal(rq, ex);
		}
		final Request task = request;
		final int id = rq.id;
		// Registered before queuing, so a cancel or a chunk that arrives before the task starts
		// still finds it.
		requests.put(id, task);
		try {
			RequestExecutor.execute(new Runnable() {
				@Override
				public void run() {
					runRequest(id, task);
				}
			});
		} catch (RuntimeException ex) {
			// If the executor refuses the task, its entry is removed and the error reaches
			// handleTag, which closes the connection.
			requests.remove(id, task);
			throw ex;
		}
	}

	private void runRequest(int id, Request request) {
		long start = System.currentTimeMillis();
		try {
			request.run();
		} finally {
			// remove(id, request) removes only this request, never a newer one registered under
			// the same id.
			requests.remove(id, request);
			long duration = System.currentTimeMillis() - start;
			// Measured from the start of run, so time spent waiting in the executor queue is not
			// counted.
			statistics.request(duration);
			Core.stat.addRequest(duration);
		}
	}

	private static boolean isUpdateRequest(int code) {
		for (int c : UPDATE_REQUESTS) {
			if (c == code)
				return true;
		}
		return false;
	}

	/**
	 * Cancels the requests and releases what the client held: node locks, scheme edit
	 * registrations, personal database sessions; the logout goes to the login journal.
	 */
	@Override
	public void close() {
		// Later calls return at once without cancelling, releasing or journaling again.
		if (closed)
			return;
		// Set first so that isLive() is already false while the requests are being cancelled.
		closed = true;
		for (Request request : requests.values())
			request.cancel("Соединение с клиентом закрыто");
		// A lock release failure is logged so that the remaining releases and the logout journal
		// still run.
		try {
			LockEngine.unlockAll(this);
		} catch (Throwable ex) {
			Core.logger.error(null, ex);
		}
		MtdEngine.unregAllSchemeEdit(this);
		ConnectionManager.releasePersonalSessions(getSessionId());
		loginInfo.registrateLogin(AuditJournal.LOGIN_CODE_LOGOUT, clientId);
		writeLogInfo("logout");
	}

	public void writeLogInfo(String event) {
		Core.logger.info("{}: client:{} session:{} user:{} \"{}\" computer:{} ({}) ip:{} version:{}", event, clientId,
				(long) loginInfo.sessionId, (long) loginInfo.userId, loginInfo.userName, loginInfo.hostComputerName,
				loginInfo.hostUserName, loginInfo.peerIp, loginInfo.clientVersion);
	}

	/**
	 * Writes the requests the client is waiting for to the log.
	 */
	public void logRunningRequest() {
		if (requests.isEmpty())
			return;
		try {
			Telemeter.Gatherer gatherer = new Telemeter.Gatherer();
			gatherTelemetry(gatherer);
			Core.logger.info("client:{} user:{} requests:\n{}", clientId, (long) getUserId(), gatherer);
		} catch (Throwable ex) {
			Core.logger.error(null, ex);
		}
	}

	@Override
	public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		for (Request request : requests.values())
			request.gatherTelemetry(gatherer);
	}

	/**
	 * A request of the agent manager's connection (logged in with tagLoginToAgentManager): the
	 * manager's request of the header's type and flags, run on the content; its answer is the
	 * result.
	 */
	private static class ManagerRequest extends Request {

		private final AMRequest request;

		ManagerRequest(RequestHeader rq) {
			super(rq, RequestDuration.SHORT);
			// Built in the constructor, so an unknown type fails inside start() and is answered
			// through a Refusal.
			request = RequestFactory.createAMRequest(rq.request, rq.flags);
		}

		@Override
		public void execute() throws Throwable {
			sendResult(request.execute(getRequestContent()));
		}
	}

	/**
	 * Answers a request that could not be built with the reason.
	 */
	private static class Refusal extends Request {

		private final Throwable reason;

		Refusal(RequestHeader rq, Throwable reason) {
			super(rq, RequestDuration.SHORT);
			this.reason = reason;
		}

		@Override
		public void execute() throws Throwable {
			// The build error is raised when the request runs, so it is answered the same way as
			// an error of execute.
			throw reason;
		}
	}

	/**
	 * The requests of the client counted by time slices of SLICE_INTERVAL, kept SLICES_TAIL, for
	 * the agent manager (AgentStatistics).
	 */
	static final class Statistics {

		/**
		 * 600000 ms = 10 minutes.
		 */
		private static final long SLICE_INTERVAL = 600000L;
		/**
		 * 604800000 ms = 7 days, at most about 7 * 24 * 6 = 1008 slices of 10 minutes.
		 */
		private static final long SLICES_TAIL = 604800000L;

		private final int clientId;
		/** Closed slices: begin, end, request count, request time (ms). */
		private final ArrayDeque<long[]> slices = new ArrayDeque<long[]>();
		private long begin = System.currentTimeMillis();
		private long count;
		private long time;

		Statistics(int clientId) {
			this.clientId = clientId;
		}

		/**
		 * Called from request threads. It is synchronized with trySlice and write, which read and
		 * reset the same counters.
		 */
		synchronized void request(long duration) {
			count++;
			time += duration;
		}

		/**
		 * Closes the current slice once it is SLICE_INTERVAL long; drops slices older than the tail.
		 */
		synchronized void trySlice(long now) {
			// Nothing happens until SLICE_INTERVAL has passed since begin. A long gap between
			// calls gives one slice longer than the interval, not several.
			if (now - begin < SLICE_INTERVAL)
				return;
			// A slice with no requests is not kept; its time simply passes.
			if (count != 0)
				slices.addLast(new long[] { begin, now, count, time });
			begin = now;
			count = 0;
			time = 0;
			while (!slices.isEmpty() && now - slices.getFirst()[1] > SLICES_TAIL)
				slices.removeFirst();
		}

		/**
		 * Writes the slices that overlap the period from..to (ms), the current one included.
		 */
		synchronized void write(long from, long to, TaggedWriter out, double userId) throws IOException {
			for (long[] s : slices)
				writeSlice(from, to, out, userId, s[0], s[1], s[2], s[3]);
			// The open slice is reported up to the current time without being closed.
			if (count != 0)
				writeSlice(from, to, out, userId, begin, System.currentTimeMillis(), count, time);
		}

		private void writeSlice(long from, long to, TaggedWriter out, double userId, long sliceBegin, long sliceEnd,
				long sliceCount, long sliceTime) throws IOException {
			// A slice is written if it overlaps from..to even partly, and its counts are not
			// split.
			if (sliceEnd < from || sliceBegin > to)
				return;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(data);
			w.putDouble(tagUserNodeID, userId);
			w.putInt32(tagConnectedClientID, clientId);
			w.putInt64(tagAgentBegin, sliceBegin);
			w.putInt64(tagAgentEnd, sliceEnd);
			w.putInt64(TAG_STAT_REQUEST_COUNT, sliceCount);
			w.putInt64(TAG_STAT_REQUEST_TIME, sliceTime);
			w.flush();
			out.putRaw(tagCmdAgentStatistics, data);
		}
	}
}
