/*
 * Contributes no view managers and a single RNCapSDK module. Each call to d builds a new module,
 * whose constructor overwrites RNCapSDK's static context.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d.e.q.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNCapSDKPackage implements s{
    @Override
    public List<ViewManager> a(ReactApplicationContext reactContext) {
      // Collections.emptyList is immutable, so nothing can be added to this result.
      return Collections.emptyList();
    }
  
    @Override
    public List<NativeModule> d(ReactApplicationContext reactContext) {
      List<NativeModule> modules = new ArrayList<>();

        modules.add( new RNCapSDK(reactContext) );

        return modules;
    }
}
