/*
 * Runs one Jetty web server for the whole process, with its state kept in static fields: the
 * Server, its session manager, and the node ids reachable without login. JNI_startMaster listens
 * on a port it binds itself. JNI_startSlave instead wraps a server channel that the service
 * provider returns for a handle. Both pass through start(Connector), which builds the server and
 * its servlet routing on first use, then adds and starts the connector. JNI_stop clears the server
 * and manager so a later start rebuilds them. The other helpers treat a null manager as a stopped
 * server.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.am.Telemeter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.web.rq.BlobData;
import inform.agent.web.rq.CommitRecords;
import inform.agent.web.rq.ExecuteScript;
import inform.agent.web.rq.FetchRecords;
import inform.agent.web.rq.GenerateFieldValue;
import inform.agent.web.rq.GetDistinctValues;
import inform.agent.web.rq.NodeInfo;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.nio.SelectorManager;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpServer {
	private static Server server;
	private static Session.Manager sessionManager;

	private static final WMDServiceProvider provider=new WMDServiceProvider();
	private static DoubleSet anonHttpNodes;

	public static final int
		REQUEST_FETCH_RECORDS=1,
		REQUEST_GET_DISTINCT_VALUES=2,
		REQUEST_COMMIT_RECORDS=3,
		REQUEST_EXECUTE_SCRIPT=4,
		REQUEST_GENERATE_FIELD_VALUE=5;


	public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		RequestHandler.gatherTelemetry(gatherer);
	}

	public static void gatherWebUsers(TaggedWriter w) throws IOException, InformException {
		// Copying the field to a local keeps a JNI_stop that nulls it between the check and the
		// call from causing a NullPointerException.
		Session.Manager m=sessionManager;
		if (m!=null) m.webUsersInfoRequest(w);
	}

	public static int sessionsCount() {
		if (sessionManager==null) return 0;
		return sessionManager.getSessions();
	}

	public static boolean isValidWasmTicket(String ticket, double userId) {
		Session.Manager m=sessionManager;
		if (m==null) return false;
		return m.isTicketValid(ticket, userId);
	}

	public static void JNI_startMaster(int port, boolean secure) throws Exception {
		Connector connector;
		// The recorded port is replaced while none is recorded or the recorded one is plain HTTP.
		// For example, plain 8080 then secure 8443 records 8443/https, and a later plain 9000
		// leaves 8443 in place.
		if (_httpPort==0||!_isHttpsProtocol) {
			_httpPort=port;
			_isHttpsProtocol=secure;
		}
		if (secure) connector=new PortUnificationSslSelectChannelConnector(createSslContextFactory());
		else connector=new PortUnificationSelectChannelConnector();
		((SelectChannelConnector)connector).setPort(port);
		start(connector);
	}

	public static void JNI_startSlave(int handle, int port, boolean secure) throws Exception {
		Connector connector;
		if (_httpPort==0||!_isHttpsProtocol) {
			_httpPort=port;
			_isHttpsProtocol=secure;
		}
		if (secure) {
			// This connector binds nothing. open() adopts the channel the provider creates for the
			// handle, and the port is only used for reporting and for the cookie name.
			// setForwarded(true) makes Jetty take client details from proxy forwarding headers.
			connector=new PortUnificationSslSelectChannelConnector(createSslContextFactory()) {
				private final Selector selector=Selector.open();
				@Override public void open() throws IOException {
					this.setForwarded(true);
					this.setPort(port);
					// sessionManager exists here because open() runs from connector.start() inside
					// start(connector), after start() has created it.
					sessionManager.setSessionCookie("JSESSIONID_"+port);
					this._acceptChannel=provider.createChannel(handle);
					this._acceptChannel.configureBlocking(false);
					// The private selector exists only so accept() can wait for a pending
					// connection on the non-blocking channel.
					this._acceptChannel.register(selector,SelectionKey.OP_ACCEPT);
				}
				@Override public void accept(int acceptorID) throws IOException {
					ServerSocketChannel acceptChannel=this._acceptChannel;
					SelectorManager _manager=this.getSelectorManager();
					if (acceptChannel==null||!acceptChannel.isOpen()||!_manager.isStarted()) {
						return;
					}
					SocketChannel channel = null;
					// Waits up to 300 ms so the acceptor thread does not spin while the
					// non-blocking accept() keeps returning null. It then drains every pending
					// connection until accept() returns null or the server stops.
					selector.select(300);
					while (acceptChannel.isOpen() && _manager.isStarted() && (channel = acceptChannel.accept()) != null) {
						channel.configureBlocking(false);
						Socket socket = channel.socket();
						this.configure(socket);
						// Each socket gets the connector's socket options before it is handed to
						// Jetty's selector manager for request processing.
						_manager.register(channel);
					}
				}
			};
		} else {
			// Plain-HTTP variant of the handle-based connector; it adopts the channel and accepts
			// connections in the same way.
			connector=new PortUnificationSelectChannelConnector() {
				private final Selector selector=Selector.open();
				@Override public void open() throws IOException {
					this.setForwarded(true);
					this.setPort(port);
					sessionManager.setSessionCookie("JSESSIONID_"+port);
					this._acceptChannel=provider.createChannel(handle);
					this._acceptChannel.configureBlocking(false);
					this._acceptChannel.register(selector,SelectionKey.OP_ACCEPT);
				}
				@Override public void accept(int acceptorID) throws IOException {
					ServerSocketChannel acceptChannel=this._acceptChannel;
					SelectorManager _manager=this.getSelectorManager();
					if (acceptChannel==null||!acceptChannel.isOpen()||!_manager.isStarted()) {
						return;
					}
					SocketChannel channel = null;
					selector.select(300);
					while (acceptChannel.isOpen() && _manager.isStarted() && (channel = acceptChannel.accept()) != null) {
						channel.configureBlocking(false);
						Socket socket = channel.socket();
						this.configure(socket);
						_manager.register(channel);
					}
				}
			};
		}
		start(connector);
	}

	private static SslContextFactory createSslContextFactory() {
		SslContextFactory result=new SslContextFactory();
		result.setKeyStoreType("PKCS12");
		// key_store has the form path@password, and the password part is optional. For example,
		// "store.p12@pw" gives path store.p12 and password pw, while "store.p12" sets no password.
		if (Ini.KeyStore.isEmpty()) throw new InformException("не задан keystore-файл (см. параметр key_store)");
		String[] ks=Ini.KeyStore.split("@");
		result.setKeyStorePath(ks[0]);
		if (ks.length>1) result.setKeyStorePassword(ks[1]);
		return result;
	}

	private static void start(Connector connector) throws Exception {
		Server serv=start();
		serv.addConnector(connector);
		// Only the first connector names the session cookie after its port. Later master
		// connectors keep that name, while handle-based ones rename it in open().
		if (serv.getConnectors().length==1) {
			sessionManager.setSessionCookie("JSESSIONID_"+connector.getPort());
		}
		connector.start();
	}

	private static void addCommonServlets(ServletContextHandler context) {
		context.addServlet(NodeServlet.class,"/node/*");
		context.addServlet(StaticContentServlet.class,"/static/*");
		context.addServlet(LoginServlet.class,"/login/*");
		context.addServlet(LogoutServlet.class,"/logout/*");
		context.addServlet(ModuleServlet.class,"/module/*");
		context.addServlet(OpenNodeServlet.class,"/openNode/*");
		context.addServlet(SoapServlet.class,"/soap/*");
		context.addServlet(RobotsServlet.class,"/robots.txt");
	}

	/**
	 * Calling this again returns the running server unchanged. The routing and the anonymous-node
	 * set are built only on the first call after a stop.
	 */
	private static Server start() throws Exception {
		if (server!=null) return server;
		Core.logger.info("Starting web server...");
		server=new Server();
		server.setSendServerVersion(false);

		ServletContextHandler context=new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setServletHandler(new RequestHandler());
		sessionManager=new Session.Manager();
		context.getSessionHandler().setSessionManager(sessionManager);
		context.setContextPath("/");

		if (Ini.Wasm) {
			context.addServlet(WasmServlet.class,"/*");
			context.addServlet(AgentInfoServlet.class,"/agent_info/*");
			context.addServlet(WasmLoginServlet.class,"/reconnect/*");
			addCommonServlets(context);
		} else if (Ini.Web) {
			context.addServlet(TestServlet.class,"/");
			context.addServlet(SchemeServlet.class,"/scheme/*");
			context.addServlet(IconServlet.class,"/images/icons/*");
			context.addServlet(GetDistinctValues.class,"/rq/getDistinctValues");
			context.addServlet(FetchRecords.class,"/rq/fetchRecords");
			context.addServlet(CommitRecords.class,"/rq/commitRecords");
			context.addServlet(BlobData.class,"/rq/blobData/*");
			context.addServlet(ExecuteScript.class,"/rq/executeScript");
			context.addServlet(GenerateFieldValue.class,"/rq/generateFieldValue");
			context.addServlet(NodeInfo.class,"/rq/nodeInfo");
			context.addServlet(AsyncTaskServlet.class,"/async/*");
			context.addServlet(DocumentServlet.class,"/bdoc/*");

			context.addServlet(BlobBinaryServlet.class,"/files/*");
			addCommonServlets(context);
		} else {
			context.addServlet(AgentInfoServlet.class,"/*");
		}
		// With TraceHttp set, requests pass through RequestLog before reaching the context.
		if (Ini.TraceHttp) server.setHandler(new RequestLog(context));
		else server.setHandler(context);

		// узлы, доступные по HTTP без авторизации
		if (Ini.AnonHttpNodes!=null&&!Ini.AnonHttpNodes.isEmpty()) {
			anonHttpNodes=new DoubleSet();
			// Entries that fail to parse, including ones with spaces, are logged and skipped while
			// the rest are still added. For example, "10,x,12" gives {10, 12}. Ids are parsed as
			// long and then widened to double to match node ids.
			for (String s: Ini.AnonHttpNodes.split(",")) try {
				double id=Long.parseLong(s);
				anonHttpNodes.add(id);
			} catch (NumberFormatException e) {
				Core.logger.error("Invalid parameter value (anon_http_nodes)",e);
			}
		}

		server.start();
		Core.logger.info("... web server started");

		return server;
	}

	public static void JNI_stop() throws Exception {
		Core.logger.info("Stopping web server...");
		if (server==null) {
			Core.logger.warn("...web server already stopped");
			return;
		}
		// The manager is cleared first so sessionsCount, ticket checks and session updates report
		// a stopped server right away. join() waits for Jetty's threads to finish.
		sessionManager=null;
		server.stop();
		server.join();
		server=null;
		Core.logger.info("... web server stopped");
	}

	private static int _httpPort=0;
	private static boolean _isHttpsProtocol=false;
	/**
	 * When neither JNI start has recorded a port, this falls back to the first non-null connector
	 * and caches its port and whether it is SSL. It returns 0 before the server starts.
	 */
	public static int port() {
		if (_httpPort==0&&server!=null) {
			Connector[] connectors=server.getConnectors();
			if (connectors!=null) {
				for (int i=0; i<connectors.length; i++) {
					final Connector c=connectors[i];
					if (c!=null) {
						_httpPort=c.getPort();
						_isHttpsProtocol=c instanceof SslConnector;
						return _httpPort;
					}
				}
			}
		}
		return _httpPort;
	}

	public static boolean isHttpsProtocol() {
		return _isHttpsProtocol;
	}

	public static void serverNodeUpdated(ServerNode.Descriptor sd) {
		Session.Manager sm=sessionManager;
		if (sm==null) return;
		int sto=sd.webSessionTimeout;
		// A timeout of 0 falls back to 7200 seconds (two hours), since setMaxInactiveInterval
		// takes seconds.
		if (sto==0) sto=7200;
		sm.setMaxInactiveInterval(sto);
	}

	/**
	 * Only one level is checked: the node itself or its direct parent. With the set {100}, node
	 * 105 whose parent is 100 is anonymous, but a grandchild of 100 is not unless its own parent
	 * is listed. Unknown nodes are not anonymous.
	 */
	public static boolean isAnonHttpNode(double nodeId) {
		if (anonHttpNodes==null||anonHttpNodes.empty()) return false;
		if (anonHttpNodes.contains(nodeId)) return true;
		Node node=MtdEngine.getNode(nodeId);
		if (node==null) return false;
		return anonHttpNodes.contains(node.getParentId());
	}
}
