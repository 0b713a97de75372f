/*
 * Takes the role and the interface rights of the session's user from Security and writes them as
 * tagged values in one answer. Most rights are copied unchanged. The two pex rights are forced on
 * for an administrator. The node creation right goes out as one of two tags, depending on whether
 * any node type may be created.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;

/**
 * Действующие права текущего пользователя: уровень доступа и права интерфейса с учетом
 * наследования от групп. Теги прав те же, что в настройках учетной записи, но без признаков
 * наследования.
 */
public class GetAccountPermissions extends Request
{
	static public final int TAG_ROLE = 38;
	static public final int TAG_SAVE_PER_RECORD = 88;
	static public final int TAG_CAN_SETUP_USER = 90;
	static public final int TAG_CAN_CREATE_ANY_NODES = 92;
	static public final int TAG_CAN_CREATE_NODE_TYPES = 93;
	static public final int TAG_SIMPLE_POPUP = 95;
	static public final int TAG_CAN_WRITE_PUBLIC_FILTERS = 97;
	static public final int TAG_CAN_VIEW_DATA_HISTORY = 102;
	static public final int TAG_CAN_VIEW_METADATA_HISTORY = 104;
	static public final int TAG_CAN_WRITE_PEX = 106;
	static public final int TAG_CAN_UPLOAD_PEX = 108;
	static public final int TAG_EDIT_NODE = 111;

	public GetAccountPermissions( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		Security security = security();
		AccountNode.UserInterface ui = security.getUserInterface();
		// администратору выгрузка и загрузка пекс разрешены всегда
		boolean admin = security.role() == UserRole.ADMIN;

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		// The role is written as its integer code.
		out.putInt32( TAG_ROLE, security.role().toInt() );
		out.putBool( TAG_SAVE_PER_RECORD, ui.savePerRecord );
		out.putBool( TAG_CAN_SETUP_USER, ui.canSetupUser );

		// Exactly one of tags 92 and 93 is written. An empty tag 92 means any type may be created;
		// otherwise tag 93 carries the allowed type codes.
		if( ui.canCreateAnyNodes )
			out.putEmpty( TAG_CAN_CREATE_ANY_NODES );
		else
			out.putIntArray( TAG_CAN_CREATE_NODE_TYPES, ui.canCreateNodeTypes );

		out.putBool( TAG_SIMPLE_POPUP, ui.simplePopup );
		out.putBool( TAG_CAN_WRITE_PUBLIC_FILTERS, ui.canWritePublicFilters );
		out.putBool( TAG_CAN_VIEW_DATA_HISTORY, ui.canViewDataHistory );
		out.putBool( TAG_CAN_VIEW_METADATA_HISTORY, ui.canViewMetadataHistory );
		// For an administrator whose own flag is false this still writes true; for any other user
		// the stored flag is sent.
		out.putBool( TAG_CAN_WRITE_PEX, admin || ui.canWritePex );
		out.putBool( TAG_CAN_UPLOAD_PEX, admin || ui.canUploadPex );
		out.putBool( TAG_EDIT_NODE, ui.editNode );

		result.sendResult();
	}
}
