/*
 * Handles one client TCP connection as a Netty 3 channel handler. Received buffers are gathered in
 * an IoMemory and split into tags. Each tag goes to the current protocol, which starts as a
 * LoginProtocol and is replaced by a Client through switchProtocol. Static collections record
 * logged-in clients, sessions still relevant for telemetry, and every open channel so all of them
 * can be closed together. Outgoing data goes through TaggedWriter variants that differ in how they
 * use the QueueSemaphore byte budget: writeComplete gives bytes back, the plain and synced writers
 * subtract without waiting, and the memory-aware writer blocks until budget is free.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.am.Telemeter;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;

public class ClientSession extends SimpleChannelHandler {

  final static int INITIAL_BUFFER_SIZE = 8092;
  /**
   * Write budget of 256 KiB per session.
   */
  private final static int MAX_PENDING_BYTES = 262144;
  
  /**
   * Byte-counting budget; the count can become negative, because reduce subtracts without
   * checking.
   */
  static class QueueSemaphore {
    
    static final int MAX_BUFFER_WAIT_TIMEOUT = 60000;
    
    /**
     * Updates the volatile field atomically in place, with no separate AtomicInteger object per
     * instance.
     */
    static final AtomicIntegerFieldUpdater<QueueSemaphore> AFU_buffer = AtomicIntegerFieldUpdater.newUpdater(QueueSemaphore.class, "buffer");
    
    volatile int buffer;
    
    QueueSemaphore(int buffer) {
      this.buffer = buffer;
    }
    
    void reduce(int size) {
      AFU_buffer.addAndGet(this, -size);
    }
    
    /**
     * Reserves size bytes. It first tries a lock-free CAS and loops if another thread changed the
     * count in the meantime. Example: with 262144 free, acquire(100000) sets 162144. When the
     * budget is too small it waits in slices of up to 1 s and throws once more than 60 s have
     * passed since the first wait.
     */
    void acquire(int size) throws InterruptedException {
      long st = 0;
      while (true) {
        int oldsize = buffer;
        if (oldsize < size) {
          synchronized (this) {
            // Re-read under the monitor so that a release that ran between the first read and
            // taking the lock is not missed, since release notifies under this same lock.
            oldsize = buffer;
            if (oldsize < size) {
              long time = System.currentTimeMillis();
              if (st == 0L) {
                st = time;
              } else if (time - st > MAX_BUFFER_WAIT_TIMEOUT) {
                throw new InformException("send buffer wait timeout");
              }
              wait(1000L);
              continue;
            }
          }
        }
        int newsize = oldsize - size;
        if (AFU_buffer.compareAndSet(this, oldsize, newsize))
          break;
      }
    }
    
    /**
     * Adds first and then wakes every waiter, so each waiter sees the new count when it re-checks.
     */
    void release(int size) {
      AFU_buffer.addAndGet(this, size);
      synchronized (this) {
        notifyAll();
      }
    }
    
  }
  
  private static final Collection<Client> clients = new ConcurrentLinkedQueue<Client>();
  private static final Collection<ClientSession> runningSessions = new ConcurrentLinkedQueue<ClientSession>();
  private static final ChannelGroup group = new DefaultChannelGroup("Clients");
    
  /**
   * Collects telemetry from each session's last protocol, even after the session has closed. It
   * then drops closed sessions, except Client sessions that still have running requests; those
   * stay until a later pass.
   */
  public static void gatherTelemetries(Telemeter.Gatherer gatherer) throws IOException {
    for (Iterator<ClientSession> i = runningSessions.iterator(); i.hasNext(); ) {
      ClientSession s = i.next();
      ClientProtocol p = s.lastProtocol;
      if (p != null) {
        p.gatherTelemetry(gatherer);
      }
      if (!s.isConnected()) {
        if (p instanceof Client) {
          Client c = (Client)p;
          if (!c.hasRunningRequests()) {
            i.remove();
          }
        } else {
          i.remove();
        }
      }
    }
  }
  
  public static ChannelGroupFuture shutdownClients() {
    return group.close();
  }
  
  /**
   * A client with a non-zero login id is matched only by that id; its session id is checked only
   * when the login id is 0.
   */
  public static boolean hasSession(double sessionId) {
    for(Client c : clients) {
      double logonId = c.getLoginId();
      if(logonId != 0) {
        if(logonId == sessionId)
          return true;
      } else {
        if(c.getSessionId() == sessionId)
          return true;
      }
    }
    return false;
  }
  
  public static boolean isUserLogin(double userId) {
    for(Client c : clients) {
      if(c.getUserId() == userId)
        return true;
    }
    return false;
  }
  
  public static int loginCount(double userId) {
    int count = 0;
    for(Client c : clients) {
      if(c.getUserId() == userId){
        count++;
      }
    }
    return count;
  }
  
  /**
   * Read-only view that tracks later additions and removals and is not a snapshot.
   */
  public static Collection<Client> getClients() {
    return Collections.unmodifiableCollection(clients);
  }
  
  public static int JNI_getClientCount() {
    // Also counts HTTP sessions, so the result is larger than getClients().size() when HTTP
    // sessions exist.
    return clients.size() + HttpServer.sessionsCount();
  }
  
  final QueueSemaphore pendingWritedBytes = new QueueSemaphore(MAX_PENDING_BYTES);
  private final IoMemory received = new IoMemory();
  Channel channel;
  /**
   * Set by close and never reset, so it stays true after the session is closed.
   */
  private boolean closing;
  /**
   * Null before connect and after close; isConnected depends on this field.
   */
  private ClientProtocol protocol;
  /**
   * Kept after close, when protocol becomes null, so telemetry can still reach the finished
   * session.
   */
  private ClientProtocol lastProtocol;
    
  public InetSocketAddress socketAddress() {
    return (InetSocketAddress)channel.getRemoteAddress();
  }
  
  public InetSocketAddress localAddress() {
    return (InetSocketAddress)channel.getLocalAddress();
  }
  
  public boolean isConnected() {
    return protocol != null;
  }
  
  public boolean isClosing() {
    return closing;
  }
  
  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    // Must be stored before doChanelConnected, which adds this channel to the group.
    channel = ctx.getChannel();
    super.channelConnected(ctx, e);
    doChanelConnected(ctx);
  }
  
  @Override
  public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    // Forced close, because the peer is already gone and a close tag cannot be delivered.
    close(true);
    channel = null;
    super.channelDisconnected(ctx, e);
  }
  
  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    // Throws if the current protocol reports it is no longer live, and then nothing from this
    // buffer is parsed.
    checkConnection();
    processChanelBuffer((ChannelBuffer)e.getMessage());
  }

  @Override
  public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {
    // Returns the bytes of a finished write to the budget and wakes writers blocked in acquire.
    pendingWritedBytes.release((int)e.getWrittenAmount());
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
    Core.logger.error("ClientSession", e.getCause());
  }
  
  void checkConnection() {
    if(isConnected() && !protocol.isLive()) {
        throw new InformException("Соединение закрыто");
    }
  }
  
  private void doChanelConnected(ChannelHandlerContext ctx) throws Exception {
    group.add(channel);
    protocol = new LoginProtocol(this);
    lastProtocol = protocol;
    // Same pruning as in gatherTelemetries, run at each new connection so runningSessions does not
    // keep growing between telemetry passes.
    for (Iterator<ClientSession> i = runningSessions.iterator(); i.hasNext(); ) {
      ClientSession s = i.next();
      if (!s.isConnected()) {
        ClientProtocol p = s.lastProtocol;
        if (p instanceof Client) {
          Client c = (Client)p;
          if (!c.hasRunningRequests()) {
            i.remove();
          }
        } else {
          i.remove();
        }
      }
    }
    runningSessions.add(this);
  }

  
  /**
   * Sets up the same state as channelConnected, but does not pass the event on to the superclass.
   */
  void initConnection(ChannelHandlerContext ctx) throws Exception {
    channel = ctx.getChannel();
    doChanelConnected(ctx);
  }
  
  void processChanelBuffer(ChannelBuffer buffer) throws Exception {
    // Adds the whole backing array of the buffer.
    received.add(buffer.array());
    TagReader tag;
    // Re-checks isConnected before each tag, so parsing stops as soon as a handler closes the
    // session.
    while(isConnected() && (tag = received.poolTagReader()) != null){
      protocol.handleTag(tag);
    }
  }
  
  void switchProtocol(ClientProtocol newProtocol) {
    assert protocol instanceof LoginProtocol;
    assert newProtocol instanceof Client;
    // Registers the client so that the static lookups and statistics methods include it.
    clients.add((Client)newProtocol);
    protocol = newProtocol;
    lastProtocol = newProtocol;
  }
  
  public void close() throws IOException {
    close(false);
  }
  
  /**
   * Sends tagKillClientConnection and then closes normally, so the peer also gets
   * tagCloseConnection.
   */
  public void kill() throws IOException {
    if(!isConnected())
      return;
    TaggedWriter out = createSyncedWriter();
    out.putEmpty(ClientProtocol.tagKillClientConnection);
    if(channel.isConnected())
      out.flush();
    close(false);
  }
  
  /**
   * Synchronized so that concurrent callers close only once; the later callers return because
   * protocol is already null. The protocol is closed before the channel, and a Client is then
   * removed from clients.
   */
  public synchronized void close(boolean force) throws IOException {
    if(!isConnected())
      return;
    closing = true;
    if (!force) {
      TaggedWriter out = createSyncedWriter();
      out.putEmpty(ClientProtocol.tagCloseConnection);
      if(channel.isConnected())
        out.flush();
    }
    protocol.close();
    channel.close();
    if(protocol instanceof Client) {
      clients.remove(protocol);
    }
    protocol = null;
    channel = null;
  }
  
  public TaggedWriter createWriter() {
    return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {

      @Override
      public void flush() throws IOException {
        // Writes a copy so the buffer can be cleared and reused at once, while Netty still sends
        // the copy.
        channel.write(buffer().copy());        
        pendingWritedBytes.reduce(buffer().writerIndex());
        buffer().clear();
      }
    });
  }
  
  public TaggedWriter createSyncedWriter() {
    return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {

      @Override
      public void flush() throws IOException {
        // Writes the buffer itself, so it waits for the write to finish before clearing it.
        ChannelFuture f = channel.write(buffer());
        pendingWritedBytes.reduce(buffer().writerIndex());
        f.awaitUninterruptibly();
        buffer().clear();
      }
    });
  }
  
  /**
   * Blocks the flushing thread for up to 60 s while more bytes are queued than the budget allows.
   */
  public TaggedWriter createMemoryAwareWriter() {
    return new TaggedWriter(new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(INITIAL_BUFFER_SIZE)) {

      @Override
      public void flush() throws IOException {
        channel.write(buffer());
        try {
          pendingWritedBytes.acquire(buffer().writerIndex());
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
    });
  }
  
  /**
   * Returns null while the session is still logging in, and throws if the logged-in client has a
   * different id.
   */
  Client testAndGet(int clientId) throws InformException {
    if(!(protocol instanceof Client))
      return null;
    Client result = (Client)protocol;
    if(result.getClientId() != clientId)
      throw new InformException("Invalid client session");
    return result;
  }
  
  public static void statTrySlice(long time) {
    for (Client c : clients)
      c.statistics.trySlice(time);
  }
  
  /**
   * Writes the statistics of each logged-in client for the time range, tagged with that client's
   * user id.
   */
  public static void statWrite(long from, long to, TaggedWriter out) throws IOException {
    for (Client c : clients)
      c.statistics.write(from, to, out, c.loginInfo.userId);
  }
  
}
