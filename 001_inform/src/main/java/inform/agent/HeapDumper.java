package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump of this JVM in hprof format.
 */
public class HeapDumper
{
	/**
	 * Created lazily. Two threads may each build a proxy; either one serves.
	 */
	private static volatile HotSpotDiagnosticMXBean diagnostic;

	/**
	 * With live set, only reachable objects are dumped (a full GC runs first). Missing parent
	 * folders are created; an existing file is not overwritten. The JVM writes only files named
	 * *.hprof, so another name is written as path.hprof first and then renamed.
	 */
	public static void dumpHeap(String path, boolean live)
	{
		try
		{
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();
			if(path.endsWith(".hprof"))
			{
				// The JVM's dumpHeap throws IOException when the file already exists.
				bean().dumpHeap(path, live);
			}else
			{
				String hprof = path + ".hprof";
				bean().dumpHeap(hprof, live);
				// Files.move without options throws when path exists; the dump then stays at
				// path.hprof.
				Files.move(Paths.get(hprof), Paths.get(path));
			}
			Core.logger.info("heap dump written to {}", path);
		}catch(IOException ex)
		{
			// Only IOException is wrapped here; any other exception passes through unchanged.
			throw InformException.wrap(ex, "Не удалось записать дамп памяти " + path);
		}
	}

	private static HotSpotDiagnosticMXBean bean() throws IOException
	{
		HotSpotDiagnosticMXBean bean = diagnostic;
		if(bean == null)
		{
			bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
					"com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
			diagnostic = bean;
		}
		return bean;
	}

	private HeapDumper()
	{}
}
