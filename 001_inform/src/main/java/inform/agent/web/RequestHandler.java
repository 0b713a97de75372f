package inform.agent.web;

import inform.agent.am.Telemeter;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletHandler;

/**
 * Servlet handler of the web context; keeps the HTTP requests being served so that the telemetry
 * reports them with the client requests.
 */
public class RequestHandler extends ServletHandler {

	/**
	 * Snapshot of one request being served. It is built inside doHandle, so the thread and start
	 * time are those of the serving thread at entry.
	 */
	private static final class Running {
		final long started = System.currentTimeMillis();
		final Thread thread = Thread.currentThread();
		final String state;

		Running(String state) {
			this.state = state;
		}
	}

	/** Posted parts (request.getParts: blobData uploads, the parts of web scripts) go to the temporary folder. */
	private static final MultipartConfigElement MULTIPART_CONFIG = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

	private static final AtomicInteger IDGEN = new AtomicInteger();
	private static final ConcurrentHashMap<Integer, Running> RUNNING = new ConcurrentHashMap<Integer, Running>();

	@Override
	public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Set on every request; without this attribute Jetty does not parse posted parts, and
		// request.getParts fails.
		baseRequest.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT, MULTIPART_CONFIG);
		// Ids only need to be distinct among requests running at the same time. After
		// Integer.MAX_VALUE the counter wraps to negative values.
		Integer id = IDGEN.incrementAndGet();
		String query = request.getQueryString();
		RUNNING.put(id, new Running("HTTP " + request.getMethod() + ' ' + request.getRequestURI() + (query == null ? "" : "?" + query)
			+ " [" + request.getRemoteAddr() + ']'));
		// Removed in finally so a request that throws does not stay listed in the telemetry.
		try {
			super.doHandle(target, baseRequest, request, response);
		} finally {
			RUNNING.remove(id);
		}
	}

	/**
	 * Reports each HTTP request being served, as a request of type 0.
	 */
	public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
		long time = gatherer.time();
		for (java.util.Map.Entry<Integer, Running> e : RUNNING.entrySet()) {
			Running r = e.getValue();
			// Age in milliseconds against the gatherer's clock, e.g. 1500 for a request started
			// 1.5 s before time().
			gatherer.request(e.getKey(), 0, time - r.started, 0, r.state, r.thread);
		}
	}
}
