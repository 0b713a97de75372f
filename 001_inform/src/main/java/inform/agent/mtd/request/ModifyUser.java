package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.VirtualUser;

/**
 * Изменение учетной записи (узел запроса) тегами изменения узла, как ModifyNode, в том числе
 * пользователя таблицы пользователей. Новое имя (тег 33) такого пользователя проверяется и по
 * таблице: ее запись обновляется без проверки имени.
 */
public class ModifyUser extends Request
{
	static public final int TAG_USER_NAME = 33;

	public ModifyUser( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		AccountNode account = MtdEngine.getValidAccountNode( getNodeID() );

		// Only users of the user table are checked against the table. Other accounts rely on the
		// node tags in modifyNode.
		if( account instanceof VirtualUser )
		{
			TaggedReader in = createRequestContentReader();

			while( in.getNextTag() != 0 )
			{
				if( in.getCurrentTag() != TAG_USER_NAME )
					continue;

				String name = in.getString();

				// Keeping the current name is never a conflict.
				if( !name.equals( account.getName() ) && !CheckTableUser.loginConflicts( this, name, account.getId() ).empty() )
					throw new InformException( "Пользователь с именем \"" + name + "\" уже существует." );
			}
		}

		// The whole content, tag 33 included, is then applied as node modification tags, so a name
		// conflict stops the request before any change.
		ModifyNode.modifyNode( ssContext, this, getRequestContent(), true, account.getId() );

		sendResult();
	}
}
