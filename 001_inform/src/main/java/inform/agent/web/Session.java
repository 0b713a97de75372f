/*
 * Holds per-client web session state on top of Jetty's hashed sessions: who the user is, plus the
 * login exchange that decides it. requestAuthentification sends a challenge and leaves state
 * behind: an ActiveDirectory object under SKEY_AD for NTLM, or a Digest nonce. The next
 * processAuthentification call consumes that state, verifies the client's answer and passes the
 * resolved UserNode to authAs. authAs stores the User and writes login records to the audit
 * journal; clearAttributes writes the matching logout record and closes any pending NTLM exchange.
 * Without a pending challenge, the anonymous web or SOAP account configured on the server node
 * stands in for the user.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.Core;
import inform.agent.db.DBLogin;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.Security;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.QuotedStringTokenizer;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.TypeUtil;

public class Session extends HashedSession {

	/**
	 * Session attribute holding the in-progress NTLM handshake; while it is set, every
	 * processAuthentification overload routes to processNTLM instead of Digest or anonymous
	 * handling.
	 */
	public static final String SKEY_AD   = "__asmo_active_directory";
	/**
	 * Attribute holding a string ticket that Manager.isTicketValid compares against.
	 */
	public static final String SKEY_WASM = "__asmo_wasm";

	public static class User extends SmartScriptableObject implements JSON.Serializable {

		private final boolean anonymous;
		/**
		 * Not final so that revalidateNode can swap in a freshly loaded node with the same id.
		 */
		private UserNode user;

		public User(UserNode user, boolean anonymous) {
			this.user = user;
			this.anonymous = anonymous;
		}

		public UserNode node() {
			return user;
		}

		/**
		 * Computes rights from the user's id and effective groups at call time, so group changes
		 * apply on the next call.
		 */
		public int accessMask(Acl acl) throws InformException {
			return Security.calculateAccessMask(acl, user.getId(), user.effectiveGroups());
		}

		@Serialize
		@PropertyTag
		public String name() {
			return user.getName();
		}

		@Serialize
		@PropertyTag
		public String fio() {
			UserNode.Props props = user.props();
			// Returns null when the node has no props, and the serialized fio is then null.
			return props == null? null : props.getFio();
		}

		@Serialize
		@PropertyTag
		public double id() {
			return user.getId();
		}

		@Serialize
		public boolean anonymous() {
			return anonymous;
		}

		public Collection<DBLogin> dbLogins() {
			return user.getDbLogins();
		}

		@Serialize
		public double rootNodeId() {
			return user.getActualRootNodeId();
		}

		/**
		 * Reloads the node by id; if the lookup returns null, the old node is kept rather than
		 * clearing the user.
		 */
		void revalidateNode() {
			UserNode u = MtdEngine.getUserNode(user.getId());
			if( u != null )
				user = u;
		}
	}

	static class Manager extends HashSessionManager {

		/**
		 * Passed to setMaxInactiveInterval, which takes seconds, so 7200 is two hours; it is used
		 * only when the server descriptor's webSessionTimeout is 0.
		 */
		static final int DEFAULT_INACTIVE_TIMEOUT = 7200;

		public Manager() throws InformException {
			super();

			int timeout = MtdEngine.serverNode().descriptor().webSessionTimeout;
			if( timeout == 0 )
				timeout = DEFAULT_INACTIVE_TIMEOUT;

			setMaxInactiveInterval(timeout);
		}

		@Override
		protected AbstractSession newSession(HttpServletRequest request) {
			// Both factory overrides return Session, which the casts to Session elsewhere in this
			// class rely on.
			return new Session(this, request);
		}

		@Override
		protected AbstractSession newSession(long created, long accessed, String clusterId) {
			return new Session(this, created, accessed, clusterId);
		}

		/**
		 * Linear scan over all sessions; a ticket matches only a non-empty string stored under
		 * SKEY_WASM by a session of the given user.
		 */
		boolean isTicketValid(String ticket, double userId) {
			for( HashedSession s : _sessions.values() ) {
				Object obj = s.getAttribute(SKEY_WASM);
				if( obj == null || ! ( obj instanceof String ))
					continue;

				String t = (String)obj;
				// Because of the isVoid check, an empty stored ticket never matches, not even an
				// empty ticket argument; a session with no user reports id 0.0 through getUserId.
				if( Strings.isVoid(t) || ! t.equals(ticket) || ((Session)s).getUserId() != userId)
					continue;

				return true;
			}
			return false;
		}

		void webUsersInfoRequest(TaggedWriter w) throws IOException, InformException {
			// one tagged record per session
			for( HashedSession s : _sessions.values() ) {

				w.putEmpty(1);

					w.putEmpty(14);

						w.putInt32(4, 0);

						if( s instanceof Session ) {

							Session ss = (Session)s;

							// user() may lazily attach the anonymous web user to this session as a
							// side effect of producing the report.
							User u = ss.user();
							if( u != null ) {
								w.putAnsi(3, u.name());
								w.putDouble(7, u.id());
							}

							w.putInt32(16, ss.id);
							// remoteUser and remoteHost are null for sessions built by the
							// restoring constructor.
							w.putAnsiIf(6, ss.remoteUser);
							w.putAnsiIf(5, ss.remoteHost);
							w.putAnsi(12, ss.userAgent);
						}

					w.putEmpty(2);

					// The creation date is written for every session, including ones that are not
					// a Session and so have no user fields.
					w.putDate(13, new java.util.Date(s.getCreationTime()));
			}
		}
	}

	/**
	 * Per-session registry of Futures under string keys; get and put lock the store, while
	 * generateId needs no lock because the counter is atomic.
	 */
	public static class Store {

		private final AtomicInteger idGen = new AtomicInteger();
		private final Map<String, Future<?>> map = new HashMap<String, Future<?>>();

		public String generateId() {
			// Keys are the counter in hex: the 1st is "1", the 10th "a", the 16th "10".
			return Integer.toHexString(idGen.incrementAndGet());
		}

		public synchronized <T> Future<T> get(String key, Class<T> clazz) {
			// The cast is unchecked: clazz only fixes T for the caller and nothing checks the
			// stored Future's type.
			return (Future<T>)map.get(key);
		}

		public synchronized void put(String key, Future<?> value) {
			map.put(key, value);
		}
	}

	/**
	 * Strips fragments like "; .NET CLR 3.5.30729" from the User-Agent before it is stored and
	 * reported.
	 */
	private static final Pattern RG_NETCLR = Pattern.compile(";\\s+\\.NET\\s+CLR\\s+\\d+\\.\\d+\\.\\d+");

	/**
	 * Shared by all sessions; access goes through random(), which serializes callers on this
	 * object.
	 */
	private static final Random RANDOM = new SecureRandom();
	/**
	 * Session ids count from 1 in creation order across all sessions; REQUEST_NO is likewise one
	 * counter shared by all sessions.
	 */
	private static final AtomicInteger IDGEN = new AtomicInteger();
	private static final AtomicInteger REQUEST_NO = new AtomicInteger();

	private final int id = IDGEN.incrementAndGet();
	private final Store store = new Store();
	private final String remoteHost, remoteUser, userAgent;
	private User user;
	/**
	 * Non-null only between a Digest challenge and the next processAuthentification, which clears
	 * it so each nonce is accepted once.
	 */
	private String nonce;
	/**
	 * Id of the open login record in the audit journal; 0.0 means no login record is open.
	 */
	private double auditId;
	private String ip;

	private Session(HashSessionManager manager, HttpServletRequest request) {
		super(manager, request);

		remoteHost = request.getRemoteHost();
		remoteUser = request.getRemoteUser();

    	String ua = request.getHeader("User-Agent");
    	if( ua != null )
    		ua = RG_NETCLR.matcher(ua).replaceAll("");
    	userAgent = ua;
	}

	private Session(HashSessionManager manager, long created, long accessed, String clusterId) {
		super(manager, created, accessed, clusterId);

		// Restored sessions have no request, so the client fields stay null.
		userAgent = remoteUser = remoteHost = null;
	}

	public int newRequestNo() {
		return REQUEST_NO.incrementAndGet();
	}

	public int getSessionId() {
		return id;
	}

	public double getUserId() {
		// Returns 0.0 when no user is attached, which is the value isTicketValid compares against.
		return (user != null && user.user != null)? user.user.getId() : 0.0;
	}

	@Override
	public void clearAttributes() {
		// auditId is set only in authAs, which also sets user, so user is non-null here; code 2
		// closes the login record opened with code 1.
		if( auditId != 0.0 ) {
			AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
			if( journal.isEnabled() ) {
				AuditJournal.LoginParams params = new AuditJournal.LoginParams();
				params.code = 2;
				params.auditId = auditId;
				params.userId = user.id();
				params.time = System.currentTimeMillis();
				params.ip = ip;
				journal.registrateLogin(params);
				auditId = params.auditId;
			}
			auditId = 0.0;
		}

		// The nonce, user and pending NTLM handshake are released before Jetty drops the
		// attributes, so the next request starts unauthenticated.
		nonce = null;
		user = null;

		ActiveDirectory activeDirectory = (ActiveDirectory)getAttribute(SKEY_AD);
		if( activeDirectory != null )
			activeDirectory.close();

		super.clearAttributes();
	}

	public Store store() {
		return store;
	}

	/**
	 * Falls back to the server's configured web user only when that account accepts an empty
	 * password; the result is cached, and otherwise null is returned and the lookup is retried on
	 * the next call.
	 */
	public User user() throws InformException {
		if( user == null ) {
			double wu = MtdEngine.serverNode().descriptor().webUser;
			if( wu != 0.0 ) {
				UserNode node = MtdEngine.getUserNode(wu);
				if( node == null )
					throw new IllegalStateException("Не найден пользователь [" + (long)wu + "]");

				if( node.checkPassword("") )
					user = new User(node, true);
			}
		}
		return user;
	}

	/**
	 * Returns a fresh anonymous User that is not stored in the session when pathId names a node
	 * open to anonymous HTTP: "123" is looked up as node id 123, "abc" by identifier; otherwise it
	 * returns the session user, possibly null.
	 */
	public User anonWasmUser(String pathId) throws InformException {
		if( user == null && ! Strings.isVoid(pathId) ) {
			double wu = MtdEngine.serverNode().descriptor().webUser;
			if( wu != 0.0 ) {
				UserNode node = MtdEngine.getUserNode(wu);
				if( node == null )
					throw new IllegalStateException("Не найден пользователь [" + (long)wu + "]");

				Node n = Character.isDigit(pathId.charAt(0))
					? MtdEngine.getNode(Long.parseLong(pathId))
					: MtdEngine.getNodeByIdent(pathId);

				if( n == null )
					throw new InformException("Узел [" + pathId + "] не найден");

				if( HttpServer.isAnonHttpNode(n.getId()) )
					return new User(node, true);
			}
		}
		return user;
	}

	/**
	 * Unlike user(), this needs no empty password and does not cache the result; pathInfo "/123/x"
	 * splits into "", "123", "x", so path[1] is the node reference.
	 */
	public User anonWebUser(String pathInfo) throws InformException {
		if( pathInfo == null )
			return null;

		if( user == null ) {
			double wu = MtdEngine.serverNode().descriptor().webUser;
			if( wu != 0.0 ) {
				UserNode node = MtdEngine.getUserNode(wu);
				if( node == null )
					throw new IllegalStateException("Не найден пользователь [" + (long)wu + "]");

				String[] path = pathInfo.split("/");
				if( path.length > 1 ) {
					String pathId = path[1];

					Node n = Character.isDigit(pathId.charAt(0))
						? MtdEngine.getNode(Long.parseLong(pathId))
						: MtdEngine.getNodeByIdent(pathId);

					if( n == null )
						throw new InformException("Узел [" + pathId + "] не найден");

					if( HttpServer.isAnonHttpNode(n.getId()) )
						return new User(node, true);
				}
			}
		}
		return user;
	}

	/**
	 * Same resolution as anonWebUser but uses the descriptor's soapUser account.
	 */
	public User anonSoapUser(String pathInfo) throws InformException {
		if( pathInfo == null )
			return null;

		if( user == null ) {
			double wu = MtdEngine.serverNode().descriptor().soapUser;
			if( wu != 0.0 ) {
				UserNode node = MtdEngine.getUserNode(wu);
				if( node == null )
					throw new IllegalStateException("Не найден пользователь [" + (long)wu + "]");

				String[] path = pathInfo.split("/");
				if( path.length > 1 ) {
					String pathId = path[1];

					Node n = Character.isDigit(pathId.charAt(0))
						? MtdEngine.getNode(Long.parseLong(pathId))
						: MtdEngine.getNodeByIdent(pathId);

					if( n == null )
						throw new InformException("Узел [" + pathId + "] не найден");

					if( HttpServer.isAnonHttpNode(n.getId()) )
						return new User(node, true);
				}
			}
		}
		return user;
	}

	/**
	 * The server descriptor picks the mode: NTLM when ntlm is set, a redirect to a login page when
	 * no realm is configured, otherwise a Digest challenge.
	 */
	public void requestAuthentification(
		HttpServletRequest request,
		HttpServletResponse response,
		boolean stale, String root) throws IOException {

		ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
		if( sd.ntlm ) {
			ActiveDirectory activeDirectory = (ActiveDirectory)getAttribute(SKEY_AD);
			// If a handshake is already pending, nothing is sent and the caller's response is left
			// untouched.
			if( activeDirectory == null ) {
				setAttribute(SKEY_AD, activeDirectory = ActiveDirectory.createInstance());
				response.setHeader("WWW-Authenticate", "NTLM");
				response.sendError(401);
			}
		}
		else if( sd.realm == null ) {
			// For root "/app", URI "/app/x" and parameter a=1, the target is
			// "/app/login?$redirect=%2Fapp%2Fx&a=1"; the original parameters are copied so the
			// login page can replay them.
			StringBuilder target = new StringBuilder(root).append("/login?$redirect=").append(urlEncode(request.getRequestURI()));

			Enumeration<String> names = request.getParameterNames();
			while( names.hasMoreElements() ) {
				String n = names.nextElement();
				target.append('&').append(urlEncode(n)).append('=').append(urlEncode(request.getParameter(n)));
			}

			if( user == null && sd.webUser != 0.0 )
				target.append("&$user=").append(urlEncode(MtdEngine.getUserNode(sd.webUser).getName()));

			response.sendRedirect(target.toString());
		}
		else {
	        // The client echoes this realm back, and processAuthentification requires the echoed
	        // realm to equal the user's stored security salt.
	        String realm = sd.realm + Strings.dup(' ', 8 - sd.realm.length());
	        // 24 random bytes encode to a 32-character Base64 nonce with no padding.
	        byte[] tmp = new byte[24];
	        random(tmp);
			nonce = new String(B64Code.encode(tmp));
			response.setHeader("WWW-Authenticate",
				"Digest"
				+(Strings.isVoid(realm)? "" : " realm=\"" + realm + "\"")
				+ ", nonce=\"" + nonce
				+ "\", algorithm=MD5, qop=\"auth\", stale=" + stale);
			response.sendError(401);
		}
	}

	/**
	 * Handles one leg of the multi-message NTLM handshake per request: it returns a User on
	 * success, or sends the next challenge token with 401 and returns null. Any failure closes and
	 * removes the handshake, so the next request starts a new one.
	 */
	private User processNTLM(HttpServletRequest request, HttpServletResponse response) {
		ActiveDirectory activeDirectory = (ActiveDirectory)getAttribute(SKEY_AD);

		try {
			String header = request.getHeader("Authorization");
			if( header == null )
				throw new InformException("WAD: no Authorization header");

			if( ! header.startsWith("NTLM") )
				throw new InformException("NTLM expected, but found:" + header);

			// substring(5) skips "NTLM" and the space after it.
			byte[] data = Base64BinString.Decode(header.substring(5).trim());
			data = activeDirectory.processRaw(data);
			if( activeDirectory.isSuccessful() ) {
				String uname = activeDirectory.getUserName();
				UserNode node = MtdEngine.getAcitiveDirectoryUserNodes(uname);
				if( node == null )
					throw new InformException("WAD: login failed: no ad-user");

				activeDirectory.close();
				removeAttribute(SKEY_AD);

				Core.logger.info("WAD: auth as: " + node);
				return authAs(node, request.getRemoteAddr());
			}
			else {
				response.setHeader("WWW-Authenticate", "NTLM " + Base64BinString.Encode(data));
				response.sendError(401);
			}
		}
		catch( Throwable e ) {
			if( e instanceof ActiveDirectory.Error )
				Core.logger.warn("WAD", e);
			else
				Core.logger.warn("WAD: {}", e.toString());

			activeDirectory.close();
			removeAttribute(SKEY_AD);

			throw InformException.wrap(e);
		}

		return null;
	}

	public User processAuthentification(HttpServletRequest request, HttpServletResponse response) throws InformException {
		return processAuthentification(request, response, false);
	}

	public User processSoapAuthentification(HttpServletRequest request, HttpServletResponse response) throws InformException {
		return processAuthentification(request, response, true);
	}

	/**
	 * Precedence: a pending NTLM handshake first; then, if no Digest nonce is outstanding, the
	 * SOAP anonymous user (SOAP only), the web anonymous user, and finally user().
	 */
	private User processAuthentification(HttpServletRequest request, HttpServletResponse response, boolean soap) throws InformException {
		ActiveDirectory activeDirectory = (ActiveDirectory)getAttribute(SKEY_AD);
		if( activeDirectory != null )
			return processNTLM(request, response);

		String currentNonce = nonce;
		if( currentNonce == null ) {
			String pathInfo = request.getPathInfo();

			User webUser = null;
			if( soap )
				webUser = anonSoapUser(pathInfo);

			if( webUser == null )
				webUser = anonWebUser(pathInfo);

			if( webUser != null )
				return webUser;

			return user();
		}

		// Cleared before the header is checked, so a failed or missing answer also uses up the
		// nonce.
		nonce = null;

		String auth = request.getHeader("Authorization");
		if( auth == null ) {
			Core.logger.info("HTTP: Не найден заголовок \"Authorization\" не найден. Аутентифицирую как WWW");
			return null;
		}

		int sp = auth.indexOf(' ');
		String nc = null, cnonce = null, qop = null, clientResponse = null, realm = null, usr = null, uri = null;
        // Delimiters come back as tokens: an "=" turns the previous token into the name, and the
        // next plain token is its value. For example, username="bob", realm="r" sets usr to bob
        // and realm to r, while a "," clears the pending name.
        QuotedStringTokenizer tokenizer = new QuotedStringTokenizer(auth.substring(sp + 1), "=, ", true, false);
        String name = null, last = null;
        while( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            char c = (token.length() == 1) ? token.charAt(0) : '\0';
            switch( c ) {
                case '=':
                    name = last;
                    last = token;
                    break;
                case ',':
                    name = null;
                    break;
                case ' ':
                    break;
                default:
                    last = token;
                    if( name != null ) {
                        if( "username".equalsIgnoreCase(name) )
                            usr = token;
                        else if( "realm".equalsIgnoreCase(name) )
                            realm = token;
                        else if( "nc".equalsIgnoreCase(name) )
                        	nc = token;
                        else if( "cnonce".equalsIgnoreCase(name) )
                        	cnonce = token;
                        else if( "qop".equalsIgnoreCase(name) )
                        	qop = token;
                        else if( "uri".equalsIgnoreCase(name) )
                        	uri = token;
                        else if( "response".equalsIgnoreCase(name) )
                        	clientResponse = token;

                        name = null;
                    }
            }
        }

		UserNode node = MtdEngine.getUserNodeByName(usr);
		if( node == null ) {
			Core.logger.info("HTTP: Пользователь \"" + usr + "\" не найден. Аутентифицирую как WWW");
			return null;
		}

        // A mismatch means the stored hash was made under a different realm than the one now sent,
        // so the password must be reset.
        String salt = new String(node.getSecuritySalt(), TaggedWriter.ANSI);
        if( ! salt.equals(realm) )
        	throw new InformException("Ошибка аутентификации").detail(
        		"Данные о пароле не подходят к текущим настройкам сервера. Переустановите пароль.");

        try {
            // Digest with qop=auth: HA2 = MD5(method:uri) and response =
            // MD5(hex(HA1):nonce:nc:cnonce:qop:hex(HA2)). HA1 is the node's precomputed security
            // hash, and digest() resets md so it can be reused for the second hash.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(request.getMethod().getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(uri.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            byte[] ha1 = node.getSecurityHash();
            byte[] ha2 = md.digest();
            md.update(TypeUtil.toString(ha1, 16).getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(currentNonce.toString().getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(nc.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(cnonce.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(qop.getBytes(StringUtil.__ISO_8859_1_CHARSET));
            md.update((byte) ':');
            md.update(TypeUtil.toString(ha2, 16).getBytes(StringUtil.__ISO_8859_1_CHARSET));
            byte[] digest = md.digest();

            String expected = TypeUtil.toString(digest, 16);
            // Hex case may differ between client and server, hence the case-insensitive compare.
            if( ! expected.equalsIgnoreCase(clientResponse) ) {
            	Core.logger.info("HTTP: неверный пароль для \"" + usr + "\"");
            	return null;
            }
        }
        catch( NoSuchAlgorithmException e ) {
            throw InformException.wrap(e);
        }

        ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
        // Checked only after the digest matched, so an account with an empty password is still
        // refused unless the server allows it.
        if( ! sd.webAllowEmptyPasswords && node.checkPassword("") ) {
        	Core.logger.info("HTTP: запрет пустого пароля для \"" + usr + "\"");
        	return null;
        }

		return authAs(node, request.getRemoteAddr());
	}

	/**
	 * Trusts userId without any credential check; a pending NTLM handshake still takes precedence.
	 */
	public User processAuthentification(double userId, HttpServletRequest request, HttpServletResponse response) throws InformException {
		ActiveDirectory activeDirectory = (ActiveDirectory)getAttribute(SKEY_AD);
		if( activeDirectory != null )
			return processNTLM(request, response);

		UserNode node = MtdEngine.getUserNode(userId);
		if( node == null ) {
			Core.logger.info("HTTP: Пользователь c ID \"" + userId + "\" не найден.");
			return null;
		}

        return authAs(node, request.getRemoteAddr());
	}

	User authAs(UserNode node, String clientIP) {
		// The loop runs at most once, because both exits break, and acts as an if: audit records
		// are written only when the user actually changes and the login journal is enabled.
		while( user == null || user.id() != node.getId() ) {
			AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
			if( ! journal.isEnabled())
				break;

			if( auditId != 0.0 ) {
				AuditJournal.LoginParams params = new AuditJournal.LoginParams();
				params.code = 2;
				params.auditId = auditId;
				params.userId = user.id();
				params.time = System.currentTimeMillis();
				params.ip = clientIP;
				journal.registrateLogin(params);
				auditId = 0.0;
			}

			AuditJournal.LoginParams params = new AuditJournal.LoginParams();
			params.code = 1;
			// auditId is 0.0 at this point; after the call it is read back from params and kept
			// for the matching logout record.
			params.auditId = auditId;
			params.userId = node.getId();
			params.time = System.currentTimeMillis();
			params.ip = ip = clientIP;
			journal.registrateLogin(params);
			auditId = params.auditId;

			break;
		}

		// Always replaces the user with a non-anonymous User, even when the id is unchanged; ip is
		// updated only when a login record was written.
		return (user = new User(node, false));
	}

    static void random(byte[] out) {
        // Locking RANDOM keeps concurrent sessions from generating nonces at the same time.
        synchronized (RANDOM) {
        	RANDOM.nextBytes(out);
        }
    }

	private static String urlEncode(String s) throws IOException {
		// Null parameter values encode as "", so the redirect still gets a name= pair.
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}
}
