package inform.agent.web;

import inform.adt.IO;
import inform.agent.AgentJARVersion;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Files of the web client (scripts, styles, pictures) from the resources under /WEB-ROOT, at the
 * path they are asked by (/static/...), as IconServlet serves the icons.
 */
public class StaticContentServlet extends AsmoServlet {
	@Override protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		String path=request.getPathInfo();
		// Paths with "..", a backslash or a trailing '/' get 404 without a resource lookup, so
		// only files under /WEB-ROOT are read.
		if (path==null||path.contains("..")||path.contains("\\")||path.endsWith("/")) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The servlet path is kept, e.g. /static/app.js is read from /WEB-ROOT/static/app.js.
		String name=request.getServletPath()+path;
		InputStream in=StaticContentServlet.class.getResourceAsStream("/WEB-ROOT"+name);
		if (in==null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			// the resources change only with the build
			response.setDateHeader("Last-Modified",AgentJARVersion.BUILD_DATE);
			// HTTP dates carry whole seconds, hence the extra 1000 ms. A build at 12:00:00.700 is
			// sent as 12:00:00 and comes back 700 ms lower, yet still counts as not modified. A
			// missing header reads as -1.
			if (AgentJARVersion.BUILD_DATE<=request.getDateHeader("If-Modified-Since")+1000L) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			String mime=request.getServletContext().getMimeType(name);
			response.setContentType(mime!=null?mime:"application/octet-stream");
			response.setHeader("Cache-Control","public, max-age=86400");
			response.setStatus(HttpServletResponse.SC_OK);
			IO.transfer(in,response.getOutputStream());
		} finally {
			// Closed on the 304 path too.
			in.close();
		}
	}
}
