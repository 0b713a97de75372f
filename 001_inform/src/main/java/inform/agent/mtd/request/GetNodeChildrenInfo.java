/*
 * Answers with information about the children of a node, or, when the request carries tag 6, with
 * the list of the caller's configurations. execute parses the request tags, resolves the node,
 * opens a read-only metabase connection and writes tagged records into one buffer. The buffer is
 * sent as a single reply after the connection is committed and closed.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.VirtualUser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Запрос на получение сведений о дочерних узлах вершины
 * либо списка конфигураций пользователя
 */
public class GetNodeChildrenInfo extends Request
{
   public GetNodeChildrenInfo(RequestHeader rq)
   {
      super(rq, RequestDuration.SHORT);
   }

   public void execute() throws Throwable
   {
      // Translated id used for the lookup; the untranslated getNodeID value only decides which
      // error is raised when the node is missing.
      double nodeId = getTranslatedNodeID();
      boolean enumConf = false;
      BitSet nodeTypeFilter = null;

      TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
      while (in.getNextTag() != 0)
         switch (in.getCurrentTag())
         {
         // Tag 3 holds node type ids as a little-endian int array; an empty array leaves the
         // filter null, meaning all types.
         case 3:
            nodeTypeFilter = new BitSet();
            int[] types = LittleEndian.toIntArray(in.getRaw());
            for (int typeId : types)
               nodeTypeFilter.set(typeId);
            if (nodeTypeFilter.isEmpty())
               nodeTypeFilter = null;
            break;
         // Tag 6 switches to configuration listing, which skips the node lookup entirely.
         case 6:
            enumConf = true;
            break;
         }

      Node node = null;
      if (!enumConf)
         // если корневой идентификатор не указан смотрим вершину пользователя
         if (getNodeID() == 0)
         {
            node = MtdEngine.getNode(nodeId);
            if (node == null)
               throw new InformException("Корневой узел для данного пользователя не найден");
         }
         else
         {
            node = MtdEngine.getNode(nodeId);
            // When the server descriptor enables the user table, an id not found among nodes is
            // looked up as a virtual user.
            if (node == null && MtdEngine.serverNode().descriptor().useUserTable)
               node = VirtualUser.getUser(nodeId);
            if (node == null)
               MtdEngine.throwError(nodeId, "не найден");
         }

      double userId = getUserID();
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(result);
      Connector.Metabase connection = new Connector.Metabase("rq:GetNodeChildrenInfo");
      try
      {
         connection.markAsReadonly();
         if (enumConf)
         {
            //enum all conf for user
            // не выдавать одинаковые конфигурации
            ArrayList<MetadataNodeReader.ConfNode> conf = MetadataNodeReader.ConfNode.selectUserConf(userId, connection.connection());
            String prevName = null;
            // Only consecutive repeats are skipped, so result order matters: names A, A, B, A are
            // written as A, B, A.
            for (MetadataNodeReader.ConfNode c : conf)
            {
               if (c.name.equals(prevName))
                  continue;
               // Each configuration goes out as id under tag 1 and name under tag 4.
               out.putDouble(1, c.id);
               out.putAnsi(4, c.name);
               prevName = c.name;
            }
         }
         else
         {
            // добавляем сразу тип конфигурации если оно не установлено
            if (nodeTypeFilter != null)
               if (getRootNodeID() != 0 && nodeTypeFilter.get(2) == false)
                  nodeTypeFilter.set(2);
            Node.NodeInfoArg arg = new Node.NodeInfoArg(connection, security(), nodeTypeFilter, out);
            double[] children = node.getChildren(connection, nodeTypeFilter);
            for (double childId : children)
            {
               Node childNode = MtdEngine.getNode(childId);
               if (childNode != null)
               {
                  int accessMask = security().accessMask(childNode);
                  // A child is listed when the caller owns it or is not denied READ; children
                  // whose id no longer resolves are skipped.
                  if (childNode.getOwnerId() == userId || 
                      !AccessMask.accessDenied(AccessMask.READ, accessMask))
                     node.getChildInfo(childNode, arg);
               }
            }
         }
         // Commits before the finally block closes the connection; an exception skips the commit
         // and sends nothing.
         connection.commit();
      }
      finally
      {
         connection.close();
      }
      out.flush();
      // The internal buffer may be longer than the data, so the written size is passed as the
      // length.
      sendResult(result.internalBuffer(), result.size());
   }
}
