/*
 * Tests the offer-wall SDK's rules by calling its classes directly rather than through the bridge:
 * encrypted storage of strings, when a daily quest counts again, where time intervals end in Tokyo
 * time, which failed requests are retried, and how replies are read from their "response" object.
 * Tests that use the SDK's singletons first call startedApp, which resets them through App.start.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.client.CapClient;
import jp.elbeza.cap.client.ServerTimeClock;
import jp.elbeza.cap.client.SharedDataStore;
import jp.elbeza.cap.model.RequestInfo;
import jp.elbeza.cap.request.CapExtendedResponse;
import jp.elbeza.cap.request.CapResponse;
import jp.elbeza.cap.request.ErrorCode;
import jp.elbeza.cap.request.Request;
import jp.elbeza.cap.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the offer-wall SDK's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class CapRulesTest {
  private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

  /**
   * Epoch milliseconds for a day, hour and minute of one fixed month and year, in Tokyo time.
   */
  private static long tokyo(int day, int hour, int minute) {
    return ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, TOKYO).toInstant().toEpochMilli();
  }

  private static void startedApp() throws Exception {
    App app = App.start("localhost:1");
    // Hands the started activity to the freshly reset client before any SDK call.
    CapClient.getInstance().setActivity(app.activity);
  }

  @Test
  public void storedStringsGoThroughTheCipherAndAPlainLegacyValueIsEncryptedOnRead() throws Exception {
    startedApp();
    SharedPreferences preferences = SharedDataStore.getPreferences();

    SharedDataStore.storeUserId("user-1");
    // The raw preference differs from the id, while loadUserId returns it decoded.
    assertNotEquals("user-1", preferences.getString("user", ""));
    assertEquals("user-1", SharedDataStore.loadUserId());

    // A plain value written past the cipher reads back unchanged, is then stored encrypted, and
    // still reads back the same.
    preferences.edit().putString("user", "legacy-user").commit();
    assertEquals("legacy-user", SharedDataStore.loadUserId());
    assertNotEquals("legacy-user", preferences.getString("user", ""));
    assertEquals("legacy-user", SharedDataStore.loadUserId());
  }

  @Test
  public void aDailyQuestCountsAgainOnlyInALaterInterval() throws Exception {
    startedApp();
    long now = ServerTimeClock.getInstance().getServerTime();
    Map<String, RequestInfo> quests = new HashMap<>();
    // Both quests start with a retry count of 2; one is dated now, the other two days earlier.
    quests.put("today", RequestInfo.create("today", "D", 2, now, "").setRetryCount(2));
    quests.put("yesterday", RequestInfo.create("yesterday", "D", 2, now - 2 * 86400000L, "").setRetryCount(2));
    CapClient.getInstance().setQuests(quests);

    CapClient.getInstance().checkAndDoQuestAction("today", "D", 2, "");
    CapClient.getInstance().checkAndDoQuestAction("yesterday", "D", 2, "");

    // The quest from the current interval keeps its count, while the one from an earlier interval
    // counts again, dropping to 1, and gets a deadline no earlier than now.
    assertEquals(2, CapClient.getInstance().getQuests().get("today").getRetryCount());
    assertEquals(1, CapClient.getInstance().getQuests().get("yesterday").getRetryCount());
    assertTrue(CapClient.getInstance().getQuests().get("yesterday").getDeadline() >= now);
  }

  @Test
  public void intervalsEndOnTokyoBoundaries() {
    long day = 86400000L;
    // Results are cut to whole seconds so an end at 23:59:59 with milliseconds compares equal; a
    // one-day interval from 10:00 ends that day, and a three-day one ends two days later.
    assertEquals(tokyo(16, 23, 59) + 59000, TimeUtil.endOfInterval(tokyo(16, 10, 0), day) / 1000 * 1000);
    assertEquals(tokyo(18, 23, 59) + 59000, TimeUtil.endOfInterval(tokyo(16, 10, 0), 3 * day) / 1000 * 1000);
    // The 90-minute and the 30-minute interval from 14:37 both end at 14:59:59 here.
    assertEquals(tokyo(16, 14, 59) + 59000, TimeUtil.endOfInterval(tokyo(16, 14, 37), 90 * 60000L) / 1000 * 1000);
    assertEquals(tokyo(16, 14, 59) + 59000, TimeUtil.endOfInterval(tokyo(16, 14, 37), 30 * 60000L) / 1000 * 1000);

    // Times three hours apart across Tokyo midnight count as older than a day, while times 22
    // hours apart within one Tokyo day do not.
    assertTrue(TimeUtil.isOlderThanInterval(tokyo(16, 1, 0), tokyo(15, 22, 0), day));
    assertFalse(TimeUtil.isOlderThanInterval(tokyo(16, 23, 0), tokyo(16, 1, 0), day));
  }

  @Test
  public void onlyTheActionsRetryableErrorCodesAreRetried() {
    String action = "https://localhost/cap/rpc/client/action";
    // Only failed replies to the action URL with ecode 6808 or 6820 are retried; 6810, a reply
    // that is not JSON and a reply to another path are not.
    assertTrue(Request.isRetryable(action, "{\"response\":{\"success\":false,\"ecode\":6808}}"));
    assertTrue(Request.isRetryable(action, "{\"response\":{\"success\":false,\"ecode\":6820}}"));
    assertFalse(Request.isRetryable(action, "{\"response\":{\"success\":false,\"ecode\":6810}}"));
    assertFalse(Request.isRetryable(action, "not json"));
    assertFalse(Request.isRetryable("https://localhost/cap/rpc/client/uuid", "{\"response\":{\"ecode\":6808}}"));
  }

  @Test
  public void responsesAreReadFromTheResponseObject() throws Exception {
    CapExtendedResponse settings = CapExtendedResponse.parseMap(App.JSON.readValue(
        "{\"response\":{\"success\":true,\"servertime\":1000,\"maintenance\":true,"
            + "\"weburl\":\"https://localhost/web\",\"resetinterval\":60000}}", Map.class));
    assertTrue(settings.isEnabled());
    assertEquals(1000L, settings.getServerTime());
    assertTrue(settings.isMaintenance());
    assertEquals("https://localhost/web", settings.getWebUrl());
    // resetinterval becomes the effective TTL; an empty map falls back to 86400000 ms, one day.
    assertEquals(60000L, settings.getEffectiveTtl(false));
    assertEquals(86400000L, CapExtendedResponse.parseMap(new HashMap<>()).getEffectiveTtl(false));

    CapResponse reply = CapResponse.fromMap(App.JSON.readValue(
        "{\"response\":{\"success\":true,\"ecode\":6810,\"servertime\":1797420448704}}", Map.class));
    assertTrue(reply.isEnabled());
    assertEquals(1797420448704L, reply.getServerTime());
    // The ecode 6810 survives into toJson and equals the code of ErrorCode.RewardAlreadyDone.
    assertEquals(ErrorCode.RewardAlreadyDone.getCode(), App.JSON.readTree(reply.toJson()).get("ecode").asInt());
    // A top-level success outside the "response" wrapper is not read, so the reply counts as not
    // enabled.
    assertFalse(CapResponse.fromMap(App.JSON.readValue("{\"success\":true}", Map.class)).isEnabled());
    CapResponse small = CapResponse.fromMap(App.JSON.readValue(
        "{\"response\":{\"servertime\":1000,\"success\":true}}", Map.class));
    // A response holding only servertime and success still parses.
    assertEquals(1000L, small.getServerTime());
    assertTrue(small.isEnabled());
  }
}
