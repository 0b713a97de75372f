/*
 * Serves a status page of the agent, built from one table of rows that each hold a JSON key, a
 * Russian caption and the current value. With a "json" request parameter the rows go out as a flat
 * JSON object of key to value, otherwise as an HTML table of caption and value; in both forms a
 * row whose value is void is left out.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.agent.AgentJARVersion;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.net.ClientSession;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The agent-info page: who the agent is and how it is doing (the data GetAgentInfo gives the
 * agent manager, without the metabase connection). With the parameter "json" the same as a JSON
 * object.
 */
public class AgentInfoServlet extends AsmoServlet {

	public AgentInfoServlet() {
		super(Type.HTML);
	}

	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		// Forbids caching, so each request shows the current state and counters.
		resp.setHeader("Cache-Control","no-cache, no-store, max-age=0");
		// Each row is {JSON key, HTML caption, value}; both branches test and write the value at
		// index 2.
		String[][] info={
			{"name","Агент",Ini.AgentName},
			{"agentId","Идентификатор агента",Ini.AgentID},
			{"serverId","Идентификатор сервера",Ini.ServerID},
			{"version","Версия",AgentJARVersion.asString()},
			{"build","Сборка",new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(AgentJARVersion.BUILD_DATE))},
			{"status","Состояние",Core.isAgentStopped()?"останавливается":"работает"},
			{"clients","Подключено клиентов",Integer.toString(ClientSession.JNI_getClientCount())},
			{"webSessions","Веб-сеансов",Integer.toString(HttpServer.sessionsCount())},
			{"clientPort","Порт клиентов",Integer.toString(Ini.ClientConnectionPort)},
			{"httpPort","Порт HTTP",Integer.toString(HttpServer.port())+(HttpServer.isHttpsProtocol()?" (https)":"")},
			{"workTime","Время работы",workTime(Core.clock())},
		};
		PrintWriter w;
		if (req.getParameter("json")!=null) {
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			w=resp.getWriter();
			w.append('{');
			// Stays false until the first pair is written, so a comma goes only between pairs.
			boolean nc=false;
			for (String[] i: info) {
				if (Strings.isVoid(i[2])) continue;
				if (nc) w.append(',');
				nc=true;
				w.append(JSON.toString(i[0])).append(':').append(JSON.toString(i[2]));
			}
			w.append('}');
		} else {
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
			w=resp.getWriter();
			// The page title falls back to the generic caption when no agent name is set.
			String title=Strings.isVoid(Ini.AgentName)?"Агент":Ini.AgentName;
			w.append("<!DOCTYPE html><html><head><meta charset='utf-8'><title>").append(escape(title)).append("</title></head><body>");
			w.append("<h3>").append(escape(title)).append("</h3><table>");
			for (String[] i: info) {
				if (Strings.isVoid(i[2])) continue;
				w.append("<tr><td>").append(escape(i[1])).append("</td><td>").append(escape(i[2])).append("</td></tr>");
			}
			w.append("</table></body></html>");
		}
		w.flush();
	}

	/** Milliseconds as "[N д ]hh:mm:ss". */
	private static String workTime(long ms) {
		long s=ms/1000;
		long days=s/86400;
		String hms=String.format("%02d:%02d:%02d",(s/3600)%24,(s/60)%60,s%60);
		return days>0?days+" д "+hms:hms;
	}

	/**
	 * Escapes only &, < and >, which is enough for the element text it is used in. The & goes
	 * first so the entities added after it are not escaped again.
	 */
	private static String escape(String s) {
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
}
