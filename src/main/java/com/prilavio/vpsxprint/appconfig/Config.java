/*
 * Keeps every setting as a public static field and finds the settings by reflection. settings()
 * picks the public static non-final fields, and the static block records their starting values in
 * DEFAULTS. init() sets each field from SharedPreferences, or from DEFAULTS when the key was never
 * saved, and save() writes each field back. Names listed in SECRETS pass through VxSecureString in
 * both directions. A new public static field therefore becomes a stored setting with no other
 * change, and it must be a boolean, int, long or String, the only types init and save handle.
 * Until init runs, every field holds its declared default.
 */
package com.prilavio.vpsxprint.appconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxSecureString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's persisted settings. Every public static field is a setting: save() writes them all to
 * SharedPreferences (the secrets encrypted with VxSecureString) and init() reads them back, using the
 * defaults below for keys never saved. Kotlin reads the fields as properties, Java the accessors.
 */
public class Config {

  /**
   * Name of the SharedPreferences file that both init and save open in private mode.
   */
  private static final String PREFERENCES = "VxConfig";
  /**
   * Matched against field names, so each entry must equal a setting's name exactly. A setting
   * whose name is not listed is stored as plain text.
   */
  private static final List<String> SECRETS =
      Arrays.asList("password", "accessToken", "refreshToken", "codeVerifier", "guestAuthCode");
  /** How long an accepted untrusted server certificate stays accepted. */
  private static final long VALIDATE_CERTIFICATE_PERIOD = 24L * 60 * 60 * 1000;

  // Connection and credentials
  public static String mobileConnectorURL = "";
  public static String userid = "";
  public static String password = "";
  public static String accessToken = "";
  public static String refreshToken = "";
  public static String codeVerifier = "";
  public static boolean validateCertificate = true;
  public static boolean systemOptValidateCertificate = false;
  /**
   * Milliseconds since the epoch from which the one-day period is measured.
   * checkValidateCertificate resets it to 0 when checking comes back on.
   */
  public static long validateCertificateTimer = 0;
  /** 0 = up to date, 1 = the app is out of date, 2 = the server is out of date. */
  public static int requestsStatus = 0;
  /**
   * Null by default, so save removes its key instead of storing it, and init then restores null
   * from DEFAULTS.
   */
  public static String fileEncryptType = null;

  // Guest access
  public static boolean guestLogin = false;
  public static boolean guestPending = false;
  public static boolean guestAuthenticated = false;
  public static String guestId = "";
  public static String guestAuthCode = "";
  public static String guestExpireDate = "";
  public static String guestPrinterName = "";

  // User options
  public static boolean displayUserOptions = true;
  public static boolean saveDocAfterPrint = false;
  public static boolean saveDocAfterScan = false;
  public static boolean showPrinterStatus = true;
  public static String defaultPrinter = "";
  public static String importPrompt = "PROMPT";
  public static String scanPrompt = "PROMPT";
  public static boolean showNearbyPrinters = true;
  public static boolean autoScanNearbyPrinters = false;
  /**
   * VxAppRestrictions sets this to the managed range, capped at 70.
   */
  public static int nearbyPrinterDistance = 10;

  // Print options
  public static boolean displayPrintOptions = true;
  public static boolean printOptionColor = false;
  public static String printOptionOrientation = "";
  public static String printOptionPaperSize = "";
  public static boolean printOptionTwoSided = false;

  // Debug options and app state
  public static boolean displayDebugOptions = true;
  public static boolean debugLogging = false;
  public static boolean hpPrivacyAlert = false;
  public static boolean overlayPermissionRequested = false;
  public static boolean usingInternalStorage = true;

  /**
   * Each setting's value as first initialized, keyed by field name. The static block below fills
   * it once, and init reads it for keys that were never saved.
   */
  private static final Map<String, Object> DEFAULTS = new HashMap<>();
  /**
   * The single instance, needed only because init is an instance method while everything else is
   * static.
   */
  private static final Config instance = new Config();

