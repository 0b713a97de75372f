package inform.agent;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.Telemeter;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every client request handler. RequestFactory builds it from the header, the receiver
 * gives it the content and runs it in a thread of its own (run()); execute() reads the content and
 * answers through the client's session with tagged results:
 * <ul>
 * <li>a chunk: tag 2 (result header) and tag 3 (data);</li>
 * <li>the result: tag 2 and tag 3 when there is data, tag 79 with the result info when there is
 * one, and tag 4 (result header) ending the answer;</li>
 * <li>an error: tag 5 (result header), then pairs of tag 19 (0 message, 1 detail, 2 extra text
 * closing the error) each followed by a tag 3 text;</li>
 * <li>request state for the client's progress dialog: tag 18.</li>
 * </ul>
 * The result header is 48 bytes little endian: int request id, int request code, double node id,
 * int options (optNoContent, optChuncked, optResultInfo, RESULT_PACKED), double start of execution
 * (DateTime), double milliseconds spent so far, double session id, int number of the part.
 */
public abstract class Request implements ServerSideHost, LogContext, Runnable {

	/**
	 * 48 bytes in all; the fields sit at offsets 0, 4, 8, 16, 20, 28, 36 and 44, as
	 * putResultHeader writes them.
	 */
	public static final int RESULT_HEADER_SIZE = 4 + 4 + 8 + 4 + 8 + 8 + 8 + 4;

	/**
	 * Result option: the content is deflated and has to be inflated by the receiver.
	 */
	public static final int RESULT_PACKED = 0x0000008;

	/**
	 * Items of the request state (tag 18): an int request id, then one of the items.
	 */
	public static final int
		TAG_RS_REQUEST_ID = 1,
		TAG_RS_CAPTION = 2,
		TAG_RS_TEXT = 3,
		TAG_RS_INSTRUCTION = 4,
		TAG_RS_PROGRESS_MIN = 5,
		TAG_RS_PROGRESS_MAX = 6,
		TAG_RS_PROGRESS_POSITION = 7,
		TAG_RS_PROGRESS_VISIBLE = 8,
		TAG_RS_LOG = 9,
		TAG_RS_ENTER = 10,
		TAG_RS_LEAVE = 11,
		TAG_RS_TRACE_LABEL = 12;

	/**
	 * Script context kind of a client request (see SSContext.Component).
	 */
	public static final int SSCONTEXT_CLIENT_REQUEST = 1;

	/**
	 * An empty chunk from the client is stored as NO_DATA, a separate instance, so it is never
	 * mistaken for END_OF_INPUT.
	 */
	private static final byte[] NO_DATA = new byte[0];
	/**
	 * Compared by identity in processChunkedInput(); only putInputEnd() queues this instance.
	 */
	private static final byte[] END_OF_INPUT = new byte[0];

	/**
	 * What analyzeThrowable makes of an error: the message and the detail for the client.
	 */
	public static class AnalyzeThrowable {
		public String message = "";
		public String detailing = "";
	}

	protected final RequestHeader rq;
	public final RequestDuration duration;
	protected final SSContext.Component ssContext;
	/**
	 * Statistics of the running request; the value of the executing thread, set when run() starts.
	 */
	protected RequestStatistics.Value rqstat;

	private final long hostId = Core.newHostID();
	private final int taskId = Telemeter.genId();

	private volatile Thread thread;
	private volatile long startTime;
	private volatile boolean finished;
	private volatile boolean cancelled;
	private volatile String cancelReason;
	private volatile int pulse;
	private volatile long standingTime;
	private long lastHangDumpTime;
	/**
	 * A counter rather than a flag, so nested very long operations only clear the state once the
	 * outermost ends.
	 */
	private final AtomicInteger vlongOps = new AtomicInteger();

	private volatile boolean chunkedInput;
	private volatile boolean inputEnded;
	/**
	 * Unbounded: putInputChunk() never blocks the receiver, however slowly the request takes the
	 * chunks.
	 */
	private final LinkedBlockingQueue<byte[]> inputChunks = new LinkedBlockingQueue<byte[]>();

