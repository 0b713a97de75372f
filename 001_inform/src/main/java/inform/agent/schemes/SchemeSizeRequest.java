/*
 * Answers a query for a scheme's size and date. If the request header names a node, the size is
 * read from that node's content and the date stays 0. Otherwise the request body carries a blob
 * location and optional keep settings, and SchemesManager looks up the size and date over a
 * connection that lasts only for that call. The reply is a tagged stream holding the size under
 * tag 15 and the date under tag 17.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Request to calculate a scheme's size, either of a node or of a blob's scheme. 
 */
public class SchemeSizeRequest extends Request {
   public SchemeSizeRequest(RequestHeader rq) {
      super(rq, RequestDuration.NORMAL);
   }

   public void execute() throws Throwable {
      TaggedReader reqReader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
      byte[] content = getSchemeSize(reqReader);
      if (content != null)
         sendResult(content);
      else
         sendResult();
   }

   private byte[] getSchemeSize(TaggedReader reqReader) throws InformException, IOException, TaggedReaderException, Exception {
      byte[] content = null;
      long schemeSize = 0;
      double schemeDate = 0;
      
      // A positive node id takes priority and the request body is not read at all.
      if (getNodeID() > 0) {
         schemeSize = MtdEngine.getValidNode(getNodeID()).getRealNode().getContentSize();
      } else {
         // Tag 1 holds 20 bytes: the table id as a little-endian double at offset 0, the record id
         // as a double at offset 8, and the field id as a 4-byte int at offset 16.
         byte[] locationData = new byte[20];
         reqReader.get(1, locationData, locationData.length);
         double tableID = LittleEndian.getDouble(locationData, 0);
         double recordID = LittleEndian.getDouble(locationData, 8);
         int fieldID = LittleEndian.getInt(locationData, 16);
         int dateFieldID = 0;
         // Moving past tag 1 exposes the next tag; only tag 49 is read as keep settings, and
         // without it dateFieldID stays 0.
         reqReader.next();
         // optional keep settings sub-stream
         if (reqReader.getCurrentTag() == 49) {
            SchemeKeepSettings keepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
            if (keepSettings != null)
               dateFieldID = keepSettings.getSchemeDate();
         }
         // The finally block releases the connection even when the lookup throws.
         ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeSizeRequest");
         try {
            SchemesManager.SchemeSizeDate sizeDate = SchemesManager.getBlobSchemeSize(null, dbMgr, tableID, recordID, fieldID, dateFieldID);
            schemeSize = sizeDate.schemeSize;
            schemeDate = sizeDate.schemeDate;
         } finally {
            dbMgr.release();
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(out);
      // The long size is cast to int, so only its low 32 bits reach the client.
      writer.putInt32(15, (int)schemeSize);
      writer.putDouble(17, schemeDate);
      writer.flush();
      
      content = out.toByteArray();
      return content;
   }
}
