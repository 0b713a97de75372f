package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;

import java.sql.SQLException;

/**
 * Request to add new metadata node.
 */
public class AddNode extends Request
{
    /**
     * Creates new request.
     * @param rq The request header.
     */
    public AddNode(RequestHeader rq)
    {
        super(rq, RequestDuration.SHORT);
    }
    @Override
    public void execute() throws Throwable 
    {
    	// Read-only mode rejects the request before the content is read, so nothing is parsed,
    	// checked or written.
    	if (Ini.ReadonlyMode)
    	{
    		sendError("Агент запущен в режиме только для чтения!", "");
    		return;
    	}

    	TaggedReader in = createRequestContentReader();
        
        AddNodeParams params = new AddNodeParams();

        // A zero tag ends the content. Unknown tags are skipped, and a repeated tag overwrites the
        // earlier value.
        while (in.getNextTag() != 0)
        {
            switch (in.getCurrentTag())
            {
                case 1:
                    params.nodeId = in.getDouble();
                    break;
                case 2:
                    params.typeId = in.getInt();
                    break;
                case 3:
                    params.parentId = in.getDouble();
                    break;
                case 4:
                    params.name = in.getAnsi();
                    break;
                case 12:
                    params.description = in.getAnsi();
                    break;
                case 7:
                    params.refNodeId = in.getDouble();
                    break;
                case 29:
                    params.replicaId = in.getDouble();
                    break;
                case 13:
                    params.identifier = in.getAnsi();
                    break;
            }
        }

        // The result is built before either branch so both paths answer through the same writer.
        final RequestResult result = new RequestResult(this);

        // configuration nodes from clients newer than 5.1.0 are created directly
        if (params.typeId == 16 &&
            VersionInfo.toNumber(5, 1, 0) < client().getVersion().toNumber())
        {
        	// Type 16 nodes from newer clients bypass checkParams, so no id is generated, no
        	// duplicate id check runs, and a zero parent is not replaced by the root node.
        	BasicNode confParentNode =
        		MtdEngine.getValidTranslatedNode(params.parentId);

        	// The same access mask is checked here and on the general path, so both kinds of node
        	// need the same right on the parent.
        	checkNodeAccess(confParentNode, AccessMask.CREATE, "Недостаточно прав для добавления узла");

        	MetadataNodeReader.ConfNode conf = 
        		new MetadataNodeReader.ConfNode(confParentNode.getId(), params.name);
        	
        	try (Connector.Metabase connector = new Connector.Metabase())
        	{        		
        		conf.create(connector.connection());

                TaggedWriter out = result.getWriter();

                // Only the id assigned by conf.create is returned. The result is sent inside the
                // try block, so it goes out before the connector is closed.
                out.putDouble(1, conf.id);
                result.sendResult();
        	}
        	return;
        }
        
        // Parameters are completed before the parent is resolved, because a zero parentId becomes
        // the root node id only inside checkParams.
        AddNode.checkParams(params, this);

        BasicNode parentNode =
            MtdEngine.getValidTranslatedNode(params.parentId);

        checkNodeAccess(parentNode, AccessMask.CREATE, "Недостаточно прав для добавления узла");
        
        AddNode.addNodeImpl(params, this, result);       
    }

    
    /**
     * Parameters of a new metadata node.
     */
    
    public static class AddNodeParams
    {
        public double nodeId   = 0;
        public double parentId = 0;
        public double refNodeId = 0;
        public double replicaId = 0;
        public String name = "";
        public String identifier = "";
        public String description = "";
        public int typeId = -1;
    }

    /**
     * Check input parameters.
     * <p>
     * Checks input parameters of new metadata node
     * </p>
     * @param params input parameters.
     * @param host host providing the default parent node.
     */
    