	/**
	 * Held for each whole piece of the answer, so a header and its content are never split by
	 * another sender, and partNo keeps its order.
	 */
	private final Object sendLock = new Object();
	private volatile boolean answered;
	/**
	 * Guarded by sendLock; every header sent takes the next number.
	 */
	private int partNo;

	private ConnectionManager[] personalSessions = PersonalSessionHelper.init();
	private final StringBuilder logLine = new StringBuilder();

	protected Request(RequestHeader rq, RequestDuration duration) {
		this.rq = rq;
		this.duration = duration;
		this.ssContext = new SSContext.Component(Core.defaultContext, SSCONTEXT_CLIENT_REQUEST);
		this.ssContext.nodeId = rq.nodeId;
	}

	/**
	 * Does the work of the request: reads the content and sends the answer. A request that ends
	 * without an answer gets an empty result; an exception becomes an error answer.
	 */
	public abstract void execute() throws Throwable;

	// -------------------------------------------------------------------------------------------
	// Execution
	// -------------------------------------------------------------------------------------------

	/**
	 * Runs the request on the calling thread: statistics, log context, execute(), the closing
	 * answer. Never throws.
	 */
	@Override
	public void run() {
		// Set before anything else, so the telemetry sees a running thread from the first step.
		thread = Thread.currentThread();
		startTime = System.currentTimeMillis();
		// The previous context is restored in finally, so a thread that runs several requests gets
		// back its own context.
		LogContext previous = LogContext.CURRENT.get();
		LogContext.CURRENT.set(this);
		rqstat = RequestStatistics.THREAD_VALUE();
		rqstat.reset(rq.request, rq.userId, rq.nodeId);
		// Example: header at 1000, content at 1040, run at 1100 gives 40 ms reading and 60 ms
		// pooling.
		rqstat.rqReadingTime = rq.getContentTime() - rq.arrivalTime;
		rqstat.rqPoolingTime = startTime - rq.getContentTime();
		boolean failed = false;
		try {
			// A request cancelled while it waited, or whose client has left, fails here before any
			// work.
			idle();
			execute();
			// Every request gets exactly one answer: an empty result when execute() sent none.
			if (!answered)
				sendResult();
		} catch (Throwable ex) {
			failed = true;
			finishWithError(ex);
		} finally {
			try {
				// Text gathered by appendToLog() is logged even when the request fails.
				flushLogLine();
				// Personal sessions are closed only on failure; after success they stay open for
				// later requests.
				if (failed)
					PersonalSessionHelper.closeAll(this, personalSessions);
			} catch (Throwable ex) {
				Core.logger.error(null, ex);
			}
			long time = System.currentTimeMillis() - startTime;
			if (rqstat != null)
				rqstat.apply(time);
			if (Ini.verbose)
				Core.logger.info("{} выполнен за {} мс", toLogString(), time);
			finished = true;
			thread = null;
			LogContext.CURRENT.set(previous);
		}
	}

	private void finishWithError(Throwable ex) {
		AnalyzeThrowable analyze = new AnalyzeThrowable();
		boolean interrupted = analyzeThrowable(ex, analyze);
		if (interrupted)
			Core.logger.info("{} прерван: {} {}", toLogString(), analyze.message, analyze.detailing);
		else
			Core.logger.error(toLogString(), ex);
		// After an answer, sendError() would throw, and without a client there is nobody to tell.
		if (answered || rq.client == null)
			return;
		ClientSession session = rq.client.getSession();
		if (session == null || !session.isConnected())
			return;
		try {
			sendError(analyze.message, analyze.detailing);
		} catch (Throwable e) {
			// The connection is gone or broken; nobody is left to answer.
			Core.logger.warn("{}: ошибка не отправлена клиенту: {}", toLogString(), e.toString());
		}
	}

