package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;

/**
 * Request 16: the statistics of the clients over a period (tagAgentBegin and tagAgentEnd, ms since
 * 1970; the whole time up to now by default) and the current telemetry (tagAgentLastTelemetry).
 */
public class AgentStatistics extends AMRequest {

	public AgentStatistics(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		// By default the period runs from 0 up to the moment the request is read; each bound is
		// replaced only if its tag is sent.
		long from = 0;
		long to = System.currentTimeMillis();
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case ClientProtocol.tagAgentBegin:
				from = in.getLong();
				break;
			case ClientProtocol.tagAgentEnd:
				to = in.getLong();
				break;
			}
		}
		ClientSession.statWrite(from, to, out);

		// The telemetry is written into its own buffer and then put as one raw tag, so its tags
		// nest under tagAgentLastTelemetry.
		ByteArrayOutputStream telemetry = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(telemetry);
		Telemeter.gather().write(w);
		w.flush();
		out.putRaw(ClientProtocol.tagAgentLastTelemetry, telemetry);
	}
}
