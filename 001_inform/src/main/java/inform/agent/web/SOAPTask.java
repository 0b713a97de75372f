/*
 * Handles one SOAP endpoint request for a configured node. The constructor reads the node's tagged
 * content (script text, handler name, SOAP protocol, WSDL node id, components, input parameters).
 * It then either writes the WSDL document straight to the HTTP response, or parses the request
 * body into requestMessage and creates an empty responseMessage, exposing both to scripts as
 * constant properties. execute() runs the script and the optional handler, sets the status from
 * whether the response body holds a fault, and writes the response. Scripts may call
 * sendResponse() earlier; on Jetty this completes the exchange and clears needResponse, so later
 * fault and write steps do nothing.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.soap.SoapMessage;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SOAPTask extends AbstractScriptableTask {

    private static final int TAG_SCRIPT = 1;
    private static final int TAG_ON_EXECUTE = 3;
    private static final int TAG_VERSION = 11;
    private static final int TAG_WSDL = 12;
    private static final int TAG_COMPONENT_NAME = 20;
    // input parameters sub-stream
    private static final int TAG_IN_PARAMS = 152;

    private final String script;
    private final String onExecute;
    private final HttpServletResponse resp;
    private SOAPMessage requestMessage = null;
    private SOAPMessage responseMessage = null;
    /**
     * Defaults to SOAP 1.1 and is replaced only by a version tag with non-empty content.
     */
    private String soapProtocol = SOAPConstants.SOAP_1_1_PROTOCOL;
    /**
     * Zero means no WSDL node is configured, which turns off the ?wsdl branch in initWsdlResponse.
     */
    private double wsdlNodeId = 0;
    private final String pathInfo;
    /**
     * Cleared only after a Jetty response has been completed; from then on initResponse and
     * initFault return at once.
     */
    private boolean needResponse = true;

    public SOAPTask(ServerSideHost ssHost, BasicNode node, HttpServletRequest req, HttpServletResponse resp, Session.User user, String ansiServletPath) throws InformException, IOException, TaggedReaderException, ServletException, IllegalAccessException, InstantiationException, InvocationTargetException, SOAPException {
        // Parameters start empty and are filled from the input-parameters sub-stream while the
        // tags are read.
        super(node, null, ssHost, new ParametersList(), null, null);
        this.resp = resp;
        pathInfo = req.getRequestURL().toString();

        TaggedReader in = new TaggedReader(node.getContent());

        String _script = "";
        String _onExecute = null;
        // Tags are read in stored order; unknown tags are skipped, and a repeated tag overwrites
        // the value read earlier.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_SCRIPT:
                    _script = in.getAnsi();
                    break;
                case TAG_ON_EXECUTE:
                    _onExecute = in.getAnsi();
                    break;
                case TAG_VERSION:
                    if (in.getCurrentTagSize() > 0) {
                        soapProtocol = in.getAnsi();
                    }
                    break;
                case TAG_WSDL:
                    wsdlNodeId = in.getDouble();
                    break;
                case TAG_COMPONENT_NAME:
                    // Each component that is read is registered as a constant property under its
                    // own name, so the script can reach it directly.
                    ServerSideComponent component = ComponentsFactory.readAndCreateComponent(null, this, this, TAG_COMPONENT_NAME, in);
                    if (component != null) {
                        component.setParentScope(this);
                        components.add(component);
                        putConstProperty(this, component.getName(), component);
                    }
                    break;
                case TAG_IN_PARAMS:
                    Helpers.datamodelParameters(parameters, in.getSubStreamData(), constants);
                    break;
                default:
                    break;
            }
        }

        // Called once, after every component has been read.
        components.afterLoad();
        script = _script;
        onExecute = _onExecute;

        // When the WSDL was served, no messages are created and responseMessage stays null, which
        // makes execute() return immediately.
        if (!initWsdlResponse(req, resp)) {
            // The response is created before the request is parsed so that a parse failure can
            // still be reported as a SOAP fault inside it.
            responseMessage = createMessage(null, null);
            putConstProperty(this, "responseMessage", new SoapMessage(this, responseMessage, soapProtocol));

            // HTTP headers are copied so that the message factory sees the request's content type;
            // getHeader gives one value per name, so a repeated header keeps only that value.
            MimeHeaders headers = new MimeHeaders();
            Enumeration<String> headerNames = req.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                String value = req.getHeader(name);
                headers.setHeader(name, value);
            }
            try {
                requestMessage = createMessage(req.getInputStream(), headers);
                putConstProperty(this, "requestMessage", new SoapMessage(this, requestMessage, soapProtocol));
            } catch (Exception e) {
                Core.logger.error("Ошибка создания объекта requestMessage в узле " + pathInfo, e);
                // The fault is written out here and sets status 500, which makes execute() skip
                // the script.
                initFault(e);
                initResponse();
            }
        }
    }

    /**
     * Script-callable: sets 200 or 500 depending on whether the response body has a fault, then
     * writes and flushes the response. Only when the response is a Jetty Response is the exchange
     * completed and needResponse cleared.
     */
    @SmartScriptableObject.FunctionTag
    public void sendResponse() throws IOException, SOAPException {
        if (resp == null) return;
        resp.setStatus(responseMessage.getSOAPBody().getFault() == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        initResponse();
        resp.flushBuffer();
        if (resp instanceof org.eclipse.jetty.server.Response) {
            org.eclipse.jetty.server.Response rr = (org.eclipse.jetty.server.Response) resp;
            rr.complete();
            needResponse = false;
        }
    }

    /**
     * A null stream yields an empty message, used for the response; otherwise the body is parsed
     * together with the copied headers.
     */
    private SOAPMessage createMessage(InputStream is, MimeHeaders headers) throws SOAPException, IOException {
        MessageFactory factory = MessageFactory.newInstance(soapProtocol);
        return is == null ? factory.createMessage() : factory.createMessage(headers, is);
    }

    private void initResponse() throws IOException, SOAPException {
        if (!needResponse) return;
        // An empty body writes nothing, leaving only the status that was already set.
        if (!responseMessage.getSOAPBody().hasChildNodes()) return;
        // Saving first updates the message's MIME headers, which are then copied to the HTTP
        // response before the body, because headers cannot change once output has started.
        if (responseMessage.saveRequired()) {
            responseMessage.saveChanges();
        }
        Iterator<MimeHeader> it = responseMessage.getMimeHeaders().getAllHeaders();
        while (it.hasNext()) {
            MimeHeader header = it.next();
            resp.setHeader(header.getName(), header.getValue());
        }
        ServletOutputStream os = resp.getOutputStream();
        responseMessage.writeTo(os);
    }

    /**
     * Adds a fault to the existing response body. The fault string is the exception message, the
     * actor is the request URL when present, and the detail holds the full stack trace; the status
     * becomes 500. Requires responseMessage to exist, as it does at both callers.
     */
    private void initFault(Exception e) throws SOAPException {
        if (!needResponse) return;
        SOAPFault fault = responseMessage.getSOAPBody().addFault();
        fault.setFaultString(e.getMessage());
        if (pathInfo != null && !pathInfo.isEmpty()) {
            fault.setFaultActor(pathInfo);
        }
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace, true));
        fault.addDetail().setValue(trace.toString());
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Skips when the WSDL was served (no response message) or when the constructor already set a
     * 5xx status after failing to parse the request.
     */
    public void execute() throws SOAPException, IOException {
        if (responseMessage == null)
            return;
        if (resp.getStatus() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            return;
        }

        try {
            execute(new ExecuteAction<Void>() {
                public Void execute(Context context) {
                    // The script is evaluated with this task as its scope, so its top-level
                    // functions become properties that callMethod can then invoke by the onExecute
                    // name, with no arguments.
                    context.evaluateString(SOAPTask.this, script, node.toLogString(), 1, null);
                    if (onExecute != null) {
                        ScriptableObject.callMethod(context, SOAPTask.this, onExecute, new Object[0]);
                    }
                    return null;
                }
            });

            // A fault added by the script turns a run that finished without exceptions into status
            // 500.
            resp.setStatus(responseMessage.getSOAPBody().getFault() == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            Core.logger.error("Ошибка выполнения в узле " + pathInfo, e);
            // Any script or handler exception becomes a fault; the finally block then writes
            // whatever the response holds.
            initFault(e);
        } finally {
            initResponse();
        }

    }

    @Override
    public String getClassName() {
        return "SOAP";
    }

    /**
     * Serves the WSDL only for a request whose sole query parameter is wsdl: "?wsdl" qualifies,
     * but "?wsdl&x=1" has two keys and does not. Returns false, falling through to SOAP handling,
     * when no WSDL node is set, the node is missing or its content is empty. Returns true once it
     * has written anything, including an error, so no SOAP processing follows.
     */
    private boolean initWsdlResponse(HttpServletRequest req, HttpServletResponse response) {
        if (wsdlNodeId == 0 || req.getParameter("wsdl") == null || req.getParameterMap().keySet().size() != 1)
            return false;

        Node nodeFound = MtdEngine.getNode(wsdlNodeId);
        if (nodeFound == null)
            return false;

        BasicNode wsdlNode = nodeFound.getRealNode();

        byte[] content = wsdlNode.getContent();
        if (content == null || content.length == 0)
            return false;

        try {
            // The stored content is parsed as XML and serialized again rather than copied byte for
            // byte.
            Document doc = CryptoUtils.loadDocument(content);
            response.getOutputStream().write(CryptoUtils.documentAsBytes(doc));
            response.setContentType("text/xml;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (IOException | ParserConfigurationException | TransformerException | SAXException ex) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            Core.logger.error(String.format("Ошибка формирования WSDL из узла %.0f", wsdlNodeId), ex);
            // Failures while sending the error body are ignored, since the status has already been
            // set.
            try {
                AsmoServlet.Type.RAW.sendError(resp, ex);
            } catch (Throwable th) {
            }
        }
        return true;
    }

}
