/*
 * Caches node metadata by table node id. The first request for an id builds and stores a
 * QueryNodeMetadata, and later requests for that id return the same instance.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;

import java.io.IOException;

public class QueryMetadataPool
{
	private DoubleHash<QueryNodeMetadata> metadataMap = new DoubleHash<QueryNodeMetadata>();
	
	public QueryNodeMetadata getNodeMetadata(double tableNodeId) throws IOException, InformException
	{
		QueryNodeMetadata metadata = metadataMap.get(tableNodeId); 
		
		if(metadata == null)
		{
			metadata = new QueryNodeMetadata(tableNodeId);
			metadataMap.add(metadata);
		}
		return metadata;
	}
}
