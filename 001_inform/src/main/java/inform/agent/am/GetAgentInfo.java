/*
 * Answers the manager with the agent's identity and state as tagged fields. These are the id,
 * server id and name from Ini, the version, running or stopping status, client count, HTTP port
 * and protocol, metabase connection and time running, plus a nested extra-info block with the
 * process id and host name. Each optional field is left out when its value is void or zero, so the
 * manager sees it absent rather than empty.
 */
package inform.agent.am;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;
import inform.agent.web.HttpServer;

/**
 * Request 5: who the agent is and how it is doing (ids, name, version, ports, clients, metabase,
 * time running).
 */
public class GetAgentInfo extends AMRequest {

	/** Values of tagAgentStatus. */
	public static final int STATUS_RUNNING = 0, STATUS_STOPPING = 1;

	public GetAgentInfo(int requestType, int flags) {
		super(requestType, flags);
	}

	@Override
	protected void execute(TaggedReader in, TaggedWriter out) throws Exception {
		// Strings.isVoid guards each Ini text, so a void id or name is not written at all.
		if (!Strings.isVoid(Ini.AgentID))
			out.putAnsi(ClientProtocol.tagAgentId, Ini.AgentID);
		if (!Strings.isVoid(Ini.ServerID))
			out.putAnsi(ClientProtocol.tagServerId, Ini.ServerID);
		if (!Strings.isVoid(Ini.AgentName))
			out.putString(ClientProtocol.tagAgentName, Ini.AgentName);
		out.putRaw(ClientProtocol.tagVersionInfo, VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE));
		out.putInt32(ClientProtocol.tagAgentStatus, Core.isAgentStopped() ? STATUS_STOPPING : STATUS_RUNNING);
		out.putInt32(ClientProtocol.tagAgentClientCount, ClientSession.JNI_getClientCount());
		// A port of 0 is taken to mean no web server, and then neither the port nor the protocol
		// flag is sent.
		int httpPort = HttpServer.port();
		if (httpPort != 0) {
			// The port is written as a 16-bit value.
			out.putInt16(ClientProtocol.tagAgentHttpPort, (short) httpPort);
			// A valueless tag whose presence alone marks HTTPS; it is only written together with
			// the port.
			if (HttpServer.isHttpsProtocol())
				out.putEmpty(ClientProtocol.tagIsHttpsProtocol);
		}
		// The type name and the database are joined by one space, so type "T" and database "D"
		// give "T D".
		if (!Strings.isVoid(Ini.MetabaseDBTypeName))
			out.putString(ClientProtocol.tagAgentDBConnection, Ini.MetabaseDBTypeName + ' ' + Ini.MetabaseDB);
		// Core.clock() counts from the start of the process.
		out.putInt64(ClientProtocol.tagAgentWorkTime, Core.clock());
		// The nested block is built only when it would carry at least one field, so no empty block
		// is sent.
		if (Ini.ProcessID != 0 || !Strings.isVoid(Ini.FQDN)) {
			ByteArrayOutputStream agentInfo = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(agentInfo);
			if (Ini.ProcessID != 0)
				stream.putInt32(ClientProtocol.TAG_AEI_PID, Ini.ProcessID);
			if (!Strings.isVoid(Ini.FQDN))
				stream.putString(ClientProtocol.TAG_AEI_FQDN, Ini.FQDN);
			// Flushing before putRaw makes sure every buffered field is in agentInfo when it is
			// copied.
			stream.flush();
			out.putRaw(ClientProtocol.tagAgentExtraInfo, agentInfo);
		}
	}
}
