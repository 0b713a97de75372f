/*
 * Switches SQL collection in the shared Core.logger on or off from one boolean in the request.
 * Turning it on first discards earlier collected SQL. Turning it off replies with a connection/SQL
 * pair for each logged connection and then discards what was collected. Since collect starts
 * false, a request without tag 1 also switches collection off and returns the results.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class TraceSql extends Request
{
    public TraceSql(RequestHeader rq)
    {
        super(rq,RequestDuration.DATA_ACCESS);
    }

    // 1. включение сбора sql по подключениям
    // 2. при выключении получаем все подключения
    // 3. получаем набор лог контекстов и собранные по ним sql
    // 4. Очищаем собранное
    
	private final static int TAG_TRL_SWITCH=1;
	/**
	 * Shares value 1 with TAG_TRL_SWITCH without conflict, because the switch tag is only read
	 * from the request and this tag is only written to the reply.
	 */
	private final static int TAG_TRL_CONN=1;
	private final static int TAG_TRL_SQL=2;
	
    @Override
    public void execute() throws Throwable
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        boolean collect = false;
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(this.getRequestContent()));
        while(in.getNextTag()!=0)
        {
            switch(in.getCurrentTag())
            {
                case TAG_TRL_SWITCH:
                	collect = in.getBoolean();
                	break;
            }
        }
        // Clearing before collection starts means the next reply holds only SQL logged after this
        // request.
        if(collect)
        		{
        	// чистим результаты, очищаем лог
        		Core.logger.clearCollectedSql();
        		}
        Core.logger.setCollectSql(collect);
        if(!collect)
        {
        // Each connection is written as a TAG_TRL_CONN string followed by its TAG_TRL_SQL string,
        // so the client reads the reply two tags at a time.
        ArrayList<LogContext> L = Core.logger.getCollectConnections();
        for(LogContext l : L)
        {
        	out.putAnsi(TAG_TRL_CONN, l.toString());
    		String sqlList = Core.logger.getCollectedSql(l);
            out.putAnsi(TAG_TRL_SQL, sqlList);
        }
        Core.logger.clearCollectedSql();
        }

        out.flush();
        sendResult(result.internalBuffer(),result.size());
    }
}
