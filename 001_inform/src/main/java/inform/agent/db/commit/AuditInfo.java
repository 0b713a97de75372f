package inform.agent.db.commit;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The field values written by one change of a record, for the detailed change log. The values
 * are kept by the audit and written by its flush together with the registered change of the
 * same record.
 */
public class AuditInfo
{
	/**
	 * One field value: null, a number, a string or a blob.
	 */
	public static final class Value
	{
		static final int NULL = 0;
		static final int NUMBER = 1;
		static final int STRING = 2;
		static final int BLOB = 3;
		
		final FieldDescriptor field;
		/**
		 * A new value is null until a setter is called.
		 */
		int kind = NULL;
		double number;
		String string;
		byte[] blob;
		
		Value(FieldDescriptor field) { this.field = field; }
		
		/**
		 * Every setter calls this first, so a value never keeps data from an earlier kind.
		 */
		public Value setNull() { kind = NULL; number = 0; string = null; blob = null; return this; }
		
		public Value setNumber(double value) { setNull(); kind = NUMBER; number = value; return this; }
		
		/** A null string is stored as a null value. */
		public Value setString(String value)
		{
			setNull();
			if(value!=null){ kind = STRING; string = value; }
			return this;
		}
		
		/** A null array is stored as a null value. */
		public Value setBlob(byte[] value)
		{
			setNull();
			if(value!=null){ kind = BLOB; blob = value; }
			return this;
		}
	}
	
	final TableDescriptor table;
	final double recordId;
	final AuditModification modification;
	final List<Value> values = new ArrayList<Value>();
	
	public AuditInfo(TableDataAudit audit, TableDescriptor table, double recordId, AuditModification modification)
	{
		this.table = table;
		this.recordId = recordId;
		this.modification = modification;
		// Registers itself with the audit at construction, so callers do not add it separately.
		audit.addInfo(this);
	}
	
	/**
	 * Starts the value of a field; a later value of the same field replaces the earlier one.
	 */
	public Value setField(FieldDescriptor field)
	{
		// Descriptors are compared by reference, so equal but distinct descriptor objects each
		// keep a value.
		for(int i=0;i<values.size();i++)
			if(values.get(i).field==field)
			{
				// Removing and re-adding moves the field to the end; values stay in order of last
				// setting.
				values.remove(i);
				break;
			}
		Value v = new Value(field);
		values.add(v);
		return v;
	}
}
