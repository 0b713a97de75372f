/*
 * Base for servlets that send every request through one abstract execute method and turn any
 * thrown error into a response shaped by the Type chosen at construction. service casts to the
 * HTTP types, calls execute, logs any failure and hands it to Type.sendError; a failure inside
 * sendError is only logged. WithSession adds a step before execute: it resolves the session user
 * and, when there is none, answers with the type's insufficient-privilege handling. It maps
 * InsufficientPrivilegiesException to that same handling.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.common.Exceptions;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AsmoServlet extends GenericServlet {

	/**
	 * Each constant fixes the error body format and how a missing or unauthorized user is
	 * answered; only HTML sends the client to authentication, the others reply 403.
	 */
	protected enum Type {
		RAW {
			@Override
			void sendError(HttpServletResponse resp, Throwable e) throws Throwable {
				resp.setStatus(500);
				resp.setHeader("Content-disposition", "");
				resp.setContentType("text/plain");
				resp.setCharacterEncoding("WINDOWS-1251");
				PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
				e.printStackTrace(out);
				out.flush();
			}
			
			@Override
			void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		},
		HTML {			
			@Override
			void sendError(HttpServletResponse resp, Throwable e) throws Throwable {
				resp.setStatus(500);
				resp.setHeader("Content-disposition", "");
				resp.setContentType("text/html");
				resp.setCharacterEncoding("WINDOWS-1251");
				PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
				out.println("<title>" + Ini.AgentName + " | Ошибка</title>");
				out.println("<pre style='color:maroon'>");
				out.println("Agent: " + Ini.AgentName);
				StringWriter tmp = new StringWriter();
				e.printStackTrace(new PrintWriter(tmp, true));
				// Escaping "<" keeps stack trace text from being parsed as tags inside the pre
				// block.
				out.append(tmp.toString().replaceAll("<", "&lt;"));
				String msg = e.getMessage();
				if (msg == null) msg = e.toString();
				// escape for a single-quoted JS string inside a script block
				msg = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
				out.println("<script>alert('Ошибка:\\n" + msg + "')</script>");
				out.flush();
			}

			@Override
			void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
				session.requestAuthentification(request, response, false, root);
			}
		}, 
		JSON {			
			@Override
			void sendError(HttpServletResponse resp, Throwable e) throws Throwable {
				resp.setStatus(500);
				resp.setContentType("text/plain");
				resp.setCharacterEncoding("WINDOWS-1251");
				StringBuilder detailing = new StringBuilder();
				StringBuilder callstack = new StringBuilder();
				String message = Exceptions.toString(e, detailing, callstack);				
				PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
				// Body is {"message":...,"debug":...}, where debug is the detail text and call
				// stack from Exceptions.toString joined by a newline.
				out.append("{\"message\":").append(inform.agent.web.JSON.toString(message));
				detailing.append('\n').append(callstack);
				out.append(",\"debug\":").append(inform.agent.web.JSON.toString(detailing.toString())).append('}');
				out.flush();
			}

			@Override
			void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		}, 
		SOAP {
			@Override
			void sendError(HttpServletResponse resp, Throwable e) throws Throwable {
				// An error status of 400 or above already set by execute is kept; anything lower
				// becomes 500.
				if (resp.getStatus() < 400) {
					resp.setStatus(500);
				}
				// The rethrow lands in the inner catch of service, which only logs it, so the
				// client gets the status plus whatever execute already wrote.
				throw e;
			}

			@Override
			void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		};
		
		abstract void sendError(HttpServletResponse resp, Throwable e) throws Throwable;
		abstract void sendInsufficientPrivilegies(HttpServletRequest request, HttpServletResponse response, Session session, String root) throws Throwable;
	}
	protected final Type type;
	
	public static abstract class WithSession extends AsmoServlet {
		@SuppressWarnings("serial")
		protected static class InsufficientPrivilegiesException extends InformException {
			public InsufficientPrivilegiesException() {
				super(null);
			}
		}
		public WithSession(Type type) {
			super(type);
		}
		
		@Override
		protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
			// The cast assumes the container hands out Session objects; true creates a session
			// when the request has none.
			Session session = (Session) request.getSession(true);			
			Session.User user = session.processAuthentification(request, response);
			// With no authenticated user, the request is answered by the type's privilege handling
			// and execute is never called.
			if (user == null) {
				type.sendInsufficientPrivilegies(request, response, session, root());				
				return;
			}
			user.revalidateNode();
			
			// execute
			try {
				// Only InsufficientPrivilegiesException is handled here; every other throwable
				// reaches service and becomes a type-specific error response.
				execute(request, response, session);
			} catch (InsufficientPrivilegiesException e) {
				Core.logger.error(null, e);
				type.sendInsufficientPrivilegies(request, response, session, root());
			}
		}
		
		/** Проверка доступности записи по маске */
		protected static boolean isAccessDenied(final Node node, final int permissions, final AccountNode account) {
			// Every requested bit must be in the computed mask. With permissions 0b0110 and mask
			// 0b0100, the AND gives 0b0100, which is not 0b0110, so access is denied. A
			// permissions value of 0 is never denied.
			int mask = Security.calculateAccessMask(node, account, account.effectiveGroups());
			return (mask & permissions) != permissions;
		}
	
		protected abstract void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable;
	}
	
	public AsmoServlet(Type type) {
		this.type = type;
	}
	
	public AsmoServlet() {
		this(Type.RAW);
	}

	@Override
	public final void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		try {
			execute(req, res);
		} catch (Throwable e) {
			Core.logger.error(getClass().getSimpleName(), e);
			try {
				type.sendError(res, e);
			} catch (Throwable t) {
				Core.logger.error("send-error", t);
			}
		}
	}

	protected abstract void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable;
	
	/**
	 * Passed as root to Session.requestAuthentification when an HTML servlet needs authentication;
	 * subclasses may override it.
	 */
	protected String root() {
		return "";
	}
}
