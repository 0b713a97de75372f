package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named mount points: a path written "name:/rest" stands for the folder of mount point "name"
 * followed by rest. Names are matched case-insensitively. A path without a known mount name (a
 * plain path, or a one-letter Windows drive) is left as it is; a longer unknown name is an error.
 */
public class Vfs
{
	private static class MountPoint
	{
		final String name;
		final String path;
		/**
		 * The folder whose presence shows that the storage is attached (for the blob storage the
		 * shared root, while path is a folder inside it).
		 */
		final String root;

		MountPoint(String name, String path, String root)
		{
			this.name = name;
			this.path = path;
			this.root = root;
		}
	}

	/**
	 * Keyed by the lower-cased name, so lookups ignore case.
	 */
	private final Map<String, MountPoint> mounts = new ConcurrentHashMap<String, MountPoint>();
	/**
	 * Keeps the spelling of the first add; adding a name again replaces the mount but keeps its
	 * first spelling and position.
	 */
	private final ArrayList<String> names = new ArrayList<String>();

	public void addMountPoint(String name, String path)
	{
		addMountPoint(name, path, path);
	}

	public void addMountPoint(String name, String path, String root)
	{
		// Map and list change under one lock, so getMountNames() never sees a name without its
		// mount.
		synchronized(names)
		{
			if(mounts.put(key(name), new MountPoint(name, path, root)) == null)
				names.add(name);
		}
	}

	public boolean hasMountPoint(String name)
	{
		return name != null && mounts.containsKey(key(name));
	}

	public String[] getMountNames()
	{
		synchronized(names)
		{
			return names.toArray(new String[names.size()]);
		}
	}

	/**
	 * Throws when the root of the mount point is not an existing folder, e.g. a network share that
	 * is not mounted, so that nothing gets created on the local disk in its place.
	 */
	public void checkNFSMounted(String name)
	{
		MountPoint mp = mounts.get(key(name));
		if(mp == null)
			throw new InformException("Не найдена точка монтирования \"" + name + '"');
		// The root is checked, not the path, so a missing folder inside an attached storage is not
		// taken for a detached storage.
		if(!new File(mp.root).isDirectory())
			throw new InformException("Хранилище \"" + name + "\" не подключено: нет папки \"" + mp.root + '"');
	}

	/**
	 * Throws unless the path is "name:/rest" with a known mount name and a rest that stays inside
	 * the mount point (no ".." step).
	 */
	public void checkPath(String path)
	{
		int colon = mountColon(path);
		if(colon < 0)
			throw new InformException("Не задана точка монтирования в пути \"" + path + '"');
		String name = path.substring(0, colon);
		// Unlike resolvePath(), a one-letter drive is rejected here, since it is no mount point.
		if(!hasMountPoint(name))
			throw new InformException("Не найдена точка монтирования \"" + name + '"');
		// Both separators split, and only an exact ".." step is rejected; "." and "a..b" pass.
		for(String step : path.substring(colon + 1).split("[/\\\\]"))
			if(step.equals(".."))
				throw new InformException("Путь \"" + path + "\" выходит за пределы точки монтирования");
	}

	public String resolvePath(String path)
	{
		if(path == null)
			return null;
		int colon = mountColon(path);
		if(colon < 0)
			return path;
		String name = path.substring(0, colon);
		MountPoint mp = mounts.get(key(name));
		if(mp == null)
		{
			// one letter is a drive of a Windows path
			if(name.length() == 1)
				return path;
			throw new InformException("Не найдена точка монтирования \"" + name + '"');
		}
		String rest = path.substring(colon + 1);
		String base = mp.path;
		// Joined with exactly one separator. Example: "/mnt/a/" with "/x" and "/mnt/a" with "x"
		// both give "/mnt/a/x" (the second with File.separatorChar); an empty rest gives the base.
		boolean baseSep = base.endsWith("/") || base.endsWith("\\");
		boolean restSep = rest.startsWith("/") || rest.startsWith("\\");
		if(baseSep && restSep)
			return base + rest.substring(1);
		if(baseSep || restSep || rest.isEmpty())
			return base + rest;
		return base + File.separatorChar + rest;
	}

	public File resolve(File file)
	{
		String path = file.getPath();
		String resolved = resolvePath(path);
		// The same File comes back when nothing was resolved.
		return resolved.equals(path) ? file : new File(resolved);
	}

	/**
	 * A file URL whose path starts with a mount name ("file:name:/rest") becomes the file URL of
	 * the resolved path; other URLs are returned as they are.
	 */
	public URL resolve(URL url) throws MalformedURLException
	{
		if(!"file".equalsIgnoreCase(url.getProtocol()))
			return url;
		String path = url.getPath();
		// "file:///name:/rest" gives the path "/name:/rest"
		if(path.startsWith("/") && mountColon(path.substring(1)) > 1)
			path = path.substring(1);
		String resolved = resolvePath(path);
		if(resolved.equals(path))
			return url;
		return new File(resolved).toURI().toURL();
	}

	/**
	 * Index of the colon ending a leading mount name, or -1 when the path does not start with one.
	 */
	private static int mountColon(String path)
	{
		int colon = path.indexOf(':');
		// A colon at 0 has no name before it.
		if(colon <= 0)
			return -1;
		for(int i = 0; i < colon; i++)
		{
			char c = path.charAt(i);
			// A separator before the colon means the colon is later in the path, not after a mount
			// name. Example: "/a/b:c" gives -1, "data:/x" gives 4.
			if(c == '/' || c == '\\')
				return -1;
		}
		return colon;
	}

	private static String key(String name)
	{
		// Locale.ROOT keeps case folding the same under every default locale, such as a Turkish
		// one.
		return name.toLowerCase(Locale.ROOT);
	}
}
