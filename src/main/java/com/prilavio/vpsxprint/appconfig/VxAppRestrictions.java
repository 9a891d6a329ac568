/*
 * Reads the platform's managed configuration through RestrictionsManager and mirrors each key into
 * a Config setting. Every isXManaged call reads the restrictions afresh. It returns false when the
 * key is unset, empty, or not one of the allowed choices. Otherwise it writes the value into
 * Config, calls Config.save only if the value changed, and returns true. A caller therefore learns
 * whether the user may edit a setting and gets Config brought up to date in the same call, so
 * calling these before reading Config yields the administrator's values.
 */
package com.prilavio.vpsxprint.appconfig;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.prilavio.vpsxprint.Message;

import java.util.function.Consumer;

/**
 * Android managed configuration (app restrictions, res/xml/app_restrictions.xml), with the same keys
 * and rules as the Intune app config in ITAppPolicy: a key the administrator sets is copied into
 * Config (saved when it differs) and reported managed; an unset or empty key is not managed.
 */
public class VxAppRestrictions {

  /** Places a document may be saved to. */
  public enum Location { LOCAL, ONEDRIVE, SHAREPOINT, OTHER }

  public static boolean isUrlManaged(Context context) {
    String value = managedString(context, "mobileConnectorURL");
    if (value == null) return false;
    // Compared and stored without one trailing "/".
    String url = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    // A managed "abc/" is compared and stored as "abc". Only one slash is dropped, so "abc//"
    // becomes "abc/".
    return manageString(context, url, Config.getMobileConnectorURL(), Config::setMobileConnectorURL);
  }

  public static boolean isUseridManaged(Context context) {
    return manageString(context, managedString(context, "userid"), Config.getUserid(), Config::setUserid);
  }

  public static boolean isPasswordManaged(Context context) {
    // Stored through Config.setPassword, so on save it is encrypted like every SECRETS entry.
    return manageString(context, managedString(context, "password"), Config.getPassword(), Config::setPassword);
  }

  public static boolean isUserOptDisplayManaged(Context context) {
    return manageBoolean(context, "userOptions_Display", Config.getDisplayUserOptions(), Config::setDisplayUserOptions);
  }

  public static boolean isUserOptSaveDocAfterPrintManaged(Context context) {
    return manageBoolean(context, "userOptions_SaveDocAfterPrint", Config.getSaveDocAfterPrint(), Config::setSaveDocAfterPrint);
  }

  public static boolean isUserOptSaveDocAfterScanManaged(Context context) {
    return manageBoolean(context, "userOptions_SaveDocAfterScan", Config.getSaveDocAfterScan(), Config::setSaveDocAfterScan);
  }

  public static boolean isUserOptShowPrinterStatusManaged(Context context) {
    return manageBoolean(context, "userOptions_ShowPrinterStatus", Config.getShowPrinterStatus(), Config::setShowPrinterStatus);
  }

  public static boolean isUserOptDefaultPrinterManaged(Context context) {
    return manageString(context, managedString(context, "userOptions_DefaultPrinter"), Config.getDefaultPrinter(), Config::setDefaultPrinter);
  }

  public static boolean isUserOptImportPromptManaged(Context context) {
    // "print" matches PRINT and is managed. "EMAIL" matches no choice, so it is logged and the
    // setting is left alone.
    return manageChoice(context, "userOptions_ImportPrompt", Config.getImportPrompt(), Config::setImportPrompt, "PRINT", "SCAN", "PROMPT");
  }

  public static boolean isUserOptScanPromptManaged(Context context) {
    return manageChoice(context, "userOptions_ScanPrompt", Config.getScanPrompt(), Config::setScanPrompt, "SCAN", "SELECT", "PROMPT");
  }

  public static boolean isUserOptShowNearbyPrintersManaged(Context context) {
    return manageBoolean(context, "userOptions_ShowNearbyPrinters", Config.getShowNearbyPrinters(), Config::setShowNearbyPrinters);
  }

  public static boolean isUserOptAutoScanNearbyPrintersManaged(Context context) {
    return manageBoolean(context, "userOptions_AutoScanNearbyPrinters", Config.getAutoScanNearbyPrinters(), Config::setAutoScanNearbyPrinters);
  }

