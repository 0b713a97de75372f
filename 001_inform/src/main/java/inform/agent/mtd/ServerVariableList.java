/*
 * Keeps named global variables in one static in-memory map shared by the whole server process.
 * Nothing is stored, so values last only until restart. Access goes through static synchronized
 * methods, and the map is created lazily on first use.
 */
package inform.agent.mtd;

import inform.agent.db.types.DataType;

import java.util.HashMap;

/**
 *     Значения глобальных переменных. Без хранения в базе. Сброс значений при рестарте сервера
 */
public class ServerVariableList {
	//-------------------------------------------------------------------------
	public static class Variable {
		public final String name;
		public DataType dataType = DataType.NONE;
		public double numberValue = 0;
		public String stringValue = "";

		public Variable( String name ) {
			this.name = name;
		}

		/**
		 * Copies only the value fields. The name must already match, which the assert checks when
		 * assertions are enabled.
		 */
		void assign(Variable v) {
			assert(v.name.equals(name));

			this.dataType = v.dataType;
			this.numberValue = v.numberValue;
			this.stringValue = v.stringValue;
		}
	};

	//-------------------------------------------------------------------------
	public synchronized static boolean get( Variable var ) {
		// Returns true when the variable is not found and var is left unchanged. When it is found,
		// the stored values are copied into var and the method returns false. The very first call
		// only creates the map and returns true.
		if( variables == null ) {
			variables = new HashMap<String, Variable>();
		}
		else {
			Variable v = variables.get( var.name );
			if( v != null ) {
				var.assign( v );
				return false;
			}
		}
		return true;
	}

	//-------------------------------------------------------------------------
	public synchronized static void put( Variable var ) {
		if( variables == null ) {
			variables = new HashMap<String, Variable>();
		}
		// Stores the caller's own object, replacing any entry with that name, so later changes to
		// that object change the stored value. get copies the values into the caller's object
		// instead of sharing it.
		variables.put( var.name, var );
	}

	//-------------------------------------------------------------------------
	private static HashMap<String, Variable> variables = null;
}
