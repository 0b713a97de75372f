package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Security;

/**
 * Маска прав пользователя (или группы) на узел запроса: по ACL узла либо по ACL, присланному
 * клиентом (еще не записанному). Пользователь по умолчанию - автор запроса.
 */
public class CalculateAccessMask extends Request
{
	static public final int TAG_ACCOUNT_ID = 1;
	// номера тэгов ACL и маски прав - как в сведениях об узле
	static public final int TAG_ACL = 5;
	static public final int TAG_ACCESS_MASK = 18;

	public CalculateAccessMask( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// With no TAG_ACCOUNT_ID the mask is that of the author of the request.
		double accountId = getUserID();
		Acl acl = null;

		TaggedReader in = createRequestContentReader();
		// Tags other than the account and the ACL are not handled.
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_ACCOUNT_ID:
					accountId = in.getDouble();
					break;
				case TAG_ACL:
					// An ACL sent in the request replaces the node's own, so a mask can be
					// computed for an ACL that is not yet written.
					acl = new Acl();
					acl.load( in );
					break;
			}

		BasicNode node = MtdEngine.getValidTranslatedNode( getTranslatedNodeID() );
		// Only the right to read the node is checked, for any account asked about.
		checkRequestAccess( node, AccessMask.READ );

		AccountNode account = MtdEngine.getValidAccountNode( accountId );

		// The node's stored ACL is used only when the request sent none.
		if( acl == null )
			acl = Security.acl( node );

		// как ScriptUserNode.getAccessMask: группы учетной записи, затем она сама и "все пользователи"
		inform.agent.mtd.CalculateAccessMask masks = new inform.agent.mtd.CalculateAccessMask();
		acl.updateAccessMasks( masks, account.effectiveGroups() );
		acl.updateAccessMasks( masks, new double[] { account.getId(), Acl.ALL_USERS } );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		// The mask goes out under tag 18, the same tag it has in the node's information.
		out.putInt32( TAG_ACCESS_MASK, masks.getMask() );
		result.sendResult();
	}
}
