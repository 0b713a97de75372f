package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;

/**
 * Настройки учетной записи (узел запроса, 0 - текущий пользователь) в том виде, в каком их
 * передает клиент: группы, константы, логины БД, стартовые узлы, права интерфейса... (без хэша пароля).
 * Учетная запись может быть и пользователем из таблицы пользователей.
 */
public class GetAccountNodeInfo extends Request
{
	public GetAccountNodeInfo( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		AccountNode account = readableAccount( this );

		RequestResult result = new RequestResult( this );

		account.getAccountInfo( result.getWriter(), false );

		result.sendResult();
	}

	/**
	 * Учетная запись, к которой обращен запрос (0 - текущий пользователь); для чужой учетной записи
	 * нужно право чтения.
	 */
	static AccountNode readableAccount( Request request ) throws InformException
	{
		// A request node of 0 means the author of the request.
		double accountId = request.getNodeID() != 0D ? request.getNodeID() : request.getUserID();

		AccountNode account = MtdEngine.getValidAccountNode( accountId );

		// The author's own account is read without a right check.
		if( accountId != request.getUserID() )
			request.checkNodeAccess( account, AccessMask.READ, "Недостаточно прав для чтения учетной записи" );

		return account;
	}
}
