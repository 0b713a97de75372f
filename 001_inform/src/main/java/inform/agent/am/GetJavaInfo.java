/*
 * Builds a plain-text report of the Java machine and sends it under tagCmdGetJavaInfo. The report
 * gives chosen system properties, the processor count, uptime and launch arguments, heap and
 * non-heap memory in megabytes, thread counts, and the run count and time of each garbage
 * collector. javaInfo is static, so the console's "java" command uses the same text without
 * building a request.
 */
package inform.agent.am;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.ClientProtocol;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

/**
 * Request 14: the Java machine the agent runs in, as text: version, memory, threads, collectors.
 */
public class GetJavaInfo extends AMRequest {

	/**
	 * Printed in this order, one "name: value" line each; an unset property prints as "null".
	 */
	private static final String[] PROPS = {
		"java.version",
		"java.vendor",
		"java.home",
		"java.vm.name",
		"java.vm.version",
		"java.vm.vendor",
		"os.name",
		"os.arch",
		"os.version",
		"java.io.tmpdir",
		"user.dir",
		"file.encoding"
	};

	public GetJavaInfo(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		out.putString(ClientProtocol.tagCmdGetJavaInfo, javaInfo());
	}

	/**
	 * Package-private and static so AgentConsole can call it directly; each call reads fresh
	 * values from the management beans.
	 */
	static String javaInfo() {
		StringBuilder info = new StringBuilder();
		for (String prop : PROPS)
			info.append(prop).append(": ").append(System.getProperty(prop)).append('\n');
		Runtime runtime = Runtime.getRuntime();
		info.append("processors: ").append(runtime.availableProcessors()).append('\n');
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		// Milliseconds since the Java machine started.
		info.append("uptime: ").append(rt.getUptime()).append(" ms\n");
		info.append("arguments: ").append(rt.getInputArguments()).append('\n');
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		// The heap maximum can be -1 when undefined, which mb prints as "-"; the non-heap line
		// does not show a maximum.
		info.append("heap: used ").append(mb(heap.getUsed())).append(", committed ").append(mb(heap.getCommitted()))
			.append(", max ").append(mb(heap.getMax())).append('\n');
		info.append("non-heap: used ").append(mb(nonHeap.getUsed())).append(", committed ").append(mb(nonHeap.getCommitted())).append('\n');
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		info.append("threads: ").append(threads.getThreadCount()).append(", peak ").append(threads.getPeakThreadCount())
			.append(", daemon ").append(threads.getDaemonThreadCount()).append('\n');
		// One line per collector the JVM reports, with its total run count and total time.
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
			info.append("gc ").append(gc.getName()).append(": ").append(gc.getCollectionCount()).append(" times, ")
				.append(gc.getCollectionTime()).append(" ms\n");
		return info.toString();
	}

	/**
	 * Integer division truncates, so 1,572,864 bytes (1.5 MB) prints as "1Mb".
	 */
	private static String mb(long bytes) {
		// -1 stands for an undefined size.
		return bytes < 0 ? "-" : (bytes / (1024 * 1024)) + "Mb";
	}
}
