/*
 * Serves SOAP calls addressed to a metadata node. The request-only execute first authenticates the
 * caller from the SOAP request and then calls the session-aware execute. That method resolves the
 * node named in the path, checks the user's access and runs a type-60 node as a SOAPTask. An
 * unknown node, any other node type or a missing access bit ends in an exception.
 * InsufficientPrivilegiesException is caught by the outer method and answered through the type's
 * insufficient-privileges response; every other throwable propagates.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class SoapServlet extends AsmoServlet.WithSession {
    public SoapServlet() {
        super(AsmoServlet.Type.SOAP);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, final Session session) throws Throwable {
        // Path info starts with "/", so the split yields an empty first element and the node
        // reference sits at index 1; for example "/123/x" gives "123".
        String[] path = req.getPathInfo().split("/");
        String id = path[1];
        // A leading digit selects lookup by numeric id, so the whole segment must then parse as a
        // long ("12ab" throws NumberFormatException); any other segment is looked up as an
        // identifier.
        final inform.agent.mtd.nodes.Node nod = Character.isDigit(id.charAt(0))
                ? MtdEngine.getNode(Long.parseLong(id))
                : MtdEngine.getNodeByIdent(id);
        if (nod == null)
            throw new InformException("Узел [" + id + "] не найден");
        // nodeId comes from the node as addressed, before getRealNode, so ParametersForm gets the
        // URL node's id while the ACL and type checks use the real node.
        final double nodeId = nod.getId();
        final BasicNode node = nod.getRealNode();
        // An anonymous SOAP user matched to this path takes precedence over the session's
        // authenticated user.
        Session.User user = session.anonSoapUser(req.getPathInfo());
        if (user == null)
            user = session.user();
        Acl acl = Security.acl(node);
        // Execution requires bit 0x8000000 in the user's access mask for the real node's ACL.
        if ((user.accessMask(acl) & 0x8000000) == 0)
            throw new AsmoServlet.WithSession.InsufficientPrivilegiesException();
        switch (node.getType()) {
            case 60:
                // Every log call on this host (write, append and line) goes to Core.logger at info
                // level.
                WebServerSideHost.WithScriptable host = new WebServerSideHost.WithScriptable(node.getId(), user, ((Request) req).getConnection()) {
                    @Override
                    public void writeLog(String msg) throws Exception {
                        Core.logger.info(msg);
                    }
                    @Override
                    public void appendToLog(String msg) throws Exception {
                        Core.logger.info(msg);
                    }
                    @Override
                    public void writeLogLine(String msg) throws Exception {
                        Core.logger.info(msg);
                    }
                };
                // The nested finally blocks close the task before the host, in reverse order of
                // creation, even when parameter processing or execution throws.
                try {
                    SOAPTask task = new SOAPTask(host, node, req, resp, user, root());
                    host.setConstants(task.getConstants());
                    try {
                        // The task runs only when processParameters returns true; otherwise the
                        // response is left to ParametersForm.
                        if (ParametersForm.processParameters(user, req, resp, task.getParameters(), node.getName(), nodeId, task.getConstants(), ParametersForm.Force.PROCESS, root()))
                            task.execute();
                    } finally {
                        task.close();
                    }
                } finally {
                    host.close();
                }
                break;
            default:
                throw new InformException("Ожидался SOAP-запрос [" + id + "] тип узла (" + node.getType() + ")");
        }
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        final Session session = (Session) (Object) request.getSession(true);
        // A null user means SOAP authentication failed, so the insufficient-privileges response is
        // sent and the node is never resolved.
        Session.User user = session.processSoapAuthentification(request, response);
        if (user == null) {
            type.sendInsufficientPrivilegies(request, response, session, root());
            return;
        }
        user.revalidateNode();
        try {
            execute(request, response, session);
        } catch (AsmoServlet.WithSession.InsufficientPrivilegiesException e) {
            Core.logger.error(null, e);
            type.sendInsufficientPrivilegies(request, response, session, root());
        }
    }
}
