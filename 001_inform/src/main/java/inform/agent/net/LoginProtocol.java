/*
 * Runs the server side of a client login handshake as a stage machine: `handleTag` receives each
 * tagged message and `internal_handleTag` dispatches it on the current `Stage`. The flow goes from
 * signature, to protocol version, to collecting login fields in INIT. It then resolves and checks
 * the user, and authenticates in one of three ways: an Active Directory token exchange, a web
 * session ticket, or a salted hash challenge with an optional master-user fallback.
 * `createClientStage` then sends the session parameters, builds or reuses a `Client` and hands the
 * session over to it. Any rejection writes a message on tag 11 and calls `dropLogin`, which closes
 * the session.
 */
package inform.agent.net;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.VersionInfo;
import inform.agent.am.Telemeter;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.scripts.SSContext;
import inform.agent.web.HttpServer;
import inform.common.IdGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LoginProtocol extends ClientProtocol implements LogContext {

	/**
	 * The session's local socket address is read first, for the server-IP check. The variable is
	 * then reused for the peer address, which fills `addr`, `peerIp` and `peerPort`. `agentIP`
	 * comes from the channel's own local address.
	 */
	public LoginProtocol(ClientSession peer) throws InformException {
		super();
		session = peer;
		out = session.createSyncedWriter();
		stage = Stage.SIGNATURE;
		userNode = null;
		masterUser = null;
		failedMessage = BAD_LOGIN;
		InetSocketAddress localAddress = session.localAddress();
		this.localAddress = localAddress.getAddress();
		localAddress = session.socketAddress();
		addr = localAddress.getAddress();
		loginInfo = new ClientLoginInfo();
		loginInfo.peerIp = localAddress.getAddress().getHostAddress();
		loginInfo.peerPort = Integer.toString(localAddress.getPort());
		loginInfo.agentIP = ((InetSocketAddress)peer.channel.getLocalAddress()).getAddress().getHostAddress();
		ssContext = new SSContext.ClientContext(loginInfo);

		clientId = 0;
		domainName = null;
		activeDirectoryAuthorization = false;
		needLogin = false;
		disposibleKey = null;
		salt = null;
		client = null;
	}

	/**
	 * Synchronized because it runs both from `close()` and from the end of `createClientStage`.
	 * Nulling the field after `close()` makes a second call do nothing.
	 */
	private synchronized void closeAd() {
		if (activeDirectory != null) {
			activeDirectory.close();
			activeDirectory = null;
		}
	}


	public void close() {
		closeAd();
	}
	
	@Override
	public boolean isLive() {
		return !session.isClosing() && stage != Stage.CLOSED && !Core.isAgentStopped();
	}
	
	/**
	 * True only while the handshake is still in progress: the protocol is live and has neither
	 * handed over to a client (CONNECTED) nor been dropped (CLOSED).
	 */
	private synchronized boolean isWorking() {
		return isLive() && stage != Stage.CONNECTED && stage != Stage.CLOSED;
	}

	
	/**
	 * Stages are advanced only through `stage(...)`. INIT loops over many tags and leaves only on
	 * tag 9. After CONNECTED the session has switched to the `Client` protocol, so this class
	 * receives no further tags.
	 */
	private static enum Stage {
		SIGNATURE,
		PROTOCOL_VERSION,
		INIT,
		BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION,
		DEFAULT_AUTHORIZATION,
		MASTER_USER_AUTHORIZATION,
		CREATE_CLIENT,
		CONNECTED,
		CLOSED
	};

	/**
	 * Version floor for server-to-server logins. `createClientStage` checks it instead of the
	 * configured client min/max range.
	 */
	public static final VersionInfo minServerVersion = new VersionInfo(5L, 0L, 100L);

	public static final String BAD_LOGIN = "Неверное имя пользователя или неправильный пароль";
	public static final String OBSOLETE_LOGIN = "Срок действия аутентификации завершен";
	
	private static final String NOT_ALLOWED_ACCESS = "не разрешен доступ к этому серверу";
	public static final String USER_IS_BLOCKED = "Пользователь заблокирован";
	
	private static final String ADMIN_PART_MSG = ".\nОбратитесь к администратору.";
	
	private final ClientSession session;
	private final TaggedWriter out;
	private Stage stage;

	private ActiveDirectory activeDirectory = null;

	private final InetAddress addr;

	private final InetAddress localAddress;
	private final ClientLoginInfo loginInfo;
	private UserNode userNode;
	private UserNode masterUser;
	private int clientId;
	private String domainName;
	private boolean activeDirectoryAuthorization;
	private String failedMessage;
	/**
	 * Set by tag 127. When non-empty, authentication uses an HTTP ticket check instead of the AD
	 * token exchange or the password hash.
	 */
	private String wasmHttpSessionID;

	public void handleTag(AbstractTaggedReader in) throws Exception {
		
			// Records the handling thread so `gatherTelemetry` can report it. It also publishes
			// this object as the current log context; both are cleared in `finally`, so a pooled
			// thread keeps neither after the message.
			thread = Thread.currentThread();
			LogContext.CURRENT.set(this);
			try {
				internal_handleTag(in);
			}
			finally {
				LogContext.CURRENT.set(null);
				thread = null;
			}
	}
	
	private void internal_handleTag(AbstractTaggedReader in) throws Exception {
		try {
			switch (stage) {
			// Each case handles one incoming message. Stages that need several messages (INIT, the
			// AD exchange, the master-user wait) return here once per message.
			case SIGNATURE: {
				in.getSignature();
				stage(Stage.PROTOCOL_VERSION);
				break;	
			}
			case PROTOCOL_VERSION: {
				// The stage moves to INIT before the check, so a matching version needs no further
				// action. On a mismatch the reply carries the agent's own signature and version 10
				// so the client can report both. If tag 7 is absent, the version counts as 0 and
				// the login is dropped.
				stage(Stage.INIT);
				int protocolVersion = 0;
				if (in.getCurrentTag() == 7)
					protocolVersion = in.getInt();
				if (protocolVersion != 10) {
					Core.logger.warn("Несовпадение версий протокола взаимодействия агента({}) и клиента({}) {}", 10, protocolVersion, addr.getHostAddress());
					out.putSignature();
					out.putInt32(7, 10);
					dropLogin();
				}
				break;
			}
			case INIT: {
				initStage(in);
				break;
			}
			case BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION: {
				// With no web ticket, the client and the `ActiveDirectory` instance exchange raw
				// tokens on tag 45 until `isSuccessful()` turns true. A tag 47 from the client
				// ends the attempt as a failed login.
				if(Strings.isVoid(wasmHttpSessionID)) {
					if(null == activeDirectory) {
						registerFailedLoginCount(false);
						out.putAnsi(11, BAD_LOGIN);
						loginInfo.registrateFailedLogin(failedMessage);
						out.putEmpty(9);
						dropLogin();
						break;
					}
					try {
						if( ! activeDirectory.isSuccessful() ) {
							if (in.getCurrentTag() == 47) {
								registerFailedLoginCount(false);
								out.putAnsi(11, BAD_LOGIN);
								loginInfo.registrateFailedLogin(failedMessage);
								out.putEmpty(9);
								dropLogin();
								break;
							}

							in.checkCurrentTag(45);
							byte[] data = in.getRaw();
							data = activeDirectory.process(data);
							// The token returned by `process` is sent only if non-empty. If AD
							// still reports unfinished, `break` leaves the stage unchanged and
							// waits for the client's next token.
							if (data.length != 0) {
								out.putRaw(45, data);
								out.flush();
							}
							if( ! activeDirectory.isSuccessful() )
								break;
						}
						
						if( ! activeDirectory.isSuccessful() ) {
							registerFailedLoginCount(false);
							out.putAnsi(11, BAD_LOGIN);
							loginInfo.registrateFailedLogin(failedMessage);
							out.putEmpty(9);
							dropLogin();
							break;
						}
						String adUserName = activeDirectory.getUserName();
						// A successful AD handshake is not enough: the authenticated AD name must
						// equal the name resolved in INIT, ignoring case. For example, "ivanov"
						// matches "IVANOV".
						if(!userNode.getName().equalsIgnoreCase(adUserName)) {
							registerFailedLoginCount(false);
							out.putAnsi(11, BAD_LOGIN);
							loginInfo.registrateFailedLogin(failedMessage);
							out.putEmpty(9);
							dropLogin();
							break;
						}
					} catch (ActiveDirectory.Error e) {
						Core.logger.error("AD", e);
						registerFailedLoginCount(false);
						out.putAnsi(11, BAD_LOGIN);
						loginInfo.registrateFailedLogin(failedMessage);
						out.putEmpty(9);
						dropLogin();
						break;
					}
				}
				else {
					// Ticket path: the ticket must be valid for this user's id. Otherwise the
					// client gets the expired-authentication message instead of the bad-login one.
					if(!HttpServer.isValidWasmTicket(wasmHttpSessionID, userNode.getId())) {
						failedMessage = OBSOLETE_LOGIN;
						
						registerFailedLoginCount(false);

						out.putAnsi(11, OBSOLETE_LOGIN);
						loginInfo.registrateFailedLogin(failedMessage);
						out.putEmpty(9);
						dropLogin();
						break;
					}
				}
				
				stage(Stage.CREATE_CLIENT);
				createClientStage();
				// Success is registered only after `createClientStage` returns. An exception
				// thrown there skips this call and reaches the outer handler.
				registerFailedLoginCount(true);
				break;
			}
			case DEFAULT_AUTHORIZATION: {
				boolean login = false;
				// Without a resolved user or a salt, `login` stays false and the attempt fails
				// without reading the hash.
				if (userNode != null && salt != null) {
					in.checkCurrentTag(21, 16);
					byte[] clientHash = in.getRaw();
					final byte[] userHash = userNode.getSecurityHash();
					// The expected value is derived from the stored password hash and the one-time
					// key sent in INIT. A replayed client hash from another session therefore does
					// not match.
					byte[] calcHash = inform.agent.mtd.Security.calculateH2(userHash, disposibleKey);
					
					/**
					 * мы обходим проверку пароля если стоит safe-mode-user
					 */
					login = Ini.SafeMode || inform.agent.mtd.Security.isHashEquals(calcHash, clientHash);
	
					// On a failed password, a configured and existing master user gets a fresh
					// challenge. It carries the master's name (tag 43), the master's salt (22) and
					// a new one-time key (24). The failure is not counted yet, because `break`
					// skips `registerFailedLoginCount`.
					if (!login && !Ini.MasterUser.isEmpty()) {
						masterUser = MtdEngine.getUserNodeByName(Ini.MasterUser);
						if (masterUser != null) {
							stage(Stage.MASTER_USER_AUTHORIZATION);
							disposibleKey = inform.agent.mtd.Security.generateSalt();
							salt = masterUser.getSecuritySalt();
							out.putAnsi(43, Ini.MasterUser);
							out.putRaw(22, salt);
							out.putRaw(24, disposibleKey);
							out.putEmpty(9);
							out.flush();
							break;
						}
					}
				}
				registerFailedLoginCount(login);
				if (!login) {
					out.putAnsi(11, BAD_LOGIN);
					loginInfo.registrateFailedLogin(failedMessage);
					out.putEmpty(9);
					dropLogin();
					break;
				}
				stage(Stage.CREATE_CLIENT);
				createClientStage();
				break;
			}
			case MASTER_USER_AUTHORIZATION: {
				// Tag 9 marks the end of a message group and carries no hash, so it is skipped
				// while waiting for the master user's hash.
				if (in.getCurrentTag() == 9)
					break;
				in.checkCurrentTag(21, 16);
				byte[] clientHash = in.getRaw();
				final byte[] userHash = masterUser.getSecurityHash();
				byte[] calcHash = inform.agent.mtd.Security.calculateH2(userHash, disposibleKey);
				boolean login = inform.agent.mtd.Security.isHashEquals(calcHash, clientHash);
				registerFailedLoginCount(login);
				if (!login) {
					out.putAnsi(11, BAD_LOGIN);
					loginInfo.registrateFailedLogin(failedMessage);
					out.putEmpty(9);
					dropLogin();
					break;
				}
				// Rights are taken from the master user's id, while `userNode`, the user name and
				// `userId` stay those of the requested user.
				loginInfo.secutity = new Security(masterUser.getId());
				stage(Stage.CREATE_CLIENT);
				createClientStage();
				break;
			}
			case CREATE_CLIENT: {
				createClientStage();
				break;
			}
			}
		} catch (Exception ex) {
			// Any exception at any stage ends the login. Its message, which may be null (hence
			// `putAnsiNull`), is sent on tag 11 before closing.
			Core.logger.error(null, ex);
			out.putAnsiNull(11, ex.getMessage());
			dropLogin();
		}
	}
	

	/**
	 * The stage becomes CLOSED before flushing, so `isLive()` is already false. The flush sends
	 * the queued error tags before `session.close`.
	 */
	void dropLogin() throws IOException {
		stage(Stage.CLOSED);
		out.flush();
		session.close(false);
	}

	private void initStage(AbstractTaggedReader in) throws Exception {
		// INIT fields arrive as separate tags before tag 9. Tag 9 then acts on the values gathered
		// so far, so fields sent after it are not used for this login.
		switch (in.getCurrentTag()) {
		case 9:
			// With no session id from tag 97, a new id is generated and `auditId` is 0. A
			// reconnecting client that sends its previous id gets that id as `auditId`.
			if (loginInfo.sessionId == 0) {
				loginInfo.sessionId = Core.generateId();
				loginInfo.auditId = 0;

			} else {
				loginInfo.auditId = loginInfo.sessionId;
			}

			out.putSignature();
			out.putInt32(7, 10);

			int connectionType = 0;
			if (loginInfo.packTraffic)
				connectionType |= 1;

			if (connectionType != 0)
				out.putInt32(31, connectionType);
			
			{
				// An HTTP port is advertised in this order: the agent's own server port (tag 8
				// added if it is HTTPS), then the external HTTPS port (always with tag 8), then
				// the external HTTP port.
				int httpPort = HttpServer.port();
				if (httpPort != 0) {
					out.putInt16(49, (short) httpPort);
					if (HttpServer.isHttpsProtocol())
						out.putEmpty(8);
				} else if (Ini.extHttpsPort != 0) {
					out.putInt16(49, (short) Ini.extHttpsPort);
					out.putEmpty(8);
				} else if (Ini.extHttpPort != 0) {
					out.putInt16(49, (short) Ini.extHttpPort);
				}
			}

			out.putAnsi(118, loginInfo.peerIp);

			// Without tag 14 the client only gets the agent info written above, and the connection
			// is then closed.
			if (!needLogin) {
				dropLogin();
				break;
			}

			int maxConnectionCount = Core.clientLimit();
			// A limit of 0 or less means unlimited. With a limit of 50, the 50th open client
			// already blocks a new login.
			if (maxConnectionCount > 0) {
				if (ClientSession.JNI_getClientCount() >= maxConnectionCount) {
					out.putAnsi(11, "Превышено максимальное количество подключений к серверу");
					dropLogin();
					break;
				}
			}

			loginInfo.ip = addr.getHostAddress();

			// In safe mode only the configured safe-mode user name is accepted, and the user node
			// is created on the spot rather than looked up.
			if (Ini.SafeMode) {
				if (Ini.SafeModeUserName.equals(loginInfo.userName)) {
					activeDirectoryAuthorization = false;
					userNode = MtdEngine.createSafeModeUser();
				} else {
					failedMessage = BAD_LOGIN;
					out.putAnsi(11, failedMessage);
					loginInfo.registrateFailedLogin(failedMessage);
					dropLogin();
					break;
				}
			} else {
				MtdEngine.syncUser(loginInfo.userName);
				// The AD flag may already be set by the client's tag 42. If not, it is taken from
				// the user's own setting.
				if (!activeDirectoryAuthorization) {

					userNode = MtdEngine.getUserNodeByName(loginInfo.userName);
					activeDirectoryAuthorization = userNode != null && userNode.isActiveDirectoryAuthorization();
				}

				if (activeDirectoryAuthorization) {
					try {
						userNode = MtdEngine.getAcitiveDirectoryUserNodes(loginInfo.userName);
					} catch (InformException ex) {
						Core.logger.error(null, ex);
						failedMessage = ex.toString();
						out.putAnsi(11, failedMessage);
						loginInfo.registrateFailedLogin(failedMessage);
						dropLogin();
						break;
					}
				}

				if (userNode == null) {
					userNode = MtdEngine.getUserNodeByName(loginInfo.userName);
				}
				// The requested mode must match the user's setting unless a web ticket is present.
				// For example, a client asking for AD on a password user gets `userNode` null and
				// is rejected as a bad login.
				if (userNode != null && userNode.isActiveDirectoryAuthorization() != activeDirectoryAuthorization && Strings.isVoid(wasmHttpSessionID))
					userNode = null;
			}

			if (userNode == null) {
				failedMessage = BAD_LOGIN;
				out.putAnsi(11, failedMessage);
				loginInfo.registrateFailedLogin(failedMessage);
				dropLogin();
				break;
			}
			
			if (!userNode.acceptServerIP(localAddress, loginInfo.serverHostName)) {
				failedMessage = "Вам не разрешен доступ к этому серверу";
				out.putAnsi(11, failedMessage);
				loginInfo.registrateFailedLogin(NOT_ALLOWED_ACCESS);
				dropLogin();
				break;
			}

			{
				Builder blockCause = new LogContext.Builder();
				// `blockCause` collects the reason. The detailed text goes on tag 116 and into the
				// failed-login record, while tag 11 carries the generic blocked text plus the
				// admin hint.
				if(userNode.isAccountBlocked(blockCause)) {
					failedMessage = USER_IS_BLOCKED;
					String detailedFailedMessage = failedMessage + ", " + blockCause;
					out.putAnsi(116, detailedFailedMessage);
					out.putAnsi(11, failedMessage + ADMIN_PART_MSG);
					loginInfo.registrateFailedLogin(detailedFailedMessage);
					dropLogin();
					break;
				}
			}

			// When the server requires a startup root node, every non-admin user must have one
			// assigned. A non-empty message from the check rejects the login.
			if (MtdEngine.serverNode().descriptor().requiredRootNode && userNode.getRole() != UserRole.ADMIN) {
				String msg = userNode.checkStartupRootNodeAssigned();
				if (!Strings.isVoid(msg)) {
					registerFailedLoginCount(false);
					String errorMsg = "Пользователю " + userNode.getName() + " с настроенным системным корневым узлом запрещен доступ к серверу";
					out.putAnsi(116, msg);
					out.putAnsi(11, errorMsg + ADMIN_PART_MSG);
					loginInfo.registrateFailedLogin(errorMsg + ":" + msg);
					dropLogin();
					break;
				}
			}
			
			loginInfo.userId = userNode.getId();
			ssContext.userId = loginInfo.userId;
			// The id is stored in the login info and the script context before the temporary block
			// check. That way `registerFailedLoginCount` counts a rejection against the right
			// user.
			loginInfo.secutity = new Security(loginInfo.userId);

			{
				String blockMessage = LoginController.isBlocked(userNode.getId());
				if(blockMessage != null) {
					registerFailedLoginCount(false);
					out.putAnsi(11, "Пользователь " + userNode.getName() + " временно заблокирован сервером, попробуйте повторить попытку позднее");
					loginInfo.registrateFailedLogin(blockMessage);
					dropLogin();
					break;
				}
			}
			
			out.putDouble(126, Core.getApplicationId());

			if (!Strings.isVoid(Ini.AD_DC)) {
				out.putInt32(131, 1);
				out.putString(133, Ini.AD_DC);
			}

			// The method chooses the next stage: the AD token exchange (tag 46 invites the first
			// token), an immediate client creation after the web ticket check, or the salted hash
			// challenge (salt on 22, one-time key on 24).
			if (activeDirectoryAuthorization) {
				if(Strings.isVoid(wasmHttpSessionID)) {
					activeDirectory = ActiveDirectory.createInstance();
					stage(Stage.BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION);
					out.putEmpty(46);
					
				} else {
					if(!HttpServer.isValidWasmTicket(wasmHttpSessionID, userNode.getId())) {
						failedMessage = OBSOLETE_LOGIN;
						
						registerFailedLoginCount(false);
						
						out.putAnsi(11, OBSOLETE_LOGIN);
						loginInfo.registrateFailedLogin(failedMessage);
						out.putEmpty(9);
						dropLogin();
						break;
					}
					out.flush();
					
					stage(Stage.CREATE_CLIENT);
					createClientStage();
					registerFailedLoginCount(true);
					break;
				}
			} else {
				stage(Stage.DEFAULT_AUTHORIZATION);
				// A new one-time key is made for each attempt. `salt` is the user's stored salt,
				// which the client needs to rebuild the same hash from the password.
				disposibleKey = inform.agent.mtd.Security.generateSalt();
				salt = userNode.getSecuritySalt();
				out.putRaw(22, salt);
				out.putRaw(24, disposibleKey);
				out.putEmpty(9);
			}

			out.flush();

			break;

		case 14:
			needLogin = true;
			break;
		case 17:
			this.loginInfo.serverToServerLogin = true;
			break;
		case 20:
			loginInfo.userName = in.getAnsi();
			break;
		case 26:
			loginInfo.hostUserName = in.getAnsi();
			break;
		case 27:
			loginInfo.hostComputerName = in.getAnsi();
			break;
		case 30:
			clientId = in.getInt();
			break;
		case 31:
			this.loginInfo.packTraffic = true;
			break;
		case 41:
			domainName = in.getAnsi();
			break;
		case 42:
			activeDirectoryAuthorization = true;
			break;
		case 44:
			this.loginInfo.serverHostName = in.getAnsi();
			break;
		case 64:
			this.loginInfo.agentManager = true;
			break;
		case 71:
			this.loginInfo.clientVersion.setBinary(in.getRaw());
			break;
		case 78:
			this.loginInfo.clientLevel = in.getInt();
			break;
		case 97:
			this.loginInfo.sessionId = in.getDouble();
			break;
		case 127:
			this.wasmHttpSessionID = in.getAnsi();
			break;
		case 128:
			loginInfo.productInfo.load(in.getStreamReader());
			break;
		case 129:
			this.loginInfo.effectiveUserId = in.getDouble();
			break;
		}
	}

	/**
	 * Runs once authentication is done. A `clientId` from tag 30 lets an existing client be reused
	 * through `testAndGet`.
	 */
	private void createClientStage() throws Exception {

		if (clientId != 0)
			client = session.testAndGet(clientId);

		int possibleLoginCount = userNode.getPossibleLoginCount();
		// A per-user limit of 0 means unlimited, unless the server forces single login for all
		// users. With a limit of 1 and one session already open, `1 <= 1` rejects the login.
		if (possibleLoginCount == 0 && MtdEngine.serverNode().descriptor().allUserSingleLogin)
			possibleLoginCount = 1;
		
		if (possibleLoginCount != 0) {
			int loginCount = ClientSession.loginCount(userNode.getId());
			if (possibleLoginCount <= loginCount) {
				failedMessage = "Превышено максимальное количество подключений - " + possibleLoginCount + '.';
				out.putAnsi(11, failedMessage);
				loginInfo.registrateFailedLogin(failedMessage);
				dropLogin();
				return;
			}
		}
		
		Core.logger.info("createClientStage tagVersionInfo {}.{}.{}", AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE);
		out.putRaw(71,  VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE));

		// Tag 77 asks the client to change the password, for non-AD users only. It is sent when
		// the user is flagged, when the server forbids empty passwords and the password is empty,
		// or when the period has passed. For example, with a 90-day period and a change 95 days
		// ago, 95 >= 90 sends tag 77.
		if (!activeDirectoryAuthorization ) {
			if( userNode.isChangePasswordOnLogin() )
				out.putEmpty(77);
			else {
				ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor(); 
				if( sd.requiredChangeEmptyPassword && userNode.checkPassword("") )
					out.putEmpty(77);
				else
				{	
					double days = DateTime.currentDate() - userNode.getPasswordChangeDate();
					if( sd.passwordPeriod > 0 && days >= sd.passwordPeriod ) 
						out.putEmpty(77);
				}
			}
		}

		// ID generation settings are packed in a nested tagged stream: the login template on tag 1
		// and the value 9 on tag 2. The whole buffer goes out as raw tag 87.
		if (Ini.ServerIdGeneratorNo > 0 || !Strings.isVoid(Ini.ServerIdGeneratorFunction)) {
			ByteArrayOutputStream args = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(args);

			stream.putDouble(1, IdGenerator.generateLoginTemplate());
			stream.putInt32(2, 9);
			stream.flush();
			out.putRaw(87, args);
		}
		
		if (!Ini.AgentID.isEmpty()) {
			out.putAnsi(51, Ini.AgentID);
			
		}
		
		if (!Ini.ServerID.isEmpty()) {
			out.putAnsi(50, Ini.ServerID);
			
		}

		if (!Strings.isVoid(Ini.AgentName)) {
			out.putString(54, Ini.AgentName);
		}
		
		// Process id and FQDN go into one nested block on tag 92, and each is included only when
		// set.
		if(Ini.ProcessID != 0 || !Strings.isVoid(Ini.FQDN)) {
			ByteArrayOutputStream agentInfo = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(agentInfo);
			if(Ini.ProcessID != 0)
				stream.putInt32(32, Ini.ProcessID);
			if(!Strings.isVoid(Ini.FQDN))
				stream.putString(37, Ini.FQDN);
			stream.flush();
			out.putRaw(92, agentInfo);
		}
		
		if (!Ini.NoUpdateClientInfo) {
			byte[] v = ClientUpdateInfo.getClientUpdateInfo(loginInfo.clientVersion, loginInfo.productInfo);
			if (null != v) {
				out.putRaw(62, v);
			}
		}
		
		AuditJournal clientLogJournal = new AuditJournal(AuditJournal.Journal.CLIENTLOG);
		if (clientLogJournal.isEnabled()) {
			out.putBool(104, Ini.GetClientLogOnLogin);
		}
		
		int clientUpdateOption = 0;
		if (Ini.AutoConfirmAutoupdateClient)
			clientUpdateOption |= 1;
		
		if (clientUpdateOption != 0) 
			out.putInt32(80, clientUpdateOption);
		
		
		out.putDouble(97, loginInfo.sessionId);
		// Tag 10 ends the session parameters. The session is checked again right after because
		// another thread may have closed it meanwhile. In that case no client is created or
		// registered.
		out.putEmpty(10);
		
			
		// Сеанс может быть разорван из другого потока
		if(session.isClosing() || !session.isConnected())
			return;
		
		if (client == null) {
			client = new Client(session, userNode.getDbLogins());
		}

		out.putInt32(30, client.getClientId());
		out.putAnsi(20, loginInfo.userName);
		out.putDouble(29, userNode.getId());
		out.putEmpty(9);

		loginInfo.rootNodeId = userNode.getActualRootNodeId();
		loginInfo.registrateLogin(1, client.getClientId());
		
		client.setLoginInfo(loginInfo);

		// The stage becomes CONNECTED before `switchProtocol`, so this object stops counting as
		// working before later tags go to the client.
		stage(Stage.CONNECTED);
		session.switchProtocol(client);

		out.flush();

		
		client.writeLogInfo("login");

		
		VersionInfo min = Core.getMinClientVersion();
		VersionInfo max = Core.getMaxClientVersion();

		// The version check runs after the client is connected and only sets `discardedVersion` on
		// the login info, which the client already holds. Server-to-server logins compare only
		// against the fixed floor, while other logins must fall between the configured min and
		// max.
		if (loginInfo.serverToServerLogin) {
				if (loginInfo.clientVersion.lessThen(minServerVersion)
						) {
					loginInfo.discardedVersion = true;
				}
				
		} else if (loginInfo.clientVersion.lessThen(min)
				|| max.lessThen(loginInfo.clientVersion)){
			loginInfo.discardedVersion = true;
		}

		// The AD instance is not needed after login, so it is released here; `close()` covers
		// drops that happen earlier.
		closeAd();
	}

	/**
	 * All stage changes go through here so verbose mode logs each transition with the peer
	 * address.
	 */
	private void stage(Stage stage) {
		this.stage = stage;
		if (Ini.verbose)
			Core.logger.info("Client({}):{}", session.channel.getRemoteAddress(), stage);
	}

	public Client client() { return null; }


	@Override
	public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		gatherer.task(0, 64, stage.name(), thread);	
	}
	
	@Override
	public void contextMessage(LogContext.Builder out) {
		
	}
	
	/**
	 * `LoginController` records every outcome. Only when the server's failed-login limit is
	 * positive is the result also passed to `MtdEngine` for persistent counting.
	 */
	private void registerFailedLoginCount(boolean success) throws InformException {
		if (success)
			LoginController.successLogin(loginInfo.userId);
		else 
			LoginController.failedLogin(loginInfo.userId);
		int failedCount = MtdEngine.serverNode().descriptor().failedLoginCount;
		if(failedCount <= 0)
			return;
		
		MtdEngine.registerFailedLoginCount(loginInfo.userId, success);
	}
	
	/**
	 * Set by INIT tag 14. Without it, tag 9 only returns agent info and then drops the connection.
	 */
	boolean needLogin;

	/**
	 * One-time key for the current hash challenge, replaced for the master-user retry.
	 */
	byte[] disposibleKey;
	byte[] salt;

	/**
	 * Either reused from an existing session or created in `createClientStage`; the session
	 * switches to it once the handshake completes.
	 */
	private Client client;
	
	private final int taskId = Telemeter.genId();
	private Thread thread;
	private final SSContext.ClientContext ssContext;

	@Override
	public RequestStatistics.Value rqstat() { return null; }

	@Override
	public SSContext getSSContext() {
		return ssContext;
	}
}
