/*
 * Builds the ordered list of parameter values bound to a statement, from typed adders, script
 * parameters, another list or a tagged stream. addParamValue is the central conversion: it
 * flattens arrays, casts the value to the declared DataType and picks the adder that matches the
 * SqlDataType. getLog prints the whole list for statement logs.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.ArrayList;

public class QueryParameterList {

	private ArrayList<QueryParameter> list = new ArrayList<QueryParameter>();
	
	public ArrayList<QueryParameter> items() {
		return list;
	}
	
	public void addBool(boolean value) {
		list.add(new QueryParameter(value));
	}

	public void addInt(int value) {
		list.add(new QueryParameter(value, SqlDataType.INTEGER));
	}

	public void addDouble(double value) {
		list.add(new QueryParameter(value, SqlDataType.DOUBLE));
	}

	public void addDate(double value) {
		list.add(new QueryParameter(value, SqlDataType.DATE_TIME));
	}

	public void addAnsiString(String value) {
		list.add(new QueryParameter(value, SqlDataType.STRING));
	}

	public void addUTFString(String value) {
		list.add(new QueryParameter(value, SqlDataType.UNICODE));
	}

	public void addNull(SqlDataType type) {
		list.add(new QueryParameter(type));
	}

	public void addParamValue(Object value, DataType dataType) throws InformException {
		SqlDataType type = SqlDataType.get(dataType);
		// Array values are flattened recursively, with each element added under the same DataType,
		// so Object[]{1, null} yields two parameters: one from 1 and a null of the mapped
		// SqlDataType.
		if (value instanceof Object[]) {
			for (Object v : (Object[])value) {
				addParamValue(v, dataType);
			}
		} else if (value==null) {
			addNull(type);
		} else {
			value = ValueCaster.getCastedValue(dataType, value);
			switch (type) {
			case BOOLEAN:
				if (value instanceof Boolean) {
					addBool((Boolean)value);
				} else addBool(((Number) value).intValue()!=0);
				break;
			case INTEGER:
				assert value instanceof Number || value instanceof Boolean;
				// A cast Boolean under an INTEGER type is kept as a BOOLEAN parameter rather than
				// turned into 0 or 1.
				if (value instanceof Boolean) {
					Boolean bool = (Boolean)value;
					addBool(bool);
				} else {
					addInt(((Number) value).intValue());
				}
				break;
			case DOUBLE:
				assert value instanceof Number;
				addDouble(((Number) value).doubleValue());
				break;
			case DATE_TIME:
				assert value instanceof Number;
				addDate(((Number) value).doubleValue());
				break;
			case STRING:
				assert value instanceof String;
				addAnsiString((String) value);
				break;
			case UNICODE:
				assert value instanceof String;
				addUTFString((String) value);
				break;
			default:
				// Any other SqlDataType is bound as a null of that type, and the value is dropped.
				addNull(type);
				break;
			}
		}
	}

	public void addParam(Parameter param) throws InformException {

		addParamValue(param.getRawValue(), param.getDataType());
	}

	public void addFrom(QueryParameterList params) {
		for(QueryParameter p : params.items()) {
			// The source list's QueryParameter objects are shared with this list, not copied.
			list.add(p);
		}
	}

	public void addFromStream(TaggedReader reader) throws IOException, TaggedReaderException {
		// Tags are read until tag 0. Tag 7 is read as Unicode but stored with STRING type, and a
		// tag with no case adds no parameter.
		while (reader.getNextTag()!=0) {
			switch (reader.getCurrentTag()) {
				case 1:
					addNull(SqlDataType.UNSUPPORTED);
					break;
				case 2:
					addInt(reader.getInt());
					break;
				case 3:
					addDouble(reader.getDouble());
					break;
				case 4:
					addAnsiString(reader.getAnsi());
					break;
				case 6:
					addDate(reader.getDouble());
					break;
				case 7:
					addAnsiString(reader.getUnicode());
					break;
				case 8:
					addBool(reader.getInt()!=0);
					break;
			}
		}
	}

	public void getLog(StringBuilder log) {
		if (list.isEmpty()) return;
		// The output looks like {c1@v1,c2@v2}, where c is the type char from sqlDataType2char and
		// numbering starts at 1; an empty list writes nothing.
		int index=1;
		char comma='{';
		for (QueryParameter p : list) {
			log.append(comma).append(PreparedStatement.sqlDataType2char(p.getType())).append(index).append('@');
			p.getLog(log);
			comma=',';
			index++;
		}
		log.append('}');
	}

}
