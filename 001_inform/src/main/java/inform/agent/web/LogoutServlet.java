package inform.agent.web;

import inform.adt.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Ends the web session (the login journal gets the logout from Session.clearAttributes) and sends
 * the browser to $redirect, or to the start page.
 */
public class LogoutServlet extends AsmoServlet {
	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		resp.setHeader("Cache-Control","no-cache, no-store, max-age=0");
		// false, so a logout without a session doesn't create one.
		HttpSession session=req.getSession(false);
		if (session!=null) session.invalidate();
		String redirect=req.getParameter("$redirect");
		// only a path of this server, like LoginServlet's $redirect
		if (Strings.isVoid(redirect)||!redirect.startsWith("/")||redirect.startsWith("//")) redirect="/";
		// "//host" is refused above because a browser takes it as another host; "/a" goes to
		// root()+"/a".
		resp.sendRedirect(root()+redirect);
	}
}
