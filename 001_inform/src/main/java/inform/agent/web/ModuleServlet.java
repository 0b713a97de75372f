package inform.agent.web;

import inform.adt.InformException;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /module/{id or ident}[.js]: the source of a script node of the metadata tree, for the web pages
 * that load it as a script module.
 */
public class ModuleServlet extends AsmoServlet.WithSession {

	public ModuleServlet() {
		super(AsmoServlet.Type.RAW);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		// "/abc.js" splits into "" and "abc.js", so the module is path[1]; further segments are
		// ignored.
		String[] path=req.getPathInfo()==null?new String[0]:req.getPathInfo().split("/");
		if (path.length<2||path[1].isEmpty()) throw new InformException("Не задан модуль");
		String id=path[1];
		// ".js" alone leaves an empty id, which is refused below.
		if (id.endsWith(".js")) id=id.substring(0,id.length()-3);
		if (id.isEmpty()) throw new InformException("Не задан модуль");
		// A leading digit means a numeric id; "12a" throws NumberFormatException.
		Node nod=Character.isDigit(id.charAt(0))?MtdEngine.getNode(Long.parseLong(id)):MtdEngine.getNodeByIdent(id);
		if (nod==null) throw new InformException("Узел ["+id+"] не найден");
		// A link is resolved here, so type and access are checked on its target.
		BasicNode node=nod.getRealNode();
		if (node.getType()!=NodeType.SCRIPT) throw new InformException("Узел ["+id+"] не является скриптом ("+node.getType()+")");
		// The anonymous web user for this path, if there is one, takes the place of the session
		// user.
		Session.User user=session.anonWebUser(req.getPathInfo());
		if (user==null) user=session.user();
		if ((user.accessMask(Security.acl(node))&AccessMask.EXECUTE)==0) throw new InsufficientPrivilegiesException();
		// the content of a script node is its source in the ANSI code page
		byte[] content=node.getContent();
		resp.setHeader("Cache-Control","no-cache");
		resp.setHeader("Content-Type","application/javascript; charset=windows-1251");
		resp.setContentLength(content.length);
		resp.getOutputStream().write(content);
	}
}
