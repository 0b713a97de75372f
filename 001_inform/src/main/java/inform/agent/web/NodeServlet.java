/*
 * Serves a metadata node addressed by numeric id or identifier in the path. It resolves the node,
 * follows a link to the real node, checks the user's access and then dispatches on the node type.
 * Web queries and web reports run under a WebServerSideHost built on this request's connection,
 * after the node's parameters pass through ParametersForm. Documents are handed to DocumentServlet
 * and pictures are streamed. Scripts and SOAP queries are redirected to their own servlets with
 * the rest of the path.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.DocxGenerator;
import inform.agent.web.reports.generators.HtmlGenerator;
import inform.agent.web.reports.generators.ODSGenerator;
import inform.agent.web.reports.generators.ODTGenerator;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.reports.generators.TxtGenerator;
import inform.agent.web.reports.generators.WebReportGenerator;
import inform.agent.web.reports.generators.XlsxGenerator;

import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * /node/{id or ident}[/...]: opens a node of the metadata tree in the browser, by its type: a
 * web query runs its script on the request, a web report is generated in its output format, a
 * document is shown as a page, a picture is sent as it is, a script goes to /module, a SOAP query
 * to /soap.
 */
public class NodeServlet extends AsmoServlet.WithSession {

	public NodeServlet() {
		super(AsmoServlet.Type.HTML);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		// The answer depends on the node and on the request parameters, so no cache may keep it.
		resp.setHeader("Cache-Control","no-cache, no-store, max-age=0");
		// Splitting "/123/x" gives ["", "123", "x"], so the node is path[1] and path[2..] is what
		// follows it.
		String[] path=req.getPathInfo()==null?new String[0]:req.getPathInfo().split("/");
		if (path.length<2||path[1].isEmpty()) throw new InformException("Не задан узел");
		String id=path[1];
		// A leading digit selects lookup by numeric id, anything else lookup by ident; an id like
		// 12ab makes Long.parseLong throw NumberFormatException.
		Node nod=Character.isDigit(id.charAt(0))?MtdEngine.getNode(Long.parseLong(id)):MtdEngine.getNodeByIdent(id);
		if (nod==null) throw new InformException("Узел ["+id+"] не найден");
		// the id as addressed, before a link is resolved (as SoapServlet gives it to the parameters)
		double nodeId=nod.getId();
		BasicNode node=nod.getRealNode();
		// When anonWebUser gives no user for this path, the check uses the session's own user.
		Session.User user=session.anonWebUser(req.getPathInfo());
		if (user==null) user=session.user();
		int type=node.getType();
		// Documents and pictures need READ_DATA, and every other type needs EXECUTE. The mask is
		// checked against the ACL of the real node, not of the link.
		int need=type==NodeType.DOCUMENT||type==NodeType.PICTURE?AccessMask.READ_DATA:AccessMask.EXECUTE;
		if ((user.accessMask(Security.acl(node))&need)==0) throw new InsufficientPrivilegiesException();

		switch (type) {
			case NodeType.WEB_QUERY:
				webQuery(req,resp,node,nodeId,user);
				break;
			case NodeType.WEB_REPORT:
				webReport(req,resp,node,nodeId,user);
				break;
			case NodeType.DOCUMENT:
				DocumentServlet.exec(((Request)req).getConnection(),req.getRequestURI(),path,node,resp,user,root());
				break;
			case NodeType.PICTURE: {
				byte[] content=node.getContent();
				// The MIME type comes from the servlet context's mapping for a dummy file name,
				// using the extension FileSystemLibrary detects from the bytes. Without a mapping,
				// the generic binary type is sent.
				String mime=req.getServletContext().getMimeType("picture."+FileSystemLibrary.getFileType(content));
				resp.setContentType(mime!=null?mime:"application/octet-stream");
				resp.setContentLength(content.length);
				resp.getOutputStream().write(content);
				break;
			}
			case NodeType.SCRIPT:
			case NodeType.SOAP_QUERY: {
				// the rest of the address as it came (still encoded)
				String rest=req.getRequestURI().substring(req.getContextPath().length()+req.getServletPath().length());
				resp.sendRedirect(root()+(type==NodeType.SCRIPT?"/module":"/soap")+rest+(req.getQueryString()==null?"":"?"+req.getQueryString()));
				break;
			}
			default:
				throw new InformException("Узел ["+id+"] типа ("+type+") не открывается через HTTP");
		}
	}

