/*
 * Sends a client the scheme objects it does not yet hold. The scheme is opened either from the
 * node named in the header or from a 20-byte blob location with optional keep settings, over a
 * connection released as soon as the scheme is open. Later tags in the request give the client's
 * revision (11), revisions to skip (12, which may repeat) and a start time (14) to compare with
 * the scheme's own. The scheme is held for saving while saveAll writes only the objects that pass
 * RevisionObjectsFilter, and the written bytes become the result.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;

/** Request new entries of a scheme 
 */
public class SchemeUpdatesRequest extends Request {
   /**
    * An object passes when its revision is above the client's and not in the ignore set; with
    * client revision 5 and ignored {7}, revisions 6 and 8 pass, while 5 and 7 do not.
    */
   private static class RevisionObjectsFilter implements SchemeObjectFilter {
      private int clientRevision;
      private HashSet<Integer> ignoredRevisions;
      public RevisionObjectsFilter(int clientRevision, HashSet<Integer> ignoredRevisions) {
         this.clientRevision = clientRevision;
         this.ignoredRevisions = ignoredRevisions;
      }
      public boolean fits(SchemeObject object) {
         int objectRevision = object.getRevision();
         return objectRevision > this.clientRevision && !ignoredRevisions.contains(objectRevision);
      }
   }
   
   public SchemeUpdatesRequest(RequestHeader rq) {
      super(rq, RequestDuration.COMPLEX);
   }

   public void execute() throws Throwable {
      TaggedReader reqReader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
      ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
      Scheme scheme;
      // The connection is needed only to open the scheme, so it is released before the tags are
      // parsed and the save runs.
      ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeUpdatesRequest");
      try {
         scheme = openScheme(dbMgr, reqReader);
      } finally {
         dbMgr.release();
      }
      
      int clientRevision = 0;
      boolean sameStartTime = false;
      HashSet<Integer> ignoredRevisions = new HashSet<Integer>();
      // Parsing resumes where openScheme stopped and ends when getNextTag returns 0. The switch
      // acts on no other tags, and a repeated tag 11 keeps its last value.
      int tag = reqReader.getNextTag();
      while(tag != 0) {
         switch(tag) {
            case 11: clientRevision = reqReader.getInt(); break;
            case 12: ignoredRevisions.add(reqReader.getInt()); break;
            case 14: 
              // This needs exact double equality, and it stays false when tag 14 is absent.
              sameStartTime = reqReader.getDouble() == scheme.GetStartTime();
              break;
         }
         tag = reqReader.getNextTag();
      }
      
      StringBuilder bldr = new StringBuilder();
      bldr.append("Update requested, client has revision ");
      bldr.append(clientRevision);
      bldr.append(", and wants to ignore revisions ");
      for (Integer ir : ignoredRevisions) {
         bldr.append(ir);
         bldr.append(' ');
      }
      Core.logger.debug(bldr.toString());      
      
      // The scheme is acquired before saveAll and released in finally. A failed release is only
      // logged, so it cannot hide an exception from the save, and the result is still sent when
      // only the release failed.
      scheme.acquireForSaving();
      try {
         scheme.saveAll(resultStream, new RevisionObjectsFilter(clientRevision, ignoredRevisions), sameStartTime);
      } finally {
         try {
            scheme.releaseFromSaving();
         } catch (Throwable ex) {
            Core.logger.error(null, ex);
         }
      }
      // The stream's buffer is passed together with its size, so only the bytes actually written
      // count.
      sendResult(resultStream.internalBuffer(), resultStream.size());
   }

   private Scheme openScheme(ConnectionManager dbMgr, TaggedReader reqReader) throws Exception, InformException, IOException, TaggedReaderException {
      Scheme scheme = null;
      if (getNodeID() > 0) {
         // On the node path the scheme is opened with the connection's SS host rather than with a
         // location.
         scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), dbMgr.getSSHost(), null);
      } else {
         byte[] locationData = new byte[20];
         reqReader.get(1, locationData, locationData.length);
         double tableID = LittleEndian.getDouble(locationData, 0);
         double recordID = LittleEndian.getDouble(locationData, 8);
         int fieldID = LittleEndian.getInt(locationData, 16);
         int dateFieldID = 0;
         SchemeKeepSettings keepSettings = null;
         // This works as in the size request: the location sits under tag 1, and tag 49 may follow
         // with keep settings.
         reqReader.next();
         // optional keep settings sub-stream
         if (reqReader.getCurrentTag() == 49) {
            keepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
            if (keepSettings != null)
               dateFieldID = keepSettings.getSchemeDate();
         }
         // keepSettings is passed on as well and is null when tag 49 is absent.
         scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, keepSettings);
      }
      return scheme;
   }

}
