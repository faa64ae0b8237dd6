/*
 * Contributes no view managers and a single RNUtilModule. Each call to d builds a new module,
 * whose constructor overwrites RNUtilModule's static context.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d.e.q.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNUtilPackage implements s{
    @Override
    public List<ViewManager> a(ReactApplicationContext reactContext) {
      // Collections.emptyList is immutable, so nothing can be added to this result.
      return Collections.emptyList();
    }
  
    @Override
    public List<NativeModule> d(ReactApplicationContext reactContext) {
      List<NativeModule> modules = new ArrayList<>();

        modules.add( new RNUtilModule(reactContext) );

        return modules;
    }
}
