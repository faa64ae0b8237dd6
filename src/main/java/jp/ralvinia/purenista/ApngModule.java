/*
 * The APNG native module that ApngPackage registers beside the assembler; JavaScript finds it as
 * ApngModule.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ApngModule extends ReactContextBaseJavaModule {

  ApngModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "ApngModule";
  }
}
