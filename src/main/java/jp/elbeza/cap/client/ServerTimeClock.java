/*
 * Estimates server time by adding the device wall-clock time elapsed since the last sync to the
 * server time received then; before any sync it returns plain device time.
 */
package jp.elbeza.cap.client;

import java.util.Date;

public class ServerTimeClock {

  private static ServerTimeClock instance = null;

  public synchronized static ServerTimeClock getInstance() {
    if (instance == null) {
      instance = new ServerTimeClock();
    }
    return instance;
  }

  private long serverTimeBase = 0L;
  private long baseElapsedMsec = 0L;

  public long getServerTime() {
    long endMsec = new Date().getTime();
    return serverTimeBase + (endMsec - baseElapsedMsec);
  }

  // synchronize
  public void setServerTime(long serverTime) {
    // Example: syncing 1000 at device time 5000 gives 1300 at device time 5300; zero and negative
    // values are ignored.
    if (serverTime > 0L) {
      serverTimeBase = serverTime;
      baseElapsedMsec = new Date().getTime();
    }
  }
}
