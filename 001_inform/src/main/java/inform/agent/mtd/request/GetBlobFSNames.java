package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;

/**
 * Имена мест хранения блоб-файлов (точки монтирования Core.blobfs, с которыми работает BFS),
 * по тэгу TAG_NAME на каждое.
 */
public class GetBlobFSNames extends Request
{
	static public final int TAG_NAME = 1;

	public GetBlobFSNames( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();
		// One TAG_NAME per mount name, in the order getMountNames gives them; with no mounts the
		// answer is empty.
		for( String name : Core.blobfs.getMountNames() )
			out.putString( TAG_NAME, name );
		result.sendResult();
	}
}
