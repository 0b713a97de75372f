/*
 * Serves a stored document as HTML and serves the pictures embedded in it at URLs that sit below
 * the document's own URL. The request path chooses the mode. With 2 or 4 segments after splitting,
 * the document is rendered, and each picture is put in a shared cache under a URL made from its
 * order number. With 3 or 5 segments, a picture is served from that cache. On a cache miss the
 * document is read again and all its pictures are cached. The document bytes come from the node
 * itself, or, when a field and a row id are in the path, from a table blob.
 */
package inform.agent.web;

import inform.adt.Cache;
import inform.adt.IO;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.FileSystemLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.server.Request;

public class DocumentServlet extends AsmoServlet.WithSession {

  
    /**
     * Shared by all requests and keyed by full image URL; every access locks on the cache object
     * itself.
     */
    private static final Cache<String, byte[]> globalImageCache = new Cache<String, byte[]>();
    
    private static void putImageInCache(String url, byte[] image) {
        synchronized (globalImageCache) {
            globalImageCache.put(url, image);
        }
    }

    public static byte[] getCachedImage(String url) {
        synchronized (globalImageCache) {
            return globalImageCache.get(url);
        }
    }
    
    public DocumentServlet()
    {
        super(AsmoServlet.Type.HTML);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {

        String url = req.getRequestURI();
        String[] path = req.getPathInfo().split("/");

        double nodeId = Double.parseDouble(path[1]);
        // Access is checked against the node that getRealNode returns, not the node the id names.
        BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();

        Session.User user = session.user();

        Acl acl = Security.acl(node);

        // access bit required to view documents
        if ((user.accessMask(acl) & 0x4000000) == 0) {
            throw new InsufficientPrivilegiesException();
        }

        // The raw Jetty connection is passed down so that blob reads can build a host object from
        // it.
        exec((((Request)req).getConnection()), url, path, node, resp, user, this.root());
    }
   
    static void exec(AbstractConnection connection, String url, String[] path, BasicNode node, HttpServletResponse resp, Session.User user, final String root) throws Exception {
        // these path lengths address an embedded picture rather than the document itself
        if (path.length == 5 || path.length == 3) {
            // Document and picture URLs line up because a picture URL is the document URL plus
            // "/index.ext". For example "/d/12/0.png" has 3 segments after the servlet prefix, and
            // "/d/12" has 2.
            byte[] image = getCachedImage(url);
            
            if(image == null)
            {
                // Removes the last segment, e.g. "/d/12/0.png" becomes "/d/12", which is the base
                // the pictures were named under when the document was rendered.
                String base = url.replaceAll("/[^/]+$", "");

                // On a cache miss the whole document is loaded again, and every one of its
                // pictures is cached, not only the one asked for.
                byte[] content = content(connection, node, path, user);
                if (content != null) {
                    image = getDocumentImage(base, node, new TaggedReader(content), url, root);
                }
            }

            if(image == null) {
                resp.sendError(404);
            }
            else {
                resp.getOutputStream().write(image);
            }
        }
        else {
            // A missing blob ends the request with no body and no error status.
            byte[] content = content(connection, node, path, user);
            if (content == null) return;
           
            DocumentGenerator gen = new DocumentGenerator(Long.toString((long)node.getId())) {
                
                // Counts pictures in the order the generator asks for them. This must match the
                // order fillDocumentImageCache counts picture data, or a later cache miss would
                // map the URL to a different image.
                int currPictIndex = 0;
                
                @Override
                protected String generateImageFromBytes(byte[] content) {
                    final String result = DocumentServlet.getImageUrl(url, currPictIndex, content);
                    DocumentServlet.putImageInCache(result, content);
                    currPictIndex++;
                    return result;
                }

                @Override
                protected String generateImageFromNode(double nodeId) {
                    // "%.0f" prints the double id with no fraction, e.g. 42.0 becomes root +
                    // "/node/42".
                    return String.format("%s/node/%.0f", root, nodeId);
                }
                
            };
            
            resp.setCharacterEncoding("WINDOWS-1251");
            resp.setContentType("text/html");
            resp.setStatus(HttpServletResponse.SC_OK);
            // The writer encodes with the charset set just above and flushes automatically.
            gen.generate(new TaggedReader(content), new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true), node.getName());
        }
    }

    private static byte[] content(AbstractConnection connection, BasicNode node, String[] path, Session.User user) throws InterruptedException, SQLException, IOException {
        // Paths of length 4 or more carry a field id in path[2] and a row id in path[3], and the
        // node must be a table node. Shorter paths use the node's own content.
        byte[] content;
        if (path.length >= 4) {
            int fid = Integer.parseInt(path[2]);
            double rid = Double.parseDouble(path[3]);
            WebServerSideHost host = new WebServerSideHost(node.getId(), user, connection);
            try {
                TableDescriptor table = ((TableNode) node).getDescriptor();
                BlobDataReader reader = new BlobDataReader(-1, host, true);
                try {
                    InputStream stream = reader.readData(null, table.getDbId(), table, fid, rid);
                    // A null stream makes both callers send nothing for the document, or a 404 for
                    // a picture.
                    if (stream == null) return null;
                    try {
                        // The buffer size comes from the reader's blob size, cast to int, so the
                        // whole blob is read into memory at once.
                        content = new byte[(int) reader.getBlobSize()];
                        return IO.readFully(stream, content, 0, content.length);
                    } finally {
                        stream.close();
                    }
                } finally {
                    reader.close();
                }
            } finally {
                host.close();
            }
        } else {
            return node.getContent();
        }
    }

    /**
     * For example docBase "/d/12", index 2 and content detected as "png" give "/d/12/2.png"; the
     * extension is whatever getFileType reports for the bytes.
     */
    private static String getImageUrl(String docBase, int pictIndex, byte[] imageContent) {
        return String.format("%s/%s.%s", docBase, pictIndex, FileSystemLibrary.getFileType(imageContent));
    }
    
    /**
     * Only the first TAG_DOC_DATA block is scanned, and null is returned when there is none.
     */
    public static byte[] getDocumentImage(final String docBase, BasicNode node, TaggedReader reader, String imageUrl, final String root) throws Exception {
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case DocumentGeneratorConsts.TAG_DOC_DATA: {
                    return fillDocumentImageCache(docBase, reader.getSubStreamReader(), imageUrl);
                }
                default:
                    break;
            }
        }
        
        return null;
    }  
 
    
    /**
     * The index goes up once per TAG_DOC_PICTURE_DATA field, in stream order, so it reproduces the
     * indexes given while rendering. It returns the image whose URL equals imageUrl, or null when
     * no picture matches.
     */
    private static byte[] fillDocumentImageCache(final String docBase, TaggedReader reader, String imageUrl) throws IOException {
        int pictIdx = 0;
        byte[] resultImage = null;
        
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case DocumentGeneratorConsts.TAG_DOC_PICTURE_ITEM: {
                    TaggedReader subReader = reader.getSubStreamReader();
                    while (subReader.next()) {
                        switch (subReader.getCurrentTag()) {
                            case DocumentGeneratorConsts.TAG_DOC_PICTURE_DATA: {
                                final byte[] curImageContent = subReader.getRaw();
                                final int curPictIdx = pictIdx++;
                                
                                final String curImageUrl = getImageUrl(docBase, curPictIdx, curImageContent);
                                
                                // Only the first match is kept, but scanning goes on so that every
                                // picture ends up in the cache.
                                if(resultImage == null && imageUrl.equals(curImageUrl))
                                    resultImage = curImageContent;
                                
                                putImageInCache(curImageUrl, curImageContent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        
        return resultImage;
    }
}
