/*
 * Builds and runs a call to a stored procedure or function from a tagged request, and returns its
 * return value, out parameters and any result rows. execute reads the tags into a name, an
 * optional declared return type, an optional field list and Param entries. It then has the
 * database type's capabilities write the call SQL and report whether the call yields no rows. With
 * tag 22 it only sends back the SQL text and parameter values. Otherwise it prepares, binds and
 * executes the call, then writes the outputs in binding order, committing on success and always
 * releasing the manager.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.CallableStatement;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.nodes.DatabaseNode;

import java.util.ArrayList;

public class ExecuteStoredProcedure extends AbstractDataRequest {
	
	private static final int TAG_PROCEDURE_NAME = 1;
	private static final int TAG_RETURN_RESULT = 2;
	private static final int TAG_OUT_PARAMETER = 4;
	private static final int TAG_DECLARE_RETURN_RESULT = 8;
	private static final int TAG_DECLARE_RETURN_TABLE = 9;
	private static final int TAG_RETURN_SQL = 22;
	
	/**
	 * Bit flags read from tag 16; a value of 3 marks a parameter as both input and output.
	 */
	private static final int SPPT_IN = 1;
	private static final int SPPT_OUT = 2;
	
	/**
	 * One decoded call argument with direction flags and data type; value, SQL type and inlined
	 * flag come from FunctionArgument.
	 */
	private static class Param extends DatabaseType.FunctionArgument {
		private String name;
		private boolean in;
		private boolean out;
		private DataType type;
	}

	public ExecuteStoredProcedure(RequestHeader rq) {
		super(rq);
	}

	public void execute() throws Throwable {
		String name = null;
		String fields = null;
		// Zero means no return value was declared; any other value is a type id for
		// DataType.getDataTypeById.
		int declared_return_result_ft_data_type = 0;
		TaggedReader reader = createRequestContentReader();
		ArrayList<Param> params = new ArrayList<Param>();
		Param p = null;
		boolean returnSql = false;
		while(reader.next()) {
			switch (reader.getCurrentTag()) {
			case TAG_PROCEDURE_NAME: {
				name = reader.getAnsi();
				break;
			}
			case TAG_DECLARE_RETURN_RESULT: {
				declared_return_result_ft_data_type = reader.getInt();
				break;
			}
			case TAG_DECLARE_RETURN_TABLE: {
				TableDescriptor td = TableDescriptor.get(reader.getDouble());
				StringBuilder tmp = new StringBuilder();
				// The separator starts as a space, so fields A and B give " A,B"; a table with no
				// fields leaves fields null.
				char sep = ' ';
				for (FieldDescriptor fd: td.getFields()) {
					tmp.append(sep).append(fd.getRawName());
					sep = ',';
				}
				if (tmp.length() > 0) {
					fields = tmp.toString();
				}
				break;
			}
			// Tag 16 starts a parameter, tag 15 may then set its type, and one of tags 10 to 14
			// sets the value and adds it, so those tags expect a preceding tag 16.
			case 16: {
				p = new Param();
				int in_out = reader.getInt();
				p.in = (in_out & SPPT_IN) != 0;
				p.out = (in_out & SPPT_OUT) != 0;
				break;
			}
			case 15: {
				if (p != null) {
					p.type = DataType.getDataTypeByJST(reader.getInt());
				}
				break;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: {
				// tag 10 adds the parameter without a value
				switch (reader.getCurrentTag()) {
				case 11: {
					// A parameter typed BOOLEAN by tag 15 keeps that type; its int value is later
					// bound as true when non-zero.
					if (p.type != DataType.BOOLEAN) {
						p.type = DataType.INTEGER;
					}
					p.value = reader.getInt();
					break;
				}
				case 12: {
					p.type = DataType.FLOAT;
					p.value = reader.getDouble();
					break;
				}
				case 13: {
					p.type = DataType.DATE_TIME;
					p.value = reader.getDouble();
					break;
				}
				case 14: {
					p.type = DataType.STRING;
					p.value = reader.getAnsi();
					break;
				}
				default:
					break;
				}
				params.add(p);
				p = null;
				break;
			}
			case TAG_RETURN_SQL: {
				returnSql = true;
				break;
			}
			}
		}
		
		DatabaseDescriptor database = getNode(getNodeID(), DatabaseNode.class).getDescriptor();
		StringBuilder sql = new StringBuilder();
		// The array is filled before the return-value entry is added, so the call builder sees
		// only real arguments, plus a flag that a return value is expected.
		DatabaseType.FunctionArgument[] arguments = new DatabaseType.FunctionArgument[params.size()];
		for (int i = 0; i < params.size(); i++) {
			p = params.get(i);
			p.sqlType = p.type.toSqlDataType();
			arguments[i] = p;
		}
		boolean nonselect = database.getDatabaseType().caps().callFunctionSql(sql, database, name, fields, arguments, declared_return_result_ft_data_type != 0);
		Param result = null;
		if (declared_return_result_ft_data_type != 0) {
			result = new Param();
			result.out = true;
			result.type = DataType.getDataTypeById(declared_return_result_ft_data_type);
			// Placed first, the return value takes binding position 1, ahead of the arguments.
			params.add(0, result);
		}
		// Preview mode appends the values in braces, numbered from 1 including the return slot,
		// sends the text under tag 22, and returns without a connection.
		if (returnSql) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			if (!params.isEmpty()) {
				int index = 0;
				char sep = ' ';
				sql.append("\n{");
				for (Param prm: params) {
					sql.append(sep);
	    			SqlDataType type = prm.type.toSqlDataType();
	    			index++;
	    			PreparedStatement.appendLogParameter(sql, type, index, prm.value);
	    			sep = ',';
				}
				sql.append('}');
			}
			out.putString(TAG_RETURN_SQL, sql.toString());
			out.flush();
			sendResult(data.internalBuffer(), data.size());
			return;
		}
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteStoredProcedure");
		try {
			DatabaseConnection connection = cm.getConnection(getNodeID(), "rq:ExecuteStoredProcedure");
			boolean isOracle = connection.getDescriptor().getDatabaseType().isOracle();
			CallableStatement statement = connection.prepareCall(sql.toString());
			try {
				statement.setLogDangerSQL();
				statement.setQueryTimeout();
				int idx = 1;
				// Positions count only parameters that are not inlined; an in-out parameter is
				// bound and registered at the same position.
				for (Param prm: params) {
					if (prm.inlined) {
						continue;
					}
		    		if (prm.in) {
		    			if (prm.value == null) {
		    				statement.setNull(idx, prm.type.toSqlDataType());
		    			}else {
				    		switch (prm.type.toSqlDataType()) {
				    		case BOOLEAN:
				    			statement.setBoolean(idx, ((Integer)prm.value).intValue() != 0);
				    			break;
				    		case INTEGER:
				    			// On Oracle, integer inputs are bound as doubles; other databases
				    			// get setInt.
				    			if (isOracle) {
				    				statement.setDouble(idx, ((Integer)prm.value).intValue());;
				    			}else {
				    				statement.setInt(idx, ((Integer)prm.value).intValue());
				    			}
				    			break;
				    		case DOUBLE:
				    			statement.setDouble(idx, ((Double)prm.value).doubleValue());
				    			break;
				    		case STRING:
				    			statement.setString(idx, (String)prm.value);
				    			break;
				    		case DATE_TIME:
				    			statement.setDateTime(idx, ((Double)prm.value).doubleValue());
				    			break;
				    		default:
				    			throw new UnsupportedOperationException("Unsupported type: "+prm.type);
				    		}
		    			}
		    		}
		    		if (prm.out) {
		    			statement.registerOutParameter(idx, prm.type.getSqlType());
		    		}
		    		idx++;
		    	}
		    	ResultSet rs = null;
		    	try {
		    		if (nonselect) {
	    				statement.execute(null);
	    			}else {
	    				rs = statement.executeQuery(null);
	    			}
		    		ByteArrayOutputStream out = new ByteArrayOutputStream();
		    		TaggedWriter writer = new TaggedWriter(out);
		    		// Out values are read by the same positions used for binding; inlined
		    		// parameters are skipped here as well, so the positions match.
		    		idx = 1;
		    		for (Param prm: params) {
		    			if (prm.inlined) {
		    				continue;
		    			}
		    			// The return value goes out as tag 2 with its type id, then its value;
		    			// each other out parameter goes out as an empty tag 4, then its value.
		    			if (prm == result) {
		    				writer.putInt32(TAG_RETURN_RESULT, result.type.getTypeId());
		    				writeParamValue(writer, statement, idx, prm.type, 0.0D);
		    			}else if(prm.out) {
		    				writer.putEmpty(TAG_OUT_PARAMETER);
		    				writeParamValue(writer, statement, idx, prm.type, 0.0D);
		    			}
		    			idx++;
		    		}
			    	int recordCount = 0;
			    	if (rs != null) {
				    	recordCount = writeResultSet(writer, rs, 0.0D);
			    	}
			    	writer.flush();
			    	int dataSize = out.size();
			    	sendResult(out.internalBuffer(), out.size());
			    	// Only a log warning, sent after the reply, for more than 30000 records or
			    	// more than 67108864 bytes (64 MiB).
			    	if (recordCount > 30000 || dataSize > 64*1024*1024) {
			    		Core.logger.warn("Получение большого количества данных: {} записей, {} байт", recordCount, dataSize);
			    	}
		    	}finally {
		    		if (rs != null) rs.close();
		    	}
			}finally {
				statement.close();
			}
			cm.commit();
		}finally {
			cm.release();
		}
	}
	
}
