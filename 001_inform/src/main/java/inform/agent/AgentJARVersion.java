package inform.agent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.CodeSource;

/**
 * Version of this agent build, as it is reported to clients, other servers and scripts.
 */
public class AgentJARVersion
{
	public static final int MAJOR = 5;
	public static final int MINOR = 1;
	public static final int RELEASE = 1;

	/**
	 * Build time in Unix milliseconds: the modification time of the jar (or class folder) the agent
	 * classes were loaded from; the process start time when that cannot be read.
	 */
	public static final long BUILD_DATE = buildDate();

	public static String asString()
	{
		return MAJOR + "." + MINOR + "." + RELEASE;
	}

	private static long buildDate()
	{
		try
		{
			// The code source can be null, or not a file URL, when the classes come from
			// elsewhere; both fall back to the start time.
			CodeSource source = AgentJARVersion.class.getProtectionDomain().getCodeSource();
			URL location = source == null ? null : source.getLocation();
			if(location != null && "file".equals(location.getProtocol()))
			{
				File file = new File(location.toURI());
				// For a class folder the class file's own time is used rather than the folder's.
				if(file.isDirectory())
					file = new File(file, AgentJARVersion.class.getName().replace('.', '/') + ".class");
				long time = file.lastModified();
				// lastModified gives 0 when the time cannot be read.
				if(time > 0)
					return time;
			}
		}catch(Throwable ex)
		{
			// falls back to the start time below
		}
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	private AgentJARVersion()
	{}
}
