/*
 * Read access to one dataset field's type, value, null flag, and number or string forms.
 */
package inform.agent.scripts;

import inform.agent.db.types.DataType;

public interface DatasetField {

	DataType getDataType();
	Object getAvailableValue() throws Exception;
	double getAsNumber();
	String getAsString();
	Object getValue() throws Exception;
	boolean getIsNull();

}
