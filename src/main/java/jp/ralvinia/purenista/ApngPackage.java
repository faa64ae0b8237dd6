/*
 * Returns ApngManager as the only view manager, and ApngModule plus APNGAssemblerManagerModule as
 * native modules, all built with the supplied context. MainApplication adds an instance of it in
 * getPackages.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import d.e.q.s;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApngPackage implements s{
    @Override
    public List<ViewManager> a(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers cannot add entries to it.
        return Arrays.<ViewManager>asList(
            new ApngManager()
        );
    }
  
    @Override
    public List<NativeModule> d(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add( new ApngModule(reactContext) );
        modules.add( new APNGAssemblerManagerModule(reactContext) );

        return modules;
    }
}
