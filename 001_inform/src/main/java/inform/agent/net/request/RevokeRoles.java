package inform.agent.net.request;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.request.ModifyNode;

/**
 * Исключение учетной записи (узел запроса: пользователь или группа, в том числе из таблицы
 * пользователей) из ролей - групп, в которые она входит явно. TAG_ROLE_ID - исключаемая группа
 * (повторяется). Изменение записывается как изменение списка групп учетной записи (тег 34),
 * с проверкой прав на запись и блокировки узла.
 */
public class RevokeRoles extends Request
{
	public static final int TAG_ROLE_ID = 1;

	private static final int TAG_ACCOUNT_GROUPS = 34;

	public RevokeRoles(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		DoubleSet roles = new DoubleSet();

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_ROLE_ID:
				roles.add(in.getDouble());
				break;
			}
		// An empty role list is an error, not a no-op.
		if (roles.empty())
		{
			sendError("Не заданы роли", "");
			return;
		}
		AccountNode account = MtdEngine.getValidAccountNode(getNodeID());
		DoubleSet kept = new DoubleSet();
		boolean revoked = false;

		// Only explicit groups are checked; groups the account gets some other way stay. Roles the
		// account is not in are ignored.
		for (double group : account.explicitGroups())
			if (roles.contains(group))
				revoked = true;
			else
				kept.add(group);
		// When nothing matches, the node is not modified and the request still succeeds.
		if (revoked)
		{
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(content);

			// The whole kept list replaces the account's groups, written as little-endian doubles.
			// Groups {a, b, c} with role b revoked give [a, c].
			out.putRaw(TAG_ACCOUNT_GROUPS, LittleEndian.doubleArrayToBinary(kept.toArray()));
			// Flushed before toByteArray so the tag is in content.
			out.flush();
			ModifyNode.modifyNode(ssContext, this, content.toByteArray(), true, account.getId());
		}
		sendResult();
	}
}
