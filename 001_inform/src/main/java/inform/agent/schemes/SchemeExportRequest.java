/*
 * Handles a request to export a scheme in a chosen format. The request content is tagged. First
 * comes either raw scheme bytes (tag 103), a table, record and field location (tag 1), or nothing,
 * in which case the request's node is used. Optional keep settings in tag 49 may follow, and a
 * format code in tag 102 must come after that. The scheme is built and serialized while a database
 * connection is held. The connection is released before the result is sent.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SchemeExportRequest extends Request {

    public SchemeExportRequest(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    public void execute() throws Throwable {
        TaggedReader reqReader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
        byte[] Content;
        ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeExportRequest");

        try {
            putRequestStateText("загрузка схемы");

            Content = exportScheme(dbMgr, reqReader);

        } finally {
            // The connection is released even when building or serializing throws.
            dbMgr.release();
        }

        putRequestStateText("отправка результата");

        // A null result from exportScheme is sent as an empty result.
        if (Content != null) {
            sendResult(Content);
        } else {
            sendResult();
        }

    }

    private byte[] exportScheme(ConnectionManager dbMgr, TaggedReader reqReader) throws InformException, IOException, TaggedReaderException, Exception {

        Scheme scheme = null;
        byte[] content = null;
        int ext;

        if (!reqReader.next()) {
            return null;
        }

        if (reqReader.getCurrentTag() == 103) {

                // A scheme built from raw bytes skips the revision and ordering check that the
                // other branches apply.
                content = reqReader.getRaw();

                if (content == null || content.length == 0) {
                    return null;
                }

                reqReader.next();

                SchemeKeepSettings keepSettings = null;
                if (reqReader.getCurrentTag() == 49) {
                    keepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
                            reqReader.next();
                }

                scheme = SchemesManager.getScheme(getNodeID(), content, dbMgr.getSSHost(), keepSettings);

        } else {

            if (reqReader.getCurrentTag() == 1) {

                byte[] locationData;
                // The 20-byte location holds the table ID as a double at offset 0, the record ID
                // as a double at offset 8 and the field ID as an int at offset 16.
                locationData = new byte[20];

                reqReader.get(1, locationData, locationData.length);

                double tableID = LittleEndian.getDouble(locationData, 0),
                        recordID = LittleEndian.getDouble(locationData, 8);
                int fieldID = LittleEndian.getInt(locationData, 16);

                reqReader.next();
                SchemeKeepSettings keepSettings = null;
                int dateFieldID = 0;
                if (reqReader.getCurrentTag() == 49) {
                    keepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
                    // The date field ID comes from the keep settings and stays 0 when they are
                    // absent.
                    dateFieldID = keepSettings.getSchemeDate();
                    reqReader.next();
                }

                scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, false, true, keepSettings);

            } else if (getNodeID() > 0) {

                scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), false, dbMgr.getSSHost(), null);

            }

            // A scheme is accepted only with a positive revision and SchemeOrdered true.
            if (scheme == null || scheme.getRevision().get() <= 0 || !scheme.SchemeOrdered()) {
                return null;
            }

        }

        // Each branch leaves the reader on the tag after the optional settings, and that tag must
        // be the format code.
        if (reqReader.getCurrentTag() != 102) {
            return null;
        }

        ext = reqReader.getInt();

        putRequestStateText("формирование результата");

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // A format code outside 0 to 5 writes nothing, so the method returns an empty array rather
        // than null.
        switch (ext) {
            case 0: scheme.saveAll(out, null, true, false); break; // native
            case 1: DxfWriter dxfWriter = new DxfWriter(scheme); dxfWriter.saveToStream( dbMgr, out ); break; // DXF
            case 2:  SvgWriter svgWriter = new SvgWriter(scheme); svgWriter.saveToStream( dbMgr, out ); break; // SVG
            case 3:  PdfWriter pdfWriter = new PdfWriter(scheme); pdfWriter.saveToStream( dbMgr, out ); break; // PDF
            case 4:  MifWriter mifWriter = new MifWriter(scheme); mifWriter.saveToStream( dbMgr, out ); break; // MIF
            case 5:  VsdxWriter vsdxWriter = new VsdxWriter(scheme); vsdxWriter.saveToStream( dbMgr, out ); break; // VSDX
        }

        return out.toByteArray();

    }

}
