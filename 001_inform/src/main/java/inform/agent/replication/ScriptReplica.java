/*
 * Exposes a replication job to Rhino scripts as a "Replica" object: a script sets the channel,
 * source node, file name and option flags, then calls execute. execute picks a blob, network or
 * file channel, loads it and passes on any constants the script fetched. It then builds a
 * Replication with the chosen options and runs it over the slice dates. Source-node settings are
 * read lazily by loadProps, and constants are cached per channel. Changing the channel or the
 * source node clears the matching cache. After execute, the replica size and replica id can be
 * read back.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.request.GetActualConstantsForAccount;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ScriptReplica extends SmartScriptableObject {

  public final SSContext ssContext;
  private final ServerSideHost ssHost;

  public ScriptReplica(Scriptable parentScope, ServerSideHost ssHost, SSContext ssContext) {
    this.setParentScope(parentScope);
    this.ssHost = ssHost;
    this.ssContext = ssContext;
  }

  @Override
  public String getClassName() {
    return "Replica";
  }

  @PropertyTag
  public double getChanelID() {
    return this.chanelID;
  }

  public void setChanelID(double value) {
    // A new channel makes the cached constants stale, so they are dropped and getConstants reloads
    // them.
    if (this.chanelID != value) {
      this.constants = null;
    }
    this.chanelID = value;
  }

  @PropertyTag
  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String value) {
    this.fileName = value;
  }

  @PropertyTag
  public double getSourceID() {
    return this.sourceNodeID;
  }

  public void setSourceID(double value) {
    // A different source node means its tags must be read again on the next loadProps.
    if (this.sourceNodeID != value) {
      propsLoaded = false;
    }
    this.sourceNodeID = value;
  }

  @PropertyTag
  public String getAgentName() {
    return this.agentName;
  }

  public void setAgentName(String value) {
    this.agentName = value;
  }

  @PropertyTag
  public boolean getCancelIfNoData() {
    return this.cancelIfNoData;
  }

  public void setCancelIfNoData(boolean value) {
    this.cancelIfNoData = value;
  }

  @PropertyTag
  public boolean getEnableAudit() {
    return this.enableAudit;
  }

  public void setEnableAudit(boolean value) {
    this.enableAudit = value;
  }

  @PropertyTag
  public boolean getFullReplica() {
    // Also reads true when syncMetadata is set, even if fullReplica itself is false.
    return this.fullReplica || this.syncMetadata;
  }

  public void setFullReplica(boolean value) {
    this.fullReplica = value;
  }

  @PropertyTag
  public boolean getUseFieldChanges() {
    return this.useFieldChanges;
  }

  public void setUseFieldChanges(boolean value) {
    this.useFieldChanges = value;
  }

  @PropertyTag
  public boolean getSyncMetadata() {
    return this.syncMetadata;
  }

  public void setSyncMetadata(boolean value) {
    this.syncMetadata = value;
  }

  @PropertyTag
  public boolean getReplaceData() {
    return this.replaceData;
  }

  public void setReplaceData(boolean value) {
    this.replaceData = value;
  }

  @PropertyTag
  public String getServerName() {
    return this.serverName;
  }

  public void setServerName(String value) {
    this.serverName = value;
  }

  @PropertyTag
  public double getSliceDateBegin() {
    return this.sliceDateBegin;
  }

  public void setSliceDateBegin(double value) {
    this.sliceDateBegin = value;
  }

  @PropertyTag
  public double getSliceDateEnd() {
    return this.sliceDateEnd;
  }

  public void setSliceDateEnd(double value) {
    this.sliceDateEnd = value;
  }

  @PropertyTag
  public boolean getBlobReplica() {
    return this.blobReplication;
  }

  public void setBlobReplica(boolean v) {
    this.blobReplication = v;
  }

  @PropertyTag
  public int getMaxChunkSize() {
    return this.maxChunkSize;
  }

  public void setMaxChunkSize(int value) {
    this.maxChunkSize = value;
  }

  @PropertyTag
  public Constants getConstants() throws InformException, IOException {
    // Constants are loaded once per channel. For example, after a load for channel 5, switching to
    // channel 7 triggers a fresh load. A channel of 0 is rejected before any cache state changes.
    if ((this.constants == null) || (this.constantsChanelId != this.chanelID)) {
      if (this.chanelID == 0) {
        throw new InformException("Не задан канал репликации");
      }
      this.constantsChanelId = this.chanelID;
      this.constants = new Constants(0);
      // Fills the cache from the content of node 3 and from the constants fetched for this channel
      // through ssHost.
      this.constants.loadFromUser(0, MtdEngine.getNodeContent(3.0), GetActualConstantsForAccount.getActualConstants(this.chanelID, ssHost));
    }
    return this.constants;
  }

  @PropertyTag
  public boolean getShowReplicaLog() {
    return this.showReplicationLog;
  }

  public void setShowReplicaLog(boolean value) {
    this.showReplicationLog = value;
  }

  @PropertyTag
  public long getReplicaSize() {
    return this.replicaSize;
  }

  @PropertyTag
  public double getReplicaID() {
    return this.replicaId;
  }

  @PropertyTag
  public boolean getIgnoreNoneAuditTables() {
    return this.ignoreNoneAuditTables;
  }

  public void setIgnoreNoneAuditTables(boolean value) {
    this.ignoreNoneAuditTables = value;
  }

  @PropertyTag
  public double getMaxRange() {
    return this.maxRange;
  }

  public void setMaxRange(double value) {
    this.maxRange = value;
  }

  @PropertyTag
  public boolean getDeferredCheckConstraints() throws IOException {
    loadProps();
    return deferredCheckConstraints;
  }

  public void setDeferredCheckConstraints(boolean deferredCheckConstraints) {
    this.deferredCheckConstraints = deferredCheckConstraints;
    // Records that the script chose the value, so loadProps will not overwrite it from the node
    // content.
    this.deferredCheckConstraintsSet = true;
  }

  @FunctionTag
  public void execute() throws Throwable {
    ReplicationChanel chanel;
    // Channel choice: blob replication wins over everything else. Otherwise an empty or null file
    // name selects the network channel, and any other name selects a file resolved through the
    // mounted file system.
    if (this.blobReplication) {
      chanel = new BlobChanel(this.chanelID, this.ssHost);
    } else if ((this.fileName == null) || this.fileName.isEmpty()) {
      chanel = new NetChanel(this.chanelID, this.ssHost);
      // On the network channel, cancel-if-no-data is always turned off, and the change persists on
      // this object.
      this.cancelIfNoData = false;
    } else {
      chanel = new FileChanel(this.chanelID, Core.mountfs.resolvePath(this.fileName), this.ssHost);
    }
    chanel.load();
    // Constants are non-null only after the script has read them through getConstants, so
    // untouched constants are never pushed to the channel.
    if (constants != null) {
      chanel.setModifiedConstants(constants);
    }
    // Server and agent names only matter for a network channel and are silently ignored for blob
    // and file channels.
    if (((this.serverName != null) || (this.agentName != null)) && (chanel instanceof NetChanel)) {
      if (this.serverName != null) {
        ((NetChanel) chanel).setServer(this.serverName);
      }
      if (this.agentName != null) {
        ((NetChanel) chanel).setAgent(this.agentName);
      }
    }
    // Must run before setDeferrableCheckConstraints below, so that the flag reflects tag 33 of the
    // source node unless the script set it.
    loadProps();
    Replication replica = new Replication(this.ssContext, this.ssHost, this.sourceNodeID, chanel);
    if (this.fullReplica) {
      replica.setFullReplica();
    }
    if (this.cancelIfNoData) {
      replica.setCancelIfNoData();
    }
    if (!this.enableAudit) {
      replica.setDisableAudit();
    }
    if (this.replaceData) {
      replica.setReplaceData();
    }
    if (this.useFieldChanges) {
      replica.setUseFieldChanges(2);
    }
    // The default of -1 means not set; 0 and larger values are passed through.
    if (this.maxChunkSize >= 0) {
      replica.setMaxChunkSize(this.maxChunkSize);
    }
    if (this.ignoreNoneAuditTables) {
      replica.setIgnoreNoneAuditTables();
    }
    // Only a positive range is applied; the default 0 leaves the Replication's own setting.
    if (this.maxRange > 0.0) {
      replica.setMaxRange(this.maxRange);
    }
    replica.setDeferrableCheckConstraints(deferredCheckConstraints);
    replica.setRequestStateLogEnabled(this.showReplicationLog);
    // The replica size is stored only on success, but the replica id is recorded and the
    // replication closed even when execute throws.
    try {
      replica.execute(this.sliceDateBegin, this.sliceDateEnd);
      this.replicaSize = replica.getReplicaSize();
    } finally {
      this.replicaId = replica.getReplicaId();
      replica.close();
    }
  }

  private void loadProps() throws IOException {
    // Node tags are read at most once until setSourceID changes the node.
    if (propsLoaded) {
      return;
    }
    propsLoaded = true;
    // With no source node there is nothing to read, and the flag keeps its current value.
    if (this.sourceNodeID == 0) {
      return;
    }
    // Unless set by the script, reset before scanning so the flag is true only when tag 33 is
    // present in the node content.
    if (!deferredCheckConstraintsSet) {
      deferredCheckConstraints = false;
    }
    Node node = MtdEngine.getValidNode(this.sourceNodeID);
    // 22 is the replication node type
    if (node.getType() != NodeType.REPLICA) {
      // A valid node of any other type is reported as an error that carries the node id.
      MtdEngine.throwDetailError("Не найден узел репликации", this.sourceNodeID);
    }
    byte[] content = MtdEngine.getNodeContent(this.sourceNodeID);
    TaggedReader in = new TaggedReader(content);
    // Walks every tag in the node content; only tag 33 is acted on and all others are skipped.
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 33:
          if (!deferredCheckConstraintsSet) {
            deferredCheckConstraints = true;
          }
          break;
      }
    }
  }


  private double chanelID = 0;
  /**
   * The channel the cached constants were loaded for, compared with chanelID in getConstants.
   */
  private double constantsChanelId = 0;
  private double sourceNodeID = 0;
  private String fileName = null;
  private double sliceDateBegin = 0;
  private double sliceDateEnd = 0;
  private String serverName = null;
  private String agentName = null;
  private boolean enableAudit = true;
  private boolean replaceData = false;
  private boolean cancelIfNoData = false;
  private boolean fullReplica = false;
  private boolean syncMetadata = false;
  private Constants constants = null;
  private boolean useFieldChanges = false;
  private boolean showReplicationLog = true;
  private boolean blobReplication = false;
  /**
   * Negative means the script never set a chunk size, so execute does not pass one on.
   */
  private int maxChunkSize = -1;
  private boolean ignoreNoneAuditTables = false;
  private double maxRange = 0;
  private boolean deferredCheckConstraints = false;
  /**
   * Once true, loadProps leaves deferredCheckConstraints exactly as the script set it.
   */
  private boolean deferredCheckConstraintsSet = false;
  /**
   * Cleared by setSourceID whenever the node changes, so that the next loadProps scans the new
   * node.
   */
  private boolean propsLoaded = false;
  private long replicaSize = 0;
  /**
   * Set after execute from the Replication, even when execute failed.
   */
  protected double replicaId = 0;
}
