/*
 * Serves a batch of node requests from one tagged request stream and streams one reply chunk per
 * result. A TAG_GMNC_KIND tag starts each item and resets its options, option tags fill per-item
 * fields, and TAG_GMNC_NODE_ID runs the item at once by dispatching on kind to one of four
 * senders. Every sender writes into the shared writer `out` and ends with requestResult.sendChunk,
 * so each chunk carries one node's reply. Per-item state lives in instance fields that are reset
 * after each node id. A read-only metabase connector is opened lazily by the first sender that
 * needs it and closed when execute ends.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.util.zip.Adler32;

/**
 * Запрос на получение множества содержимого вершин
 */
public class GetMultipleNodeContents extends Request
{
   /**
    * Item kinds chosen by TAG_GMNC_KIND; a node id arriving under any other kind value, including
    * 0 after a reset, matches no case and produces no chunk.
    */
   private static final int GMNC_KIND_CONTENT = 1;
   private static final int GMNC_KIND_CONTENT_IF_MODIFIED = 2;
   private static final int GMNC_KIND_CONF = 3;
   private static final int GMNC_KIND_NODE_INFO = 4;

   /**
    * Tags read from the request stream; the node id tag must come last in an item because reading
    * it runs the item.
    */
   private static final int TAG_GMNC_KIND = 1;
   private static final int TAG_GMNC_TRANSLATE = 2;
   private static final int TAG_GMNC_CONTENT_ADLER32 = 3;
   private static final int TAG_GMNC_CONTENT_SIZE = 4;
   private static final int TAG_GMNC_NODE_ID = 5;

   /**
    * Tags written into reply chunks; which of them appear depends on the sender and on the item's
    * options.
    */
   private static final int TAG_GMNC_RESULT_NODE_ID = 1;
   private static final int TAG_GMNC_RESULT_CONTENT_UNCHANGED = 2;
   private static final int TAG_GMNC_RESULT_CONTENT = 3;
   private static final int TAG_GMNC_RESULT_CONTENT_TIME = 4;
   private static final int TAG_GMNC_RESULT_NODE_INFO_ID = 5;
   private static final int TAG_GMNC_RESULT_NODE_INFO = 6;
   private static final int TAG_GMNC_RESULT_ERROR_TEXT = 7;
   private static final int TAG_GMNC_RESULT_ERROR_DETAILING = 8;
   private static final int TAG_GMNC_RESULT_TRANSLATED_NODE_ID = 9;
   private static final int TAG_GMNC_RESULT_REAL_NODE_ID = 10;

   /**
    * When true and the item also has the translate flag, replies carry the node id under
    * TAG_GMNC_RESULT_TRANSLATED_NODE_ID instead of TAG_GMNC_RESULT_NODE_ID.
    */
   private final boolean typedContent;

   public GetMultipleNodeContents(RequestHeader rq, boolean typedContent)
   {
      super(rq, RequestDuration.NORMAL);
      this.typedContent = typedContent;
      requestResult = new RequestResult(this, 8 * 1024);
      // Because `out` is the result's own writer, whatever a sender puts goes into the chunk that
      // its sendChunk call emits.
      out = requestResult.getWriter();
   }

   /**
    * Tells the client its cached content is still current; a contentTime of 0 omits the time tag,
    * which is how folders are answered.
    */
   void returnContentUnchanged(long contentTime) throws Exception
   {
      // The same id tag choice opens the unchanged, content and error chunks, so the client can
      // match each chunk to its request.
      if (typedContent && translate)
         out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
      else
         out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
      if (contentTime != 0)
         out.putInt64(TAG_GMNC_RESULT_CONTENT_TIME, contentTime);
      out.putEmpty(TAG_GMNC_RESULT_CONTENT_UNCHANGED);
      requestResult.sendChunk();
   }
   
