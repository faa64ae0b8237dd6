/*
 * Holds server-sent client settings: an enabled flag stored inverted, a web URL, a service list
 * of app data maps, and an expiry interval.
 */
package jp.elbeza.cap.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServerSettings {

  private boolean disabled = false;
  private String webUrl = "";
  /**
   * The default is an immutable empty list, so adding to it throws until a list is set.
   */
  private List<Map<String, Object>> serviceList = Collections.emptyList();
  /**
   * Defaults to one day, 86,400,000 ms.
   */
  private long expireIntervalMsec = 86400 * 1000L;

  public ServerSettings() {
  }

  public String getWebUrl() {
    return webUrl;
  }

  public long getExpireIntervalMsec() {
    return expireIntervalMsec;
  }

  public List<Map<String, Object>> getServiceList() {
    return serviceList;
  }

  public boolean isEnabled() {
    return !disabled;
  }

  public void setWebUrl(String webUrl) {
    this.webUrl = webUrl;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setExpireIntervalMsec(long expireIntervalMsec) {
    this.expireIntervalMsec = expireIntervalMsec;
  }

  public void setServiceList(List<Map<String, Object>> serviceList) {
    this.serviceList = serviceList;
  }
}