  static {
    // Must stay below the setting fields and DEFAULTS. Static initialization runs in text order,
    // so at this point every setting still holds its declared value and DEFAULTS already exists.
    try {
      for (Field field : settings()) {
        // get(null) reads a static field and returns primitives boxed, so nearbyPrinterDistance is
        // recorded as the Integer 10.
        DEFAULTS.put(field.getName(), field.get(null));
      }
    } catch (IllegalAccessException e) {
      // getFields returns only public fields, so access is expected to succeed. Any failure here
      // stops the class from initializing at all.
      throw new IllegalStateException(e);
    }
  }

  public static Config getInstance() {
    return instance;
  }

  /** Loads the saved settings; a setting never saved gets its default. */
  public void init(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    try {
      for (Field field : settings()) {
        String key = field.getName();
        // Starts from the default, so a key that was never saved resets the field and undoes any
        // in-memory change made since the class loaded.
        Object value = DEFAULTS.get(key);
        if (prefs.contains(key)) {
          // Branches on the field's declared type, not on the stored type. A key stored under
          // another type makes the typed getter throw ClassCastException.
          Class<?> type = field.getType();
          // The false and 0 fallbacks are never used because contains(key) was checked first. Any
          // type other than boolean, int or long is read as a String, and decrypted first when its
          // name is in SECRETS.
          if (type == boolean.class) value = prefs.getBoolean(key, false);
          else if (type == int.class) value = prefs.getInt(key, 0);
          else if (type == long.class) value = prefs.getLong(key, 0);
          else value = SECRETS.contains(key) ? VxSecureString.getDecryptedValue(prefs.getString(key, "")) : prefs.getString(key, null);
        }
        // Writes either the default or the loaded value into the static field.
        field.set(null, value);
      }
    } catch (IllegalAccessException e) {
      // The exception ends the loop, so fields already set keep their loaded values and later
      // fields keep whatever they held.
      Message.logException("Config.init", "", e);
    }
  }

  /**
   * Writes every setting through one editor. apply() updates the in-memory preferences at once and
   * the disk in the background, so a later init in the same process sees the saved values.
   */
  public static void save(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
    try {
      for (Field field : settings()) {
        String key = field.getName();
        Object value = field.get(null);
        // Branches on the boxed runtime value. A null removes the key so init falls back to the
        // default. Anything else is cast to String and encrypted when its name is in SECRETS.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value == null) editor.remove(key);
        else editor.putString(key, SECRETS.contains(key) ? VxSecureString.getEncryptedValue((String) value) : (String) value);
      }
    } catch (IllegalAccessException e) {
      // Even after an error, the puts made before it are still applied below.
      Message.logException("Config.save", "", e);
    }
    editor.apply();
  }

  /** Certificate checking, switched off when the user accepted an untrusted server, comes back after a day. */
  public static void checkValidateCertificate() {
    // 24 * 60 * 60 * 1000 = 86,400,000 ms. Checking accepted off at time T comes back at the first
    // call after T + 86,400,000. A timer of 0 counts as long past, so checking comes back on the
    // next call.
    if (!validateCertificate && System.currentTimeMillis() - validateCertificateTimer > VALIDATE_CERTIFICATE_PERIOD) {
      validateCertificate = true;
      validateCertificateTimer = 0;
      // Saved at once so the restored check survives a restart.
      save(VxApplication.getContext());
    }
  }