	/** Runs the script of the web query with the request and the response (RequestTask). */
	private void webQuery(HttpServletRequest req, HttpServletResponse resp, BasicNode node, double nodeId, Session.User user) throws Throwable {
		// The host's three log methods all write to the server log at info level.
		WebServerSideHost.WithScriptable host=new WebServerSideHost.WithScriptable(node.getId(),user,((Request)req).getConnection()) {
			@Override public void writeLog(String msg) throws Exception {
				Core.logger.info(msg);
			}
			@Override public void appendToLog(String msg) throws Exception {
				Core.logger.info(msg);
			}
			@Override public void writeLogLine(String msg) throws Exception {
				Core.logger.info(msg);
			}
		};
		try {
			RequestTask task=new RequestTask(host,node,req,resp,user,root());
			// The host gets the task's constants before the parameters are processed and the
			// script runs.
			host.setConstants(task.getConstants());
			try {
				// The script runs only when processParameters returns true. In every case the
				// inner finally closes the task, and then the outer one closes the host.
				if (ParametersForm.processParameters(user,req,resp,task.getParameters(),node.getName(),nodeId,task.getConstants(),ParametersForm.Force.NONE,root()))
					task.execute();
			} finally {
				task.close();
			}
		} finally {
			host.close();
		}
	}

	/** Generates the web report in the output format set in the node and sends the file. */
	private void webReport(HttpServletRequest req, HttpServletResponse resp, BasicNode node, double nodeId, Session.User user) throws Throwable {
		WebServerSideHost host=new WebServerSideHost(node.getId(),user,((Request)req).getConnection());
		try {
			ReportTask task=new ReportTask(host,node,null,null,null,false);
			try {
				// Returning here still closes the task and then the host, through the two finally
				// blocks.
				if (!ParametersForm.processParameters(user,req,resp,task.getParameters(),node.getName(),nodeId,task.getConstants(),ParametersForm.Force.NONE,root()))
					return;
				Document document=task.generate();
				String name=node.getName();
				WebReportGenerator generator;
				String mime, ext;
				// Each output format pairs a generator with its MIME type and file extension; ext
				// stays null only in the HTML case, which is not sent as an attachment.
				switch (task.reportOutput()) {
					case ReportTask.REPORT_OUTPUT_XLSX:
						generator=new XlsxGenerator(document,name);
						mime="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
						ext=".xlsx";
						break;
					case ReportTask.REPORT_OUTPUT_DOCX:
						generator=new DocxGenerator(document,name);
						mime="application/vnd.openxmlformats-officedocument.wordprocessingml.document";
						ext=".docx";
						break;
					case ReportTask.REPORT_OUTPUT_TXT:
						// Text output is encoded in cp1251, matching the windows-1251 charset in
						// its MIME type.
						generator=new TxtGenerator(document,name,"cp1251");
						mime="text/plain; charset=windows-1251";
						ext=".txt";
						break;
					case ReportTask.REPORT_OUTPUT_PDF:
						generator=new PdfGenerator(document,name);
						mime="application/pdf";
						ext=".pdf";
						break;
					case ReportTask.REPORT_OUTPUT_ODT:
						generator=new ODTGenerator(document,name);
						mime="application/vnd.oasis.opendocument.text";
						ext=".odt";
						break;
					case ReportTask.REPORT_OUTPUT_ODS:
						generator=new ODSGenerator(document,name);
						mime="application/vnd.oasis.opendocument.spreadsheet";
						ext=".ods";
						break;
					default:
						// HTML, and the asynchronous form of the client, which the browser shows as HTML
						generator=new HtmlGenerator(document);
						mime="text/html; charset=windows-1251";
						ext=null;
				}
				resp.setHeader("Content-Type",mime);
				// The file name uses the RFC 5987 filename* form. URLEncoder writes a space as
				// '+', which is turned into %20, so "Sales 2.pdf" becomes Sales%202.pdf.
				if (ext!=null)
					resp.setHeader("Content-Disposition","attachment; filename*=UTF-8''"+URLEncoder.encode(name+ext,"UTF-8").replace("+","%20"));
				OutputStream out=resp.getOutputStream();
				// generateBody gets cp1251 for every format, the charset named in the HTML and
				// text MIME types; the stream is flushed before the task and the host are closed.
				generator.generateBody(out,"cp1251");
				out.flush();
			} finally {
				task.close();
			}
		} finally {
			host.close();
		}
	}
}
