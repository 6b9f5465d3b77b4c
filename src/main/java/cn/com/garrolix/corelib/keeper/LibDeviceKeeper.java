/*
 * Stores and resolves a language choice and an RSA key string in the same "device" preferences
 * file DeviceKeeper uses for the id. getAppLoginLanguage prefers a saved language and falls back
 * to mapping the system locale onto a fixed set of language codes, each with a numeric id.
 */
package cn.com.garrolix.corelib.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.model.LanguageEntity;

import java.util.Locale;

public class LibDeviceKeeper {

  /**
   * Missing keys come back as empty strings, so an unset language has an empty languageType.
   */
  public static LanguageEntity getLanguage() {
    SharedPreferences prefs = CorelibApplication.getContext().getSharedPreferences(
        "device", Context.MODE_PRIVATE);
    String languageType = prefs.getString("language", "");
    String languageId = prefs.getString("languageId", "");
    LanguageEntity languageEntity = new LanguageEntity();
    languageEntity.languageId = languageId;
    languageEntity.languageType = languageType;
    return languageEntity;
  }

  public static void setLanguage(String lang, String languageId) {
    SharedPreferences prefs = CorelibApplication.getContext().getSharedPreferences(
        "device", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("language", lang);
    editor.putString("languageId", languageId);
    editor.apply();
  }

  /**
   * 获取设备语言
   *
   * @param context            上下文
   * @param hasDefaultLanguage 不支持的语言是否指定默认语言
   */
  public static LanguageEntity getDeviceLanguage(Context context, boolean hasDefaultLanguage) {
    String languageType;
    Locale locale = null;
    // From Android N on, the first locale in the configured list is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locale = context.getResources().getConfiguration().getLocales().get(0);
    } else {
      locale = context.getResources().getConfiguration().locale;
    }
    // For example, German in Austria gives "de-AT". Matching below uses only the lowercase prefix,
    // so "de-AT" maps to de-DE with id 1031.
    languageType = locale.getLanguage() + "-" + locale.getCountry();
    String languageId = "";
    String languageCode = "";
    //获取不到语言则不指定语言
    if (TextUtils.isEmpty(languageType)) {
      languageId = "";
    } else {
      String defLang = languageType.toLowerCase();
      if (defLang.startsWith("zh")) {
        languageCode = "zh-CN";
        languageId = "2052";
      } else if (defLang.startsWith("de")) {
        languageCode = "de-DE";
        languageId = "1031";
      } else if (defLang.startsWith("pt")) {
        languageCode = "pt-PT";
        languageId = "2070";
      } else if (defLang.startsWith("en")) {
        languageCode = "en-US";
        languageId = "1033";
      } else {
        // Unsupported languages fall back to zh-CN with id 2052 when hasDefaultLanguage is set.
        // Otherwise the raw language-country string is returned with an empty id, e.g. "fr-FR"
        // with "".
        if (hasDefaultLanguage) {
          languageCode = "zh-CN";
          languageId = "2052";
        } else {
          languageCode = languageType;
        }
      }
    }
    LanguageEntity languageEntity = new LanguageEntity();
    languageEntity.languageId = languageId;
    languageEntity.languageType = languageCode;
    return languageEntity;
  }

  public static LanguageEntity getAppLoginLanguage(Context context, boolean hasDefaultLanguage) {
    LanguageEntity selectLanguage = LibDeviceKeeper.getLanguage();
    // A saved language with a non-empty type takes priority. The device locale is consulted only
    // when none is saved.
    if (TextUtils.isEmpty(selectLanguage.languageType)) {
      selectLanguage = LibDeviceKeeper
          .getDeviceLanguage(context, hasDefaultLanguage);
    }
    return selectLanguage;
  }

  public static String getRsaKey() {
    SharedPreferences prefs = CorelibApplication.getContext().getSharedPreferences(
        "device", Context.MODE_PRIVATE);
    // Returns "crm" when no key has been saved.
    return prefs.getString("rsa_key", "crm");
  }

  public static void setRsaKey(String key) {
    SharedPreferences prefs = CorelibApplication.getContext().getSharedPreferences(
        "device", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("rsa_key", key);
    editor.apply();
  }
}
