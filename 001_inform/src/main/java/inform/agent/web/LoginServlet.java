/*
 * Handles web logins in three modes chosen by the path and parameters. A "/json" request with
 * $user starts a password challenge by returning the user's salt and a random disposable key kept
 * in the session. A later request with $hash is checked against an MD5 of the user's security hash
 * and that key. Active Directory logins go through repeated $ad exchanges with an ActiveDirectory
 * object that the session holds between calls. Any other path renders the HTML login form and
 * carries the request's parameters into it.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.common.Base64BinString;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.B64Code;

public class LoginServlet extends AsmoServlet {
	/**
	 * Session attribute that holds the 24 random bytes sent to the client as "disp" and mixed into
	 * the expected hash.
	 */
	private static final String SKEY="__asmo_disposable_key";

	/**
	 * "/json" splits into "" and "json" and yields "json". Null, "" or "/" yields null.
	 */
	private String subPath(String pathInfo) {
		if (pathInfo==null) return null;
		String[] sp=pathInfo.split("/");
		if (sp.length<2) return null;
		return sp[1];
	}

	// экранирование значений, подставляемых в HTML-атрибуты
	private static String escapeHtml(String s) {
		if (s==null) return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped a
		// second time.
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;").replace("\"","&quot;");
	}

	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		resp.setHeader("Cache-Control","no-cache, no-store, max-age=0");
		Session session=(Session) req.getSession(true);
		String sUser=req.getParameter("$user");
		if ("json".equals(subPath(req.getPathInfo()))) {
			resp.setCharacterEncoding("UTF-8");
			PrintWriter w=resp.getWriter();

			if (sUser!=null) {
				UserNode user=MtdEngine.getUserNodeByName(sUser);
				if (user==null) {
					w.write("{\"error\":\"Пользователь не найден\"}");
					return;
				}

				// Second challenge step: the client sends a base64 hash. Without a key issued
				// earlier in this session the login fails.
				String h=req.getParameter("$hash");
				if (h!=null) {
					byte[] hash=B64Code.decode(h);
					byte[] uh=user.getSecurityHash();
					byte[] disp=(byte[]) session.getAttribute(SKEY);
					if (disp==null) {
						w.write("{\"error\":\"Неверный пароль\"}");
						return;
					}
					if (disp!=null) {
						// Expected value is md5(securityHash, ':', disp), compared byte for byte
						// with the decoded client hash.
						MessageDigest md=MessageDigest.getInstance("md5");
						md.update(uh);
						md.update((byte) ':');
						uh=md.digest(disp);
					}
					if (Arrays.equals(hash,uh)) {
						ServerNode.Descriptor sd=MtdEngine.serverNode().descriptor();
						// A correct answer for an account whose password is empty is still refused
						// unless the server descriptor allows empty web passwords.
						if (!sd.webAllowEmptyPasswords&&user.checkPassword("")) {
							w.write("{\"error\":\"Пустые пароли запрещены\"}");
							return;
						}
						// The key is dropped only on success, so the next login in this session
						// gets a new one; after a wrong hash the same key stays valid.
						session.removeAttribute(SKEY);
						Session.User u=session.authAs(user,req.getRemoteAddr()); 
						w.write(JSON.toString(u));
					} else {
						w.write("{\"error\":\"Неверный пароль\"}");
					}
					return;
				}

				StringBuilder result=new StringBuilder();
				result.append("{\"name\":").append(JSON.toString(user.getName()));
				// Users with Active Directory authorization get no salt or key, only the server's
				// domain and the client's host name for the $ad exchange.
				if (user.isActiveDirectoryAuthorization()) {
					String host=req.getRemoteHost();
					result.append(",\"ad\":{")
						.append("\"domain\":").append(JSON.toString(ActiveDirectory.getComputerDomainName()))
						.append(',')
						.append("\"hostname\":").append(JSON.toString(host))
						.append("}}");
					w.write(result.toString());
					return;
				}
				// Repeated first-step requests reuse the session's existing key until a login
				// succeeds.
				byte[] disp=(byte[]) session.getAttribute(SKEY);
				if (disp==null) {
					disp=new byte[24];
					Session.random(disp);
					session.setAttribute(SKEY,disp);
				}
				result.append(',')
					.append("\"salt\":")
					.append(JSON.toString(new String(user.getSecuritySalt(),TaggedWriter.ANSI)));
				result.append(',')
					.append("\"disp\":")
					.append(JSON.toString(new String(B64Code.encode(disp))));
				result.append('}');
				w.write(result.toString());
				return;
			}

			// The $ad exchange can take several rounds; the ActiveDirectory object is kept in the
			// session between them.
			String ad=req.getParameter("$ad");
			if (ad!=null) {
				ActiveDirectory activeDirectory=(ActiveDirectory) session.getAttribute("__asmo_active_directory");
				if (activeDirectory==null) session.setAttribute("__asmo_active_directory",activeDirectory=ActiveDirectory.createInstance());
				try {
					byte[] data=Base64BinString.Decode(ad);
					data=activeDirectory.processRaw(data);
					if (activeDirectory.isSuccessful()) {
						String uname=activeDirectory.getUserName();
						UserNode node=MtdEngine.getAcitiveDirectoryUserNodes(uname);
						if (node==null) throw new InformException("Пользователь не найден");
						if (!node.isActiveDirectoryAuthorization()) throw new InformException("Пользователю запрещён вход через AD");

						activeDirectory.close();
						session.removeAttribute("__asmo_active_directory");
						Session.User u=session.authAs(node,req.getRemoteAddr()); 
						w.write(JSON.toString(u));
					} else {
						// Authentication is not finished yet, so the next token goes back to the
						// client base64-encoded under "ad".
						w.write("{\"ad\":"+JSON.toString(Base64BinString.Encode(data))+'}');
					}
				} catch (Throwable e) {
					Core.logger.error(null,e);
					activeDirectory.close();
					session.removeAttribute("__asmo_active_directory");
					if (e instanceof ActiveDirectory.Error) {
						Core.logger.warn("AD",e);
						w.write("{\"error\":"+JSON.toString("Неверное имя пользователя или неправильный пароль")+'}');
					} else {
						Core.logger.warn("AD {}",e.toString());
						w.write("{\"error\":"+JSON.toString(e.toString())+'}');
					}
				}
				return;
			}
		} else {
			String redirect=req.getParameter("$redirect");
			// With no usable $redirect the form posts to "/", otherwise to the application root
			// plus the given path.
			String redir=Strings.isVoid(redirect)?"/":root()+redirect;
			String app=Ini.AgentName;
			resp.setHeader("Content-Type","text/html; charset=windows-1251");
			resp.setHeader("X-UA-Compatible","IE=edge,chrome=1");
			resp.setCharacterEncoding("WINDOWS-1251");
			String form=Resource.asString(LoginServlet.class,"LoginForm.html",root());
			String fattr="method='get' action='"+escapeHtml(redir)+'\'';
			StringBuilder fbody=new StringBuilder();
			// Every parameter not starting with "$" becomes an escaped hidden input, so it
			// survives the form submission.
			Enumeration<String> i=req.getParameterNames();
			while (i.hasMoreElements()) {
				String n=i.nextElement();
				if (n.startsWith("$")) continue;
				String v=req.getParameter(n);
				fbody
					.append("<input type='hidden' name='").append(escapeHtml(n))
					.append("' value='").append(escapeHtml(v))
					.append("'/>");
			}
			// The template's {{TITLE}}, DATA-FORM-ATTR and {{FORM-BODY}} placeholders receive the
			// agent name, the form attributes and the hidden inputs.
			resp.getWriter().append(
				form.replace("{{TITLE}}",app).replace("DATA-FORM-ATTR",fattr).replace("{{FORM-BODY}}",(CharSequence)fbody));
		}
	}
}
