/*
 * Defines the numeric tags of the client–agent tagged wire protocol, together with bit flags and
 * nested sub-tag values, and the abstract base for the handler that ClientSession feeds one
 * decoded tag at a time. A session first runs a login protocol and later a Client protocol; both
 * extend this class. The session calls handleTag for each tag, checks isLive before each received
 * buffer, calls close when it shuts down, and calls gatherTelemetry on the last protocol it ran.
 */
package inform.agent.net;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.agent.am.Telemeter;

import java.io.IOException;

public abstract class ClientProtocol {

  /**
   * Protocol version number, sent with tagProtoVersion.
   */
  public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10; 
  
  public static final int
  tagRequestHeader = 1,
  tagResultHeader = 2,
  tagContent = 3,
  tagEndOfResult = 4,
  tagResultError = 5;
  
  public static final int
  tagPing = 6,
  tagProtoVersion = 7,
  tagIsHttpsProtocol = 8,
  tagEol = 9,
  tagLoginOK = 10,
  tagLoginFailed = 11,
  tagLoginOut = 12,
  tagError = 13,
  tagLoginRedirectToPort = 14,
  tagLoginToAgent = 14,
  tagCancelRequest = 15,
  tagCloseConnection = 16,
  tagServerToServerLogin = 17,
  tagRequestState = 18,
  tagContentType = 19,
  tagUserName = 20,
  tagHash = 21,
  tagSalt = 22,
  tagDisposableKey = 24,
  tagTrastedConn = 25,
  tagWinName = 26,
  tagCompName = 27,
  tagUserNodeID = 29,
  tagConnectedClientID = 30,
  tagConnectionType = 31,
  tagCmdEnumAgents = 32,
  tagCmdStopAgent = 33,
  tagCmdProcessed = 34,
  tagCmdGetAgentThreads = 35,
  tagCmdAgentInfo = 36,
  tagAgentInfo = 37,
  tagCmdSendBrodrastMessage = 38,
  tagCmdGetSettings = 39,
  tagCmdSetSettings = 40;
  
  public static final int
  tagDomainName = 41,
  tagActiveDirectoryLogin = 42,
  tagMasterUser = 43,
  tagServerHostName = 44,
  tagActiveDirectoryAuthorizationData = 45,
  tagRequireAuthorizationData = 46;
  
  /**
   * Bit flag, so it can be tested with a bitwise AND on a received flags value.
   */
  public static final int
  ADF_NTLM = 0x01;
  
  public static final int
  tagAuthorizationFailed = 47;
  
  public static final int
  tagCmdGetAgentSettings = 48,
  tagAgentHttpPort = 49;
  
  public static final int
  tagServerId = 50,
  tagAgentId = 51,
  tagAgentBegin = 52,
  tagAgentEnd = 53,
  tagAgentName = 54,
  tagAgentDescription = 55,
  tagAgentStatus = 56,
  tagAgentClientCount = 57,
  tagChangeNotification = 58,
  tagAgentThreadStatus = 59,
  tagAgentThreadCount = 60,
  tagAppName = 61,
  tagClientUpdateInfo = 62,
  tagImMessage = 63,
  tagLoginToAgentManager = 64,
  tagSetAgentManagerLogin = 65,
  tagLoginToAMRequired = 66,
  tagLockAgentManager = 67,
  tagLockAgent = 68,
  tagAgentLocked = 69,
  tagAgentManagerLocked = 70,
  tagVersionInfo = 71,
  tagKillClientConnection = 72;
  
  public static final int
  tagCmdGetLogs = 73,
  tagLogName = 74,
  tagLogSize = 75;
  
  public static final int
  tagAgentThreadExtendedInfo = 76;
  
  public static final int
  tagChangeUserPassword = 77,
  tagClientLevel = 78,
  tagResultInfo = 79,
  tagClientUpdateOption = 80,
  tagCmdGetJavaInfo = 81;
  
  public static final int
  tagAgentManagerVersion = 83,
  tagAgentDBConnection = 84,
  tagAgentWorkTime = 85;
  
  public static final int
  tagPackedContent = 86,
  tagServerSideIDTemplate = 87,
  tagChunkedData = 88,
  tagChunkedDataEnd = 89;
  
  public static final int
  tagAgentLastTelemetry = 90,
  tagCmdAgentStatistics = 91;
  
  public static final int
  tagAgentExtraInfo = 92;
  
  /**
   * These values equal top-level tags (32 is tagCmdEnumAgents, 37 is tagAgentInfo), so they cannot
   * be told apart from those tags by number alone.
   */
  public static final int
  TAG_AEI_PID = 32,
  TAG_AEI_FQDN = 37;
  
  public static final int
  tagAgentManagerInfo = 93,
  tagCmdAgentPStatistics = 94,
  tagCmdAMStatistics = 95,
  tagAMOpenAgentTime = 96,
  tagSessionId = 97;
  
  public static final int
  tagPong = 103,
  tagGetClientLog = 104;
  
  public static final int
  tagSysLogInfo = 116,
  tagClientIPonServer = 118;
  
  public static final int
  tagKillAllClientConnections = 119,
  tagOption = 120;
  
  /**
   * Single-bit option mask for the tagOption value.
   */
  public static final int
  OPTION_NEED_TASK_HISTORY = 0x00000001;
  
  public static final int
  tagAgentShareKey = 121,
  tagRequestExtraParams = 122,
  tagRequestExtraHeader = 123,
  
  tagApplicationID = 126,
  tagHttpSessionID = 127;
  
  /**
   * The tagProductInfo_ values reuse 1 to 3, which are also tagRequestHeader to tagContent at top
   * level, so they mean something else only where they are read as product-info fields.
   */
  public static final int
  tagProductInfo = 128,
  tagProductInfo_Name = 1,
  tagProductInfo_Platform = 2,
  tagProductInfo_Architecture = 3;
  
  public static final int
  tagEffectiveUserID = 129,
  tagADProxy = 130,
  tagExtraTag = 131,
  tagExtraDouble = 132,
  tagExtraString = 133;
  
  public static final int
  tagExtraTag_AD_DC = 1;
  
  public static final int
  CLIENT_UPDATE_OPTION_AUTOCONFIRMUPDATE = 1;
  
  /**
   * Request option bits; each is a distinct power of two, so they combine with OR, for example
   * optNoContent | optResultInfo gives 5.
   */
  public static final int
  optNoContent = 0x0000001,
  optChuncked = 0x0000002,
  optResultInfo = 0x0000004;
  
  public static final int
  CONNECTION_TYPE_PACK_TRAFFIC = 1;
  
  /**
   * Default is always live; if a subclass returns false, ClientSession.checkConnection throws on
   * the next received buffer, before any of its tags are handled.
   */
  public boolean isLive() {
    return true;
  }
  
  /**
   * Called once per complete tag, in arrival order; a handler may switch the session to another
   * protocol, and the following tags then go to that protocol.
   */
  public abstract void handleTag(AbstractTaggedReader in) throws Exception;
  
  public abstract void close();
  
  /**
   * Can still be called after the session is closed, because the session keeps its last protocol
   * for telemetry.
   */
  public abstract void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException;
  
}
