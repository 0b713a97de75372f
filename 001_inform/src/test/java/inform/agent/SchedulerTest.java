/*
 * Runs the agent in its own process, then builds two nodes: a server module whose script writes a
 * text file, and a blocked job node that points at that module. It drives the scheduler through
 * request 507 in two loops. The first loop retries the run command until the scheduler has loaded
 * the job. The second polls the state command until a last run is reported and no run is active.
 * It then checks the reported module id, run time and duration, and the file the script wrote.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The scheduler as a client uses it: a server module that writes a file, a job node that runs it
 * (blocked, so only explicit runs), the job run at once through request 507 once the scheduler has
 * loaded it (it reads job nodes every 30 s), then the job's last run reported by 507 and the file.
 */
class SchedulerTest {

	private static final int ADD_NODE = 2, SET_NODE_CONTENT = 11, GET_SCHED_INFO = 507;
	private static final int ROOT = 0;
	private static final int TAG_SCRIPT = 1;
	// job node content (sched.Job)
	private static final int TAG_JOB_RUN_NODE = 1, TAG_JOB_BLOCKED = 3;
	// GetSchedInfoRequest commands and answer
	private static final int CMD_STATE = 1, CMD_RUN = 5;
	/**
	 * TAG_JOB and TAG_BLOCK are read at the top level of the 507 answer. The other tags are read
	 * inside the block, and run time and duration sit one level deeper, inside the last-run block.
	 */
	private static final int TAG_JOB = 1, TAG_BLOCK = 202, TAG_RUN_STATE = 2, TAG_LAST_RUN_STATE = 5,
			TAG_RUN_TIME = 3, TAG_RUN_DURATION = 4, TAG_RUN_NODE_ID = 8;

	@Test
	@Timeout(60)
	void jobRunsExplicitlyAndReportsItsRun() throws Throwable {
		String name = "SchedulerTest " + System.currentTimeMillis();
		// The file is named after the timestamped test name, so each run checks a file of its own.
		// It is deleted before and after the run, so a leftover cannot satisfy the existence
		// check.
		File trace = new File("target/" + name.replace(' ', '-') + ".txt").getAbsoluteFile();
		trace.delete();
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				double module = addNode(client, NodeType.SERVER_TASK, name + " module");
				// Backslashes are turned into forward slashes, so the path inside the script's
				// single-quoted literal holds none.
				String script = "FileSystem.writeTextFile('" + trace.getPath().replace("\\", "/") + "', 'ran by the job');";
				RunningAgent.request(client, SET_NODE_CONTENT, module, out -> out.putRaw(2, content(w -> w.putAnsi(TAG_SCRIPT, script))));

				double job = addNode(client, NodeType.JOB, name + " job");
				RunningAgent.request(client, SET_NODE_CONTENT, job, out -> out.putRaw(2, content(w -> {
					w.putDouble(TAG_JOB_RUN_NODE, module);
					w.putBool(TAG_JOB_BLOCKED, true);
				})));

				// the scheduler knows the job after its next reload, within 30 s; until then 507 run fails
				long started = System.currentTimeMillis();
				// 35 s gives 5 s beyond the 30 s reload period; the state loop allows 10 s more,
				// within the 60 s timeout.
				long deadline = started + 35000;
				while (true) {
					try {
						RunningAgent.request(client, GET_SCHED_INFO, job, out -> out.putEmpty(CMD_RUN));
						break;
					} catch (AgentConnection.ChannelException | AgentConnection.RemoteAgentError ex) {
						// Only the "не запланирована" error, in the message or its cause, means
						// the job is not loaded yet; any other failure ends the test here.
						assertTrue(String.valueOf(ex.getMessage()).contains("не запланирована")
								|| String.valueOf(ex.getCause()).contains("не запланирована"), () -> ex.toString());
						assertTrue(System.currentTimeMillis() < deadline, "the scheduler has not loaded the job");
						Thread.sleep(1000);
					}
				}

				Map<Integer, byte[]> state;
				while (true) {
					state = jobState(client, job);
					// The run counts as ended only when a last-run block is present and no current
					// run state is reported.
					if (state.containsKey(TAG_LAST_RUN_STATE) && !state.containsKey(TAG_RUN_STATE))
						break;
					assertTrue(System.currentTimeMillis() < deadline + 10000, "the job run has not ended");
					Thread.sleep(200);
				}

				assertEquals(module, LittleEndian.getDouble(state.get(TAG_RUN_NODE_ID), 0));
				TaggedReader last = new TaggedReader(state.get(TAG_LAST_RUN_STATE));
				long runTime = 0;
				// The defaults 0 and -1 fail the checks below when the last-run block lacks its
				// time or duration tag.
				int duration = -1;
				while (last.next())
					if (last.getCurrentTag() == TAG_RUN_TIME)
						runTime = last.getLong();
					else if (last.getCurrentTag() == TAG_RUN_DURATION)
						duration = last.getInt();
				// The run time must fall between one second before the test started and now.
				assertTrue(runTime >= started - 1000 && runTime <= System.currentTimeMillis(), "run time " + runTime);
				assertTrue(duration >= 0, "duration " + duration);

				assertTrue(trace.exists(), "the module has not written " + trace);
				assertEquals("ran by the job", new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8));
			} finally {
				client.close();
				trace.delete();
			}
		}
	}

	private static double addNode(AgentConnection client, int type, String name) throws Exception {
		byte[] added = RunningAgent.request(client, ADD_NODE, 0, out -> {
			out.putInt32(2, type);
			out.putDouble(3, ROOT);
			out.putAnsi(4, name);
		})[0];
		TaggedReader ids = new TaggedReader(added);
		ids.next();
		// Only the answer's first tag is read and taken as the node id.
		return LittleEndian.getDouble(ids.getRaw(1), 0);
	}

	private static byte[] content(RunningAgent.Content tags) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		tags.write(out);
		out.flush();
		return content.toByteArray();
	}

	/** The tags of the job's 202 block in the answer of 507 with the state command. */
	private static Map<Integer, byte[]> jobState(AgentConnection client, double job) throws Exception {
		byte[][] result = RunningAgent.request(client, GET_SCHED_INFO, job, out -> out.putEmpty(CMD_STATE));
		assertNotNull(result);
		Map<Integer, byte[]> tags = new HashMap<>();
		double id = 0;
		// Block tags from every chunk merge into one map, where a repeated tag keeps its last
		// value, and id keeps the last job tag seen.
		for (byte[] chunk : result) {
			TaggedReader in = new TaggedReader(chunk);
			while (in.next())
				if (in.getCurrentTag() == TAG_JOB)
					id = in.getDouble();
				else if (in.getCurrentTag() == TAG_BLOCK) {
					TaggedReader block = new TaggedReader(in.getRaw());
					while (block.next())
						tags.put(block.getCurrentTag(), block.getRaw());
				}
		}
		// This check also fails when no job tag came back, because id then stays 0.
		assertEquals(job, id);
		return tags;
	}
}
