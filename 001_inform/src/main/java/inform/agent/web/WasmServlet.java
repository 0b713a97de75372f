/*
 * Serves a WebAssembly client out of the newest usable update archive. For the root path,
 * index.html and valid run-node or external-app paths, it reads index.html from the archive, fills
 * placeholder tokens (version, script path, port, agent name, login session, user, node ids, query
 * parameters) and returns the page uncached. Every other path streams the matching js, js.map,
 * wasm or data entry from the same archive with an ETag. Before the page is built, the user may be
 * signed in through the session's anonymous wasm user, through NTLM or through a ticket key, and
 * the resulting session id and user name go into the page.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TicketEngine;
import inform.agent.mtd.nodes.ServerNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WasmServlet extends AsmoServlet {

    /**
     * Pairs the archive file chosen by ClientUpdateInfo.getMaxVersion with the version object
     * handed to that call; file stays null when no archive was found.
     */
    private static class UpdateInfo {
        public VersionInfo version;
        public File file;
    }

    /**
     * Cache lifetime in milliseconds: 20*1000 = 20 seconds.
     */
    private final static long UPDATE_CACHE_MAX_AGE = 20*1000;

    /**
     * Starting at 0 makes the cache age of the first call far larger than the limit, so the first
     * request always performs a lookup.
     */
    private long mt_cachedWasmUpdateInfoTime = 0;
    private UpdateInfo mt_cachedWasmUpdateInfo;

    /**
     * Both cache fields are read together under the servlet's monitor, but the lookup runs outside
     * it, so concurrent requests may each refresh and the last writer wins.
     */
    private UpdateInfo getUpdateInfo() throws Throwable {
        UpdateInfo result = null;
        long cacheTime;
        synchronized (this) {
            result = mt_cachedWasmUpdateInfo;
            cacheTime = mt_cachedWasmUpdateInfoTime;
        }

        final long cacheAge = System.currentTimeMillis() - cacheTime;

        // Refreshes when the entry is older than 20 seconds, absent, or found no file. A missing
        // archive is therefore looked up again on every request instead of being cached. Example:
        // cached at 1000 and asked at 22000 gives an age of 21000, which exceeds 20000 and
        // triggers a refresh.
        if (cacheAge > UPDATE_CACHE_MAX_AGE || result == null || result.file == null) {
            result = new UpdateInfo();
            result.version = new VersionInfo(0L, 0L, 0L);
            ArrayList<VersionInfo> badVersions = ClientUpdateInfo.getBadVersions(product);
            result.file = ClientUpdateInfo.getMaxVersion(null, badVersions, result.version, product);
            // The timestamp is taken after the lookup, so the age counts from when the result
            // became available.
            cacheTime = System.currentTimeMillis();
            synchronized (this) {
                mt_cachedWasmUpdateInfo = result;
                mt_cachedWasmUpdateInfoTime = cacheTime;
            }
        }

        return result;
    }

    final static private ProductInfo product = new ProductInfo("asmo-re", "web", "wasm32");

    /**
     * Matched as substrings of the lowercased User-Agent; an agent containing any of them,
     * macintosh included, is treated as mobile.
     */
    static final String[] mobileTemplates = new String[]{"mobile", "android", "webos", "iphone", "ipad", "ipod", "blackberry", "tablet", "macintosh"};
    /**
     * Returns false for a null request or an empty User-Agent header; otherwise returns true as
     * soon as one template is found.
     */
    private boolean isMobile(HttpServletRequest request) {
        if (request == null) return false;
        String userAgent = request.getHeader("User-Agent");
        if (Strings.isVoid(userAgent)) return false;
        userAgent = userAgent.toLowerCase();
        for (String s : mobileTemplates) {
            if (userAgent.contains(s)) return true;
        }
        return false;
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // Without an archive there is nothing to serve for any path, so every request gets 404.
        final UpdateInfo wasmUpdate = getUpdateInfo();
        if (wasmUpdate.file == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final String path = request.getPathInfo();
        // Because the path begins with a slash, element 0 is empty. For "/runnode/42/open" the
        // array is ["", "runnode", "42", "open"]: cmd is element 1, the node segment is element 2
        // and the length is 4.
        String[] pathInfo = path != null ? path.split("/") : new String[0];
        String cmd = (pathInfo.length > 1) ? pathInfo[1].toLowerCase() : "";

        // The page branch runs for the root path, for index.html, or when one of the path checkers
        // accepts the command and a positive node id; any other path falls to the file-serving
        // branch.
        if (path == null || path.equals("/") || path.endsWith("index.html") || checkRunNodePath(pathInfo, cmd) || checkRunExtAppPath(pathInfo, cmd)) {
            String sessionId = null;
            String sessionUserName = null;
            boolean useNtlm = false;

            // External-app mode starts with useRunNode set, so the later run-node and goto-node
            // handling is skipped for it.
            boolean useExtAppParams = pathInfo.length > 2 && cmd.equals("runextapp");
            boolean useRunNode = useExtAppParams;
            boolean useCmdRunNode = pathInfo.length > 2 && cmd.equals("runnode");
            boolean useCmdRunNewNode = pathInfo.length > 2 && cmd.equals("runnewnode");
            boolean useCmdRunClientNode = pathInfo.length > 2 && cmd.equals("runclientnode");

            boolean useAnonymousWasmLogin = false;

            // For runnode, the session may already hold an anonymous wasm user tied to the node
            // segment; if so, that login is used and NTLM is skipped.
            if (useCmdRunNode) {
                final Session session = (Session) request.getSession(true);
                Session.User user = session.anonWasmUser(pathInfo[2]);
                if (user != null) {
                    user.revalidateNode();
                    sessionUserName = user.name();
                    sessionId = session.getId();
                    // Marks the session as a wasm session by storing its own id under
                    // "__asmo_wasm"; the same id is later written into the page's -l argument.
                    session.setAttribute("__asmo_wasm", sessionId);
                    useAnonymousWasmLogin = true;
                }
            }

            // NTLM runs only when there was no anonymous login, Ini.WasmNoAD is off, the request
            // lacks a no_ad parameter and the server descriptor enables ntlm.
            if (!useAnonymousWasmLogin && !Ini.WasmNoAD) {
                Map parameters = request.getParameterMap();
                if (!parameters.containsKey("no_ad")) {
                    final ServerNode.Descriptor sd = MtdEngine.serverNode().descriptor();
                    if (sd.ntlm) {
                        useNtlm = true;
                        final Session session = (Session) request.getSession(true);
                        final String hha = request.getHeader("Authorization");
                        if (hha == null || !hha.startsWith("NTLM")) {
                            // new NTLM sequence started
                            session.removeAttribute("__asmo_active_directory");
                        }
                        try {
                            // A null user means the handshake is not finished: a challenge is sent
                            // and the request ends without a page.
                            final Session.User user = session.processAuthentification(request, response);
                            if (user == null) {
                                session.requestAuthentification(request, response, false, root());
                                return;
                            }
                            user.revalidateNode();
                            sessionUserName = user.name();
                            sessionId = session.getId();
                            session.setAttribute("__asmo_wasm", sessionId);
                        } catch (ActiveDirectory.Error e) {
                            inform.agent.Core.logger.error(null, e);
                            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            response.setHeader("Content-disposition", "");
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            PrintWriter w = response.getWriter();
                            w.append("Неверное имя пользователя или неправильный пароль");
                            session.removeAttribute("__asmo_active_directory");
                            return;
                        } catch (Throwable e) {
                            inform.agent.Core.logger.error(null, e);
                            type.sendError(response, e);
                            return;
                        }
                    }
                }
            }

            // index.html is read from the archive on every page request; only the archive lookup
            // is cached.
            StringBuilder html = getFileAsString(wasmUpdate.file, "index.html");
            if (html == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            final String wasmVer = wasmUpdate.version.toString();
            replaceText(html, "${VERSION}", wasmVer);
            // Points the first reference to the script at a versioned URL "wasm/<version>/<product
            // name>.js".
            replaceText(html, product.name() + ".js", "wasm/" +wasmVer + "/" + product.name() + ".js");

            String moreArgs = "";
            boolean isMobile = isMobile(request);
            // Builds the extra client arguments appended after the port argument. Example: a
            // mobile agent with WasmArgs "a&b" gives `, "--mobile", "a", "b"`; backslashes and
            // quotes in WasmArgs are escaped first so they stay inside the JS strings.
            if (isMobile || !Strings.isVoid(Ini.WasmArgs)) {
                StringBuilder sb = new StringBuilder();
                if (isMobile)
                    sb.append(", \"--mobile\"");
                if (!Strings.isVoid(Ini.WasmArgs)) {
                    String decodeArgs = Ini.WasmArgs.replace("\\", "\\\\");
                    decodeArgs = decodeArgs.replace("\"", "\\\"");
                    if (decodeArgs != null) {
                        String[] params = decodeArgs.split("&");
                        for (int i = 0; i < params.length; i++) {
                            sb.append(", \"").append(params[i]).append('"');
                        }
                    }
                }
                moreArgs = sb.toString();
            }
            // Without the debug setting, the debug-connections argument is removed from the page.
            if (!Ini.WasmDebug) {
                replaceText(html, ", \"--debug-connections\"", "");
            }
           // Normal pages take their settings from Ini and the session; external-app pages may
           // take the server, port, agent and user from the query.
           if (!useExtAppParams) {
                replaceText(html, "\"-p6006\"", "\"-p" + Ini.ClientConnectionPort + '"' + moreArgs);

                // change name of resoure
                if (!Strings.isVoid(Ini.AgentName)) {
                    replaceText(html, "ASMO", Ini.AgentName);
                    replaceText(html, "-nАСМО", "-n" + Ini.AgentName);
                }

                // The -l token gets the session id only when a login actually produced one.
                if ((useNtlm || useAnonymousWasmLogin) && !Strings.isVoid(sessionId)){
                    replaceText(html, "\"-l0\"", "\"-l" + sessionId + '"');
                }

                // user name substitution if nessesary
                if (!Strings.isVoid(sessionUserName)) {
                    replaceText(html, "\"-u\"", "\"-u" + sessionUserName + '"');
                } else if (!Strings.isVoid(Ini.WasmLogin)) {
                    replaceText(html, "\"-u\"", "\"-u" + Ini.WasmLogin + '"');
                }

            } else {

                // External-app query parameters: s server, p port, n agent name, u user, k ticket
                // key.
                String serverName = request.getParameter("s");
                String port = request.getParameter("p");
                String agentName = request.getParameter("n");
                String userName = request.getParameter("u");
                final String key = request.getParameter("k");
                // The node id is the text before any '&' in the segment. For "/runextapp/15&x"
                // this gives "15", which checkRunExtAppPath has already checked is positive.
                String strNodeId = pathInfo[2].split("&")[0];
                double nodeid = Double.parseDouble(strNodeId);

                // With a ticket key, the first two values found for this node form the ticket's
                // pid and user id. When none are found, the method logs and returns without
                // writing a page.
                if (!Strings.isVoid(key)) {
                    ArrayList<Double> params = TicketEngine.findTicket(nodeid, 1, key);
                    if (params.isEmpty()) {
                        inform.agent.Core.logger.info("Для выполнения задачи не найден подходящий билет.");
                        return;
                    }
                    double pid = params.get(0).doubleValue();
                    double userId = params.get(1).doubleValue();
                    TicketEngine.deleteExpireAndObsoleteTickets(pid);

                    // Sign-in uses the user id taken from the ticket rather than an NTLM
                    // handshake; a null user gets an insufficient-privileges answer.
                    final Session session = (Session) request.getSession(true);
                    try {
                        final Session.User user = session.processAuthentification(userId, request, response);
                        if (user == null) {
                            type.sendInsufficientPrivilegies(request, response, session, root());
                            return;
                        }
                        user.revalidateNode();
                        sessionUserName = user.name();
                        sessionId = session.getId();
                        session.setAttribute("__asmo_wasm", sessionId);
                        agentName = Ini.AgentName;
                        // A ticket login discards the server, user and port given in the query,
                        // takes the agent name from Ini, and sets useNtlm so the session id goes
                        // into -l.
                        serverName = null; userName = null; port = null;
                        useNtlm = true;
                    } catch (Throwable e) {
                        inform.agent.Core.logger.error(null, e);
                        type.sendError(response, e);
                        return;
                    }
                }

                // Values taken from the request pass through escapeJs because they are written
                // inside JS string literals in the page.
                if (!Strings.isVoid(serverName))
                    replaceText(html, "\"-s\" + window.location.host", "\"-s" + escapeJs(serverName) + '"');

                // The query port wins over the configured port; the extra arguments follow
                // whichever is used.
                if (!Strings.isVoid(port))
                    replaceText(html, "\"-p6006\"", "\"-p" + escapeJs(port) + '"' + moreArgs);
                else
                    replaceText(html, "\"-p6006\"", "\"-p" + Ini.ClientConnectionPort + '"' + moreArgs);

                if (!Strings.isVoid(agentName)) {
                    replaceText(html, "ASMO", escapeJs(agentName));
                    replaceText(html, "-nАСМО", "-n" + escapeJs(agentName));
                }


                // User priority here: query user, then the logged-in session user, then
                // Ini.WasmLogin.
                if (!Strings.isVoid(userName)) {
                    replaceText(html, "\"-u\"", "\"-u" + escapeJs(userName) + '"');
                } else if (!Strings.isVoid(sessionUserName)) {
                    replaceText(html, "\"-u\"", "\"-u" + sessionUserName + '"');
                } else if (!Strings.isVoid(Ini.WasmLogin)) {
                    replaceText(html, "\"-u\"", "\"-u" + Ini.WasmLogin + '"');
                }

                if (useNtlm && !Strings.isVoid(sessionId)) {
                    replaceText(html, "\"-l0\"", "\"-l" + sessionId + '"');
                }
                // Throws NumberFormatException when the id part of the segment is not a number,
                // before the id is written into the page.
                Double.valueOf(strNodeId);
                // Fills the run-node slot with the validated id and blanks the new-node slot.
                replaceText(html, "\"--runNodeId\"", "\"--runNodeId=" + strNodeId + '"');
                replaceText(html, "\"--runNewNodeId\"", "\"\"");
            }

            // Handles runnode, runnewnode and runclientnode. runnewnode fills the new-node slot
            // and blanks the run-node slot; the other two do the opposite, and a fourth path
            // segment becomes the escaped activate-function argument.
            if (!useRunNode && (useCmdRunNode || useCmdRunNewNode || useCmdRunClientNode)) {
                try {
                    // Unlike the path checker, this parses the whole segment. "42&x" passes
                    // checkRunNodePath but fails here, which leaves useRunNode false and the slots
                    // blank.
                    Double.valueOf(pathInfo[2]);

                    if (useCmdRunNewNode) {
                        replaceText(html, "\"--runNodeId\"", "\"\"");
                        replaceText(html, "\"--runNewNodeId\"", "\"--runNewNodeId=" + pathInfo[2] + '"');
                    } else {
                        replaceText(html, "\"--runNodeId\"", "\"--runNodeId=" + pathInfo[2] + '"');
                        replaceText(html, "\"--runNewNodeId\"", "\"\"");
                    }
                    if (pathInfo.length > 3)
                        replaceText(html, "\"--runActivateFunc\"", "\"--runActivateFunc=" + escapeJs(pathInfo[3]) + '"');

                    useRunNode = true;
                } catch (NumberFormatException e) {
                    inform.agent.Core.logger.error(null, e);
                    useRunNode = false;
                }
            }
            if (!useRunNode) {
                // gotonode writes a --goto-node argument into the run-node slot instead of
                // --runNodeId.
                if (pathInfo.length > 2 && cmd.equals("gotonode")) {
                    try {
                        Double.valueOf(pathInfo[2]);
                        replaceText(html, "\"--runNodeId\"", "\"--goto-node=" + pathInfo[2] + '"');
                        replaceText(html, "\"--runNewNodeId\"", "\"\"");
                        useRunNode = true;
                    } catch (NumberFormatException e) {
                        inform.agent.Core.logger.error(null, e);
                        useRunNode = false;
                    }
                }
                // When no node was requested or parsing failed, both node tokens become empty
                // strings so the page carries no node argument.
                if (!useRunNode) {
                    replaceText(html, "\"--runNodeId\"", "\"\"");
                    replaceText(html, "\"--runNewNodeId\"", "\"\"");
                }
            }

            // External-app pages skip this because their query holds s, p, n, u and k. Example:
            // "param=52&type=map" replaces the --getOwnParams token with `"param=52", "type=map"`,
            // after backslashes, quotes and angle brackets are escaped.
            if (request.getQueryString() != null && !useExtAppParams) {
                //getOwnParams param=52&type=map
                String decodeQuery = URLDecoder.decode(request.getQueryString(), "UTF-8");
                decodeQuery = decodeQuery.replace("\\", "\\\\");
                decodeQuery = decodeQuery.replace("\"", "\\\"");
                decodeQuery = decodeQuery.replace("<", "\\u003c").replace(">", "\\u003e");

                if (decodeQuery != null) {
                    String[] params = decodeQuery.split("&");
                    String outParams = "";
                    for (int i = 0; i < params.length; i++) {
                        outParams = outParams.concat("\"" + params[i] + "\"");
                        if (i < params.length-1) {
                            outParams = outParams.concat(", ");
                        }
                    }
                    if (!outParams.isEmpty())
                        replaceText(html, "\"--getOwnParams\"", outParams);
                }
            }

            // no-store keeps the page, which may carry a session id and user name, out of caches.
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Content-Type", "text/html");
            response.setCharacterEncoding("UTF-8");
            PrintWriter w = response.getWriter();
            w.append(html);
        }  else {

            // The ETag has the form version_length_lastModified of the archive, so it changes
            // whenever a different or rebuilt archive is chosen.
            final long lastModified = wasmUpdate.file.lastModified();
            final long length = wasmUpdate.file.length();
            String eTag = wasmUpdate.version + "_" + length + "_" + lastModified;

            final String ifNoneMatch = request.getHeader("If-None-Match");
            // 304 is answered only for the four cacheable file names whose tag matches exactly;
            // any other path falls through and, having no matching suffix, gets 404.
            if (ifNoneMatch != null && eTag.equals(ifNoneMatch) && isCachedPath(path)) {
                response.setHeader("ETag", eTag);
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            // The path suffix selects the archive entry and its MIME type; the js and map files
            // are sent as UTF-8 text.
            if (path.endsWith(product.name() + ".js")) {
                response.setCharacterEncoding("UTF-8");
                sendFile(wasmUpdate.file, product.name() + ".js", "text/javascript", eTag, response);
            } else if (path.endsWith(product.name() + ".js.map")) {
                response.setCharacterEncoding("UTF-8");
                sendFile(wasmUpdate.file, product.name() + ".js.map", "text/javascript", eTag, response);
            } else if (path.endsWith(product.name() + ".wasm")) {
                sendFile(wasmUpdate.file, product.name() + ".wasm", "application/wasm", eTag, response);
            } else if (path.endsWith(product.name() + ".data")) {
                sendFile(wasmUpdate.file, product.name() + ".data", "application/octet-stream", eTag, response);
            } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    // Escapes a value for use inside a double-quoted JS string embedded in HTML.
    private static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("<", "\\u003c").replace(">", "\\u003e");
    }

    /**
     * True for the same four suffixes that the file-serving branch can send.
     */
    private static boolean isCachedPath(String path) {
        return path.endsWith(product.name() + ".js") ||
                path.endsWith(product.name() + ".js.map") ||
                path.endsWith(product.name() + ".wasm") ||
                path.endsWith(product.name() + ".data");
    }

    /**
     * Replaces only the first occurrence, and does nothing when the token is absent. Example:
     * "\"-p6006\"" becomes "\"-p" plus the port, and any second copy in the page is left
     * unchanged.
     */
    private static void replaceText(StringBuilder text, String fromStr, String toStr) {
        final int index = text.indexOf(fromStr);
        if (index >= 0) {
            text.replace(index, index + fromStr.length(), toStr);
        }
    }

    /**
     * One mebibyte, used as the byte buffer in sendFile and the char buffer in getFileAsString.
     */
    private static final int BUFFER_SZ = 1024*1024;

    /**
     * Opens the archive for each request and answers 404 when the entry is missing. Otherwise it
     * sets a 72000-second max-age, the MIME type and the ETag, and the Content-Length when the
     * size fits in an int. The archive and the stream are closed in finally blocks, even when
     * writing fails.
     */
    private static void sendFile(File wasmFile, String fileName, String mime, String eTag, HttpServletResponse response) throws IOException {
        final ZipFile zip = new ZipFile(wasmFile);
        try {
            ZipEntry entry = zip.getEntry(fileName);
            if (entry == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            long entrySize = entry.getSize();
            InputStream stream = zip.getInputStream(entry);
            try {
                byte[] buffer = new byte[BUFFER_SZ];

                response.setHeader("Cache-Control", "max-age=72000");
                response.setHeader("Content-Type", mime);
                response.setHeader("ETag", eTag);

                if (entrySize < Integer.MAX_VALUE)
                    response.setContentLength((int) entrySize);

                ServletOutputStream out = response.getOutputStream();

                int l;
                // The copy stops at end of stream or once the declared entry size has been
                // written.
                while ((l = stream.read(buffer)) >= 0) {
                    out.write(buffer, 0, l);
                    entrySize -= l;
                    if (entrySize <= 0) break;
                }

                out.flush();
            } finally {
                stream.close();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Decodes the entry with the TaggedWriter.UTF8 charset into a mutable builder for in-place
     * token replacement; returns null when the archive has no such entry.
     */
    private static StringBuilder getFileAsString(File wasmFile, String fileName) throws IOException {
        final ZipFile zip = new ZipFile(wasmFile);
        try {
            ZipEntry entry = zip.getEntry(fileName);
            if (entry == null) return null;

            StringBuilder stringBuilder = new StringBuilder();

            InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), TaggedWriter.UTF8);
            try {
                char[] buffer = new char[BUFFER_SZ];

                while (true) {
                    int rsz = reader.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    stringBuilder.append(buffer, 0, rsz);
                }
            } finally {
                reader.close();
            }

            return stringBuilder;
        } finally {
            zip.close();
        }
    }

    /**
     * Accepts the four node commands with three or four path elements: the command, the node id
     * and an optional function. The id before any '&' must parse to a positive number, so
     * "/runnode/0" and "/runnode/abc" are rejected, the latter after logging.
     */
    private static boolean checkRunNodePath(String[] pathInfo, String cmd) {
        if(pathInfo.length == 3 || pathInfo.length == 4) {
            if (cmd.equals("runnode") || cmd.equals("runnewnode") || cmd.equals("gotonode") || cmd.equals("runclientnode")) {
                try {
                    String strNodeId = pathInfo[2].split("&")[0];
                    double nodeid = Double.parseDouble(strNodeId);
                    return nodeid > 0;
                } catch (NumberFormatException nfe){
                    inform.agent.Core.logger.error(null, nfe);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * runextapp allows exactly three elements, so no trailing function segment, and its id must be
     * positive, as in checkRunNodePath.
     */
    private static boolean checkRunExtAppPath(String[] pathInfo, String cmd) {
        if(pathInfo.length != 3)
            return false;
        if (cmd.equals("runextapp")) {
            try {
                String strNodeId = pathInfo[2].split("&")[0];
                double nodeid = Double.parseDouble(strNodeId);
                return nodeid > 0;
            } catch (NumberFormatException nfe){
                inform.agent.Core.logger.error(null, nfe);
                return false;
            }
        }
        return false;
    }

}
