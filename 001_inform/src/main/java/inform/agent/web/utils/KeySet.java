/*
 * Builds a key from dataset fields in two steps: load collects datasource ids and field id paths
 * from a tagged stream, and afterLoad resolves them through the task's components into KeyField
 * pairs, dropping any that cannot be found. loadValues then reads the current value of each key
 * field into one KeyValues instance owned by the key set, which scripts reach through getValues. A
 * KeyField with no field stands for the dataset's record ID.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class KeySet
    extends SmartScriptableObject
{
	public KeySet(Task task, Scriptable scope)
	{
		this.task = task;
		values = new KeyValues(this);
		setParentScope(scope);
	}

	/**
	 * The copy shares the source's KeyField objects and takes a shallow copy of any pending items,
	 * but starts with empty values.
	 */
	public KeySet(Task task, Scriptable scope, KeySet keySet)
	{
		this.task = task;
		values = new KeyValues(this);
		setParentScope(scope);
		if (keySet.items != null)
			items = new ArrayList<>(keySet.items);
		for (KeyField field : keySet.fields) {
			this.fields.add(field);
		}
	}

	public KeyValues loadValues()
		throws Exception
	{
		// With no fields the values from the previous call are left unchanged; the same KeyValues
		// object is returned every time.
		if (!fields.isEmpty()) {
			values.clear();
			for (KeyField field : fields) {
				if (field.field == null) {
					// The record ID of the dataset stands in for a missing field and is typed as
					// FLOAT.
					Object value = field.dataset.getRecordID();
					values.addFieldValue(DataType.FLOAT, value);
				} else {
					Object value = field.field.getAvailableValue();
					values.addFieldValue(field.field.getDataType(), value);
				}
			}
		}
		return values;
	}

	public void load(TaggedReader in)
		throws IOException, TaggedReaderException
	{
		// A MODIFICATOR tag applies only to the next DATASOURCE tag and is then reset; for the
		// tags MODIFICATOR 2, DATASOURCE a, DATASOURCE b, item a gets 2 and item b gets 0.
		items = new ArrayList<>();
		int modificator = 0;
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case TAG_DATASOURCE:
			{
				KeyItem item = new KeyItem();
				item.datasourceId = in.getInt();
				// When the tag carries no raw payload, fieldIdPath is left null.
				if (in.getCurrentTagSize() != 0)
					item.fieldIdPath = LittleEndian.toIntArray(in.getRaw());
				item.modificator = modificator;
				modificator = 0;
				items.add(item);
				break;
			}
			case TAG_MODIFICATOR:
				modificator = in.getInt();
				break;
			default:
				break;
			}
		}
	}

	public void afterLoad()
		throws InformException
	{
		// Runs only after load; items is set to null at the end, so a second call does nothing
		// until the next load.
		if (this.items == null)
			return;
		this.fields.clear();
		for (KeyItem item : items) {
			Dataset dataset = task.getComponents().findDataset(item.datasourceId);
			if (dataset != null) {
				// A path holding only -1 selects the dataset itself rather than a field.
				if (item.fieldIdPath.length == 1 && item.fieldIdPath[0] == -1) {
					this.fields.add(new KeyField(dataset, null));
				} else {
					DatasetField field = dataset.findFieldPath(item.fieldIdPath);
					if (field != null) {
						this.fields.add(new KeyField(dataset, field));
					}
				}
			}
		}
		items = null;
	}

	@Override
    public String getClassName()
	{
		return "KeySet";
	}

	@FunctionTag
	public void clear()
	{
		fields.clear();
	}

	@Override
	@FunctionTag
	public int size()
	{
		return fields.size();
	}

	@PropertyTag
	public int getLength()
	{
		return fields.size();
	}

	@PropertyTag
	public KeyValues getValues()
	{
		return values;
	}

	public void setupDatamodel(Datamodel datamodel)
	{
		if (fields.isEmpty())
			return;
		for (KeyField field : fields) {
			// Each key's dataset is added once per field, so a dataset used by several fields is
			// passed more than once.
			datamodel.add(field.dataset);
		}
	}

	private static class KeyItem
	{
		int datasourceId;
		int[] fieldIdPath = null;
		int modificator;
	}

	private static class KeyField
	{
		private KeyField(Dataset dataset, DatasetField field)
		{
			this.dataset = dataset;
			this.field = field;
		}

		final Dataset dataset;
		final DatasetField field;
	}

	private final Task task;
	private final ArrayList<KeyField> fields = new ArrayList<>();
	private final KeyValues values;
	private ArrayList<KeyItem> items = null;

	private static final int TAG_DATASOURCE = 1;
	private static final int TAG_FIELD = 2;
	private static final int TAG_MODIFICATOR = 3;
}
