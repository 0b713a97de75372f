/*
 * Wraps java.util.zip.CRC32 as a Rhino script object named TCRC32, so scripts can feed numbers and
 * datasource fields into one running checksum. The constructor registers the read-only "value"
 * property, backed by getValue, and the "reset" and "update" functions, then creates the checksum
 * state they share. Each update call appends bytes derived from its single argument. Reading value
 * gives the checksum of everything appended since construction or the last reset.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.types.ValueCaster;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TCRC32 extends ScriptableObject{
	
	private static final String[] availJSPropertiesNames =
		{ "value"};
		
		private static final String[] availJSFunctionsNames = {"reset", "update"};
		
		public TCRC32(Scriptable scope)
		{
			setParentScope(scope);
			
			for (String s : availJSPropertiesNames)
			{
				defineProperty(s, TCRC32.class, 0);
			}
			
			defineFunctionProperties(availJSFunctionsNames, getClass(),  0);
			crc=new CRC32();
		}
		
		/**
		 * Checksum state shared by reset, update and getValue; it is created in the constructor,
		 * so it exists before any script can call them.
		 */
		CRC32 crc;
		
		public String getClassName()
		{
			return "TCRC32";
		}

		public void reset() {
			crc.reset();
			
		}
	                              
	    /**
	     * Static with Rhino's generic function signature, so the target object arrives as thisObj
	     * and the argument count is checked by hand.
	     */
	    public static void update(Context cx, Scriptable thisObj, Object[] args, Function funObj) 
	                        throws Exception, UnsupportedEncodingException 
	    {
			TCRC32 self = (TCRC32) thisObj;
			if(args.length != 1){
				throw new Exception("Должен быть только один аргумент -- число или поле");
			}
			// A null argument counts as a field and then adds nothing; any other non-field value
			// is converted to a double and formatted below.
			boolean isField = ((args[0] == null) || (args[0] instanceof DatasourceField));
			DatasourceField fval = (isField) ? (DatasourceField) args[0] : null;
			double nval = (!isField) ? ValueCaster.toDouble(args[0]) : 0;
			if(isField){
				if (fval != null)
				try{
					if(fval.getIsNull()){
						// A field holding null adds the single byte 0, so a null field and an
						// empty string field give different checksums.
						self.crc.update(0);
					}
					else
						switch( fval.getDataType() )
						{
								case BOOLEAN:
									case INTEGER:
									case FLOAT:
									case METATREE_NODE:
									case PRIMARY_KEY:
									case INTERVAL:
							            {
											NumericField nfield = (NumericField) fval;
											double nf = nfield.getAsNumber();;
											// Numbers are hashed as text formatted with the
											// default locale, width 15 and 8 decimals: 1.5 becomes
											// five spaces followed by 1.50000000.
											self.crc.update(String.format("%15.8f", nf).getBytes("UTF-8"));						            
							            }
										break;
										
									    case FILE:
									    	/* not implemented*/
									    	break;
							            
										case STRING:
							            case UNICODE:
							            case DATE_TIME:
							            case DIRECTORY:
							            case GEOMETRY:
							            case BIG_NUMBER:
							            case BLOB:
							            {
							            	String sf = fval.getAsString();
							            	if(sf != null)
							            		self.crc.update(sf.getBytes("UTF-8"));
							            }
							            break;
							            
										default:
										{
							                String S = fval.getAsString();
							                if (S != null)
							                	self.crc.update(S.getBytes("UTF-8"));
										}
										break;
						}
			        }
				catch(Exception ignore){
					inform.agent.Core.logger.error(null,ignore);
				}
			}
			else{
				// Plain values use width 18, so 1.5 passed directly gets eight leading spaces and
				// yields a different checksum than a numeric field holding 1.5.
				self.crc.update(String.format("%18.8f", nval).getBytes("UTF-8"));
			}
	    }

		/**
		 * Unsigned 32-bit checksum held in a long; this backs the script property "value".
		 */
		public long getValue() {
			return crc.getValue();
		}
}
