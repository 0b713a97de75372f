/*
 * Answers /robots.txt with a plain-text body that forbids every path to any robot, cacheable by
 * any cache for a day.
 */
package inform.agent.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /robots.txt: the agent's pages are not for search robots.
 */
public class RobotsServlet extends AsmoServlet {
	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		// 86400 seconds is 24 hours.
		resp.setHeader("Cache-Control","public, max-age=86400");
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("US-ASCII");
		resp.getWriter().append("User-agent: *\nDisallow: /\n");
	}
}
