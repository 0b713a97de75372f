/*
 * Returns one node's content with a tagged info block, or, when the request carries
 * TAG_GNC_USER_CONF, a configuration read by the request's node id. In plain mode a history entry
 * id may select a past version of the content; in if-modified mode the client's size and Adler32
 * decide whether the content or an unchanged marker is sent. translateContent rewrites tagged
 * metadata so that ACLs become the current user's access mask, with translateAcl computing each
 * mask. The info block and the body go out together in one sendResult call.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * Запрос на получение данных вершины.
 * Если запрос метаданных то мы транслируем их разговорный вид.
 * Иначе контент не меняем
 */
public class GetNodeContent extends Request
{
   private static final int TAG_RESULT_INFO_REAL_NODE_ID = 1;
   private static final int TAG_RESULT_INFO_NODE_TYPE = 2;
   public static final int TAG_RESULT_INFO_LAST_CONTENT_STAMP = 3;

   private static final int TAG_GNC_ADLER32 = 1;
   private static final int TAG_GNC_CONTENT = 2;
   private static final int TAG_GNC_TARNSLATE = 3;
   private static final int TAG_GNC_CONTENT_SIZE = 4;
   private static final int TAG_GNC_CONTENT_UNCHANGED = 5;

   public static final int TAG_GNC_USER_CONF = 6;

   public static final int TAG_NHISTORY_ENTRY_ID = 4;

   /**
    * Set by the constructor and also turned on by a request tag in if-modified mode.
    */
   private boolean translate;
   private boolean ifModified;

   public GetNodeContent(RequestHeader rq, boolean translate, boolean ifModified)
   {
      super(rq, RequestDuration.NORMAL);
      this.translate = translate;
      this.ifModified = ifModified;
   }

   public void execute() throws Throwable
   {
      long clientAdler32 = 0;
      int clientSize = 0;
      // -1 selects the current content; a history entry id is read only in plain mode, so
      // if-modified requests always get current content.
      double pinId = -1;
      boolean isConf = false;
      // читаем запрос вынимая PinId
      TaggedReader reader = createRequestContentReader();
      if (ifModified)
         while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag())
            {
            case TAG_GNC_ADLER32:
               clientAdler32 = reader.getInt() & 0xFFFFFFFFL;
               break;
            case TAG_GNC_TARNSLATE:
               translate = true;
               break;
            case TAG_GNC_CONTENT_SIZE:
               clientSize = reader.getInt();
               break;
            case TAG_GNC_USER_CONF:
               isConf = true;
               break;
            }
      else
         while (reader.getNextTag() != 0)
            switch (reader.getCurrentTag())
            {
            case TAG_NHISTORY_ENTRY_ID:
               pinId = reader.getDouble();
               break;
            case TAG_GNC_USER_CONF:
               isConf = true;
               break;
            }

      double requestedNodeId = getTranslatedNodeID();
      byte[] content = Empty.byteArray;
      ByteArrayOutputStream info = new ByteArrayOutputStream();
      TaggedWriter infoWriter = new TaggedWriter(info);
      double nodeId;
      int nodeType;

      if (isConf)
      {
         // The configuration branch uses the untranslated node id, reports type 16, writes no
         // content stamp and never translates.
         nodeId = getNodeID();
         nodeType = 16;
         Connector.Metabase connector = new Connector.Metabase();
         try
         {
            connector.markAsReadonly();
            MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(getNodeID(), connector.connection());        
            content = conf.content;
            connector.commit();
         }
         finally
         {
            connector.close();
         }
      }
      else
      {
         BasicNode node = MtdEngine.getValidNode(requestedNodeId).getRealNode();
         // EXECUTE is required when translating, READ otherwise.
         checkAccess(node, translate ? AccessMask.EXECUTE : AccessMask.READ);
         if (node.getType() != NodeType.FOLDER)
         {
            BasicNode.NodeContent nodeContent;
            // Current content is read with the (0.0, true) arguments, a history entry with (pinId,
            // false).
            if (pinId < 0)
               nodeContent = node.getNodeContent(0.0d, true);
            else
               nodeContent = node.getNodeContent(pinId, false);
            content = nodeContent.content;
            infoWriter.putInt64(TAG_RESULT_INFO_LAST_CONTENT_STAMP, nodeContent.lastContentTime);
         }
         // Folders keep empty content, which translateContent returns unchanged.
         if (translate)
            content = translateContent(this, content, true);
         nodeId = node.getId();
         nodeType = node.getType();
      }

      byte[] result = null;
      int resultLength = 0;
      // Real id and type are written only for current content; a history entry reply carries just
      // the content stamp.
      if (pinId < 0)
      {
         // The real id is added only when the node read differs from the one requested.
         if (nodeId != requestedNodeId)
            infoWriter.putDouble(TAG_RESULT_INFO_REAL_NODE_ID, nodeId);
         infoWriter.putInt32(TAG_RESULT_INFO_NODE_TYPE, nodeType);
      }
      if (ifModified)
      {
         // Sizes are compared first and the checksum is computed only when they match.
         boolean modified = content.length != clientSize;
         if (!modified)
         {
            Adler32 crc = new Adler32();
            crc.update(content, 0, content.length);
            modified = clientAdler32 != crc.getValue();
         }
         // In if-modified mode the body becomes a tagged wrapper holding either the content or the
         // unchanged marker; in plain mode the raw bytes are sent.
         ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
         TaggedWriter writer = new TaggedWriter(contentBuffer);
         if (modified)
            writer.putRaw(TAG_GNC_CONTENT, content);
         else
            writer.putEmpty(TAG_GNC_CONTENT_UNCHANGED);
         writer.flush();
         result = contentBuffer.internalBuffer();
         resultLength = contentBuffer.size();
      }
      else
      {
         result = content;
         resultLength = content.length;
      }
      infoWriter.flush();
      sendResult(result, resultLength, info.internalBuffer(), info.size());
   }
   
   /**
    * Copies a tagged stream tag by tag: ACL values under tag 154 become the caller's access mask
    * under tag 156, values under tag 202 are translated recursively, and every other tag is copied
    * as is.
    */
   static byte[] translateContent(Request request, byte[] content, boolean checkMtdSignature) throws IOException,
                                                                                             InformException,
                                                                                             InterruptedException
   {
      // Empty content comes back as the same array with no parsing.
      if (content.length == 0)
         return content;
      // Only the top-level call requires tag 150 and returns content lacking it untouched; nested
      // calls for tag 202 pass false.
      if (checkMtdSignature)
         if (!TaggedReader.containsTag(150, content))
            return content;
      TaggedReader reader = new TaggedReader(new ByteArrayInputStream(content));
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(result);
      while (reader.next())
         switch (reader.getCurrentTag())
         {
         case 154:
            // ACL заменяем вычисленной маской доступа текущего пользователя
            writer.putInt32(156, translateAcl(request, reader.getRaw()));
            break;
         case 202:
            writer.putRaw(202, translateContent(request, reader.getRaw(), false));
            break;
         default:
            writer.putRaw(reader.getCurrentTag(), reader.getRaw());
         }
      writer.flush();
      return result.toByteArray();
   }

   /**
    * Loads the ACL from its serialized bytes and returns the access mask that the request's
    * security grants under it.
    */
   static int translateAcl(Request request, byte[] aclData) throws IOException, InformException, InterruptedException
   {
      Acl acl = new Acl();
      acl.load(aclData);
      return request.security().accessMask(acl);
   }
}
