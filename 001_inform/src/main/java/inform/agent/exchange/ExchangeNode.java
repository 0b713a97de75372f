/*
 * Forms the tree that an exchange walks: each node wraps a NodeRecord, owns a list of children and
 * links back to its parent. It also records where its content entry lives and how many data
 * entries it has. getDataEntryPath derives each data entry name from the content entry path, so
 * entryPath must be set before it is called.
 */
package inform.agent.exchange;

import inform.agent.mtd.NodeRecord;

/**
 * Узел иерархии обмена
 */
public class ExchangeNode
{
    private NodeRecord _nodeRecord;
    private String _entryPath;
    private int    _entryDataCount;
    private ExportNodesList _children;
    private ExchangeNode _parentNode;
    public boolean moveToHierarchyRoot;
    
    public ExchangeNode(NodeRecord record)
    {
        moveToHierarchyRoot = false;
        _nodeRecord = record;
        _children = new ExportNodesList();
    }
    
    public NodeRecord nodeRecord()
    {
        return _nodeRecord;
    }
    
    public void entryPath(String v)
    {
        _entryPath = v;
    }
    
    public String contentEntryPath()
    {
        return _entryPath;
    }
    
    public void dataEntryCount(int v)
    {
        _entryDataCount = v;
    }
    
    public int dataEntryCount()
    {
        return _entryDataCount;
    }
    
    public boolean haveChildren()
    {
        return !_children.isEmpty();
    }
    
    public void setParentNode(ExchangeNode v)
    {
        _parentNode = v;
    }
    
    public ExchangeNode parentNode()
    {
        return _parentNode;
    }

    public ExportNodesList children()
    {
        return _children;
    }

    public String getDataEntryPath(int index)
    {
        String path = _entryPath;
        // Only the length is checked and the last four characters are dropped whatever they are,
        // so a path must be at least five characters long.
        if (_entryPath.length() <= ".cnt".length())
            throw new IllegalStateException();
        path = path.substring(0, _entryPath.length() - ".cnt".length());
        path += ".dat";
        // Example with entry path x.cnt: count 0 and index 0 give x.dat; count 3 and index 0 give
        // x.dat.1; index 2 gives x.dat.3.
        if (index == 0 && _entryDataCount == 0)
          return path;
        String pathBuf = path + '.' + ( index + 1 );
        return pathBuf;
    }
    
    public void addChildNode(ExchangeNode node)
    {
        _children.addNode(node);
    }
    
    /**
     * Drops both links but keeps the record and the entry data, so the node can be linked into a
     * tree again.
     */
    public void hierarchyClear()
    {
        _parentNode = null;
        _children.clear();
    }
}
