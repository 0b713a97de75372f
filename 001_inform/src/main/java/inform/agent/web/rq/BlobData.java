/*
 * Serves and receives binary data over HTTP for a logged-in session. POST stores the request body,
 * or the first multipart part, in a new temp file under an upload directory and answers with a
 * JSON array holding that file's path. A GET whose path carries that JSON back streams the file,
 * but only if it is a .blob file inside the same directory. Other GETs name table, field and row
 * ids, read the stored value through a BlobDataReader, and either send it unchanged or, when it is
 * in the tagged container format, send the container's executable entry. Either kind of content
 * can be replaced by a rendered preview.
 */
package inform.agent.web.rq;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.agent.DataFormat;
import inform.agent.Ini;
import inform.agent.db.BlobDataReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.db.types.DataType;
import inform.agent.scripts.libs.ExtFilesLibrary;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;

public class BlobData extends AsmoServlet.WithSession {
    public BlobData() {
        super(AsmoServlet.Type.RAW);
    }

    /**
     * Looks up the MIME type from the file name's extension through the servlet context and falls
     * back to application/octet-stream when it is unknown; the attachment disposition makes the
     * browser download the body.
     */
    private void setFileHeaders(HttpServletRequest req, HttpServletResponse resp, String fname) {
        String mime = req.getServletContext().getMimeType(fname);
        resp.setHeader("Content-Type", mime != null ? mime : "application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment");
    }