	/**
	 * Fills the message and the detail of an error for the client. Returns true when the error
	 * means the request was interrupted (cancelled, agent stopping, connection lost), so the
	 * caller should stop its work instead of going on with the next item.
	 */
	protected boolean analyzeThrowable(Throwable ex, AnalyzeThrowable out) {
		// isCancelled() also counts an agent stop, so any error thrown after a cancellation is
		// treated as an interruption.
		boolean interrupted = ex instanceof CancelRequestException || ex instanceof InterruptedException
			|| isCancelled();
		InformException ie = InformException.wrap(ex);
		String message = ie.getMessage();
		out.message = message != null ? message : ex.toString();
		String detail = ie.getDetail();
		out.detailing = detail != null ? detail : "";
		if (interrupted) {
			String reason = cancelled ? cancelReason : Core.getAgentStopReason();
			// The reason is added only once; idle() already puts it into the detail. Example:
			// detail "" becomes the reason, detail "x" becomes "x\nreason".
			if (reason != null && !out.detailing.contains(reason))
				out.detailing = out.detailing.isEmpty() ? reason : out.detailing + '\n' + reason;
		}
		return interrupted;
	}

	/**
	 * Asks the request to stop; it stops at its next idle().
	 */
	public void cancel(String reason) {
		// The reason is written before the volatile flag, so a thread that sees cancelled also
		// sees the reason.
		cancelReason = reason;
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled || Core.isAgentStopped();
	}

	@Override
	public String getCancelReason() {
		return cancelReason;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Called by long work as a heartbeat: throws CancelRequestException once the request is
	 * cancelled, its client is gone or the agent stops.
	 */
	@Override
	public void idle() {
		// Reported to the telemetry; while it grows, the request is still calling idle().
		pulse++;
		if (!cancelled && rq.client != null) {
			ClientSession session = rq.client.getSession();
			if (session == null || !session.isConnected())
				cancel("Соединение с клиентом закрыто");
		}
		if (cancelled || Core.isAgentStopped()) {
			CancelRequestException ex = new CancelRequestException();
			ex.detail(cancelled ? cancelReason : Core.getAgentStopReason());
			throw ex;
		}
	}

	/**
	 * Marks the start of an operation that may take very long on its own (DDL, index builds), so
	 * the telemetry does not report the request as hanging meanwhile. Pairs with vlongOp_end().
	 */
	public void vlongOp_begin() {
		vlongOps.incrementAndGet();
	}

	public void vlongOp_end() {
		vlongOps.decrementAndGet();
	}

	/**
	 * Time in nanoseconds the request stood waiting on shared work; it does not count as hanging.
	 */
	@Override
	public void standing(long lasted) {
		standingTime += lasted;
	}

	/**
	 * Reports the request to the telemetry and logs the call stack of a request running past its
	 * duration class, at most every THREAD_HANG_DUMP_CALLSTACK_INTERVAL.
	 */
	public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		if (finished)
			return;
		Thread t = thread;
		long time = gatherer.time();
		long started = startTime;
		// 0 while the request waits for a thread or has not yet set its start time.
		long lasted = (t == null || started == 0) ? 0 : time - started;
		boolean vlong = vlongOps.get() > 0;
		// standingTime is in nanoseconds. Example: 40000 ms run with 15e9 ns standing gives 25000
		// ms of work.
		long working = lasted - standingTime / 1000000L;
		// lastHangDumpTime starts at 0, so the first hang is dumped at once; after that at most
		// one dump per interval.
		if (t != null && !vlong && working > duration.hangTime && time - lastHangDumpTime > Core.THREAD_HANG_DUMP_CALLSTACK_INTERVAL) {
			StringBuilder tmp = new StringBuilder();
			PhaThread.dumpStackTrace(tmp, t);
			Core.logger.warn("Long request ({},time:{}) {}", toLogString(), lasted, tmp);
			lastHangDumpTime = time;
		}
		String state = t == null ? "PENDING" : (cancelled ? "CANCELLING" : (vlong ? "VLONGOP" : "RUNNING"));
		gatherer.request(taskId, rq.request, lasted, pulse, state + ' ' + toLogString(), t);
	}

	// -------------------------------------------------------------------------------------------
	// Request content
	// -------------------------------------------------------------------------------------------