  private static Field[] settings() {
    // Only public fields are returned, so the private constants, DEFAULTS and instance are never
    // settings. Their order is not specified, and nothing here depends on it.
    return Arrays.stream(Config.class.getFields())
        .filter(f -> Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
        .toArray(Field[]::new);
  }

  /**
   * Static accessors for Java callers. Each only reads or writes the field, so a change lasts past
   * a restart only after save().
   */
  public static String getMobileConnectorURL() { return mobileConnectorURL; }
  public static void setMobileConnectorURL(String value) { mobileConnectorURL = value; }
  public static String getUserid() { return userid; }
  public static void setUserid(String value) { userid = value; }
  public static String getPassword() { return password; }
  public static void setPassword(String value) { password = value; }
  public static void setAccessToken(String value) { accessToken = value; }
  public static String getRefreshToken() { return refreshToken; }
  public static boolean getValidateCertificate() { return validateCertificate; }
  public static void setValidateCertificate(boolean value) { validateCertificate = value; }
  public static void setValidateCertificateTimer(long value) { validateCertificateTimer = value; }
  public static boolean getSystemOptValidateCertificate() { return systemOptValidateCertificate; }
  public static int getRequestsStatus() { return requestsStatus; }
  public static String getFileEncryptType() { return fileEncryptType; }

  public static boolean getGuestLogin() { return guestLogin; }
  public static boolean getGuestPending() { return guestPending; }
  public static String getGuestId() { return guestId; }
  public static void setGuestPrinterName(String value) { guestPrinterName = value; }

  /**
   * VxAppRestrictions uses these setters to write managed values, saving only when the value
   * differs.
   */
  public static boolean getDisplayUserOptions() { return displayUserOptions; }
  public static void setDisplayUserOptions(boolean value) { displayUserOptions = value; }
  public static boolean getSaveDocAfterPrint() { return saveDocAfterPrint; }
  public static void setSaveDocAfterPrint(boolean value) { saveDocAfterPrint = value; }
  public static boolean getSaveDocAfterScan() { return saveDocAfterScan; }
  public static void setSaveDocAfterScan(boolean value) { saveDocAfterScan = value; }
  public static boolean getShowPrinterStatus() { return showPrinterStatus; }
  public static void setShowPrinterStatus(boolean value) { showPrinterStatus = value; }
  public static String getDefaultPrinter() { return defaultPrinter; }
  public static void setDefaultPrinter(String value) { defaultPrinter = value; }
  public static String getImportPrompt() { return importPrompt; }
  public static void setImportPrompt(String value) { importPrompt = value; }
  public static String getScanPrompt() { return scanPrompt; }
  public static void setScanPrompt(String value) { scanPrompt = value; }
  public static boolean getShowNearbyPrinters() { return showNearbyPrinters; }
  public static void setShowNearbyPrinters(boolean value) { showNearbyPrinters = value; }
  public static boolean getAutoScanNearbyPrinters() { return autoScanNearbyPrinters; }
  public static void setAutoScanNearbyPrinters(boolean value) { autoScanNearbyPrinters = value; }
  public static int getNearbyPrinterDistance() { return nearbyPrinterDistance; }
  public static void setNearbyPrinterDistance(int value) { nearbyPrinterDistance = value; }

  public static boolean getDisplayPrintOptions() { return displayPrintOptions; }
  public static void setDisplayPrintOptions(boolean value) { displayPrintOptions = value; }
  public static boolean getPrintOptionColor() { return printOptionColor; }
  public static void setPrintOptionColor(boolean value) { printOptionColor = value; }
  public static String getPrintOptionOrientation() { return printOptionOrientation; }
  public static void setPrintOptionOrientation(String value) { printOptionOrientation = value; }
  public static String getPrintOptionPaperSize() { return printOptionPaperSize; }
  public static void setPrintOptionPaperSize(String value) { printOptionPaperSize = value; }
  public static boolean getPrintOptionTwoSided() { return printOptionTwoSided; }
  public static void setPrintOptionTwoSided(boolean value) { printOptionTwoSided = value; }

  public static boolean getDisplayDebugOptions() { return displayDebugOptions; }
  public static void setDisplayDebugOptions(boolean value) { displayDebugOptions = value; }
  public static boolean getDebugLogging() { return debugLogging; }
  public static void setDebugLogging(boolean value) { debugLogging = value; }
}