    /**
     * Only GET and POST are served, and any other method gets 405; the session is used only by
     * GET, where its user opens the database host.
     */
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session pass2) throws Throwable {
        String method = req.getMethod();

        if ("GET".equals(method)) {
            doGet(req, resp, pass2);
        }
        else if ("POST".equals(method)) {
            doPost(req, resp);
        }
        else
            resp.sendError(405);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Session pass2) throws ServletException, IOException {
        InputStream bin;
        String preview = req.getParameter("preview");

        resp.setHeader("Cache-Control", "no-cache");

        // Path info starts with a slash, so element 0 is empty: "/12/3/45" splits into ["", "12",
        // "3", "45"] (length 4), while a temp-file request "/[...]" gives length 2.
        String[] path = req.getPathInfo().split("/");

        if (path.length < 3) {
            // Element 1 is parsed as a JSON array whose first item is the file path that doPost
            // returned.
            String fname = (String)((Object[])JSON.parse(path[1]))[0];

            // Canonicalizing resolves ".." and links before the checks, so both the requested name
            // and the resolved file must end in .blob, and the resolved file must lie under
            // BFS_ROOT.
            File blobFile = new File(fname).getCanonicalFile();

            if (fname.endsWith(".blob") && blobFile.getName().endsWith(".blob") && isInsideBfsRoot(blobFile)) {
                bin = new FileInputStream(blobFile);
                try {
                    // A preview needs the whole content in memory, so the file is copied into a
                    // buffer first.
                    if (preview != null) {
                        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        IO.transfer(bin, tmp);
                        preview(tmp.internalBuffer(), tmp.size(), resp, preview);
                    }
                    else {
                        if (path.length > 2)
                            setFileHeaders(req, resp, path[2]);
                        IO.transfer(bin, resp.getOutputStream());
                    }
                }
                finally {
                    bin.close();
                }

                return;
            }
            else
                throw new InformException("Bad temp-id: " + fname);
        }
        
        String requestTable = path[1];
        String requestField = path[2];
        String requestRecord = path[3];

        // An optional fifth segment is a download file name, used only to set the headers.
        if (path.length > 4) setFileHeaders(req, resp, path[4]);

        // Ids arrive as decimal text: table and row become doubles and field an int, so "12", "3",
        // "45" give 12.0, 3 and 45.0; the node id passed to the host is 0.
        double nodeId = 0;
        double tableId = Double.parseDouble(requestTable);
        int fieldId = Integer.parseInt(requestField);
        double rowId = Double.parseDouble(requestRecord);
        BlobValueId blobId = new BlobValueId(tableId, fieldId, rowId);

        Session.User user = pass2.user();
        WebServerSideHost host = new WebServerSideHost(nodeId, user, ((Request)req).getConnection());
        BlobDataReader blobData;
        // Holds an SQL failure from the read so the finally block can attach a release failure to
        // it before rethrowing; it stays null on success.
        RuntimeException exception;
        try {
            blobData = new BlobDataReader(-1, host);
            exception = null;
        } catch (InterruptedException e) {
            throw InformException.wrap(e);
        }
        try {
            OutputStream os = resp.getOutputStream();

            TableDescriptor tdescr = TableDescriptor.get(tableId);
            bin = blobData.readData(null, tdescr.getDbId(), blobId);

            // A null stream means there is no data for this value, and the response body is left
            // empty.
            if (bin == null) return;

            done: {
                try {
                    byte[] buf = new byte[1024];
                    // Up to 1024 bytes are read to detect the format; len is smaller only when the
                    // stream ends first.
                    int len = readFullyIfPossible(bin, buf, buf.length);

                    FieldDescriptor fld = tdescr.getExistingFieldDescriptor(blobId.getFieldId());

                    // Values of FILE fields are always sent as stored; other fields are unpacked
                    // when the first bytes contain tag 2 or 3.
                    if (fld.getType() != DataType.FILE
                                    && (TaggedReader.containsTag(2, buf) || TaggedReader.containsTag(3, buf))) {
                        // Если задействован наш бинарный формат
                        // Создаём копию потока, по которой можно ещё раз прочитать
                        // даже если поток не поддерживает mark/reset
                        bin = new SequenceInputStream(new ByteArrayInputStream(buf, 0, len), bin);

                        TaggedReader reader = new TaggedReader(bin);
                        ExtFilesLibrary.Container c = null;

                        // Tag 2 holds a nested tagged stream, and tag 3 holds a raw deflate stream
                        // (Inflater with nowrap, so no zlib header) around a tagged stream; tag
                        // 150 is read from the current reader itself, and any other tag leaves c
                        // null so nothing is written.
                        if (reader.next()) {
                            switch (reader.getCurrentTag()) {
                            case 2:
                                c = new ExtFilesLibrary.Container(reader.getStreamReader());
                                break;
                            case 3:
                                c = new ExtFilesLibrary.Container(new TaggedReader(
                                        new InflaterInputStream(reader.getStream(), new Inflater(true))));
                                break;
                            case 150:
                                c = new ExtFilesLibrary.Container(reader);
                                break;
                            }
                        }

                        if (c != null) {
                            ExtFilesLibrary.Entry e = c.getExecutable();

                            // Only the container's executable entry is sent; if the entry or its
                            // content is missing, the response body stays empty.
                            if (e != null) {
                                byte[] content = e.internalGetContent();
                                
                                if (content != null) {
                                    if (preview != null) {
                                        preview(content, content.length, resp, preview);
                                    }
                                    else {
                                        os.write(content);
                                    }
                                }
                            }
                        }
                        // Leaves the labeled block so the plain copy below is skipped; the finally
                        // still closes the stream.
                        break done;
                    }

                    // For plain content the bytes already read are written first, then the rest of
                    // the stream, so nothing consumed during detection is lost.
                    if (preview != null) {
                        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        tmp.write(buf, 0, len);
                        IO.transfer(bin, tmp);
                        preview(tmp.internalBuffer(), tmp.size(), resp, preview);
                    }
                    else {
                        os.write(buf, 0, len);
                        IO.transfer(bin, os);
                    }
                } finally {
                    bin.close();
                }
            }
        } catch (SQLException e) {
            exception = InformException.wrap(e);
        } finally {
            // Release runs on every path. A release failure is added as detail to a pending SQL
            // failure; when there is no pending failure it is not reported.
            try {
                blobData.release();
            } catch (SQLException e) {
                if (exception != null)
                    InformException.detail(exception, e.toString());
            }
            if (exception != null) throw exception;
        }
    }

    /**
     * The response is a JSON array with one element, the stored file path, such as
     * [".../blob123.blob"]. Only the first multipart part is stored, and a multipart request with
     * no parts yields [].
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PrintWriter writer = resp.getWriter();
        writer.append('[');
        String contentType = req.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Iterator<Part> it = req.getParts().iterator();
            if (it.hasNext()) {
                Part p = it.next();
                writer.append(JSON.toString(post(p.getInputStream())));
            }
        }
        else
            writer.append(JSON.toString(post(req.getInputStream())));
        writer.append(']');
    }

    /**
     * Upload directory shared by post and the temp-file GET, placed under the JVM temp directory
     * and made specific to the blob storage id from Ini.
     */
    private static final File BFS_ROOT = new File(System.getProperty("java.io.tmpdir") + "/ASMO_UPLOAD/" + Ini.blobfsId());

    /**
     * The argument must already be canonical, as doGet ensures. Adding the trailing separator
     * stops a sibling such as ".../ASMO_UPLOAD/7x/a.blob" from matching the root
     * ".../ASMO_UPLOAD/7".
     */
    private static boolean isInsideBfsRoot(File canonicalFile) throws IOException {
        String root = BFS_ROOT.getCanonicalPath();
        if (!root.endsWith(File.separator))
            root += File.separator;
        return canonicalFile.getPath().startsWith(root);
    }

    /**
     * Creates the directory if needed, then a unique blob*.blob file in it, copies the stream in 1
     * MiB chunks until read returns -1, and returns the absolute path; on any failure the partial
     * file is deleted and the error is wrapped.
     */
    private String post(InputStream in) throws IOException {
        BFS_ROOT.mkdirs();

        File filePath = File.createTempFile("blob", ".blob", BFS_ROOT);

        try {
            RandomAccessFile file;

            file = new RandomAccessFile(filePath, "rw");
            try {
                byte[] chunk = new byte[1024 * 1024];
                int count;

                do {
                    count = in.read(chunk);
                    if (count > 0) file.write(chunk, 0, count);
                } while (count > -1);
            } finally {
                file.close();
            }

            return filePath.getAbsolutePath();
        } catch (Throwable e) {
            filePath.delete();
            throw InformException.wrap(e);
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until length bytes are in the
     * buffer or the stream ends; the count returned is below length only at end of stream.
     */
    private int readFullyIfPossible(InputStream in, byte[] buffer, int length) throws IOException {
        int off = 0;
        int l;

        while (off < length && (l = in.read(buffer, off, length - off)) >= 0)
            off += l;

        return off;
    }

    private void preview(byte[] buf, int len, HttpServletResponse resp, String arg) throws IOException {
        // The format is detected from the content bytes. Only formats that can render a web
        // preview are used; others get a redirect to a fixed icon image instead.
        DataFormat fmt = DataFormat.determine(buf, 0, len);

        if (fmt instanceof DataFormat.WebPreview) {
            // arg holds two integers separated by a colon, for example "120:80", which passes 120
            // and 80 to the preview.
            String[] sp = arg.split(":");

            ((DataFormat.WebPreview)fmt).preview(buf, 0, len, resp.getOutputStream(), Integer.parseInt(sp[0]), Integer.parseInt(sp[1]));
        }
        else
            resp.sendRedirect(root() + "/images/icons/24/1075");
    }
}
