/*
 * Keeps exported nodes in insertion order, while a Hashtable keyed by node id gives fast lookup
 * and stops duplicate ids from being added; it also records each distinct node type it sees.
 * addNode, removeNode and clear keep the list and the map in step, but setItem and inherited list
 * calls do not, so rehash rebuilds the map from the list afterwards.
 */
package inform.agent.exchange;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Класс описывает список экспортируемых узлов (включенных в архив)
 *
 */
public class ExportNodesList extends ArrayList<ExchangeNode>
{
    /**
     * Maps node id to node, mirroring the list contents.
     */
    private Hashtable<Double, ExchangeNode>  _hash;
    /**
     * Distinct node types in first-seen order, checked by linear scan.
     */
    private ArrayList<Integer>               _nodesTypes;

    
    public ExportNodesList()
    {
        super();
        _hash = new Hashtable<Double, ExchangeNode>();
        _nodesTypes = new ArrayList<Integer>();
    }


    public ExchangeNode findNode(double nodeId)
    {
        if (_hash.containsKey(nodeId))
            return _hash.get(nodeId);
        else
            return null;
    }

    
    private boolean containsType(int nodeType)
    {
        for (Integer i : _nodesTypes)
        {
            // The Integer is unboxed, so values compare numerically rather than by object
            // identity.
            if (i == nodeType)
                return true;
        }

        return false;
    }


    /**
     * Добавляет экспортируемый узел в список, запоминает тип
     * 
     * @param n
     *            экспортируемый узел
     */
    public void addNode(ExchangeNode n)
    {
        // A node whose id is already present is not added again, but its type is still recorded
        // below.
        if (findNode(n.nodeRecord().getId()) == null)
        {
            add(n);
            _hash.put(n.nodeRecord().getId(), n);
        }

        if (!containsType(n.nodeRecord().getType()))
        {
            _nodesTypes.add(n.nodeRecord().getType());
        }
    }
    
    public void removeNode( ExchangeNode n ) {
    	_hash.remove( n.nodeRecord().getId() );
    	int index = -1;
    	for (int i = 0; i < size(); i++) {
    		// Matches by reference, not by equals.
    		if (get(i) == n) {
    			index = i;
    			break;
    		}
    	}
    	if (index >= 0) 
    		remove(index);
    }


    public ExchangeNode getItem(int index)
    {
        return get(index);
    }


    public void setItem(int index, ExchangeNode n)
    {
        set(index, n);
    }


    /* (non-Javadoc)
     * @see java.util.ArrayList#clear()
     */
    @Override
    public void clear()
    {
        _hash.clear();
        super.clear();
    }

    /**
     * переиндексация списков узлов processing-а
     */
    public void rehash()
    {
        _hash.clear();
        for (int i = 0; i < size(); i++)
        {
            // If two entries share an id, the later one wins in the map.
            _hash.put(get(i).nodeRecord().getId(), get(i));
        }
    }
    
    /**
     * @return возвращает типы экспортируемых узлов
     */
    public ArrayList<Integer> availableNodesTypes()
    {
        // Returns the internal list itself, so changes made by callers show up here.
        return _nodesTypes;
    }
}
