/*
 * Client side of a tagged binary protocol to a remote agent. The constructor opens a socket,
 * checks the protocol version and runs an MD5 challenge-response login, and the server may
 * redirect it to another port before login succeeds. After login the connection carries one
 * request at a time: request() writes a header and parameters, and optional chunks follow through
 * sendChunk and sendEndOfChunks. waitForResult polls checkResponse, which feeds incoming tags to
 * process until an end, error or close tag clears current. TaggedSocket buffers incoming bytes
 * without blocking for long, and its idle() lets the ServerSideHost abort any wait. Context
 * rewraps every failure into a ChannelException that names the channel.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.common.Empty;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentConnection {

    // =================================================================================================================
    // Fields
    // =================================================================================================================

    private static final int LOOPS = 3;
    /**
     * Port used by s2a when the address string has no ":port" part.
     */
    private static final int DEFAULT_CLIENT_PORT = 5001;
    /**
     * Sent as tag 7 in the handshake; the server's tag 7 reply must carry the same value or login
     * fails.
     */
    public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10;
    /**
     * Milliseconds: the socket read timeout in readWithTimeout and the sleep between polls in
     * waitForResult.
     */
    private static final int CHECK_RESULT_TIME = 100;
    /**
     * Number of consecutive polls in waitForResult after which an empty tag 6 is written; with 100
     * ms sleeps this is a little over 15 seconds of waiting.
     */
    private static final int PING_SERVER_PULSE = 150;
    private static final String WIN_NAME = "agent_service";
    /**
     * Separator fed to the MD5 digest between the login fields.
     */
    private static final byte[] COLON = ":".getBytes(TaggedWriter.ANSI);

    // =================================================================================================================
    // Instance
    // =================================================================================================================

    private double sessionId = 0;
    /**
     * sessionId, serverId, agentId and versionInfo start empty and are filled only from handshake
     * tags 97, 50, 51 and 71, if the server sends them.
     */
    private String serverId = "";
    private String agentId = "";
    private final VersionInfo versionInfo = new VersionInfo();
    /**
     * Describes this connection in every rewrapped exception; it is assigned before the handshake,
     * so failures during login are also labelled.
     */
    public final Context context;

    // =================================================================================================================
    // Rpc
    // =================================================================================================================

    private final TaggedSocket socket;
    private final LoginInfo login;
    private final ServerSideHost ssHost;

    /**
     * The single outstanding request; non-null means the connection is busy, and request() waits
     * until it is cleared by an end, error or close tag or by cancelCurrentRequest.
     */
    private Request current;

    private static final String NO_CURRENT_REQUEST      = "Запрос не выполняется";
    private static final String ANOTHER_REQUEST_RUNNING = "Выполняется другой запрос";
    private static final String INVALID_REQUEST_ID      = "Ожидается ответ на другой запрос";

    /**
     * Socket wrapper that collects incoming bytes into an IoMemory buffer and hands out whole
     * tags; it keeps one pushed-back tag so process can return a tag it read too early.
     */
    public static class TaggedSocket implements Closeable {

        private final ServerSideHost ssHost;
        private final Socket socket;
        private final InputStream sockIn;
        public final TaggedWriter out;
        /**
         * Received bytes accumulate here until they form a tag; the 1024-byte array below is
         * reused for every read, and each read is copied out at its actual size.
         */
        private final IoMemory receivingBuffer = new IoMemory();
        private final byte[] bytes = new byte[1024];
        /**
         * Tag pushed back by tagBack; nextTag returns it before taking anything from the buffer.
         */
        private TagReader currentTag = null;

        public TaggedSocket(ServerSideHost ssHost, InetSocketAddress address) throws IOException {
            this.ssHost = ssHost;
            socket = new Socket(address.getAddress(), address.getPort());
            out = new TaggedWriter(new BufferedOutputStream(socket.getOutputStream()));
            sockIn = socket.getInputStream();
        }

        /**
         * Gives the host a chance to run or abort between reads. If ssHost.idle() throws, the stop
         * reasons from Core and from the host are joined, core first (e.g. "A" and "B" give
         * "A\nB"), and attached as detail. If fetching them fails too, that failure is logged and
         * the original error is wrapped without detail.
         */
        void idle() {
            if (ssHost != null) {
                try {
                    ssHost.idle();
                } catch (Throwable e) {
                    String reason = null;
                    try {
                        String coreReason = Core.getAgentStopReason();
                        String hostReason = ssHost.getCancelReason();
                        if (coreReason != null) {
                            reason = coreReason;
                        }
                        if (hostReason != null) {
                            if (reason == null) {
                                reason = hostReason;
                            } else {
                                reason += ('\n' + hostReason);
                            }
                        }
                    } catch (Throwable ee) {
                        Core.logger.error(null, ee);
                    }
                    if (reason == null) {
                        throw InformException.wrap(e);
                    } else {
                        throw InformException.detail(e, reason);
                    }
                }
            }
        }

        /**
         * Drains only bytes already available, so it does not block, then calls idle(); each read
         * stores exactly the count it returned.
         */
        public void processInput() throws IOException {
            while (sockIn.available() != 0) {
                int size = sockIn.read(bytes);
                receivingBuffer.add(Arrays.copyOf(bytes, size));
            }
            idle();
        }

        /**
         * Blocks at most CHECK_RESULT_TIME ms for new bytes, and restores the caller's timeout in
         * finally so the socket's setting is unchanged afterward. A return of -1 means the peer
         * closed and becomes EOFException; a timeout returns with nothing added.
         */
        private void readWithTimeout() throws IOException {
            int timeout = socket.getSoTimeout();
            socket.setSoTimeout(CHECK_RESULT_TIME);
            try {
                int size = sockIn.read(bytes);
                if (size < 0) {
                    throw new EOFException("Соединение закрыто");
                }
                receivingBuffer.add(Arrays.copyOf(bytes, size));
            } catch (SocketTimeoutException e) {
                // no data yet
            } finally {
                socket.setSoTimeout(timeout);
            }
        }

        @Override
        public void close() throws IOException {
            if (!socket.isClosed()) {
                socket.close();
            }
        }

        /**
         * Loops until a whole tag is available: each pass first tries the buffer and otherwise
         * waits up to 100 ms for bytes. It returns only with a tag, or throws on EOF, an idle()
         * failure or interruption.
         */
        public TagReader waitTag() throws IOException, InformException, InterruptedException {
            TagReader tag = null;
            while (tag == null) {
                tag = nextTag();
                if (tag != null) {
                    break;
                }
                readWithTimeout();
                Thread.sleep(0);
            }
            return tag;
        }

        /**
         * Same wait, then checkCurrentTag rejects a tag whose number differs from the expected
         * one; the next overload also checks the size.
         */
        public TagReader waitTag(int tag) throws Exception
        {
            TagReader t = waitTag();
            t.checkCurrentTag(tag);
            return t;
        }

        public TagReader waitTag(int tag, int size) throws Exception
        {
            TagReader t = waitTag();
            t.checkCurrentTag(tag, size);
            return t;
        }

        /**
         * Pulls in available bytes first, then prefers the pushed-back tag over the buffer;
         * returns null when neither yields a tag.
         */
        public TagReader nextTag() throws IOException, InformException {
            processInput();
            TagReader tag;
            if (currentTag != null) {
                tag = currentTag;
                currentTag = null;
            } else {
                tag = receivingBuffer.poolTagReader();
            }
            return tag;
        }

        /**
         * Stores a copy, and only one: a second call before nextTag overwrites the first.
         */
        public void tagBack(TagReader tag) {
            currentTag = new TagReader(tag);
        }

    }

    /**
     * Client id, user name and user node id sent by the server on a successful login; creating it
     * is what ends the handshake loop.
     */
    private static class LoginInfo {

        private final int clientId;
        private final String userName;
        private final double userNodeId;

        public LoginInfo(int clientId, String userName, double userNodeId) {
            this.clientId = clientId;
            this.userName = userName;
            this.userNodeId = userNodeId;
        }

    }

    /**
     * One RPC call. The id comes from a counter shared by all instances, so ids run 1, 2, 3 in
     * creation order and let process match replies to the current call. Subclasses can override
     * the protected hooks to handle chunks, errors and the end of the result.
     */
    public static class Request {

        private static final AtomicInteger ID_GEN = new AtomicInteger();

        // =============================================================================================================
        // Instance
        // =============================================================================================================

        public final int id;
        public final int type;

        private double nodeId;
        private byte[] params = Empty.byteArray;
        /**
         * null until the first chunk arrives; each chunk grows the array by one slot, so three
         * chunks give a length-3 array in arrival order.
         */
        private byte[][] result = null;

        // =============================================================================================================
        // Constructor
        // =============================================================================================================

        public Request(int type) {
            this.id = ID_GEN.incrementAndGet();
            this.type = type;
            nodeId = 0;
        }

        public Request(int type, double nodeId) {
            this.id = ID_GEN.incrementAndGet();
            this.type = type;
            this.nodeId = nodeId;
        }

        // =============================================================================================================
        // result
        // =============================================================================================================

        public double getNode() {
            return nodeId;
        }

        public void setNodeId(double nodeId) {
            this.nodeId = nodeId;
        }

        /**
         * null is stored as an empty array, so request() always has something to send as tag 3.
         */
        public void setParams(byte[] params) {
            if (params == null) {
                this.params = Empty.byteArray;
            } else {
                this.params = params;
            }
        }

        public byte[][] getResult() {
            return result;
        }

        // =============================================================================================================
        // Processing
        // =============================================================================================================

        protected byte[] getParams() {
            return params;
        }

        protected void processChunk(byte[] chunkData) throws InformException, TaggedReaderException {
            if (result == null) {
                result = new byte[1][];
            } else {
                result = Arrays.copyOf(result, result.length + 1);
            }
            result[result.length - 1] = chunkData;
        }

        /**
         * By default a server error is thrown as RemoteAgentError; process clears current before
         * calling this, so the throw does not leave the connection busy.
         */
        protected void processError(String message, String detaling) throws InformException, RemoteAgentError {
            throw new RemoteAgentError(message, detaling);
        }

        /**
         * Hook called when the server's tag 4 ends the result; it does nothing by default.
         */
        protected void processEndOfResult() throws InformException {
        }

    }

    /**
     * Error reported by the remote side, carrying the server's detail text alongside its message.
     */
    public static class RemoteAgentError extends InformException {

        public RemoteAgentError(String message, String detailing) {
            super(message);
            detail(detailing);
        }

    }

    // =================================================================================================================
    // Constructor
    // =================================================================================================================

    public AgentConnection(
        ServerSideHost ssHost,
        String server, String agent, String user, String password, double channelId
    ) throws InformException
    {
        // Resolves "host" or "host:port" through s2a before delegating.
        this(ssHost, s2a(server), agent, user, password, channelId);
    }

    public AgentConnection(
        ServerSideHost ssHost,
        InetSocketAddress address, String agent, String user, String password, double channelId
    ) throws InformException
    {
        // Builds the exception Context from the same address, agent, user and channel.
        this(ssHost, address, agent, user, password, channelId, new Context(address, agent, user, channelId));
    }

    public AgentConnection(
        ServerSideHost ssHost,
        InetSocketAddress address, String agent, String user, String password, double channelId, Context context
    ) throws InformException
    {
        this.ssHost = ssHost;
        this.context = context;
        try {
            // These checks throw IllegalArgumentException, which the outer catch turns into a
            // ChannelException like every other failure here.
            if (agent == null) {
                throw new IllegalArgumentException("Не задано имя агента");
            } else if (user == null) {
                throw new IllegalArgumentException("Не задано имя пользователя");
            } else if (address.isUnresolved()) {
                throw new IllegalArgumentException("Сервер \"" + address.getHostName() + "\" недоступен");
            }
            // The local host name is sent as tag 27 in each handshake pass.
            String comp = InetAddress.getLocalHost().getHostName();
            Core.logger.info("connecting to {} ...", address);

            TaggedSocket sock = new TaggedSocket(ssHost, address);
            LoginInfo lgn = null;
            try {
                int loopsLeft = LOOPS;
                // Decrementing after the compare admits passes with loopsLeft at 3, 2, 1 and 0, so
                // up to four handshakes are tried; a pass ends without lgn only after a redirect.
                while (lgn == null && loopsLeft-- >= 0) {
                    // The hello goes out in two flushed batches: first the protocol and client
                    // fields ending with tag 78, then the agent name with an empty tag 9.
                    sock.out.putSignature();
                    sock.out.putInt32(7, CLIENT_AGENT_PROTOCOL_VERSION);
                    sock.out.putInt32(30, -1);
                    sock.out.putAnsi(20, user);
                    sock.out.putAnsi(26, WIN_NAME);
                    sock.out.putAnsi(27, comp);
                    sock.out.putEmpty(17);
                    sock.out.putRaw(71, VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE));
                    sock.out.putInt32(78, 2);
                    sock.out.flush();
                    sock.out.putAnsi(14, agent);
                    sock.out.putEmpty(9);
                    sock.out.flush();

                    // The reply must open with a signature and then tag 7, whose value must equal
                    // the version that was sent.
                    TagReader tag0 = sock.waitTag();
                    tag0.getSignature();
                    tag0 = sock.waitTag(7);
                    int version = tag0.getInt();
                    if (version != CLIENT_AGENT_PROTOCOL_VERSION) {
                        throw new InformException(String.format(
                            "Несовпадение версий протокола взаимодействия текущего(%d) и удаленного агента(%d)",
                            CLIENT_AGENT_PROTOCOL_VERSION, version
                        ));
                    }
                    boolean brk = false;
                    // Reads tags until login succeeds or the server redirects. Tag numbers not
                    // listed are skipped, and tags 11 and 13 abort with the server's text.
                    while (!brk) {
                        TagReader tag = sock.waitTag();
                        switch (tag.getCurrentTag()) {
                            case 22:
                                // The two 8-byte values are read from tags 22 and 24 into salt and
                                // disp.
                                byte[] salt = new byte[8];
                                byte[] disp = new byte[8];
                                tag.checkCurrentTag(22);
                                tag.getRaw(salt, salt.length);
                                tag = sock.waitTag(24);
                                tag.getRaw(disp, disp.length);
                                MessageDigest md;
                                try {
                                    md = MessageDigest.getInstance("md5");
                                } catch (NoSuchAlgorithmException e) {
                                    throw InformException.wrap(e);
                                }
                                // response = md5(md5(user:salt:password) + ':' + disp)
                                md.update(user.getBytes(TaggedWriter.ANSI));
                                md.update(COLON);
                                md.update(salt);
                                md.update(COLON);
                                if (password != null) {
                                    md.update(password.getBytes(TaggedWriter.ANSI));
                                }
                                // digest() runs before update and resets the digest, so the
                                // 16-byte inner hash becomes the first input of the outer hash,
                                // followed by ":" and disp. With a null password the inner hash
                                // covers only the user, the salt and the two colons.
                                md.update(md.digest());
                                md.update(COLON);
                                md.update(disp);
                                // The answer goes out as tag 21 plus an empty tag 9, and the loop
                                // then waits for the server's verdict.
                                sock.out.putRaw(21, md.digest());
                                sock.out.putEmpty(9);
                                sock.out.flush();
                                break;
                            case 10:
                                // The login reply is three tags in fixed order, 30, 20 and 29;
                                // waitTag(n) fails if any of them arrives out of order.
                                int clientId = sock.waitTag(30).getInt();
                                String userName = sock.waitTag(20).getAnsi();
                                double userNodeId = sock.waitTag(29).getDouble();
                                lgn = new LoginInfo(clientId, userName, userNodeId);
                                brk = true;
                                break;
                            case 14:
                                // Redirect: the connection is reopened to the same host on the
                                // port carried by the tag. lgn stays null, so the outer loop
                                // repeats the whole hello on the new socket.
                                int p = tag.getInt();
                                sock.close();
                                address = new InetSocketAddress(address.getAddress(), p);
                                sock = new TaggedSocket(ssHost, address);
                                brk = true;
                                break;
                            case 11:
                                throw new InformException(tag.getAnsi());
                            case 50:
                                serverId = tag.getAnsi();
                                break;
                            case 97:
                                sessionId = tag.getDouble();
                                break;
                            case 71:
                                versionInfo.setBinary(tag.getRaw());
                                break;
                            case 51:
                                agentId = tag.getAnsi();
                                break;
                            case 13: {
                                throw new InformException(tag.getAnsi());
                            }
                        }
                    }
                }
                if (lgn == null) {
                    throw new InformException(String.format(
                        "После %d безуспешных попыток не удалось соединиться с сервером \"%s\"",
                        LOOPS, address
                    ));
                }
            } finally {
                // Any exit without a login, normal or by exception, closes whichever socket is
                // current, including one opened by a redirect.
                if (lgn == null) {
                    sock.close();
                    sock = null;
                }
            }
            this.socket = sock;
            this.login = lgn;
            // sessionId comes from tag 97, or stays 0 if that tag never arrived. If ClientSession
            // knows that id, the server is this same process and the connection is refused.
            if (ClientSession.hasSession(sessionId)) {
                throw new InformException("Попытка подключения агента к самому себе");
            }
        } catch (Throwable e) {
            // Wraps every failure, including the argument checks, with the channel description; an
            // exception that is already a ChannelException passes through unchanged.
            throw context.remakeException("соединение с принимающей стороной", e);
        }
    }

    // =================================================================================================================
    // RPC methods
    // =================================================================================================================

    private final ByteBuffer rqHeader = ByteBuffer.allocate(4 + 4 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Waits for any earlier request first, so at most one is in flight. The 20-byte little-endian
     * header sent as tag 1 holds the id at offset 0, the type at 4, the node id at 8 and a zero
     * int at 16. The header buffer is shared and rewritten on each call, and the params follow as
     * tag 3.
     */
    public void request(Request request) throws InformException {
        try {
            waitForResult();
            current = request;
            rqHeader.putInt(0, request.id);
            rqHeader.putInt(4, request.type);
            rqHeader.putDouble(8, request.getNode());
            rqHeader.putInt(16, 0);
            socket.out.putRaw(1, rqHeader.array(), rqHeader.limit());
            boolean ok = false;
            try {
                socket.out.putRaw(3, request.getParams());
                socket.out.flush();
                ok = true;
            } finally {
                // If writing the params or flushing fails, the server may already hold the header,
                // so a cancel is sent and current is cleared.
                if (!ok) {
                    cancelCurrentRequest();
                }
            }
        } catch (Throwable e) {
            throw context.remakeException("выполнение запроса на удалённом сервере", e);
        }
    }

    public boolean hasRequest() {
        return current != null;
    }

    /**
     * Polls every 100 ms until current is cleared by process or by a cancel; checkResponse does
     * the reading.
     */
    public void waitForResult() throws InformException {
        try {
            int count = 0;
            while (current != null) {
                TimeUnit.MILLISECONDS.sleep(CHECK_RESULT_TIME);
                checkResponse();
                // After more than 150 polls with a request still open and the socket connected, an
                // empty tag 6 is sent and the count restarts, so the tag goes out about every 151
                // polls.
                if (++count > PING_SERVER_PULSE) {
                    if (current != null) {
                        if (socket.socket.isConnected()) {
                            socket.out.putEmpty(6);
                            socket.out.flush();
                            count = 0;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Same reason gathering as TaggedSocket.idle: the core stop reason first, then the
            // host's, joined by a newline and handed to remakeException as detail.
            String reason = null;
            try {
                String coreReason = Core.getAgentStopReason();
                String hostReason = ssHost == null ? null : ssHost.getCancelReason();
                if (coreReason != null) {
                    reason = coreReason;
                }
                if (hostReason != null) {
                    if (reason == null) {
                        reason = hostReason;
                    } else {
                        reason += ('\n' + hostReason);
                    }
                }
            } catch (Throwable ee) {
                Core.logger.error(null, ee);
            }
            throw context.remakeException("ожидание ответа с удалённого сервера", reason, e);
        }
    }

    /**
     * current is cleared in finally, so even when writing tag 15 fails, the connection no longer
     * counts the request as running.
     */
    public void cancelCurrentRequest() throws InformException {
        try {
            if (current == null) {
                throw new IllegalStateException(NO_CURRENT_REQUEST);
            }
            try {
                socket.out.putInt32(15, current.id);
                socket.out.flush();
            } finally {
                current = null;
            }
        } catch (Throwable e) {
            throw context.remakeException("отмена запроса на удалённом сервере", e);
        }
    }

    /**
     * Sends tag 88 with the current id, then tag 3 with the data. checkResponse afterward handles
     * replies already received, which may end or fail the request, so current can be null when
     * this returns.
     */
    public void sendChunk(byte[] data) throws InformException {
        try {
            if (current == null) {
                throw new IllegalStateException(NO_CURRENT_REQUEST);
            }
            socket.out.putInt32(88, current.id);
            socket.out.putRaw(3, data);
            socket.out.flush();
            checkResponse();
        } catch (Throwable e) {
            throw context.remakeException("отправка порции данных удалённому серверу", e);
        }
    }

    /**
     * Same as sendChunk, but only the first size bytes of data go out.
     */
    public void sendChunk(byte[] data, int size) throws InformException {
        try {
            if (current == null) {
                throw new IllegalStateException(NO_CURRENT_REQUEST);
            }
            socket.out.putInt32(88, current.id);
            socket.out.putRaw(3, data, size);
            socket.out.flush();
            checkResponse();
        } catch (Throwable e) {
            throw context.remakeException("отправка порции данных удалённому серверу", e);
        }
    }

    /**
     * Marks the end of the uploaded chunks with tag 88 followed by an empty tag 89.
     */
    public void sendEndOfChunks() throws InformException {
        try {
            if (current == null) {
                throw new IllegalStateException(NO_CURRENT_REQUEST);
            }
            socket.out.putInt32(88, current.id);
            socket.out.putEmpty(89);
            socket.out.flush();
            checkResponse();
        } catch (Throwable e) {
            throw context.remakeException("завершение отправки порций данных удалённому серверу", e);
        }
    }

    /**
     * 48-byte reply header filled by tags 2, 4 and 5; of its contents only the int at offset 0,
     * the request id, is checked.
     */
    private final ByteBuffer resHeader = ByteBuffer.allocate(4 + 4
                                                             + 8
                                                             + 4
                                                             + 8 + 8 + 8
                                                             + 4
    ).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Handles one server tag for the current request; tag numbers other than 2, 4, 5 and 16 are
     * ignored.
     */
    private void process(TagReader tag) throws Exception, IOException, TaggedReaderException {
        if (current == null) {
            throw new IllegalStateException(NO_CURRENT_REQUEST);
        }
        switch (tag.getCurrentTag()) {
            case 2:
                tag.getRaw(resHeader.array(), resHeader.limit());
                if (current.id != resHeader.getInt(0)) {
                    throw new InformException(INVALID_REQUEST_ID);
                }
                // Tag 2 is expected to be followed by its data as tag 3, which is passed to
                // processChunk. Any other following tag is pushed back for the next round. If
                // nothing has arrived yet, the tag 2 itself is pushed back, so it is handled again
                // once its data comes.
                TagReader t = socket.nextTag();
                if (t != null) {
                    if (t.getTag() == 3) {
                        current.processChunk(t.getRaw());
                    } else {
                        socket.tagBack(t);
                    }
                } else {
                    socket.tagBack(tag);
                }
                break;
            case 4:
                tag.getRaw(resHeader.array(), resHeader.limit());
                if (current.id != resHeader.getInt(0)) {
                    throw new InformException(INVALID_REQUEST_ID);
                }
                // The hook runs before current is cleared, so if processEndOfResult throws, the
                // request stays current.
                current.processEndOfResult();
                current = null;
                break;
            case 5:
                tag.getRaw(resHeader.array(), resHeader.limit());
                if (current.id != resHeader.getInt(0)) {
                    throw new InformException(INVALID_REQUEST_ID);
                }

                String message = "";
                String detailing = "";
                boolean rd = true;
                // The error body is read as a series of tags. Tag 3 is the message and stops
                // reading. Tag 19 carries a code: 0 and 1 read the next tag as the message or the
                // detail, and 2 appends the next tag's text to the detail and stops (detail "d"
                // plus "x" gives "d\nx"). Any other tag or code stops reading, and that tag is not
                // pushed back.
                while (rd) {
                    tag = socket.waitTag();
                    switch (tag.getTag()) {
                        case 3:
                            message = tag.getAnsi();
                            rd = false;
                            break;
                        case 19:
                            switch (tag.getInt()) {
                                case 0: // message
                                    message = socket.waitTag().getAnsi();
                                    break;
                                case 1: // detailing
                                    detailing = socket.waitTag().getAnsi();
                                    break;
                                case 2: {
                                    rd = false;
                                    String extra = socket.waitTag().getAnsi();
                                    if (extra.isEmpty()) {
                                        break;
                                    }
                                    if (!detailing.isEmpty()) {
                                        detailing += ('\n' + extra);
                                    } else {
                                        detailing = extra;
                                    }
                                    break;
                                }
                                default:
                                    rd = false;
                                    break;
                            }
                            break;
                        default:
                            rd = false;
                            break;
                    }
                }
                // the request ends with its error: the connection takes the next request
                Request failed = current;
                current = null;
                failed.processError(message, detailing);
                break;

            case 16:
                // The close tag fails the current request with a fixed message; the socket is
                // closed in finally because processError throws by default.
                Request closed = current;
                current = null;
                try {
                    closed.processError("Соединение закрыто", "");
                } finally {
                    socket.close();
                }
                break;
        }
    }

    public String getAgentId() {
        return agentId;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Lets the host run first, then feeds tags to process until none are ready or the request
     * finishes, so tags that arrive after a request ends stay buffered.
     */
    private void checkResponse() throws InformException {
        try {
            socket.idle();
            TagReader tag;
            while (current != null && (tag = socket.nextTag()) != null) {
                process(tag);
            }
        } catch (Throwable e) {
            throw context.remakeException("ожидание ответа с удалённого сервера", e);
        }
    }

    /**
     * Cancels a pending request, logging any failure there rather than aborting. It then sends an
     * empty tag 12 and discards tags until a 16 arrives before closing the socket.
     */
    public void close() throws InformException {
        try {
            if (current != null) {
                try {
                    cancelCurrentRequest();
                } catch (Throwable ex) {
                    Core.logger.error(null, ex);
                }
            }
            socket.out.putEmpty(12);
            socket.out.flush();
            TagReader tag;
            do {
                tag = socket.waitTag();
            } while (tag.getCurrentTag() != 16);
            socket.close();
        } catch (Throwable e) {
            throw context.remakeException("закрытие соединения с удалённым сервером", e);
        }
    }

    /**
     * Splits on ":", takes the part after the first colon as the port and defaults to 5001:
     * "h:5002" gives port 5002 and "h" gives 5001. A non-numeric port throws
     * NumberFormatException.
     */
    public static InetSocketAddress s2a(String s) {
        if (Strings.isVoid(s)) {
            throw new RemoteAgentError("Не задан адрес сервера для подключения", null);
        }
        String[] sp = s.split(":");
        int port = DEFAULT_CLIENT_PORT;
        if (sp.length > 1) {
            port = Integer.parseInt(sp[1]);
        }
        return new InetSocketAddress(sp[0], port);
    }

    /**
     * Identifies the channel in error messages; toString gives "user@host:port/agent", e.g.
     * "u@h:5001/a".
     */
    public static class Context {
        private final String host;
        private final String agent;
        private final String user;
        private final int port;
        private final double channelId;

        public Context(InetSocketAddress addr, String agent, String user, double channelId) {
            this.host = addr.getHostName();
            this.port = addr.getPort();
            this.agent = agent;
            this.user = user;
            this.channelId = channelId;
        }

        /**
         * A ChannelException passes through as is, so nested calls such as checkResponse inside
         * waitForResult do not wrap the same failure twice.
         */
        public InformException remakeException(String where, Throwable cause) {
            if (cause instanceof ChannelException) {
                return (ChannelException) cause;
            }
            return new ChannelException(this, where, cause);
        }

        public InformException remakeException(String where, String detail, Throwable cause) {
            if (cause instanceof ChannelException) {
                return (ChannelException) cause;
            }
            return new ChannelException(this, where, detail, cause);
        }

        @Override
        public String toString() {
            return String.format("%s@%s:%d/%s", user, host, port, agent);
        }
    }

    /**
     * Exception whose message names the failed operation and the channel, with the cause's details
     * copied in.
     */
    public static class ChannelException extends InformException {

        public ChannelException(Context cx, String where, Throwable cause) {
            super(mkMsg(cx, where, null, cause), cause);
            detailsFrom(cause);
        }

        public ChannelException(Context cx, String where, String detail, Throwable cause) {
            super(mkMsg(cx, where, detail, cause), cause);
            detailsFrom(cause);
        }

        /**
         * Builds the message line by line: the "Репликация, " prefix with where, then the cause's
         * message if any, then the detail if any. The last line holds the channel id cast to long
         * and the context, so channel 7.0 gives "канал [7]".
         */
        private static String mkMsg(Context cx, String where, String detail, Throwable cause) {
            StringBuilder result = new StringBuilder();
            result.append("Репликация, ").append(where);
            String msg = cause.getMessage();
            if (msg != null) {
                result.append('\n').append(cause.getMessage());
            }
            if (detail != null) {
                result.append('\n').append(detail);
            }
            result.append("\nканал [").append((long) cx.channelId).append("]: \"").append(cx).append('"');
            return result.toString();
        }
    }

}