   /**
    * Sends content for the current nodeId; realNodeId is the id of the node actually read, e.g. a
    * request for id 10 that resolves to node 7 writes id 10 plus real id 7.
    */
   void returnContent(double realNodeId, byte[] content, long contentTime) throws Exception
   {
      if (typedContent && translate)
         out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
      else
         out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
      if (nodeId != realNodeId) // если это виртуальный узел возвращаем реальный ид
         out.putDouble(TAG_GMNC_RESULT_REAL_NODE_ID, realNodeId);
      if (contentTime != 0)
         out.putInt64(TAG_GMNC_RESULT_CONTENT_TIME, contentTime);
      out.putRaw(TAG_GMNC_RESULT_CONTENT, content);
      requestResult.sendChunk();
   }
   
   /**
    * Error chunk for one item: the requested id, a message and its detailing, with no content.
    */
   void sendContentError(String message, String detailing) throws Exception
   {
      if (typedContent && translate)
         out.putDouble(TAG_GMNC_RESULT_TRANSLATED_NODE_ID, nodeId);
      else
         out.putDouble(TAG_GMNC_RESULT_NODE_ID, nodeId);
      out.putString(TAG_GMNC_RESULT_ERROR_TEXT, message);
      out.putString(TAG_GMNC_RESULT_ERROR_DETAILING, detailing);
      requestResult.sendChunk();
   }
   
   /**
    * Node info is written by the node into its own buffer and then embedded as one raw value,
    * keyed by the requested nodeId rather than the real node's id.
    */
   private void returnNodeInfo(BasicNode node) throws Exception
   {
      // The connector is shared with sendConf and created only once per request; execute closes it
      // in its finally block.
      if (connector == null)
      {
         connector = new Connector.Metabase();
         connector.markAsReadonly();
      }
      ByteArrayOutputStream resultNodeInfo = new ByteArrayOutputStream();
      TaggedWriter outNodeInfo = new TaggedWriter(resultNodeInfo);
      Node.NodeInfoArg arg = new Node.NodeInfoArg(connector, security(), null, outNodeInfo);
      arg.options = 0;
      node.getNodeInfo(arg);
      outNodeInfo.flush();
      out.putDouble(TAG_GMNC_RESULT_NODE_INFO_ID, nodeId);
      out.putRaw(TAG_GMNC_RESULT_NODE_INFO, resultNodeInfo);
      requestResult.sendChunk();
   }
   
   /**
    * Access is checked as EXECUTE when translating and as READ otherwise; a non-folder yields a
    * content chunk followed by a node info chunk, a folder yields only the node info chunk.
    */
   private void sendContent() throws Exception
   {
      BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
      checkAccess(node, translate ? AccessMask.EXECUTE : AccessMask.READ);
      if (node.getType() != NodeType.FOLDER)
      {
         BasicNode.NodeContent nodeContent = node.getNodeContent(0.0d, true);
         if (translate)
            returnContent(node.getId(), // realNodeId
                          GetNodeContent.translateContent(this, nodeContent.content, true),
                          nodeContent.lastContentTime);
         else
            returnContent(node.getId(), // realNodeId
                          nodeContent.content,
                          nodeContent.lastContentTime);
      }
      returnNodeInfo(node);
   }
   
   private void sendNodeInfo() throws Exception
   {
      BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
      returnNodeInfo(node);
   }
   
   /**
    * Sends the content only when it differs from the client's copy, judged on the same bytes the
    * client would get, translated or not.
    */
   private void sendContentIfModified() throws Exception
   {
      BasicNode node = MtdEngine.getValidNode(nodeId).getRealNode();
      checkAccess(node, translate ? AccessMask.EXECUTE : AccessMask.READ);
      if (node.getType() == NodeType.FOLDER)
         returnContentUnchanged(0);
      else
      {
         BasicNode.NodeContent nodeContent = node.getNodeContent(0.0d, true);
         byte[] content;
         if (translate)
            content = GetNodeContent.translateContent(this, nodeContent.content, true);
         else
            content = nodeContent.content;
         // Size is compared first and the checksum is computed only when sizes match; e.g. client
         // size 100 against 120 bytes is modified without hashing.
         boolean modified = content.length != clientSize;
         if (!modified)
         {
            Adler32 crc = new Adler32();
            crc.update(content, 0, content.length);
            // Adler32.getValue returns an unsigned 32-bit value in a long, which is why execute
            // masks the client's int before storing it.
            modified = clientAdler32 != crc.getValue();
         }
         if (modified)
            returnContent(node.getId(), // realNodeId
                          content, 
                          nodeContent.lastContentTime);
         else
            returnContentUnchanged(nodeContent.lastContentTime);
      }
   }
   
