/*
 * Holds one typed SQL parameter value plus a null flag, keeping the value in a number, boolean or
 * string slot according to its SqlDataType. Dates are kept as doubles, like other numbers, and
 * getLog renders the value for statement logs.
 */
package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.db.types.SqlDataType;

public class QueryParameter {
	
	private SqlDataType type = SqlDataType.UNSUPPORTED;

	private boolean isNull = false;
	
	private double numberValue;

	private boolean booleanValue;

	private String stringValue;

	public QueryParameter(SqlDataType type) {
		// A parameter made from a type alone is always null.
		isNull = true;
		this.type = type;
	}

	public QueryParameter(double value, SqlDataType type) {
		assert type==SqlDataType.INTEGER || type==SqlDataType.DOUBLE || type==SqlDataType.DATE_TIME;
		this.numberValue = value;
		this.type = type;
	}

	public QueryParameter(String value, SqlDataType type) {
		assert type==SqlDataType.STRING || type==SqlDataType.UNICODE;
		this.stringValue = value;
		this.type = type;
	}

	public QueryParameter(boolean value) {
		this.booleanValue = value;
		this.type = SqlDataType.BOOLEAN;
	}

	public boolean getIsNull() {
		return isNull;
	}

	public double getNumberValue() {
		return numberValue;
	}

	public boolean getBooleanValue() {
		return booleanValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public SqlDataType getType() {
		return type;
	}

	public int getSqlTypeID() {
		// A missing type reports the UNSUPPORTED id instead of failing.
		if (type==null) return SqlDataType.UNSUPPORTED.toInteger();
		return type.toInteger();
	}

	public void setNull(SqlDataType type) {
		// Only the flag and the type change; any value set before stays in its slot, but getLog no
		// longer reports it.
		this.type = type;
		isNull = true;
	}

	public void getLog(StringBuilder log) {
		// The null flag is checked first, so a null parameter logs as null whatever its type.
		if (isNull) {
			log.append("null");
			return;
		}
		switch (type) {
		case BOOLEAN:
			log.append(booleanValue);
			break;
		case INTEGER:
			log.append(NumberConverter.doubleToString(numberValue));
			break;
		case DOUBLE:
			log.append(NumberConverter.doubleToString(numberValue));
			break;
		case TIMESTAMP:
		case DATE_TIME:
			log.append(DateTime.toLogString(numberValue));
			break;
		case STRING:
		case UNICODE:
			log.append(stringValue);
		break;
		case BLOB:
		case GEOMETRY:
			log.append("<blob>");
			break;
		default:
			log.append("<???>");
			break;
		}
	}


}
