package inform.agent.db.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.DatabaseType;

/**
 * The kinds of database this agent connects to (the kind of a database node content, tag 1):
 * per kind TAG_DRV_KIND followed by its TAG_DRV_CAPTION, so readers pair them by their order.
 */
public class GetDatabaseDrivers extends Request
{
	public static final int TAG_DRV_KIND = 1;
	public static final int TAG_DRV_CAPTION = 2;

	public GetDatabaseDrivers(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		// The order of the enum values is the order of the answer. Each caption follows its own
		// kind, which is how readers pair them.
		for (DatabaseType type : DatabaseType.values())
		{
			out.putInt32(TAG_DRV_KIND, type.kind);
			// Captions go as ANSI strings, not Unicode.
			out.putAnsi(TAG_DRV_CAPTION, type.caption);
		}
		result.sendResult();
	}
}