	public byte[] getRequestContent() {
		return rq.getContent();
	}

	public TaggedReader createRequestContentReader() {
		return new TaggedReader(rq.getContent());
	}

	/**
	 * Lets the request receive further content in chunks (tag 88 with the request id, then tag 3
	 * data or tag 89 for the end). Has to be set before the client is asked for them.
	 */
	protected void setChunkedInput() {
		chunkedInput = true;
	}

	public boolean isChunkedInput() {
		return chunkedInput;
	}

	/**
	 * Hands over a chunk received for this request; chunks wait until processChunkedInput() takes
	 * them, since the client may answer before the request asks. Returns false when the request
	 * takes no more input.
	 */
	public boolean putInputChunk(byte[] chunk) {
		if (finished || inputEnded)
			return false;
		// LinkedBlockingQueue rejects null, so a null chunk goes in as an empty one.
		inputChunks.add(chunk == null ? NO_DATA : chunk);
		return true;
	}

	/**
	 * The client has sent the last chunk.
	 */
	public void putInputEnd() {
		inputChunks.add(END_OF_INPUT);
	}

	/**
	 * Ends processChunkedInput() after the current chunk, when the request has what it needs.
	 */
	protected void endInputChunk() {
		inputEnded = true;
	}

	/**
	 * Passes the chunks to processInputChunk() as they arrive, until the client ends them, the
	 * request calls endInputChunk() or answers.
	 */
	protected void processChunkedInput() throws Throwable {
		if (!chunkedInput)
			throw new InformException("Запрос не принимает данные порциями");
		// Also stops once the request has answered, since nothing more could be sent for it.
		while (!inputEnded && !answered) {
			idle();
			// The one-second timeout makes idle() run at least once a second, so a cancel or a
			// lost client is noticed while no chunk arrives.
			byte[] chunk = inputChunks.poll(1, TimeUnit.SECONDS);
			if (chunk == null)
				continue;
			if (chunk == END_OF_INPUT)
				break;
			processInputChunk(chunk);
		}
		// From here on putInputChunk() refuses further chunks.
		inputEnded = true;
	}

	/**
	 * Handles one chunk of input; requests that call setChunkedInput() override it.
	 */
	protected void processInputChunk(byte[] chunk) throws Throwable {
		throw new InformException("Запрос " + getClass().getSimpleName() + " не обрабатывает данные порциями");
	}

	// -------------------------------------------------------------------------------------------
	// Answer
	// -------------------------------------------------------------------------------------------

	@Override
	public void sendResult() throws IOException {
		sendResult(null, 0, null, 0);
	}

	public void sendResult(byte[] data) throws IOException {
		sendResult(data, data == null ? 0 : data.length, null, 0);
	}

	public void sendResult(byte[] data, int size) throws IOException {
		sendResult(data, size, null, 0);
	}

	/**
	 * Sends the result: data (may be null) and the result info (may be null), then the end of
	 * result. Nothing more can be sent afterwards.
	 */
	public void sendResult(byte[] data, int size, byte[] info, int infoSize) throws IOException {
		synchronized (sendLock) {
			checkNotAnswered();
			TaggedWriter out = createWriter();
			// Data with size 0 counts as none: optNoContent is set, and tags 2 and 3 are left out.
			boolean hasData = data != null && size > 0;
			int options = packedOption();
			if (!hasData)
				options |= ClientProtocol.optNoContent;
			if (info != null)
				options |= ClientProtocol.optResultInfo;
			if (hasData) {
				putResultHeader(out, ClientProtocol.tagResultHeader, options);
				out.putRaw(ClientProtocol.tagContent, data, size);
			}
			if (info != null)
				out.putRaw(ClientProtocol.tagResultInfo, info, infoSize);
			putResultHeader(out, ClientProtocol.tagEndOfResult, options);
			// Set before flush: if the flush fails, finishWithError() does not try to send an
			// error after part of the answer.
			answered = true;
			out.flush();
		}
	}

	public void sendChunk(byte[] data) throws IOException {
		sendChunk(data, data == null ? 0 : data.length);
	}

