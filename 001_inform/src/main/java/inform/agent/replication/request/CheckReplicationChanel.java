/*
 * Tests the replication channel of the request's node: a NetChanel is loaded from the request
 * body, connected with 0.0, and closed even if the connection fails.
 */
package inform.agent.replication.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.NetChanel;

public class CheckReplicationChanel extends Request {

    public CheckReplicationChanel(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
    }

    @Override
    public void execute() throws Throwable {
        NetChanel chanel = new NetChanel(getNodeID(), this);
        chanel.load(createRequestContentReader());
        try {
            chanel.connect(0.0);
        } finally {
            chanel.close();
        }
   }
}
