/*
 * Takes one snapshot of the SIM operator name, IMSI, IMEI, model and line number in the
 * constructor, via TelephonyManager, and exposes them through getters. Whenever the Context or
 * telephony service is missing, READ_PHONE_STATE is not granted, the platform returns null, or a
 * call throws, carrier becomes "unknown" and the other phone values become empty strings, so those
 * four getters never return null. The static encrypt stands apart from the instance and returns a
 * Base64 HMAC-SHA256.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceInfo {
  /**
   * キャリア
   */
  private String carrier;
  /**
   * IMEI
   */
  private String imei;
  /**
   * IMSI
   */
  private String imsi;
  /**
   * 機種名
   */
  private String model;
  /**
   * 電話番号
   */
  private String myNumber;

  public DeviceInfo(Context context) {

    // instanceof also rejects a null Context, which goes to the default values in the else branch.
    if (context instanceof Context) {
      TelephonyManager telMan = null;
      //-------------------------
      // キャリア
      //-------------------------
      try {
        telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      } catch (Exception e) {
        Logger.printStackTrace(e);
      }
      // Without a TelephonyManager every value takes its default and the constructor stops here.
      if (telMan == null) {
        carrier = "unknown";
        imsi = "";
        imei = "";
        model = android.os.Build.MODEL;
        myNumber = "";
        return;
      }

      try {
        // A null operator name makes getBytes throw, and the catch turns that into "unknown".
        carrier = new String(telMan.getSimOperatorName().getBytes("UTF-8"), "UTF-8");
      } catch (Exception e) {
        carrier = "unknown";
        Logger.printStackTrace(e);
      }

      //-------------------------
      // IMSI
      //-------------------------
      try {
        // The || short-circuits, so getSubscriberId is called only when the permission is granted;
        // its result is assigned inside the condition, and a null result becomes an empty string.
        if (PermissionUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
            !((imsi = telMan.getSubscriberId()) instanceof String)) {
          imsi = "";
        }
      } catch (Exception e) {
        imsi = "";
        Logger.printStackTrace(e);
      }

      //-------------------------
      // IMEI
      //-------------------------
      try {
        // Oreo and later read getImei; earlier levels read getDeviceId. Both helpers return an
        // empty string without the permission, and a null result is replaced below.
        imei = BuildVersion.isLaterThanOreo() ? readImei(context, telMan) : readDeviceId(context, telMan);
        if (!(imei instanceof String)) {
          imei = "";
        }
      } catch (Exception e) {
        imei = "";
        Logger.printStackTrace(e);
      }

      //-------------------------
      // 機器名
      //-------------------------
      model = android.os.Build.MODEL;

      //-------------------------
      // 電話番号
      //-------------------------
      try {
        if (PermissionUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
          myNumber = "";
        } else {
          myNumber = telMan.getLine1Number();
          if (!(myNumber instanceof String)) {
            myNumber = "";
          }
        }
      } catch (Exception e) {
        myNumber = "";
        Logger.printStackTrace(e);
      }

    } else {
      carrier = "unknown";
      imsi = "";
      imei = "";
      model = android.os.Build.MODEL;
      myNumber = "";
    }
  }

  /**
   * Checks for a null Context, the permission and a null TelephonyManager in that order, returning
   * an empty string for each; an exception is logged and also gives an empty string.
   */
  private static String readDeviceId(Context context, TelephonyManager telMan) {
    try {
      if (context == null || PermissionUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return "";
      } else {
        if (telMan == null) {
          return "";
        }
        else {
          return telMan.getDeviceId();
        }
      }
    }catch (Exception e){
      Logger.printStackTrace(e);
      return "";
    }
  }

  /**
   * Same checks as readDeviceId, but calls getImei, which exists only from Oreo on; the
   * constructor calls it only there.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static String readImei(Context context, TelephonyManager telMan) {
    try {
      if (context == null || PermissionUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return "";
      } else {
        if (telMan == null) {
          return "";
        }
        else {
          return telMan.getImei();
        }
      }
    }catch (Exception e){
      Logger.printStackTrace(e);
      return "";
    }
  }
  /**
   * 文字列のHMAC-SHA256をBase64で取得
   *
   * @param key 暗号キー
   * @param src 平文文字列
   */
  public static String encrypt (String key, String src)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Logger.logDebug(DeviceInfo.class.getSimpleName(), String.format("src=%s", src));
    Mac mac = Mac.getInstance("HmacSHA256");
    SecretKeySpec sksSpec =
        new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
    mac.init(sksSpec);

    byte[] hmacdigest = mac.doFinal(src.getBytes());
    // NO_WRAP keeps the result on one line; the 32-byte digest encodes to 44 characters.
    return Base64.encodeToString(hmacdigest, Base64.NO_WRAP);
  }

  public String getCarrier() {
    return carrier;
  }
  public String getIMEI() {
    return imei;
  }
  public String getIMSI() {
    return imsi;
  }
  public String getModel() {
    return model;
  }
  public String getMyNumber() {
    return myNumber;
  }
}