	/**
	 * Sends a part of the result; the result itself follows with sendResult().
	 */
	public void sendChunk(byte[] data, int size) throws IOException {
		synchronized (sendLock) {
			checkNotAnswered();
			TaggedWriter out = createWriter();
			// A chunk header always has optChuncked and never optNoContent.
			putResultHeader(out, ClientProtocol.tagResultHeader, ClientProtocol.optChuncked | packedOption());
			out.putRaw(ClientProtocol.tagContent, data == null ? NO_DATA : data, size);
			out.flush();
		}
	}

	/**
	 * Answers with an error instead of a result.
	 */
	public void sendError(String message, String detail) throws IOException {
		synchronized (sendLock) {
			checkNotAnswered();
			TaggedWriter out = createWriter();
			// Error headers carry no options, so an error is never marked packed.
			putResultHeader(out, ClientProtocol.tagResultError, 0);
			out.putInt32(ClientProtocol.tagContentType, 0);
			out.putAnsi(ClientProtocol.tagContent, message == null ? "" : message);
			out.putInt32(ClientProtocol.tagContentType, 1);
			out.putAnsi(ClientProtocol.tagContent, detail == null ? "" : detail);
			// The extra text (2) closes the error; the reasons of an interruption are in the detail.
			out.putInt32(ClientProtocol.tagContentType, 2);
			out.putAnsi(ClientProtocol.tagContent, "");
			answered = true;
			out.flush();
		}
	}

	private void checkNotAnswered() {
		if (answered)
			throw new InformException("Ответ на запрос " + getClass().getSimpleName() + " уже отправлен");
	}

	private int packedOption() {
		return rq.contentPacked ? RESULT_PACKED : 0;
	}

	private void putResultHeader(TaggedWriter out, int tag, int options) throws IOException {
		long now = System.currentTimeMillis();
		// Before run() has started, the start is taken as now and the time spent as 0.
		long started = startTime == 0 ? now : startTime;
		byte[] header = new byte[RESULT_HEADER_SIZE];
		LittleEndian.setInteger(rq.id, header, 0);
		LittleEndian.setInteger(rq.request, header, 4);
		LittleEndian.setDouble(rq.nodeId, header, 8);
		LittleEndian.setInteger(options, header, 16);
		LittleEndian.setDouble(DateTime.fromUnixTime(started), header, 20);
		LittleEndian.setDouble(now - started, header, 28);
		LittleEndian.setDouble(rq.sessionId, header, 36);
		// Counts every header, end-of-result and error included. Example: two chunks, then a
		// result with data, give parts 0, 1, 2 and 3.
		LittleEndian.setInteger(partNo++, header, 44);
		out.putRaw(tag, header);
	}

	/**
	 * A writer to the client's session; it waits while too much is queued for sending.
	 */
	private TaggedWriter createWriter() {
		Client c = rq.client;
		if (c == null)
			throw new InformException("Запрос выполняется без соединения с клиентом");
		ClientSession session = c.getSession();
		// The request is cancelled as well, so its next idle() stops it too.
		if (session == null || session.isClosing() || !session.isConnected()) {
			cancel("Соединение с клиентом закрыто");
			CancelRequestException ex = new CancelRequestException();
			ex.detail(cancelReason);
			throw ex;
		}
		// This writer may block while too much is queued for the session.
		return session.createMemoryAwareWriter();
	}

	private void putRequestState(int item, Object value) throws IOException {
		ByteArrayOutputStream state = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(state);
		w.putInt32(TAG_RS_REQUEST_ID, rq.id);
		if (value == null)
			w.putEmpty(item);
		else if (value instanceof String)
			w.putString(item, (String) value);
		else if (value instanceof Boolean)
			w.putBool(item, (Boolean) value);
		else
			w.putInt32(item, (Integer) value);
		// The state is built before taking sendLock, so building it never holds up the answer.
		w.flush();
		synchronized (sendLock) {
			// A state after the answer, or with nobody connected, has no one to show it to.
			if (answered || rq.client == null)
				return;
			ClientSession session = rq.client.getSession();
			if (session == null || session.isClosing() || !session.isConnected())
				return;
			TaggedWriter out = session.createMemoryAwareWriter();
			out.putRaw(ClientProtocol.tagRequestState, state);
			out.flush();
		}
	}

