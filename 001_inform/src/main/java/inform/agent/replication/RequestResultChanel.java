/*
 * Serves a client's request for a replica file as a replication channel. Instead of opening its
 * own connection, it hands back the writer given at construction. Sizes, chunk counts and progress
 * all come from the ExecuteReplication request. The ready and flush hooks forward to the request's
 * finalizeSend and notifyReadyToSend, while commit and close do nothing.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.SendReadyTaggedWriter;
import inform.agent.Core;
import inform.agent.replication.request.ExecuteReplication;

import java.io.IOException;

public class RequestResultChanel extends ReplicationChanel {
  private final SendReadyTaggedWriter out;
  private final ExecuteReplication request;

  public RequestResultChanel(double replicaId, ExecuteReplication request, SendReadyTaggedWriter out) {
    super(replicaId, request);
    this.request = request;
    this.out = out;
  }

  @Override
  public String getName() {
    return "Репликация по запросу файла реплики";
  }

  @Override
  public long getReplicaSize() {
    return request.getSendedSize();
  }

  @Override
  public boolean setMaxChunkSize(int maxChunkSize) {
    // Always reports that the chunk size cannot be changed on this channel.
    return false;
  }

  @Override
  protected void commit() throws InformException {
  }

  @Override
  protected void ready(Readme readme, byte[] info, int infoSize) throws InformException, IOException {
    try {
      request.finalizeSend(info, infoSize);
    } catch (Throwable ex) {
      // Anything finalizeSend throws, including errors, leaves through InformException.wrap so
      // that callers only deal with the declared exceptions.
      throw InformException.wrap(ex);
    }
  }

  @Override
  protected void flush() throws Exception {
    request.notifyReadyToSend();
  }

  @Override
  public SendReadyTaggedWriter connect(double replicaId) throws InformException, IOException {
    Core.logger.info("Репликация через файл(клиентский запрос)");
    // The same writer is returned for any replicaId, so every caller writes into the stream
    // supplied with the request.
    return out;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public void close() {
  }

  @Override
  public int getOperationCode() {
    return 4;
  }

  @Override
  protected int getChunkCount() {
    return request.getChunkCount();
  }

  @Override
  public boolean getWriteInfo(WriteInfo info) {
    // Reports progress only when the chunk count has moved. For example, if info holds 3 chunks
    // and the request still has 3, nothing is copied and false is returned; at 4, all three fields
    // are refreshed and true is returned.
    if (info.chunkCount == request.getChunkCount()) {
      return false;
    }
    info.chunkCount = request.getChunkCount();
    info.dataSize = request.getDataSize();
    info.sendedSize = request.getSendedSize();
    return true;
  }

  @Override
  public long getTransferSize() {
    return request.getTransferSize();
  }
}
