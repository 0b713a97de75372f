package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Запись содержимого конфигурации пользователя (MTD_CONF_NODES), узел запроса - id конфигурации.
 * Содержимое запроса целиком - новое содержимое; читает его GetNodeContent с тэгом
 * TAG_GNC_USER_CONF. Чужую конфигурацию может менять пользователь с правом изменения
 * узла ее владельца.
 */
public class SetUserConf extends Request
{
	public SetUserConf( RequestHeader rq )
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

		// The request node id is used as the configuration id as it is, without translation.
		double confId = getNodeID();
		Connector.Metabase connector = new Connector.Metabase( "rq:SetUserConf" );
		try
		{
			DatabaseConnection connection = connector.connection();
			MetadataNodeReader.ConfNode stored = new MetadataNodeReader.ConfNode( confId, connection );
			// у несуществующей конфигурации владелец остается 0
			if( stored.userId == 0 )
				throw new InformException( "Конфигурация пользователя [" + NumberConverter.doubleToString( confId ) + "] не найдена" );
			// A user may always change their own configuration. Changing another user's needs
			// WRITE on the owner's user node, and an owner node MtdEngine cannot find refuses.
			if( stored.userId != getUserID() )
			{
				Node owner = MtdEngine.getNode( stored.userId );
				if( owner == null || AccessMask.accessDenied( AccessMask.WRITE, security().accessMask( owner ) ) )
					throw new InformException( "Недостаточно прав для изменения конфигурации пользователя" );
			}
			// The whole request content becomes the stored content; the record read above serves
			// only the owner check.
			new MetadataNodeReader.ConfNode( confId, getRequestContent() ).update( connection );
		}
		finally
		{
			connector.close();
		}
	}
}
