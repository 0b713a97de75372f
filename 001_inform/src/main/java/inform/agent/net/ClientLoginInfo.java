package inform.agent.net;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.mtd.AuditJournal;

import java.io.IOException;

/**
 * Per-connection login data; the ids are doubles, and 0.0 means not yet assigned.
 */
public class ClientLoginInfo {
  
  public String userName = null;             // имя пользователя
  public String hostUserName = null;         // имя пользователя с машины, с которой пользователь входит на сервер
  public String hostComputerName = null;     // имя компьютера, с которого пользователь входит на сервер
  public String ip = null;                   // ip адрес, получаемый по имени хоста
  public double userId = 0.0d;               // id пользователя
  public double effectiveUserId = 0.0d;      // реальный id пользователя, для доменных пользователей и таблиц пользователей
  public Security secutity = Security.ZERO;  // уровень безопасности
  public double auditId = 0.0d;              // id аудита
  public double rootNodeId= 0.0d;            // id объекта, в который записываются все мета данные данного пользователя
  public String peerIp = null;               // ip адрес клиента
  public String peerPort = null;             // порт клиента
  public String agentIP = null;
  public boolean packTraffic = false;        // флаг упаковки трафика
  boolean discardedVersion;                  // версия клиент не рекомендуется к повторному использованию
  final VersionInfo clientVersion = new VersionInfo();  // версия продукта клиента
  final ProductInfo productInfo = new ProductInfo();
  int clientLevel = 0;
  String serverHostName = null;
  
  public double sessionId = 0.0d;
  
  public boolean serverToServerLogin = false;
  
  boolean agentManager = false;              // вход менеджера агентов: запросы строит RequestFactory.createAMRequest
  
  public ClientLoginInfo() throws InformException {
  }
  
  /**
   * The formatted id is cached on first call, so a later change to auditId is not reflected;
   * registrateLogin rewrites auditId after the journal call.
   */
  public String getLogAuditRecordId() {
    if(logAuditRecordId == null)
      logAuditRecordId = NumberConverter.doubleToString(auditId);
    return logAuditRecordId;
  }
  
  /**
   * Cached on first call from secutity.id; reassigning secutity afterwards leaves the old text in
   * place.
   */
  public String getLogSecurityId() {
    if(logSecurityId == null)
      logSecurityId = NumberConverter.doubleToString(secutity.id);
    return logSecurityId;
  }
  
  /**
   * Cached on first call; read it only after userId is final for the session.
   */
  public String getLogUserId() {
    if(logUserId == null)
      logUserId = NumberConverter.doubleToString(userId);
    return logUserId;
  }
  
  /**
   * Returns without touching auditId when the login journal is disabled.
   */
  public void registrateLogin(int code, int clientId) {
    AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
    if(!journal.isEnabled())
      return;
    AuditJournal.LoginParams params = new AuditJournal.LoginParams();
    params.code = code;
    params.userId = userId;
    params.time = System.currentTimeMillis();
    params.computer = hostComputerName;
    params.computerLogin = hostUserName;
    params.ip = peerIp;
    params.clientId = clientId;
    params.auditId = auditId;
    params.sessionId = sessionId;
    params.clientVersion = clientVersion;
    params.agentIP = agentIP;
    
    journal.registrateLogin(params);
    // The journal call may assign a new audit record id through params, which is copied back here.
    auditId = params.auditId;
  }
  
  /**
   * Logs the failure, then writes a journal entry with code 10 and client id 0.
   */
  public void registrateFailedLogin(String failedMessage) throws InformException, IOException, TaggedReaderException {
    Core.logger.info("Failed Login - user id: {} user name: {} windows user: {} computer name: {} computer ip: {} error: {}", userId, userName, hostUserName, hostComputerName, peerIp, failedMessage);
    registrateLogin(10, 0);
  }
  
  public void logInfo(){
    // sessionId is cast to long so the log shows it without a fractional part.
    Core.logger.info("Client session id: {}, user id: {}, user name: {}, windows user: {}, computer name: {}, computer ip: {}, client version: {}", (long)sessionId, userId, userName, hostUserName, hostComputerName, peerIp, clientVersion);
  }
  
  private String logUserId = null;
  private String logSecurityId = null;
  private String logAuditRecordId = null;
  @SuppressWarnings("unused")
  private String logRootNodeId = null;
}