    public static void checkParams(AddNodeParams params, ServerSideHost host)
        throws InformException
    {
        // A zero id means "assign one". After this the id is non-zero unless generateId returns
        // zero, which is why the next check still tests for zero.
        if (params.nodeId == 0)
            params.nodeId = Core.generateId();

        // An id supplied by the client, or a generated one, must not already be known to
        // MtdEngine, otherwise the request fails.
        if (params.nodeId != 0 && MtdEngine.getNode(params.nodeId) != null)
            throw new InformException("Узел с таким id уже существует");

        if (params.parentId == 0)
        {
            // Requests take the root from their own header. Other hosts take it from the client,
            // and with no client the parent stays zero.
            if (host instanceof Request)
                params.parentId = ((Request)host).getRootNodeID();
            else
            {
                Client client = host.client();

                if (client != null)
                    params.parentId = host.client().getRootNodeId();
            }
        }
    }

    /**
     * Creates empty node instance.
     * @param host Host side information.
     * @param params Initilize parameters for node.
     * @param orderNo Ordering parameter of new node.
     * @throws InformException
     * @return Return the new node instance.
     */
    
    public static Node createNodeInstanceImpl(ServerSideHost host, AddNodeParams params, int orderNo)
        throws InformException
    {
        // The record starts in MODIFIED status. Owner and modifying user are both the host user,
        // and the creation time is taken from the current clock.
        NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        
        record.setId(params.nodeId);
        record.setParentId(params.parentId);
        record.setType(params.typeId);
        record.setDescription(params.description);
        record.setOwnerId(host.getUserID());
        record.setModificationUserId(host.getUserID());
        record.setSessionId(host.getSessionID());
        record.setCreationTime(System.currentTimeMillis());
        record.setOrderNo(orderNo);
        record.setReplId(params.replicaId);

        // Only a bare instance from the record is built here. The name, identifier and reference
        // are applied afterwards through afterCreateNew.
        Node node = MtdCache.createNodeInstance(record);

        // if there are no errors in record should be always 
        // non null instance 
        
        assert node !=  null;
        
        Node.CreationArg arg = new Node.CreationArg();

        arg.name = params.name;
        arg.identifier = params.identifier;
        arg.refNodeId = params.refNodeId;

        // afterCreateNew may alter the identifier. addNodeImpl compares the result with the
        // requested identifier to decide whether to report tag 13.
        node.afterCreateNew(arg);

        node.setModificationAttributeTime(System.currentTimeMillis());

        return node;
    }

    /**
     * Implementaion of the procedure for adding the node.
     * @param params parameters of the new node.
     * @param host host side information.
     * @param result request result to fill, or null.
     */
    
    public static void addNodeImpl(
            AddNodeParams params, ServerSideHost host, RequestResult result)
            throws Exception
    {
        // The parent is resolved again even when execute already resolved it, because addNodeImpl
        // is also called with other hosts.
        BasicNode parentNode = 
            MtdEngine.getValidTranslatedNode(params.parentId);

        try (Connector.Metabase connector = new Connector.Metabase())
        {
            // check child name for conflict
            params.name = parentNode.getNewChildName(connector, params.name);

            // we should use translated parentId for return pert of result
            params.parentId = parentNode.getId();

            // A zero refNodeId means no reference. A non-zero one must resolve to a valid node,
            // and its translated id replaces the given one.
            if (params.refNodeId != 0)
            {
                // check reference node for valid
                BasicNode refNode = MtdEngine.getValidTranslatedNode(params.refNodeId);
                params.refNodeId = refNode.getId();
            }
            
            // The order number and unique child name are both taken from the same metabase
            // connection before the node is created.
            Node node = createNodeInstanceImpl(host, params, parentNode.getNewOrderNo(connector));

            // The result may be null, and then nothing is written or sent. The id is written
            // before createNewNode, but the result is sent only after creation succeeds.
            if (result !=  null)
            {
                TaggedWriter out = result.getWriter();

                out.putDouble(1, node.getId());

                // type of input parameters can modify indetifier node
                // (generate correct identifier less then specified)
                
                if (!params.identifier.isEmpty() && node.getIdentName().isEmpty())
                    out.putEmpty(13);
            }
            
            try
            {
                MtdEngine.createNewNode(null, connector, node, null);
            }
            catch (SQLException ex)
            {
                // SQL failures become an InformException. The connector is closed by
                // try-with-resources and no result is sent.
                throw InformException.wrap(ex, "Ошибка создания узла");
            }
        }
        
        if (result != null)
            result.sendResult();
    }
}
