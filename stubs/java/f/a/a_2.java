/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: hands the application's lifecycle to the registered listeners of its libraries; no library
 * here registers one, so there is nothing to hand on.
 */
package f.a;

import android.app.Application;
import android.content.res.Configuration;

public class a_2 {
    public static void b(Application application) {
    }

    public static void c(Application application, Configuration newConfig) {
    }
}
