package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.Rowset;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.Task;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The veer of a report column: the column is repeated for each record of the veer datasource
 * (its veer key gives the value of a copy), and the data of a copy is shown only for the records
 * whose data key equals that value. Both keys are key sets (KeySet) of the tagged description.
 */
public class VeerKey
{
	public VeerKey()
	{
	}

	/**
	 * A copy for a cloned column; it shares the key sets and the datasources of the original.
	 */
	public VeerKey(VeerKey key)
	{
		veerKeyData = key.veerKeyData;
		dataKeyData = key.dataKeyData;
		veerKeys = key.veerKeys;
		dataKeys = key.dataKeys;
		veerDatasets.addAll(key.veerDatasets);
		rowsets.addAll(key.rowsets);
	}

	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
			switch (in.getCurrentTag())
			{
				case TAG_WEB_VEER_VEER_KEY:
					veerKeyData = in.getSubStreamData();
					break;
				case TAG_WEB_VEER_DATA_KEY:
					dataKeyData = in.getSubStreamData();
					break;
			}
	}

	/**
	 * Resolves the keys against the datasources of the task.
	 */
	public void adterLoad(Task task) throws InformException
	{
		try
		{
			veerKeys = createKeySet(task, veerKeyData);
			dataKeys = createKeySet(task, dataKeyData);
			veerDatasets.clear();
			rowsets.clear();
			if (veerKeyData != null)
			{
				TaggedReader in = new TaggedReader(veerKeyData);
				while (in.next())
					if (in.getCurrentTag() == TAG_KEY_DATASOURCE)
					{
						Dataset dataset = task.getComponents().findDataset(in.getInt());
						if (dataset != null && !veerDatasets.contains(dataset))
							veerDatasets.add(dataset);
					}
			}
		}
		catch (IOException e)
		{
			throw InformException.wrap(e);
		}
	}

	/**
	 * No veer: the veer key names no field of a datasource of the report.
	 */
	public boolean isEmpty()
	{
		return veerKeys == null || veerKeys.size() == 0 || veerDatasets.isEmpty();
	}

	/**
	 * Selects the records of the veer datasource; next() then moves over them.
	 */
	public void selectVeer() throws Exception
	{
		rowsets.clear();
		for (Dataset d : veerDatasets)
			rowsets.add(d.executeSelect());
	}

	/**
	 * Moves to the next veer record; false after the last one.
	 */
	public boolean next() throws Exception
	{
		boolean any = false;
		for (Dataset d : veerDatasets)
			if (d.next())
				any = true;
		return any;
	}

	/**
	 * The veer key of the current veer record (a KeyValues copy, the value of a column copy).
	 */
	public Object getVeerValue() throws Exception
	{
		return new KeyValues(veerKeys.loadValues());
	}

	/**
	 * Puts the veer datasource on the record with the given veer value: the current record, else
	 * the next ones, else from the first record again. False when no record has it.
	 */
	public boolean veerLocate(Object veerValue) throws Exception
	{
		if (!(veerValue instanceof KeyValues) || isEmpty())
			return false;
		KeyValues value = (KeyValues) veerValue;
		if (veerKeys.loadValues().isEqual(value))
			return true;
		if (rowsets.isEmpty())
			selectVeer();
		else if (scanTo(value))
			return true;
		for (Rowset r : rowsets)
			r.reset();
		if (scanTo(value))
			return true;
		// the datasource may have been selected anew meanwhile
		selectVeer();
		return scanTo(value);
	}

	/**
	 * The current data record belongs to the column copy with the given veer value: its data key
	 * equals the value. Without a data key every record belongs to every copy.
	 */
	public boolean isDataSelected(Object veerValue) throws Exception
	{
		if (dataKeys == null || dataKeys.size() == 0)
			return true;
		return veerValue instanceof KeyValues && dataKeys.loadValues().isEqual((KeyValues) veerValue);
	}

	private boolean scanTo(KeyValues value) throws Exception
	{
		while (next())
			if (veerKeys.loadValues().isEqual(value))
				return true;
		return false;
	}

	private static KeySet createKeySet(Task task, byte[] data) throws IOException
	{
		if (data == null)
			return null;
		KeySet keySet = new KeySet(task, null);
		keySet.load(new TaggedReader(data));
		keySet.afterLoad();
		return keySet;
	}

	// Закрытые поля класса
	private byte[] veerKeyData = null;
	private byte[] dataKeyData = null;
	private KeySet veerKeys = null;
	private KeySet dataKeys = null;
	private final ArrayList<Dataset> veerDatasets = new ArrayList<>();
	private final ArrayList<Rowset> rowsets = new ArrayList<>();

	// Теги описания веера
	private static final int TAG_WEB_VEER_VEER_KEY = 1; // Ключ веера
	private static final int TAG_WEB_VEER_DATA_KEY = 2; // Ключ данных
	// Тег источника данных в описании ключа (KeySet)
	private static final int TAG_KEY_DATASOURCE = 1;
}
