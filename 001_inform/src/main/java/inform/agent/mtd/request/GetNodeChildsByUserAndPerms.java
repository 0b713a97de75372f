/*
 * Lists the children of a node that match a type filter and a permission mask, judged against the
 * caller's security or that of a user named in the request. execute resolves the node first, then
 * reads the request tags, then queries children through a privileged metabase connection. Each
 * child found is described into one tagged buffer, which is sent as a single reply.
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
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.io.ByteArrayInputStream;
import java.util.BitSet;

/**
 * <p>Получение списка дочерних узлов по фильтру доступа</p>
 */
public class GetNodeChildsByUserAndPerms extends Request
{
   private static final int TAG_USER_ID = 1;
   private static final int TAG_TYPE_SET = 2;
   private static final int TAG_PERMISSIONS = 3;

   public GetNodeChildsByUserAndPerms(RequestHeader rq)
   {
      super(rq, RequestDuration.NORMAL);
   }

   public void execute() throws Throwable
   {
      double nodeId = getTranslatedNodeID();
      // если корневой идентификатор не указан смотрим вершину пользователя
      Node node;
      // Root id 0 means the translated id refers to the user's own node, which gets a specific
      // error when missing.
      if (getNodeID() == 0)
      {
         node = MtdEngine.getNode(nodeId);
         if (node == null)
            throw new InformException("Корневой узел для данного пользователя не найден");
      }
      else
         node = MtdEngine.getValidNode(nodeId);

      BitSet nodeTypeFilter = null;
      int permissions = 0;
      Security sec = security();

      TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
      while (in.getNextTag() != 0)
         switch (in.getCurrentTag())
         {
         case TAG_USER_ID:
            // Replaces the caller's security with one built for the given user id, and that
            // security is used both for filtering and for child info.
            sec = new Security(in.getDouble());
            break;
         case TAG_TYPE_SET:
            nodeTypeFilter = new BitSet();
            // Type ids arrive as a little-endian int array; an empty array leaves the filter null,
            // meaning no type restriction.
            int[] types = LittleEndian.toIntArray(in.getRaw());
            for (int typeId : types)
               nodeTypeFilter.set(typeId);
            if (nodeTypeFilter.isEmpty())
               nodeTypeFilter = null;
            break;
         case TAG_PERMISSIONS:
            // Stays 0 when the tag is absent; the value is passed unchanged to
            // getChildrenByFilters.
            permissions = in.getInt();
            break;
         }

      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TaggedWriter out = new TaggedWriter(result);
      // Privileged connection, closed in the finally block without a commit.
      DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("rq:GetNodeChildsByUserAndPerms");
      try
      {
         Node.NodeInfoArg arg = new Node.NodeInfoArg(connection, sec, nodeTypeFilter, out);
         double[] children = node.getChildrenByFilters(connection, nodeTypeFilter, permissions, sec);
         for (double childId : children)
         {
            // Children whose id no longer resolves are skipped; no per-child access check is made
            // here, filtering is left to getChildrenByFilters.
            Node childNode = MtdEngine.getNode(childId);
            if (childNode != null)
               node.getChildInfo(childNode, arg);
         }
      }
      finally
      {
         connection.close();
      }
      // выгружаем на клиента
      out.flush();
      sendResult(result.internalBuffer(), result.size());
   }
}
