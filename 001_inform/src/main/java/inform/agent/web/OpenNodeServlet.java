package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /openNode/{id or ident}[/function]: one link to open a node whatever client the server gives:
 * the browser client (WasmServlet's /runnode) in wasm mode, the node page (/node) otherwise.
 */
public class OpenNodeServlet extends AsmoServlet {

	public OpenNodeServlet() {
		super(Type.HTML);
	}

	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		resp.setHeader("Cache-Control","no-cache, no-store, max-age=0");
		String[] path=req.getPathInfo()==null?new String[0]:req.getPathInfo().split("/");
		if (path.length<2||path[1].isEmpty()) throw new InformException("Не задан узел");
		String id=path[1];
		// An unknown node fails here rather than after the redirect.
		Node node=Character.isDigit(id.charAt(0))?MtdEngine.getNode(Long.parseLong(id)):MtdEngine.getNodeByIdent(id);
		if (node==null) throw new InformException("Узел ["+id+"] не найден");
		StringBuilder target=new StringBuilder(root());
		// The wasm target always takes the numeric id, even for a node given by ident; (long)
		// turns 42.0 into 42.
		if (Ini.Wasm) {
			// the wasm client takes a numeric id and, optionally, the function to activate
			target.append("/runnode/").append((long)node.getId());
			// Only the function segment is kept; further segments are dropped in wasm mode.
			if (path.length>2&&!path[2].isEmpty()) target.append('/').append(segment(path[2]));
		} else {
			// The path info arrives decoded, so each segment is encoded again; the ident stays as
			// given.
			target.append("/node/").append(segment(id));
			for (int i=2; i<path.length; i++) target.append('/').append(segment(path[i]));
		}
		// The query string is passed as received, still encoded.
		if (req.getQueryString()!=null) target.append('?').append(req.getQueryString());
		resp.sendRedirect(target.toString());
	}

	/** A decoded path segment encoded again for the redirect. */
	private static String segment(String s) throws UnsupportedEncodingException {
		// "a b/c" gives "a%20b%2Fc", so a slash can't start a new segment.
		return URLEncoder.encode(s,"UTF-8").replace("+","%20");
	}
}
