package inform.agent.scripts.net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * JVM-wide cookie handler that keeps the cookies of each thread apart, so the HTTP connections
 * of concurrent script tasks do not see each other's cookies.
 */
public class ThreadLocalCookieHandler extends CookieHandler
{
	/**
	 * Each thread gets its own manager on first use, with an in-memory store, and accepts only
	 * cookies from the server that sent them.
	 */
	private static final ThreadLocal<CookieManager> COOKIES = ThreadLocal.withInitial(
			() -> new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));

	/**
	 * Makes this handler the default one (once; later calls keep it).
	 */
	public static synchronized void install()
	{
		// Checking and setting under the class lock keeps two concurrent calls from installing two
		// handlers.
		if (!(CookieHandler.getDefault() instanceof ThreadLocalCookieHandler))
			CookieHandler.setDefault(new ThreadLocalCookieHandler());
	}

	/**
	 * Drops the cookies kept for the current thread.
	 */
	public static void clearLocalCookies()
	{
		// A pooled thread would otherwise carry cookies into its next task. The next request
		// creates a fresh manager.
		COOKIES.remove();
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
	{
		return COOKIES.get().get(uri, requestHeaders);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
	{
		COOKIES.get().put(uri, responseHeaders);
	}
}
