/*
 * Holds the settings for applying a received replica. The receiver id and account are fixed at
 * construction, while the replica id and every behaviour flag are public, mutable, and start at
 * zero or false.
 */
package inform.agent.replication;

import inform.agent.mtd.nodes.AccountNode;

public class UploadParams {
  public final double receiverId;
  public final AccountNode applyAccount;
  public double replicaId;
  public boolean replaceData;
  public boolean insertData;
  public boolean auditData;
  public boolean detailedAuditData;
  /**
   * Not assigned in the constructor; it starts false as a Java field default.
   */
  public boolean recreateIndexes;
  public boolean deferredCheckConstraints;
  public boolean verbose;

  public UploadParams(double receiverId, AccountNode applyAccount) {
    replicaId = 0;
    replaceData = false;
    insertData = false;
    auditData = false;
    detailedAuditData = false;
    deferredCheckConstraints = false;
    verbose = false;
    this.receiverId = receiverId;
    this.applyAccount = applyAccount;
  }

}
