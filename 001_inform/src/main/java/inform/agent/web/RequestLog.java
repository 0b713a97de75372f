/*
 * Wraps another Jetty handler, passes start, stop and server assignment on to it, and writes one
 * log line per request with remote address, request line, status, response size and elapsed
 * milliseconds.
 */
package inform.agent.web;

import inform.agent.Core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RequestLog extends AbstractHandler {
  private final Handler handler;
  public RequestLog(Handler handler) {
    this.handler = handler;
  }
  @Override
  protected void doStart() throws Exception {
    // This handler starts before the wrapped one and stops after it.
    super.doStart();
    handler.start();
  }
  @Override
  protected void doStop() throws Exception {
    handler.stop();
    super.doStop();
  }
  @Override
  public void setServer(Server server) {
    super.setServer(server);
    handler.setServer(server);
  }
  private void log(Request rq, Response rs, long dt) {
    int status=rs.getStatus();
    // A status that was never set is logged as 404.
    if(status<=0)
      status=404;
    Core.logger.info("{} \"{} {} {}\" {} L:{} T:{}", rq.getRemoteAddr(), rq.getMethod(), rq.getUri(), rq.getProtocol(), status, rs.getContentCount(), dt);
  }
  private void log(Request rq, Throwable e, long dt) {
    Core.logger.error(rq.getRemoteAddr()+" \""+rq.getMethod()+' '+rq.getUri()+' '+rq.getProtocol()+"\" T:"+dt, e);
  }
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    long st=System.currentTimeMillis();
    try {
      handler.handle(target, baseRequest, request, response);
      log(baseRequest, (Response)response, System.currentTimeMillis()-st);
    }catch(Throwable e) {
      log(baseRequest, e, System.currentTimeMillis()-st);
    }
  }
}
