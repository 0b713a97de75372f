/*
 * Streams the stored bytes of one BLOB field value to a web client that has a session. The path
 * gives the table, field and record, and the user must hold the read-data right on the table's
 * node. A BlobDataReader then opens the value, and its bytes are copied to the response with the
 * type, file name and length headers that are known.
 */
package inform.agent.web;

import inform.adt.IO;
import inform.adt.InformException;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Security;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * /files/{table}/{field}/{record}[/{file name}]: the value of a BLOB field of a record as it is
 * stored (in the table or in the blob file storage), for download. With a file name the type is
 * taken from it and the browser saves the file under that name.
 */
public class BlobBinaryServlet extends AsmoServlet.WithSession {

	public BlobBinaryServlet() {
		super(AsmoServlet.Type.RAW);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		// A path such as "/12/3/45/a.pdf" splits into "", "12", "3", "45", "a.pdf". The leading
		// slash yields an empty first part, so the ids start at index 1 and at least four parts
		// are needed.
		String[] path=req.getPathInfo()==null?new String[0]:req.getPathInfo().split("/");
		if (path.length<4) throw new InformException("Неправильный путь к файлу: "+req.getPathInfo());
		double tableId=Double.parseDouble(path[1]);
		int fieldId=Integer.parseInt(path[2]);
		double recordId=Double.parseDouble(path[3]);
		String fileName=path.length>4?path[4]:null;

		Session.User user=session.user();
		BasicNode tableNode=MtdEngine.getValidNode(tableId).getRealNode();
		// Uses the ACL of the real node behind the table id; without the READ_DATA bit the request
		// fails before any data is read.
		if ((user.accessMask(Security.acl(tableNode))&AccessMask.READ_DATA)==0) throw new InsufficientPrivilegiesException();
		TableDescriptor table=TableDescriptor.get(tableId);

		resp.setHeader("Cache-Control","no-cache");
		WebServerSideHost host=new WebServerSideHost(tableId,user,((Request)req).getConnection());
		// The nested finally blocks close the stream, release the reader and close the host, in
		// that order, even when a later step fails.
		try {
			BlobDataReader reader=new BlobDataReader(-1,host,true);
			try {
				InputStream in=reader.readData(null,table.getDbId(),table,fieldId,recordId);
				if (in==null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				try {
					String mime=fileName==null?null:req.getServletContext().getMimeType(fileName);
					resp.setHeader("Content-Type",mime!=null?mime:"application/octet-stream");
					if (fileName!=null)
						resp.setHeader("Content-Disposition","attachment; filename*=UTF-8''"+URLEncoder.encode(fileName,"UTF-8").replace("+","%20"));
					long size=reader.getBlobSize();
					// The length is set only when it is positive and fits an int; otherwise the
					// body is sent without a Content-Length.
					if (size>0&&size<Integer.MAX_VALUE) resp.setContentLength((int) size);
					IO.transfer(in,resp.getOutputStream());
				} finally {
					in.close();
				}
			} finally {
				reader.release();
			}
		} finally {
			host.close();
		}
	}
}
