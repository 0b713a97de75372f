/*
 * Reads one console command from the manager's request, runs it and answers with its text output
 * under TAG_OUTPUT. run lower-cases the trimmed command and dispatches it: help, running tasks
 * from Telemeter, stack traces of every thread, the connected clients, the Java report that
 * GetJavaInfo also sends, a garbage collection with memory used before and after, or a heap dump.
 * An empty command gets the help text, and an unknown one gets an error line followed by the help.
 */
package inform.agent.am;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;

import java.util.Map;

/**
 * Request 21: a console command of the agent manager (TAG_COMMAND) and its text output
 * (TAG_OUTPUT).
 */
public class AgentConsole extends AMRequest {

	public static final int TAG_COMMAND = 1;
	public static final int TAG_OUTPUT = 2;

	private static final String HELP =
		"help     - список команд\n" +
		"tasks    - выполняемые задачи\n" +
		"threads  - стеки вызовов всех потоков\n" +
		"clients  - подключенные клиенты\n" +
		"java     - сведения о Java-машине\n" +
		"gc       - сборка мусора\n" +
		"heapdump - снимок памяти в файл";

	public AgentConsole(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		// Stays empty when no TAG_COMMAND arrives, so the answer is the help text.
		String command = "";
		// If several TAG_COMMAND entries are sent, the last one wins.
		while (in.next()) {
			if (in.getCurrentTag() == TAG_COMMAND)
				command = in.getString();
		}
		// Trimming here lets " gc " match; the default branch then echoes the trimmed command.
		out.putString(TAG_OUTPUT, run(command.trim()));
	}

	String run(String command) {
		Core.logger.info("Команда консоли менеджера агентов: {}", command);
		// Matching is case-insensitive, so "GC" and "gc" run the same branch.
		switch (command.toLowerCase()) {
		case "":
		case "help":
			return HELP;
		case "tasks":
			return Telemeter.getRunningTaskLog();
		case "threads": {
			StringBuilder out = new StringBuilder();
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				Thread t = e.getKey();
				out.append("Thread \"").append(t.getName()).append("\" (").append(t.getState()).append("):\n");
				PhaThread.dumpStackTrace(out, e.getValue());
			}
			return out.toString();
		}
		case "clients": {
			StringBuilder out = new StringBuilder();
			for (Client c : ClientSession.getClients()) {
				out.append("client:").append(c.getClientId())
					.append(" user:").append((long) c.getUserId())
					.append(" session:").append((long) c.getSessionId())
					.append(" address:").append(c.getSession().socketAddress())
					.append('\n');
			}
			// The total comes from a separate JNI_getClientCount call, not from counting the lines
			// listed above.
			out.append("всего: ").append(ClientSession.JNI_getClientCount());
			return out.toString();
		}
		case "java":
			return GetJavaInfo.javaInfo();
		case "gc": {
			Runtime runtime = Runtime.getRuntime();
			// Used memory is total minus free; for example, 200 MB total and 50 MB free gives 150
			// MB, printed as 153600Kb after the integer division by 1024.
			long before = runtime.totalMemory() - runtime.freeMemory();
			// System.gc only asks the JVM for a collection, so the second figure need not be
			// lower.
			System.gc();
			long after = runtime.totalMemory() - runtime.freeMemory();
			return "занято памяти: " + before / 1024 + "Kb -> " + after / 1024 + "Kb";
		}
		case "heapdump":
			return "снимок памяти записан в " + Core.dumpHeap();
		default:
			return "Неизвестная команда: " + command + '\n' + HELP;
		}
	}
}
