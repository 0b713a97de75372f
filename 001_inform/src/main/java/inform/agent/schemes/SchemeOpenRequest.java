/*
 * Serves a request to open a scheme and replies with its serialized bytes. execute wraps the
 * request content in a TaggedReader, opens a ConnectionManager and passes both to openScheme, then
 * replies with the bytes or with an empty result. openScheme finds the scheme either by the
 * request's node ID or by a table/record/field location read from the request. A scheme with a
 * positive revision that reports SchemeOrdered is re-serialized through saveAll; in every other
 * case the content comes from SchemesManager.openScheme.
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

public class SchemeOpenRequest extends Request {
	
	public SchemeOpenRequest(RequestHeader rq){
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable{
		
		TaggedReader reqReader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));

    // The connection is released in the finally block, so it is freed even when openScheme throws;
    // in that case no result is sent from here.
    ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeOpenRequest");
		byte[] Content;
		try{
      this.putRequestStateText("загрузка схемы");
			Content = openScheme(dbMgr, reqReader);
		}finally{
			dbMgr.release();
		}	
		
    this.putRequestStateText("отправка результата");
    if (Content != null) sendResult(Content);
		else sendResult();
	}
	
	private byte[] openScheme(ConnectionManager dbMgr, TaggedReader reqReader)throws InformException, IOException, TaggedReaderException, Exception{
		byte[] Content = null;
    Scheme scheme = null;

    boolean NeedParse = true;

    // A positive node ID selects the node path; otherwise the scheme is located by the binary
    // address in request tag 1.
    if (getNodeID() > 0) {
        scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), false, dbMgr.getSSHost(), null);
        // NeedParse is false when the scheme is missing, has revision 0 or less, or is not
        // ordered, and then the stored content is sent as it is.
        NeedParse = (scheme != null && scheme.getRevision().get() > 0 && scheme.SchemeOrdered());
        if (!NeedParse) Content = SchemesManager.openScheme(getNodeID());
    } else {
      // 20 bytes: table ID as a little-endian double at offset 0, record ID as a double at offset
      // 8, field ID as an int at offset 16.
      byte[] locationData = new byte[8 + 8 + 4];
      reqReader.get(1, locationData, locationData.length);

			double tableID = LittleEndian.getDouble(locationData, 0);
			double recordID = LittleEndian.getDouble(locationData, 8);
			int fieldID = LittleEndian.getInt(locationData, 16);
			int dateFieldID = 0;

			SchemeKeepSettings NewKeepSettings = null;
      reqReader.next();
      // Tag 49 is optional and holds nested keep settings; their scheme date becomes dateFieldID,
      // and without the tag dateFieldID stays 0 and the settings are null.
      if (reqReader.getCurrentTag() == 49){
				NewKeepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
				if (NewKeepSettings != null) dateFieldID = NewKeepSettings.getSchemeDate();
      }

      scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, false, true, NewKeepSettings);
      NeedParse = (scheme != null && scheme.getRevision().get() > 0 && scheme.SchemeOrdered());
      if (!NeedParse) Content = SchemesManager.openScheme(null, dbMgr, tableID, recordID, fieldID);
    }
    if (NeedParse){
      this.putRequestStateText("формирование результата");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // NeedParse is true only when scheme is non-null, so saveAll never runs on a missing scheme.
      scheme.saveAll(out, null, true, false);
      Content = out.toByteArray();
    }

    return Content;
	}
}