   /**
    * Reads the configuration with the given id through the shared connector and returns it with
    * time 0 and realNodeId equal to nodeId, so the chunk has neither a time tag nor a real id tag.
    */
   private void sendConf() throws Exception
   {
      if (connector == null)
      {
         connector = new Connector.Metabase();
         connector.markAsReadonly();
      }
      MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(nodeId, connector.connection());
      // Commits the read before the chunk is sent.
      connector.commit();
      returnContent(nodeId, // realNodeId
                    conf.content, 
                    0);
   }

   public void execute() throws Throwable
   {
      try
      {
         boolean interrupted = false;
         TaggedReader in = createRequestContentReader();
         // Tags are handled strictly in stream order, so option tags of an item must precede its
         // node id tag.
         while (in.next())
         {
            // The interrupt flag is tested only after the next tag is read, so the loop stops at
            // the first tag following a failed item.
            if (interrupted)
               break;
            switch (in.getCurrentTag())
            {
            case TAG_GMNC_KIND:
               kind = in.getInt();
               // Clearing every option here means each new kind tag starts an item from defaults.
               nodeId = 0.0d;
               translate = false;
               clientAdler32 = 0;
               clientSize = 0;
               break;
            case TAG_GMNC_TRANSLATE:
               translate = true;
               break;
            case TAG_GMNC_CONTENT_ADLER32:
               // Stores the client checksum as unsigned 32 bits: an int of -1 becomes 4294967295,
               // comparable with Adler32.getValue.
               clientAdler32 = in.getInt() & 0xFFFFFFFFL; 
               break;
            case TAG_GMNC_CONTENT_SIZE:
               clientSize = in.getInt();
               break;
            case TAG_GMNC_NODE_ID:
               nodeId = in.getDouble();
               // Each item has its own handler, so one failing node gives an error chunk while
               // later items still run unless the failure interrupts the batch.
               try
               {
                  switch (kind)
                  {
                  case GMNC_KIND_CONTENT:
                     sendContent();
                     break;
                  case GMNC_KIND_CONTENT_IF_MODIFIED:
                     sendContentIfModified();
                     break;
                  case GMNC_KIND_CONF:
                     sendConf();
                     break;
                  case GMNC_KIND_NODE_INFO:
                     sendNodeInfo();
                     break;
                  }
               }
               catch (Throwable ex)
               {
                  Core.logger.error(null, ex);
                  AnalyzeThrowable analyze = new AnalyzeThrowable();
                  // A true result from analyzeThrowable sets the flag that ends the loop.
                  interrupted = analyzeThrowable(ex, analyze);
                  sendContentError(analyze.message, analyze.detailing);
               }
               // After each node id the kind is cleared too, so a second node id without its own
               // kind tag produces no chunk.
               kind = 0;
               nodeId = 0.0d;
               translate = false;
               clientAdler32 = 0;
               clientSize = 0;
            }
         }
      }
      finally
      {
         // Closes the connector only if returnNodeInfo or sendConf opened it.
         if (connector != null)
            connector.close();
      }
   }

   /**
    * Current item state, filled by tags in execute and read by the senders.
    */
   private int kind = 0;
   private double nodeId = 0;
   private boolean translate = false;
   private long clientAdler32 = 0;
   private int clientSize = 0;
   private Connector.Metabase connector = null;
   private final RequestResult requestResult;
   private final TaggedWriter out;
}
