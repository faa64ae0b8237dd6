/*
 * Holds server-sent client settings: an enabled flag stored inverted, an action name, a list of
 * action data maps, and an expiry interval.
 */
package jp.elbeza.cap.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServerSettings {

  private boolean disabled = false;
  private String actionName = "";
  /**
   * The default is an immutable empty list, so adding to it throws until a list is set.
   */
  private List<Map<String, Object>> actionDataList = Collections.emptyList();
  /**
   * Defaults to one day, 86,400,000 ms.
   */
  private long expireIntervalMsec = 86400 * 1000L;

  public ServerSettings() {
  }

  public String getActionName() {
    return actionName;
  }

  public long getExpireIntervalMsec() {
    return expireIntervalMsec;
  }

  public List<Map<String, Object>> getActionDataList() {
    return actionDataList;
  }

  public boolean isEnabled() {
    return !disabled;
  }

  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setExpireIntervalMsec(long expireIntervalMsec) {
    this.expireIntervalMsec = expireIntervalMsec;
  }

  public void setActionDataList(List<Map<String, Object>> actionDataList) {
    this.actionDataList = actionDataList;
  }
}
