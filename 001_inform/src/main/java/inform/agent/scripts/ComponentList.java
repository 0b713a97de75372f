package inform.agent.scripts;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Components of the data model of a task, in the order they were read.
 */
public class ComponentList implements Iterable<ServerSideComponent>
{
	private final ArrayList<ServerSideComponent> items = new ArrayList<ServerSideComponent>();

	public void add(ServerSideComponent component)
	{
		items.add(component);
	}

	@Override
	public Iterator<ServerSideComponent> iterator()
	{
		return items.iterator();
	}

	/**
	 * Lets every component resolve what it refers to (other components, fields) once all are read.
	 */
	public void afterLoad()
	{
		// Call only after every component has been added, so a component can find one that follows
		// it.
		for (ServerSideComponent c : items)
			c.afterLoad();
	}

	/**
	 * The dataset (datasource, parameters) with the given component id, null when there is none.
	 */
	public Dataset findDataset(int id)
	{
		for (ServerSideComponent c : items)
		{
			// Only datasets are compared, so a component of another kind with the same id is
			// skipped. The first match in read order wins.
			if (c instanceof Dataset && c.getId() == id)
				return (Dataset) c;
		}
		return null;
	}

	/**
	 * The datasource with the given component id, null when there is none.
	 */
	public Datasource findDatasource(int id)
	{
		for (ServerSideComponent c : items)
		{
			if (c instanceof Datasource && c.getId() == id)
				return (Datasource) c;
		}
		return null;
	}
}
