package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.UserNode;

/**
 * Задает сеансу действующего (реального) пользователя, от имени которого работает вошедший
 * пользователь, например пользователя домена или таблицы пользователей; он пишется в аудит данных.
 * 0 - действующим снова становится вошедший пользователь.
 */
public class SetEffectiveUser extends Request
{
	static public final int TAG_USER_ID = 1;

	public SetEffectiveUser( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();

		double userId = 0D;

		// Unknown tags are skipped; if TAG_USER_ID comes more than once, the last value is used.
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_USER_ID:
					userId = in.getDouble();
					break;
			}
		}

		// 0 needs no lookup or blocking check: it only returns the session to the login user.
		if( userId != 0D )
		{
			UserNode user = MtdEngine.getUserNode( userId );

			if( user == null )
				throw new InformException( "Пользователь не найден" ).detail( "[" + (long)userId + "]" );

			if( user.isAccountBlocked( new LogContext.Builder() ) )
				throw new InformException( "Пользователь заблокирован" ).detail( user.toLogString() );
		}

		// Only requests received after this carry the new user, because Client copies it into each
		// header as the header arrives.
		client().setEffectiveUserId( userId );

		sendResult();
	}
}
