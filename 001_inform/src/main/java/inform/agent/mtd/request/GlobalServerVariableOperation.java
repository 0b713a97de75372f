/*
 * Reads or writes one named server variable held in memory. Every known tag is parsed whatever the
 * operation, and the name is then required. A Variable is built from the name. OP_GET fills it
 * from ServerVariableList and answers its type id, number and string. OP_PUT copies the parsed
 * type and values into it, stores it and sends an empty result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.types.DataType;
import inform.agent.mtd.ServerVariableList;

/**
 * Чтение и запись глобальной переменной сервера (ServerVariableList, без хранения в базе).
 * Чтение отвечает типом и значением; у незаданной переменной тип NONE.
 */
public class GlobalServerVariableOperation extends Request
{
	static public final int TAG_OPERATION = 1;
	static public final int TAG_NAME = 2;
	static public final int TAG_DATA_TYPE = 3;
	static public final int TAG_NUMBER_VALUE = 4;
	static public final int TAG_STRING_VALUE = 5;

	static public final int OP_GET = 1;
	static public final int OP_PUT = 2;

	public GlobalServerVariableOperation( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// Without TAG_OPERATION the request is a get. A put without TAG_DATA_TYPE stores type NONE
		// with number 0 and an empty string.
		int operation = OP_GET;
		String name = "";
		DataType dataType = DataType.NONE;
		double numberValue = 0;
		String stringValue = "";

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_OPERATION:
					operation = in.getInt();
					break;
				case TAG_NAME:
					name = in.getString();
					break;
				case TAG_DATA_TYPE:
					dataType = DataType.getDataTypeById( in.getInt() );
					break;
				case TAG_NUMBER_VALUE:
					numberValue = in.getDouble();
					break;
				case TAG_STRING_VALUE:
					stringValue = in.getString();
					break;
			}

		// The name is checked after parsing, so a missing or void name fails both operations
		// before the variable list is touched.
		if( Strings.isVoid( name ) )
			throw new InformException( "Не задано имя глобальной переменной" );

		ServerVariableList.Variable var = new ServerVariableList.Variable( name );

		switch( operation )
		{
			case OP_GET:
			{
				ServerVariableList.get( var );

				RequestResult result = new RequestResult( this );
				TaggedWriter out = result.getWriter();
				// All three value tags are written for every type, so the answer has the same
				// shape whatever the variable holds.
				out.putInt32( TAG_DATA_TYPE, var.dataType.toInt() );
				out.putDouble( TAG_NUMBER_VALUE, var.numberValue );
				out.putString( TAG_STRING_VALUE, var.stringValue );
				result.sendResult();
				break;
			}
			case OP_PUT:
				var.dataType = dataType;
				var.numberValue = numberValue;
				// A null string is stored as an empty one.
				var.stringValue = stringValue == null ? "" : stringValue;
				ServerVariableList.put( var );
				sendResult();
				break;
			default:
				throw new InformException( "Неизвестная операция с глобальной переменной: " + operation );
		}
	}
}
