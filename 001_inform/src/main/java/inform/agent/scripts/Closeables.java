package inform.agent.scripts;

import inform.agent.Core;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Resources opened by a script (connections, files, readers) that its task closes when it ends,
 * unless the script closed and detached them before.
 */
public class Closeables
{
	private final ArrayList<Closeable> items = new ArrayList<Closeable>();

	public synchronized void register(Closeable closeable)
	{
		items.add(closeable);
	}

	public synchronized void detach(Closeable closeable)
	{
		// by identity, as registered
		for (int i = items.size() - 1; i >= 0; i--)
		{
			// Matched by identity, so an equal but distinct object is not detached. Searching from
			// the end removes the latest registration of a resource that was registered twice.
			if (items.get(i) == closeable)
			{
				items.remove(i);
				return;
			}
		}
	}

	/**
	 * Closes every resource, the last registered first; a failure is logged and the others are
	 * still closed.
	 */
	public void closeAll()
	{
		Closeable[] list;
		// The list is copied and cleared under the lock, so close() runs without holding it. A
		// resource registered meanwhile waits for the next closeAll.
		synchronized (this)
		{
			list = items.toArray(new Closeable[items.size()]);
			items.clear();
		}
		for (int i = list.length - 1; i >= 0; i--)
		{
			try
			{
				list[i].close();
			}
			catch (IOException | RuntimeException e)
			{
				Core.logger.warn("Ошибка закрытия ресурса скрипта " + list[i], e);
			}
		}
	}
}