	@Override
	public void putRequestStateCaption(String val) throws IOException {
		putRequestState(TAG_RS_CAPTION, val == null ? "" : val);
	}

	@Override
	public void putRequestStateText(String val) throws IOException {
		putRequestState(TAG_RS_TEXT, val == null ? "" : val);
	}

	@Override
	public void putRequestStateInstruction(String val) throws IOException {
		putRequestState(TAG_RS_INSTRUCTION, val == null ? "" : val);
	}

	@Override
	public void putRequestStateProgressMin(int val) throws IOException {
		putRequestState(TAG_RS_PROGRESS_MIN, val);
	}

	@Override
	public void putRequestStateProgressMax(int val) throws IOException {
		putRequestState(TAG_RS_PROGRESS_MAX, val);
	}

	@Override
	public void putRequestStateProgressPosition(int val) throws IOException {
		putRequestState(TAG_RS_PROGRESS_POSITION, val);
	}

	@Override
	public void putRequestStateProgressVisible(boolean val) throws IOException {
		putRequestState(TAG_RS_PROGRESS_VISIBLE, val);
	}

	@Override
	public void putRequestStateLog(String val) throws IOException {
		putRequestState(TAG_RS_LOG, val == null ? "" : val);
	}

	@Override
	public void putRequestStateEnter() throws IOException {
		putRequestState(TAG_RS_ENTER, null);
	}

	@Override
	public void putRequestStateLeave() throws IOException {
		putRequestState(TAG_RS_LEAVE, null);
	}

	/**
	 * Shows a trace label of a script to the client, prefixed with the script context.
	 */
	@Override
	public void sendTraceLabel(SSContext ctx, String lbl) throws IOException {
		putRequestState(TAG_RS_TRACE_LABEL, ctx == null ? String.valueOf(lbl) : ctx + ": " + lbl);
	}

	// -------------------------------------------------------------------------------------------
	// Log
	// -------------------------------------------------------------------------------------------

	/**
	 * Writes a line to the agent log, after the text gathered by appendToLog().
	 */
	@Override
	public void writeLog(String s) {
		synchronized (logLine) {
			logLine.append(s);
			// Java monitors are reentrant, so flushLogLine() may take the same lock again here.
			flushLogLine();
		}
	}

	@Override
	public void appendToLog(String s) {
		synchronized (logLine) {
			logLine.append(s);
		}
	}

	@Override
	public void writeLogLine(String s) {
		writeLog(s);
	}

	private void flushLogLine() {
		synchronized (logLine) {
			if (logLine.length() == 0)
				return;
			Core.logger.info("{}: {}", toLogString(), logLine.toString());
			logLine.setLength(0);
		}
	}

	@Override
	public void contextMessage(LogContext.Builder out) {
		out.append("rq", rq.request);
		out.append("u", (long) rq.userId);
		if (rq.nodeId != 0)
			out.append("n", (long) rq.nodeId);
	}

	@Override
	public String toLogString() {
		return getClass().getSimpleName() + '(' + rq + " u:" + (long) rq.userId + ')';
	}

	@Override
	public String toString() {
		return toLogString();
	}

	// -------------------------------------------------------------------------------------------
	// Who and what
	// -------------------------------------------------------------------------------------------

	@Override
	public long getHostID() {
		return hostId;
	}

	@Override
	public Client client() {
		return rq.client;
	}

	@Override
	public VersionInfo getClientVersion() {
		Client c = rq.client;
		VersionInfo v = c == null ? null : c.getVersion();
		return v == null ? new VersionInfo() : v;
	}

	@Override
	public Security security() {
		Client c = rq.client;
		Security s = c == null ? null : c.security();
		return s == null ? Security.ZERO : s;
	}

