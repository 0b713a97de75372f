/*
 * Slows down password guessing by tracking failed logins per user id. After each failure the user
 * must wait longer before the next try counts as normal. The wait is 1 s per recorded try, up to
 * 10 s. isBlocked returns a message while a user has early retries and is still inside the wait
 * window; a successful login resets the counters.
 */
package inform.agent.net;

import inform.adt.collections.DoubleHash;

public class LoginController {

  public static final long
  MAX_PAUSE_TIME = 10000L,
  INC_PAUSE_TIME = 1000L;
  
  @SuppressWarnings("unused")
  private static class Info implements DoubleHash.Entry {
    
    /**
     * Hash key, returned by key().
     */
    final double userId;
    int tryCount;
    int denyCount;
    int totalDenyCount;
    long lastTime;

    Info(double userId) {
      this.userId = userId;
      tryCount = 1;
      denyCount = 0;
      lastTime = System.currentTimeMillis();
    }
    
    synchronized void newTry() {
      // After clear, tryCount is 0, so the first failure after a successful login is never counted
      // as an early retry.
      if(tryCount > 0){
        long time = System.currentTimeMillis();
        // Example: with tryCount 3 the pause is 3000 ms; a failure within 3 s of the previous one
        // raises denyCount, and a later failure resets it to 0.
        long pause = tryCount * INC_PAUSE_TIME;
        if(pause > MAX_PAUSE_TIME)
          pause = MAX_PAUSE_TIME;
        long nextTime = lastTime + pause;
        if(time > nextTime)
          denyCount = 0;
        else {
          denyCount++;
          totalDenyCount++;
        }
      }
      tryCount++;
      lastTime  = System.currentTimeMillis();
    }
    
    synchronized String isBlocked() {
      if(denyCount <= 0)
        return null;
      long time = System.currentTimeMillis();
      long pause = tryCount * INC_PAUSE_TIME;
      if(pause > MAX_PAUSE_TIME)
        pause = MAX_PAUSE_TIME;
      long nextTime = lastTime + pause;
      if(time > nextTime)
        return null;
      else
        return String.format("Попытка подбора пароля(%d раз, всего попыток подбора: %d, всего отклоненных входов: %d)", denyCount, totalDenyCount, tryCount);
    }

    synchronized void clear() {
      tryCount = 0;
      denyCount = 0;
      totalDenyCount = 0;
    }

    @Override
    public double key() {
      return userId;
    }
      
  }

  private static final DoubleHash<Info> logins = new DoubleHash<Info>();
  
  /**
   * Resets the counters but keeps the entry.
   */
  public static void successLogin(double userId) {
    Info info;
    synchronized (logins) {
      info = logins.get(userId);
    }
    if(info != null)
      info.clear();
  }
  
  public static void failedLogin(double userId) {
    Info info;
    synchronized (logins) {
      info = logins.get(userId);
      // The first failure only creates an entry with tryCount 1; newTry runs from the second
      // failure on.
      if(info == null){
        info = new Info(userId);
        synchronized (logins) {
          logins.add(info);
        }
        return;
      }
    }
    info.newTry();
  }
  
  public static String isBlocked(double userId) {
    Info info;
    synchronized (logins) {
      info = logins.get(userId);
    }
    if(info == null)
      return null;
    return info.isBlocked();
  }
    
}
