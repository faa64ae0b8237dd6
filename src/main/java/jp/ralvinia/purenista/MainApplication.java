/*
 * Holds one host object for the app: an anonymous r subclass wrapped in e_2, whose getPackages
 * extends the list from f_2 with three local packages and whose JavaScript entry module is
 * "index". a returns that same instance each time. onCreate and onConfigurationChanged call the
 * superclass first, then pass this application to SoLoader and f.a.a_2.
 */
package jp.ralvinia.purenista;

import android.content.res.Configuration;

import com.facebook.soloader.SoLoader;

import d.e.q.f_2;
import d.e.q.m;
import d.e.q.r;
import d.e.q.s;

import f.a.e_2;

import java.util.List;

public class MainApplication extends b.q.b_2 implements m, cl.json.c_2 {

  private final r reactNativeHost =
      new e_2(
          this,
          new r(this) {
            @Override
            public boolean d() {
              return false;
            }

            @Override
            protected List<s> getPackages() {
              @SuppressWarnings("UnnecessaryLocalVariable")
              List<s> packages = new f_2(this).b();
              // These adds succeed only if the list returned by b is mutable; the local packages
              // end up after the f_2 ones.
              packages.add(new RNCapSDKPackage());
              packages.add(new ApngPackage());
              packages.add(new RNUtilPackage());
              return packages;
            }

            @Override
            protected String getJSMainModuleName() {
              return "index";
            }
          });

  @Override
  public r a() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.f(/* context */ this, false);
    f.a.a_2.b(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    f.a.a_2.c(this, newConfig);
  }

  @Override
  public String b() {
    // A fixed string: the app's package name followed by ".provider".
    return "jp.ralvinia.purenista.provider";
  }
}