	@Override
	public double getUserID() {
		return rq.userId;
	}

	@Override
	public double getEffectiveUserID() {
		// 0 means the client works for its login user.
		return rq.effectiveUserId != 0 ? rq.effectiveUserId : rq.userId;
	}

	@Override
	public double getSessionID() {
		return rq.sessionId;
	}

	@Override
	public double getNodeID() {
		return rq.nodeId;
	}

	/**
	 * Root node assigned to the user; 0 when the user sees the whole tree.
	 */
	public double getRootNodeID() {
		return rq.rootNodeId;
	}

	/**
	 * The node of the request, with 0 standing for the root node of the user.
	 */
	public double getTranslatedNodeID() {
		if (rq.nodeId != 0)
			return rq.nodeId;
		// Users who see the whole tree have root node 0, so the global root is used for them.
		return rq.rootNodeId != 0 ? rq.rootNodeId : CoreConsts.ROOT_NODE_ID;
	}

	/**
	 * Personal database session of the request, -1 for none.
	 */
	public int getRequestSessionID() {
		return rq.requestSessionId;
	}

	@Override
	public SSContext getSSContext() {
		return ssContext;
	}

	@Override
	public RequestStatistics.Value rqstat() {
		return rqstat;
	}

	@Override
	public void rqstat(RequestStatistics.Value val) {
		rqstat = val;
	}

	/**
	 * The database login the user works with: requests use the login of the database itself.
	 */
	@Override
	public DatabaseDescriptor getDBLogin(DatabaseDescriptor nm) {
		return nm;
	}

	/**
	 * Personal sessions opened by the request outlive it and are closed by their own request;
	 * when the request fails, the ones it opened are closed with it.
	 */
	@Override
	public void personalSessionCreated(ConnectionManager session) {
		// The helper may return a new array, so the result replaces the field.
		personalSessions = PersonalSessionHelper.add(personalSessions, session);
	}

	@Override
	public void personalSessionClosed(ConnectionManager session) {
		PersonalSessionHelper.remove(personalSessions, session);
	}

	// -------------------------------------------------------------------------------------------
	// Nodes and access
	// -------------------------------------------------------------------------------------------

	public Node getNode(double nodeId) throws InformException {
		return MtdEngine.getValidNode(nodeId);
	}

	/**
	 * The node, which must be of the given class.
	 */
	public <T extends Node> T getNode(double nodeId, Class<T> nodeClass) throws InformException {
		Node node = getNode(nodeId);
		if (!nodeClass.isInstance(node))
			throw new InformException("Узел имеет неверный тип").detail(nodeText(nodeId));
		return nodeClass.cast(node);
	}

	/**
	 * Throws unless the user has the access bits on the node.
	 */
	public void checkAccess(Node node, int access) throws InformException {
		if (AccessMask.accessDenied(access, security().accessMask(node)))
			throwNodeAccessDenied(node.getId(), access);
	}

	/**
	 * As checkAccess, with the message to show when the access is missing.
	 */
	public void checkNodeAccess(Node node, int access, String message) throws InformException {
		if (AccessMask.accessDenied(access, security().accessMask(node)))
			throw new InformException(message).detail(nodeText(node.getId()));
	}

	/**
	 * Checks the access the request itself needs on the node it addresses.
	 */
	public void checkRequestAccess(Node node, int access) throws InformException {
		if (AccessMask.accessDenied(access, security().accessMask(node)))
			throw new InformException("Недостаточно прав для выполнения запроса")
				.detail(nodeText(node.getId()))
				.detail("запрос " + getClass().getSimpleName());
	}

	public void throwNodeAccessDenied(double nodeId, int access) throws InformException {
		throw new InformException("Недостаточно прав доступа к узлу")
			.detail(nodeText(nodeId))
			.detail("требуемые права 0x" + Integer.toHexString(access));
	}

	private static String nodeText(double nodeId) {
		// The id is shown as a long, so it has no fraction in messages.
		return "\"" + MtdEngine.tryGetNodeName(nodeId) + "\" [" + (long) nodeId + ']';
	}
}
