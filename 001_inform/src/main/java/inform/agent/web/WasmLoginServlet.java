/*
 * Answers a login request with plain text "#" followed by a session id. NTLM/Active Directory
 * authentication runs only when Ini.WasmNoAD is false, no "no_ad" parameter is present and the
 * server descriptor has ntlm set. Otherwise the id stays empty and the body is just "#". During
 * authentication, a null user triggers a challenge. An ActiveDirectory.Error produces a 500 text
 * response, and any other throwable goes to type.sendError; each of these returns without writing
 * the "#" line.
 */
package inform.agent.web;

import inform.agent.ActiveDirectory;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WasmLoginServlet extends AsmoServlet {
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // Starts empty so that every path that skips authentication still ends with the body "#".
        String sessionId = "";
        String sessionUserName = null;
        if (!Ini.WasmNoAD) {
            final Map parameters = request.getParameterMap();
            if (!parameters.containsKey("no_ad")) {
                ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
                if (sd.ntlm) {
                    final Session session = (Session) (Object) request.getSession(true);
                    String authHeader = request.getHeader("Authorization");
                    // Without an Authorization header starting with "NTLM", the
                    // "__asmo_active_directory" session attribute is removed before authentication
                    // runs.
                    if (authHeader == null || !authHeader.startsWith("NTLM"))
                        session.removeAttribute("__asmo_active_directory");
                    try {
                        Session.User user = session.processAuthentification(request, response);
                        if (user == null) {
                            // No user yet: an authentication challenge is sent (with false as its
                            // flag) and this request ends without a body from this servlet.
                            session.requestAuthentification(request, response, false, root());
                            return;
                        } else {
                            user.revalidateNode();
                            sessionUserName = user.name();
                            sessionId = session.getId();
                            // The authenticated session's id is stored under "__asmo_wasm" and
                            // becomes the response value, for example "#ABC123".
                            session.setAttribute("__asmo_wasm", sessionId);
                        }
                    } catch (ActiveDirectory.Error e) {
                        Core.logger.error(null, e);
                        // A bad login gets status 500, a cleared Content-disposition and a UTF-8
                        // message ("Invalid user name or incorrect password"). The AD attribute is
                        // removed again.
                        response.setStatus(500);
                        response.setHeader("Content-disposition", "");
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter w = response.getWriter();
                        w.append("Неверное имя пользователя или неправильный пароль");
                        session.removeAttribute("__asmo_active_directory");
                        return;
                    } catch (Throwable e) {
                        Core.logger.error(null, e);
                        type.sendError(response, e);
                        return;
                    }
                }
            }
        }
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Content-Type", "text");
        // The id is written as ISO-8859-1 text after a "#" marker.
        response.setCharacterEncoding("ISO-8859-1");
        PrintWriter w = response.getWriter();
        w.append("#"+sessionId);
    }
}
