package jp.ralvinia.purenista;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import jp.ralvinia.purenista.apngassembler.NativeWrapper;

public class APNGAssemblerManagerModule extends ReactContextBaseJavaModule {

  /**
   * Static, so each new instance replaces the value seen by all instances.
   */
  private static ReactApplicationContext reactContext;

  APNGAssemblerManagerModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this string, not by the Java class name.
    return "APNGAssemblerManager";
  }

  /**
   * Art variant: passes each part's path, offsets, rotation and scale, plus the composited and
   * delayBounce flags, to createApngForArt.
   */
  @ReactMethod
  public void combine_apng_for_art(
   String output_path,
   ReadableArray dataArray,
   boolean composited,
   boolean delayBounce,
   Promise promise
  ) {
    Log.d("APNGAssemblerManagerModule", "create_apng_for_art - output_path: " + output_path);

    // All five arrays take dataArray's size; an empty input yields zero-length arrays that are
    // still handed to the native call.
    String[] filelist = new String[dataArray.size()];
    int[] xlist = new int[dataArray.size()];
    int[] ylist = new int[dataArray.size()];
    double[] rotatelist = new double[dataArray.size()];
    double[] scalelist = new double[dataArray.size()];

    for (int i = 0; i < dataArray.size(); ++i) {
      // (2) 配列内のi番目類の要素がマッピングされるMapオブジェクトを取得
      ReadableMap artpartsMap = dataArray.getMap(i);
      // (3) マップ中のキーに対応する値を取得

      // ファイルパス
      filelist[i] = artpartsMap.getString("path");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelist[i]);

      filelist[i] = filelist[i].replaceAll("file:///", "");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelist[i]);

      // 回転角度
      rotatelist[i] = artpartsMap.getDouble("rotation");
      Log.d("APNGAssemblerManagerModule", "\t** rotatelist - rotation: " + rotatelist[i]);

      // 拡大率
      scalelist[i] = artpartsMap.getDouble("scale");
      Log.d("APNGAssemblerManagerModule", "\t** scalelist - scale: " + scalelist[i]);

      // オフセット座標
      xlist[i] = artpartsMap.getInt("offsetX");
      ylist[i] = artpartsMap.getInt("offsetY");
      Log.d("APNGAssemblerManagerModule", "\t** offsetlist - offsetX " + xlist[i] + ", offsetY: " + ylist[i]);

      Log.d("APNGAssemblerManagerModule",
        "path: " + filelist[i] + ", offsetX: " + xlist[i] + ", offsetY: " + ylist[i] + ", rotate: " + rotatelist[i] + ", sclae: " + scalelist[i]);
    }

    // The promise resolves with this stripped form, not with output_path as received.
    String file_name = output_path.replaceAll("file:///", "");
    NativeWrapper wrapper = new NativeWrapper();
    int res = wrapper.createApngForArt(
      file_name,
      filelist,
      xlist,
      ylist,
      rotatelist,
      scalelist,
      composited,
      delayBounce
    );


    // Status 1 gets a fixed message; any other nonzero value is formatted in, so res 3 gives
    // "unknown error 3" plus the trailing characters.
    if (res == 0) {
      promise.resolve(file_name);
    } else {
      String msg;
      switch (res) {
        case 1:
          msg = "can not open or save¥n";
          break;
        default:
          msg = String.format("unknown error %d¥n", res);
      }
      promise.reject("create_apng_for_art", msg);
    }
  }
  /**
   * Avatar variant: unpacks the parts the same way as the art method but sends no delayBounce
   * flag, and its rejections use the same code string as the art method.
   */
  @ReactMethod
  public void combine_apng_for_avatar(String output_path, ReadableArray dataArray, boolean composited, Promise promise) {
    Log.d("APNGAssemblerManagerModule", "combine_apng_for_avatar - output_path: " + output_path);

    String[] filelist = new String[dataArray.size()];
    int[] xlist = new int[dataArray.size()];
    int[] ylist = new int[dataArray.size()];
    double[] rotatelist = new double[dataArray.size()];
    double[] scalelist = new double[dataArray.size()];

    for (int i = 0; i < dataArray.size(); ++i) {
      // (2) 配列内のi番目類の要素がマッピングされるMapオブジェクトを取得
      ReadableMap avatarpartsData = dataArray.getMap(i);
      // (3) マップ中のキーに対応する値を取得

      // ファイルパス
      filelist[i] = avatarpartsData.getString("path");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelist[i]);

      filelist[i] = filelist[i].replaceAll("file:///", "");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelist[i]);

      // 回転角度
      rotatelist[i] = avatarpartsData.getDouble("rotation");
      Log.d("APNGAssemblerManagerModule", "\t** rotatelist - rotation: " + rotatelist[i]);

      // 拡大率
      scalelist[i] = avatarpartsData.getDouble("scale");
      Log.d("APNGAssemblerManagerModule", "\t** scalelist - scale: " + scalelist[i]);

      // オフセット座標
      xlist[i] = avatarpartsData.getInt("offsetX");
      ylist[i] = avatarpartsData.getInt("offsetY");
      Log.d("APNGAssemblerManagerModule", "\t** offsetlist - offsetX " + xlist[i] + ", offsetY: " + ylist[i]);

      Log.d("APNGAssemblerManagerModule",
        "path: " + filelist[i] + ", offsetX: " + xlist[i] + ", offsetY: " + ylist[i] + ", rotate: " + rotatelist[i] + ", sclae: " + scalelist[i]);
    }

    String file_name = output_path.replaceAll("file:///", "");
    NativeWrapper wrapper = new NativeWrapper();
    int res = wrapper.createApngForAvatar(
      file_name,
      filelist,
      xlist,
      ylist,
      rotatelist,
      scalelist,
      composited
    );


    if (res == 0) {
      promise.resolve(file_name);
    } else {
      String msg;
      switch (res) {
        case 1:
          msg = "can not open or save¥n";
          break;
        default:
          msg = String.format("unknown error %d¥n", res);
      }
      promise.reject("create_apng_for_art", msg);
    }
  }

  /**
   * Reads only each part's path, so createApngForSh receives just the output name and the file
   * list, in the array's order.
   */
  @ReactMethod
  public void create_apng_for_sh(String output_path, ReadableArray dataArray, Promise promise) {
    Log.d("APNGAssemblerManagerModule", "create_apng_for_sh - output_path: " + output_path);

    String[] filelist = new String[dataArray.size()];

    for (int i = 0; i < dataArray.size(); ++i) {
      ReadableMap thumbPartData = dataArray.getMap(i);

      filelist[i] = thumbPartData.getString("path");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelist[i]);

      filelist[i] = filelist[i].replaceAll("file:///", "");
      Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelist[i]);
    }

    // The output path is stripped exactly as in the two methods above.
    String file_name = output_path.replaceAll("file:///", "");
    NativeWrapper wrapper = new NativeWrapper();
    int res = wrapper.createApngForSh(file_name, filelist);

    if (res == 0) {
      promise.resolve(file_name);
    } else {
      String msg;
      switch (res) {
        case 1:
          msg = "can not open or save¥n";
          break;
        default:
          msg = String.format("unknown error %d¥n", res);
      }
      promise.reject("create_apng_for_sh", msg);
    }
  }}