  public static boolean isUserOptNearbyRangeManaged(Context context) {
    String value = managedString(context, "userOptions_NearbyRange");
    int range;
    try {
      // trim allows surrounding spaces. Text that is not a number becomes 0 and so counts as
      // unset.
      range = value == null ? 0 : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      range = 0;
    }
    // 0 means unset; the range is at most 70.
    if (range == 0) return false;
    // A managed 120 is stored as 70, while 25 stays 25.
    range = Math.min(range, 70);
    // Saves only when the value changed, like the other manage helpers.
    if (Config.getNearbyPrinterDistance() != range) {
      Config.setNearbyPrinterDistance(range);
      Config.save(context);
    }
    return true;
  }

  public static boolean isPrintOptDisplayManaged(Context context) {
    return manageBoolean(context, "printOptions_Display", Config.getDisplayPrintOptions(), Config::setDisplayPrintOptions);
  }

  public static boolean isPrintOptColorManaged(Context context) {
    return manageBoolean(context, "printOptions_Color", Config.getPrintOptionColor(), Config::setPrintOptionColor);
  }

  public static boolean isPrintOptOrientationManaged(Context context) {
    return manageString(context, managedString(context, "printOptions_Orientation"), Config.getPrintOptionOrientation(), Config::setPrintOptionOrientation);
  }

  public static boolean isPrintOptPaperSizeManaged(Context context) {
    return manageString(context, managedString(context, "printOptions_PaperSize"), Config.getPrintOptionPaperSize(), Config::setPrintOptionPaperSize);
  }

  public static boolean isPrintOptTwoSidedManaged(Context context) {
    return manageBoolean(context, "printOptions_TwoSided", Config.getPrintOptionTwoSided(), Config::setPrintOptionTwoSided);
  }

  public static boolean isDebugOptDisplayManaged(Context context) {
    return manageBoolean(context, "debugOptions_Display", Config.getDisplayDebugOptions(), Config::setDisplayDebugOptions);
  }

  public static boolean isDebugOptDebugLoggingManaged(Context context) {
    return manageBoolean(context, "debugOptions_DebugLogging", Config.getDebugLogging(), Config::setDebugLogging);
  }

  /** The managed value of a key as text (a bool restriction gives "true"/"false"), or null when unset or empty. */
  private static String managedString(Context context, String key) {
    // A missing service or a missing bundle both lead to null, which means unmanaged.
    RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
    // Bundle.get returns the value whatever its type, so toString turns a boolean or integer
    // restriction into text, for example 25 into "25".
    Object value = restrictions == null ? null : restrictions.get(key);
    // An empty value counts as unset, so a setting can never be managed to empty.
    if (value == null || value.toString().isEmpty()) return null;
    return value.toString();
  }

  /** String comparisons ignore case, so a value differing only in case is left as saved. */
  private static boolean manageString(Context context, String managed, String current, Consumer<String> setter) {
    // Unset means unmanaged. The saved value stays and the user may still change it.
    if (managed == null) return false;
    // equalsIgnoreCase returns false for a null argument, so a null current value is always
    // replaced.
    if (!managed.equalsIgnoreCase(current)) {
      setter.accept(managed);
      Config.save(context);
    }
    return true;
  }

  /** "YES" or "TRUE" in any case is true; any other value is false and still manages the setting. */
  private static boolean manageBoolean(Context context, String key, boolean current, Consumer<Boolean> setter) {
    String managed = managedString(context, key);
    if (managed == null) return false;
    // "yes" and "True" give true, while "no" and "false" give false. Each of them still makes the
    // setting managed.
    boolean value = managed.equalsIgnoreCase("YES") || managed.equalsIgnoreCase("TRUE");
    if (value != current) {
      setter.accept(value);
      Config.save(context);
    }
    return true;
  }

  /** Only the listed choices are accepted; anything else is logged and left unmanaged. */
  private static boolean manageChoice(Context context, String key, String current, Consumer<String> setter, String... choices) {
    String managed = managedString(context, key);
    if (managed == null) return false;
    for (String choice : choices) {
      // The match ignores case, but the administrator's own spelling is what gets stored, so
      // "print" is saved as "print", not "PRINT".
      if (choice.equalsIgnoreCase(managed)) return manageString(context, managed, current, setter);
    }
    Message.issue("VxAppRestrictions : " + key + " : managed value INVALID : " + managed);
    return false;
  }
}
