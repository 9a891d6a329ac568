/*
 * Reports which settings an administrator has fixed and checks MAM save and intent policy. Each
 * isX check is an OR over two sources: the managed app configuration read by VxAppRestrictions and
 * the custom policy read by ITAppPolicy. A setting counts as managed when either source reports
 * it. Because || short-circuits, ITAppPolicy is consulted only when VxAppRestrictions returns
 * false. The last two methods ask the Intune MAM policy directly rather than these two sources.
 */
package com.prilavio.vpsxprint;

import android.content.Context;
import android.content.Intent;

import com.prilavio.vpsxprint.appconfig.VxAppRestrictions;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.SaveLocation;

public class VxManaged {

  // Check if the setting was included in the managed app configuration
  // or the custom intune app policy.
  public static boolean isUrl(Context context) {
    // The result only says whether the value is administrator-controlled, not what the value is.
    return VxAppRestrictions.isUrlManaged(context) ||
           ITAppPolicy.isUrlManaged(context);
  }

  public static boolean isUserid(Context context) {
    return VxAppRestrictions.isUseridManaged(context) ||
           ITAppPolicy.isUseridManaged(context);
  }

  public static boolean isPassword(Context context) {
    return VxAppRestrictions.isPasswordManaged(context) ||
           ITAppPolicy.isPasswordManaged(context);
  }

  /**
   * Covers whether the user-options group is shown at all; the isUserOpt checks below cover
   * individual options within it.
   */
  public static boolean isDisplayUserOptions(Context context) {
    return VxAppRestrictions.isUserOptDisplayManaged(context) ||
           ITAppPolicy.isUserOptDisplayManaged(context);
  }

  public static boolean isUserOptSaveDocAfterPrint(Context context) {
    return VxAppRestrictions.isUserOptSaveDocAfterPrintManaged(context) ||
           ITAppPolicy.isUserOptSaveDocAfterPrintManaged(context);
  }

  public static boolean isUserOptSaveDocAfterScan(Context context) {
    return VxAppRestrictions.isUserOptSaveDocAfterScanManaged(context) ||
           ITAppPolicy.isUserOptSaveDocAfterScanManaged(context);
  }

  public static boolean isUserOptShowPrinterStatus(Context context) {
    return VxAppRestrictions.isUserOptShowPrinterStatusManaged(context) ||
           ITAppPolicy.isUserOptShowPrinterStatusManaged(context);
  }

  /**
   * Same OR pattern; this and the two checks after it are not among those run by the refresh
   * receiver in VxInitialize.
   */
  public static boolean isUserOptImportPrompt(Context context) {
    return VxAppRestrictions.isUserOptImportPromptManaged(context) ||
           ITAppPolicy.isUserOptImportPromptManaged(context);
  }

  public static boolean isUserOptDefaultPrinter(Context context) {
    return VxAppRestrictions.isUserOptDefaultPrinterManaged(context) ||
           ITAppPolicy.isUserOptDefaultPrinterManaged(context);
  }

  public static boolean isUserOptScanPrompt(Context context) {
    return VxAppRestrictions.isUserOptScanPromptManaged(context) ||
           ITAppPolicy.isUserOptScanPromptManaged(context);
  }

  public static boolean isUserOptShowNearbyPrinters(Context context) {
    return VxAppRestrictions.isUserOptShowNearbyPrintersManaged(context) ||
           ITAppPolicy.isUserOptShowNearbyPrintersManaged(context);
  }

  public static boolean isUserOptAutoScanNearbyPrinters(Context context) {
    return VxAppRestrictions.isUserOptAutoScanNearbyPrintersManaged(context) ||
           ITAppPolicy.isUserOptAutoScanNearbyPrintersManaged(context);
  }

  public static boolean isUserOptNearbyRange(Context context) {
    return VxAppRestrictions.isUserOptNearbyRangeManaged(context) ||
           ITAppPolicy.isUserOptNearbyRangeManaged(context);
  }

  /**
   * Covers display of the print-options group; the four isPrintOpt checks below cover individual
   * print settings.
   */
  public static boolean isDisplayPrintOptions(Context context) {
    return VxAppRestrictions.isPrintOptDisplayManaged(context) ||
           ITAppPolicy.isPrintOptDisplayManaged(context);
  }

  /**
   * Unlike the checks above, the print-option checks keep the Managed suffix in their own names.
   */
  public static boolean isPrintOptColorManaged(Context context) {
    return VxAppRestrictions.isPrintOptColorManaged(context) ||
           ITAppPolicy.isPrintOptColorManaged(context);
  }

  public static boolean isPrintOptOrientationManaged(Context context) {
    return VxAppRestrictions.isPrintOptOrientationManaged(context) ||
           ITAppPolicy.isPrintOptOrientationManaged(context);
  }

  public static boolean isPrintOptPaperSizeManaged(Context context) {
    return VxAppRestrictions.isPrintOptPaperSizeManaged(context) ||
           ITAppPolicy.isPrintOptPaperSizeManaged(context);
  }

  public static boolean isPrintOptTwoSidedManaged(Context context) {
    return VxAppRestrictions.isPrintOptTwoSidedManaged(context) ||
           ITAppPolicy.isPrintOptTwoSidedManaged(context);
  }

  /**
   * Both debug checks follow the same rule: either source alone is enough to make the option
   * managed.
   */
  public static boolean isDisplayDebugOptions(Context context) {
    return VxAppRestrictions.isDebugOptDisplayManaged(context) ||
           ITAppPolicy.isDebugOptDisplayManaged(context);
  }

  public static boolean isDebugLogging(Context context) {
    return VxAppRestrictions.isDebugOptDebugLoggingManaged(context) ||
           ITAppPolicy.isDebugOptDebugLoggingManaged(context);
  }

  /**
   * Maps the app's own Location enum onto the MAM SaveLocation that the policy understands.
   */
  public static boolean isSaveToLocationAllowed(VxAppRestrictions.Location location) {

    // The null start value never reaches the policy call, because unmapped cases return early.
    SaveLocation saveLocation = null;
    switch (location) {
      case LOCAL:
        saveLocation = SaveLocation.LOCAL;
        break;
      case ONEDRIVE:
        saveLocation = SaveLocation.ONEDRIVE_FOR_BUSINESS;
        break;
      case SHAREPOINT:
        saveLocation = SaveLocation.SHAREPOINT;
        break;
      case OTHER:
        saveLocation = SaveLocation.OTHER;
        break;
      default:
        // Any enum constant without a mapping is allowed without consulting the policy.
        return true;
    }
    // Uses the application context rather than a caller's, and passes no account name as the
    // second argument.
    return MAMPolicyManager.getPolicy(VxApplication.getContext()).getIsSaveToLocationAllowed(saveLocation,null);
  }

  public static boolean areIntentActivitiesAllowed(Context context, Intent intent) {

    // Delegates to the MAM policy for the given context, which decides whether the activities that
    // would handle this intent are permitted.
    return MAMPolicyManager.getPolicy(context).areIntentActivitiesAllowed(intent);
  }
}
