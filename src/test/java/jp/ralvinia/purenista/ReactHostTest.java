/*
 * Starts the app against localhost:1 without the stub server and checks what the start sets up:
 * the application class, the package name, the bridge's module and view-manager names in
 * registration order, and one utility module call.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactHostTest {

  @Test
  public void theStartRegistersTheAppsModulesAndViewManager() throws Exception {
    App app = App.start("localhost:1");

    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    assertEquals("jp.ralvinia.purenista", app.activity.getPackageName());
    // The order is checked as well as the names, and it follows the order in which the packages
    // register their modules.
    assertEquals(Arrays.asList("RNCapSDK", "ApngModule", "APNGAssemblerManager", "RNUtilModule"),
        app.bridge.getModuleNames());
    assertEquals(Arrays.asList("RNAPNGRenderer"), app.bridge.getViewManagerNames());
  }

  @Test
  public void isAdminUserOnlyForAndroidResolvesSuccessForUserZero() throws Exception {
    App app = App.start("localhost:1");

    assertEquals("SUCCESS", app.result("RNUtilModule", "isAdminUserOnlyForAndroid"));
  }
}
