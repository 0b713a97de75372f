package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Проверка имени пользователя таблицы пользователей перед созданием или изменением: в ответе
 * id других пользователей (из таблицы и из дерева) с тем же именем; пустой ответ - имя свободно.
 */
public class CheckTableUser extends Request
{
	static public final int TAG_USER_ID = 1;
	static public final int TAG_NODE_NAME = 4;
	static public final int TAG_USER_NAME = 33;

	static public final int TAG_CONFLICT_USER_ID = 1;

	public CheckTableUser( RequestHeader rq )
	{
		super( rq, RequestDuration.DATA_ACCESS );
	}

	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();

		double userId = 0D;
		String name = "";

		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_USER_ID:
					userId = in.getDouble();
					break;
				// Either tag gives the name; when both come, the one read last wins.
				case TAG_NODE_NAME:
				case TAG_USER_NAME:
					name = in.getAnsi();
					break;
			}
		}

		// An empty name is refused before anything is looked up.
		if( name.isEmpty() )
			throw new InformException( "Не задано имя пользователя" );

		DoubleSet conflicts = loginConflicts( this, name, userId );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		// With no conflicts nothing is written, and the empty answer means the name is free.
		for( Cursor.Double conflict : conflicts )
			out.putDouble( TAG_CONFLICT_USER_ID, conflict.value );

		result.sendResult();
	}

	/**
	 * Id других пользователей таблицы пользователей и дерева с именем name (без учета регистра в
	 * таблице); userId - сам пользователь, не считается.
	 */
	static DoubleSet loginConflicts( Request request, String name, double userId ) throws IOException, SQLException
	{
		DoubleSet conflicts = new DoubleSet();

		// With no rows, only the tree is checked.
		ClosableResult rows = new UsersTable().selectLoginConflicts( request.getSSContext(), name, userId );

		if( rows != null )
		{
			try
			{
				while( rows.getResultSet().next() )
					conflicts.add( rows.getResultSet().getAsDouble( 1 ) );
			}
			finally
			{
				// Closed in finally, so the rows are released even when reading fails.
				rows.close();
			}
		}

		double treeUserId = MtdEngine.getUserIdByName( name );

		// 0 means no user of that name in the tree, and the user being checked is never its own
		// conflict. Since the result is a set, an id found in both the table and the tree appears
		// once.
		if( treeUserId != 0D && treeUserId != userId )
			conflicts.add( treeUserId );

		return conflicts;
	}
}
