/*
 * Reports the progress of a background task whose Future is kept in the session store under an id
 * taken from the path. It can cancel the task first, and it answers with a JSON object holding a
 * state or error plus a changes array.
 */
package inform.agent.web;

import inform.agent.Core;

import java.io.PrintWriter;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncTaskServlet extends AsmoServlet {

	public AsyncTaskServlet() {
		super(Type.JSON);
	}
	
	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0");

		// A path such as "/abc" splits into ["", "abc"], so index 1 is the id; a missing path or
		// id throws, and the JSON error handler answers.
		String[] path = req.getPathInfo().split("/");
		String asyncId = path[1];

		resp.setCharacterEncoding("UTF-8");
		PrintWriter w = resp.getWriter();

		// getSession() with no argument does not create a session, so a request without one gets
		// NOTFOUND.
		Session session = (Session) req.getSession();
		if (session == null) {
			w.append(JSON.mkError("NOTFOUND"));
			return;
		} else {
			Future<?> f = session.store().get(asyncId, Object.class);
			
			if (f == null) {
				w.append(JSON.mkError("NOTFOUND"));
			} else {					
				if (req.getParameter("cancel") != null) {
					f.cancel(true);
				}
				String changes = f instanceof FutureInfo
					? ((FutureInfo)f).poolJSON()
					: "";
				if (f.isDone()) {
					if (f.isCancelled()) {
						w.append("{\"error\":\"Отменено\",\"changes\":[").append(changes).append("]}");
					} else {
						try {
							// get is called only to surface the task's failure, which becomes the
							// error field.
							f.get();
							w.append("{\"state\":\"DONE\",\"changes\":[").append(changes).append("]}");
						} catch (Throwable e) {
							Core.logger.error(null, e);
							w.append("{\"error\":").append(JSON.toString(e)).append(",\"changes\":[").append(changes).append("]}");
						}
					}
				} else {
					w.append("{\"state\":\"RUNNING\",\"changes\":[").append(changes).append("]}");
				}
			}
		}
		w.flush();
	}
}
