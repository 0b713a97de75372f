/*
 * Gives scripts a "Net" object for reading and downloading URLs, URL encoding and creating
 * checksums, digests and SNMP clients. FTP and HTTP proxies are kept per thread. A nested
 * Authenticator, installed JVM-wide, answers credential prompts from the user info in the proxy
 * URL or in the requested URL. Every read goes through openConnection, which clears the thread's
 * cookies and picks the proxy. applyHttpRequest then turns the request into a form POST if
 * httpParameter has collected values. Long downloads call idle so the host sees activity.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.scripts.libs.SNMP;
import inform.agent.scripts.net.ThreadLocalCookieHandler;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NetLibrary extends SmartScriptableObject {

    /**
     * Charset used both to percent-encode POST values and to turn the body into bytes.
     */
    static final String URL_ENCODING = "UTF-8";

    private final Task task;
    private final ServerSideHost host;
    /**
     * Created by the first httpParameter call; the shown code never clears it, so collected
     * parameters go with every later HTTP request made through this object.
     */
    private Map<String, Object> params;

    /**
     * Default JVM authenticator that supplies credentials from the user info of either the
     * thread's proxy URL or the requested URL.
     */
    private static class XAuthenticator extends Authenticator {

        /**
         * HTTP-type proxy that keeps the URL it was parsed from, so the user info stays available
         * for authentication.
         */
        private static class XProxy extends Proxy {

            URL url;

            public XProxy(URL url) {
                super(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort()));
                this.url = url;
            }

            /**
             * Splits the user info at colons: "user:secret" gives user and secret, and a bare
             * "user" gives an empty password. A URL without user info yields no credentials.
             */
            static PasswordAuthentication getAuthentication(URL url) {
                String auth = url.getUserInfo();
                if (auth == null) {
                    return null;
                }
                String[] tmp = auth.split(":");
                return new PasswordAuthentication(tmp[0], (tmp.length > 1 ? tmp[1] : "").toCharArray());
            }

            @Override
            public String toString() {
                // Rebuilds the setter format, e.g. "u:p@proxy:3128"; the port is left out when it
                // is not positive, since URL reports -1 when none was given.
                StringBuilder result = new StringBuilder();
                if (url.getUserInfo()!= null) result.append(url.getUserInfo()).append('@');
                result.append(url.getHost());
                if (url.getPort() > 0) result.append(':').append(url.getPort());
                return result.toString();
            }
        }

        /**
         * Per-thread settings: a proxy set on one thread is invisible to other threads, but every
         * NetLibrary object on the same thread shares it.
         */
        private static final ThreadLocal<XProxy> FTP_PROXY = new ThreadLocal<>();
        private static final ThreadLocal<XProxy> HTTP_PROXY = new ThreadLocal<>();

        static {
            // Runs once, when this class is first used, and installs cookie handling and this
            // authenticator for every URLConnection in the JVM.
            ThreadLocalCookieHandler.install();
            Authenticator.setDefault(new XAuthenticator());
        }

        /**
         * Proxy prompts use the thread's proxy for the URL's protocol, and server prompts use the
         * requested URL itself. Returning null lets the connection go ahead without credentials.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            URL url;
            switch (getRequestorType()) {
                case PROXY:

                    // запрос аутентификации на прокси
                    XProxy proxy = getProxyForUrl(getRequestingURL());
                    url = proxy == null ? null : proxy.url;
                    break;
                case SERVER:
                    // запрос аутентификации сервера
                    url = getRequestingURL();
                    break;
                default:
                    // неизвестный тип запроса 
                    url = null;
            }

            // генерация ответа
            return url == null ? null : XProxy.getAuthentication(url);
        }

        /**
         * ftp uses the FTP proxy, http and https share the HTTP proxy, and any other protocol
         * connects directly.
         */
        private static XProxy getProxyForUrl(URL url) {
            String protocol = url.getProtocol();
            if ("ftp".equals(protocol)) {
                return FTP_PROXY.get();
            } else if ("http".equals(protocol) || "https".equals(protocol)) {
                return HTTP_PROXY.get();
            } else {
                return null;
            }
        }

        /**
         * Clears this thread's cookies, so each openConnection starts without cookies from earlier
         * requests.
         */
        static void cleanup() {
            ThreadLocalCookieHandler.clearLocalCookies();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Lifecycle">
    public NetLibrary(Scriptable scope, Task task) {
        // A null task is allowed here: host stays null and idle does nothing, though createSnmp
        // still needs a task.
        setParentScope(scope);
        this.task = task;
        this.host = task == null ? null : task.getHost();
    }

    /**
     * Reports activity to the host during long transfers; does nothing when there is no host.
     */
    public void idle() {
        if (host != null) {
            host.idle();
        }
    }
    // </editor-fold>

    @Override
    public String getClassName() {
        return "Net";
    }

    // <editor-fold defaultstate="collapsed" desc="Proxy servers">
    @PropertyTag
    public String getFtpProxy() {
        XAuthenticator.XProxy proxy = XAuthenticator.FTP_PROXY.get();
        return proxy == null ? null : proxy.toString();
    }

    public void setFtpProxy(String proxy) throws MalformedURLException {
        XAuthenticator.FTP_PROXY.set(new XAuthenticator.XProxy(new URL("ftp://" + proxy)));
    }

    @PropertyTag
    public String getHttpProxy() {
        XAuthenticator.XProxy proxy = XAuthenticator.HTTP_PROXY.get();
        return proxy == null ? null : proxy.toString();
    }
    
    /**
     * Same format as setFtpProxy; this proxy also serves https requests.
     */
    public void setHttpProxy(String proxy) throws MalformedURLException {
        XAuthenticator.HTTP_PROXY.set(new XAuthenticator.XProxy(new URL("http://" + proxy)));
    }

    /**
     * Shared entry point for every reading method: clears the thread's cookies, then connects
     * through the protocol's proxy if one is set.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        XAuthenticator.cleanup();
        XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(url);
        if (proxy != null) {
            return url.openConnection(proxy);
        }
        return url.openConnection();
    }
    // </editor-fold>
    
    @FunctionTag
    public Object openTextFile(String pathname, Object cs) throws IOException {
        // The path must be a URL string; it is mapped through Core.mountfs before opening.
        URL url = Core.mountfs.resolve(new URL(pathname));

        // A string cs names the charset; anything else, including undefined, falls back to
        // FileSystemLibrary.DEFAULT_CHARSET.
        Charset charset = cs instanceof String
                ? Charset.forName(FileSystemLibrary.resolveUtf16Trable((String) cs))
                : FileSystemLibrary.DEFAULT_CHARSET;
        
        URLConnection conn = openConnection(url);
        // Must run before getInputStream, because a pending POST body has to be written before the
        // response is read.
        applyHttpRequest(conn);
        return new ScriptableTextFileReader(this, new InputStreamReader(conn.getInputStream(), charset));
    }

    @FunctionTag
    public Object openBinaryFile(String pathname) throws IOException {
        URL url = Core.mountfs.resolve(new URL(pathname));
        URLConnection conn = openConnection(url);
        applyHttpRequest(conn);
        return new ScriptableBinaryFileReader(this, conn.getInputStream());
    }

    @FunctionTag
    public void downloadTo(String fileUrl, String fileName) throws IOException {
        URL url = Core.mountfs.resolve(new URL(fileUrl));
        // The target file is opened, and so created or truncated, before connecting, so a failed
        // connection leaves it empty.
        FileOutputStream out = new FileOutputStream(Core.mountfs.resolve(new File(fileName)));
        try {
            URLConnection conn = openConnection(url);
            applyHttpRequest(conn);
            InputStream in = conn.getInputStream();
            try {
                // Called before the first read and after each chunk, so the host sees progress on
                // slow downloads.
                idle();
                byte[] buffer = new byte[65536];
                int readen;
                // read returns -1 at end of stream; zero-byte reads write nothing but still report
                // activity.
                while ((readen = in.read(buffer, 0, buffer.length)) >= 0) {
                    if (readen > 0) {
                        out.write(buffer, 0, readen);
                    }
                    idle();
                }
            } finally {
                // The nested finally blocks close the input first, and the output file even when
                // reading fails.
                in.close();
            }
        } finally {
            out.close();
        }
    }

    @FunctionTag
    public String testHttps(String url) throws IOException {
        // The resolved URL only selects the proxy; SSLTest receives the original string.
        URL u = Core.mountfs.resolve(new URL(url));
        XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(u);

        SSLTest test = new SSLTest();
        return test.doGet(url, proxy);
    }

    @FunctionTag
    public String urlEncode(String url, Object cp) throws UnsupportedEncodingException {
        String codepage = "UTF-8";
        if (cp instanceof String) {
            codepage = FileSystemLibrary.resolveUtf16Trable((String) cp);
        }
        return URLEncoder.encode(url, codepage);
    }

    /**
     * Reverses urlEncode, so "+" decodes back to a space.
     */
    @FunctionTag
    public String urlDecode(String url, Object cp) throws UnsupportedEncodingException {
        String codepage = "UTF-8";
        if (cp instanceof String) {
            codepage = FileSystemLibrary.resolveUtf16Trable((String) cp);
        }
        return URLDecoder.decode(url, codepage);
    }
    
    @FunctionTag
    public Object createCRC32(){
        return new TCRC32(getParentScope());
    }

    /**
     * The algorithm name goes to ScriptDigest; NoSuchAlgorithmException reaches the script if the
     * JVM lacks that algorithm.
     */
    @FunctionTag
    public Object createMD5() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "MD5");
    }

    @FunctionTag
    public Object createSha1() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "SHA-1");
    }

    @FunctionTag
    public Object createSha256() throws NoSuchAlgorithmException {
        return new ScriptDigest(getParentScope(), "SHA-256");
    }
    
    /**
     * Requires a non-null task, which receives the new SNMP object through registerCloseable.
     */
    @FunctionTag
    public Object createSnmp() throws IOException {
        SNMP result = new SNMP(task, getParentScope());
        task.registerCloseable(result);
        return result;
    }
    
    /**
     * Acts only on HTTP(S) connections when parameters were collected. Example: a=1 and b="x y"
     * become the body a=1&b=x+y, in HashMap iteration order, which is unspecified. Names are
     * appended without encoding.
     */
    private void applyHttpRequest(URLConnection connection) throws ProtocolException, UnsupportedEncodingException, IOException {
        if (connection instanceof HttpURLConnection && params != null) {
            HttpURLConnection conn = (HttpURLConnection) connection;

            connection.setDoOutput(true);
            StringBuilder sb = new StringBuilder();

            String dlm = "";
            for (String name : params.keySet()) {
                sb.append(dlm).append(name).append("=");
                // Non-string values passed to httpParameter are converted with JavaScript rules.
                String value = Context.toString(params.get(name));
                sb.append(URLEncoder.encode(value, URL_ENCODING));
                dlm = "&";
            }

            String content = sb.toString();

            connection.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Content-Length counts the characters of content, which equals the byte count when
            // the content is ASCII.
            conn.setRequestProperty("Content-Length", "" + content.length());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Getting the output stream connects; the body is written and closed before any
            // response is read.
            OutputStream os = conn.getOutputStream();
            os.write(content.getBytes(URL_ENCODING));
            os.close();
        }
    }

    /**
     * A repeated name overwrites the earlier value. Values are stored as given and turned into
     * strings only when a request is sent.
     */
    @FunctionTag
    public void httpParameter(String name, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }

        params.put(name, value);
    }
}
