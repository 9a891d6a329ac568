package com.prilavio.vpsxprint;

import android.content.Context;

import com.prilavio.vpsxprint.appconfig.Config;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;

/*
 * Reads app policy values set through Microsoft Intune managed app configuration for the
 * primary user. When a supported key has a managed value that differs from the saved one,
 * the managed value is stored in Config and saved.
 *
 * Each check returns true only when a (valid) managed value is present for its key, and
 * false when there is no managed app configuration or the key is not set.
 */

public class ITAppPolicy {

    /************************************************************************
     * Implementation
     ************************************************************************/

    /**
     * Looks up the managed app configuration of the primary user
     * and gets the value of the given key as a String
     * @return the value associated with the key, or null when there is no primary user
     */
    private static String getManagedStringValue(String key){

        // *** get our instance of MAMAppConfigManager
        MAMAppConfigManager mgr = MAMComponents.get(MAMAppConfigManager.class);

        //get the managed app config
        MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);
        // With no primary user no managed configuration is read, so callers see the same result as
        // for an unset key.
        String primaryUser = userInfo.getPrimaryUser();
        if (primaryUser == null){
            return null;
        }
        // Only the primary user's configuration is read. Values set for any other account are not
        // consulted.
        MAMAppConfig appConfig = mgr.getAppConfig(primaryUser);
        // Min selects which value wins when more than one managed configuration sets this key.
        return appConfig.getStringForKey(key, MAMAppConfig.StringQueryType.Min);
    }

    /**
     * Looks up the managed app configuration of the primary user
     * and gets the value of the given key as an int
     * @return the value associated with the key, or 0 when there is no primary user or no value
     */
    private static int getManagedIntValue(String key){

        // *** get our instance of MAMAppConfigManager
        MAMAppConfigManager mgr = MAMComponents.get(MAMAppConfigManager.class);

        //get the managed app config
        MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);
        // Returning 0 here makes a missing primary user look like an unset key to callers.
        String primaryUser = userInfo.getPrimaryUser();
        if (primaryUser == null){
            return 0;
        }
        MAMAppConfig appConfig = mgr.getAppConfig(primaryUser);
        // The SDK hands back a Long, and intValue keeps only its low 32 bits, so a managed
        // 4294967366 arrives here as 70. A missing key comes back as null and is reported as 0.
        Long val = appConfig.getIntegerForKey(key, MAMAppConfig.NumberQueryType.Min);
        if (val != null) {
            return val.intValue();
        }
        return 0;
    }

    /** ********************************************************************
     * Connection Details
     *********************************************************************** */
    static boolean isUrlManaged(Context context) {
        /* --------------------
         * If Managed Config sets the Mobile Connector URL
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("mobileConnectorURL");  //From Managed App Config
        String currentValue = Config.getMobileConnectorURL();               //From Config
        // Both values are logged before the trailing slash is stripped, so the log shows the raw
        // managed value.
        Message.issue("ITAppPolicy : isUrlManaged : managedValue : " + managedValue);
        Message.issue("ITAppPolicy : isUrlManaged : currentValue : " + currentValue);
        // An empty string is treated the same as a missing key: nothing is stored and the setting
        // stays editable.
        if(managedValue != null && managedValue.length() > 0) {
            //create our final value
            String finalValue = managedValue;
            //compare without a trailing /
            if (managedValue.endsWith("/")){
                Message.issue("ITAppPolicy : isUrlManaged : Update the managed value prior to compare");
                // Only one trailing slash is removed. "host/path/" becomes "host/path", while
                // "host/path//" becomes "host/path/". The stripped form is what gets compared and
                // stored.
                finalValue = managedValue.substring(0,managedValue.length()-1);
            }

            // The comparison ignores letter case, so a managed URL that differs from the saved one
            // only in case is neither stored nor saved. A null saved value never matches, so it is
            // replaced.
            if (! finalValue.equalsIgnoreCase(currentValue)) {
                //*** set our value, then save it to cache
                Message.issue("ITAppPolicy : isUrlManaged : Update to managed value & reset user session");
                // Writing and saving only on a difference stops repeated checks from rewriting
                // storage while the policy stays the same.
                Config.setMobileConnectorURL(finalValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            // True means the key is managed and the setting should be locked, whether or not
            // anything changed on this call.
            return true;

        }
        //returning false because there is NO managed value
        return false;

    }


    /** ********************************************************************
     * Credentials
     *********************************************************************** */
    static boolean isUseridManaged(Context context) {
        /* --------------------
         * If Managed Config sets the userid
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("userid");  //From Managed App Config
        String currentValue = Config.getUserid();               //From Config
        // A managed userid that differs from the saved one only in letter case leaves the saved
        // spelling in place.
        if(managedValue != null && managedValue.length() > 0) {
            //and is different from the one saved?
            if (! managedValue.equalsIgnoreCase(currentValue)) {
                //*** set our value, then save it to cache
                Config.setUserid(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isPasswordManaged(Context context) {
        /* --------------------
         * If Managed Config sets the password
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("password");  //From Managed App Config
        String currentValue = Config.getPassword();               //From Config
        // An empty managed password is ignored, so the saved password stays in place and remains
        // editable.
        if(managedValue != null && managedValue.length() > 0) {
            //and is different from the one saved?
            if (! managedValue.equals(currentValue)) {
                //*** set our value, then save it to cache
                Config.setPassword(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    /** ********************************************************************
     * Advanced User Options
     *********************************************************************** */
    static boolean isUserOptDisplayManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Display User Options
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getDisplayUserOptions();                      //From Config
        // currentValue is a Boolean that is unboxed in the comparison below, so this relies on
        // Config.getDisplayUserOptions not returning null.
        String managedValue = getManagedStringValue("userOptions_Display");         //From Managed App Config
        // Only YES or TRUE, in any letter case, mean true. Any other non-empty value, such as NO,
        // 1 or ON, stores false and still locks the setting.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setDisplayUserOptions(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptSaveDocAfterPrintManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Save Document After Print
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getSaveDocAfterPrint();                    //From Config
        // As with the display option, the Boolean read from Config is unboxed when compared, so
        // the getter must not return null.
        String managedValue = getManagedStringValue("userOptions_SaveDocAfterPrint");  //From Managed App Config
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setSaveDocAfterPrint(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptSaveDocAfterScanManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for SaveDocAfterScan User Options
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getSaveDocAfterScan();                  //From Config
        // The Boolean read from Config is unboxed in the comparison, so it must not be null here
        // either.
        String managedValue = getManagedStringValue("userOptions_SaveDocAfterScan");  //From Managed App Config
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setSaveDocAfterScan(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptShowPrinterStatusManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Show Printer Status
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getShowPrinterStatus();                           //From Config
        String managedValue = getManagedStringValue("userOptions_ShowPrinterStatus");   //From Managed App Config
        // Same YES/TRUE rule. Any other non-empty value stores false and still locks the option.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setShowPrinterStatus(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptDefaultPrinterManaged(Context context) {
        /* --------------------
         * If Managed Config sets the String Value for User Options Name of Default Printer
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("userOptions_DefaultPrinter");  //From Managed App Config
        String currentValue = Config.getDefaultPrinter();                           //From Config
        // Any non-empty printer name is stored as given. The name is not checked against any list
        // of printers.
        if(managedValue != null && managedValue.length() > 0) {
            //and is different from the one saved?
            if (! managedValue.equalsIgnoreCase(currentValue)) {
                //*** set our value, then save it to cache
                Config.setDefaultPrinter(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptImportPromptManaged(Context context) {
        /* --------------------
         * If Managed Config sets the String Value for User Options Import Prompt
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("userOptions_ImportPrompt");  //From Managed App Config
        String currentValue = Config.getImportPrompt();                           //From Config
        // Only PRINT, SCAN or PROMPT in any letter case are accepted. The value is stored as
        // given, so a managed "print" is saved in lower case.
        if(managedValue != null && managedValue.length() > 0) {
            //accept only PRINT, SCAN or PROMPT
            if (managedValue.equalsIgnoreCase("PRINT") ||
                    managedValue.equalsIgnoreCase("SCAN") ||
                    managedValue.equalsIgnoreCase("PROMPT")){
                //is the value different from one saved?
                if (! managedValue.equalsIgnoreCase(currentValue) ) {
                    //*** set our value, then save it to cache
                    Config.setImportPrompt(managedValue);
                    //save this so next time we call app we get updated value
                    Config.save(context);
                }
                return true;
            } else {
                //we have invalid value ... dont lock this or make changes
                Message.issue("VxAppRestrictions : isUserOptImportPromptManaged : managed value INVALID : " + managedValue);
                // Returning false leaves the saved value untouched and the setting editable, the
                // same outcome as an unset key.
                return false;
            }
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptScanPromptManaged(Context context) {
        /* --------------------
         * If Managed Config sets the String Value for User Options Scan Prompt
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("userOptions_ScanPrompt");  //From Managed App Config
        String currentValue = Config.getScanPrompt();                           //From Config
        // The accepted set here is SCAN, SELECT or PROMPT. PRINT is valid for the import prompt
        // but is rejected for this key.
        if(managedValue != null && managedValue.length() > 0) {
            //accept only SCAN, SELECT or PROMPT
            if (managedValue.equalsIgnoreCase("SCAN") ||
                    managedValue.equalsIgnoreCase("SELECT") ||
                    managedValue.equalsIgnoreCase("PROMPT")){
                //is the value different from one saved?
                if (! managedValue.equalsIgnoreCase(currentValue) ) {
                    //*** set our value, then save it to cache
                    Config.setScanPrompt(managedValue);
                    //save this so next time we call app we get updated value
                    Config.save(context);
                }
                return true;
            } else {
                //we have invalid value ... dont lock this or make changes
                Message.issue("VxAppRestrictions : isUserOptScanPromptManaged : managed value INVALID : " + managedValue);
                // An invalid value is only logged. It is never stored, and the user keeps control
                // of this setting.
                return false;
            }
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptShowNearbyPrintersManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Show Nearby Printers Feature
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getShowNearbyPrinters();                    //From Config
        String managedValue = getManagedStringValue("userOptions_ShowNearbyPrinters");  //From Managed App Config
        // Same YES/TRUE rule. An unrecognised value such as ON turns the feature off rather than
        // leaving it unmanaged.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setShowNearbyPrinters(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptAutoScanNearbyPrintersManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for AutoScan Nearby Printers User Options
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getAutoScanNearbyPrinters();                  //From Config
        String managedValue = getManagedStringValue("userOptions_AutoScanNearbyPrinters");  //From Managed App Config
        // Same YES/TRUE rule. A non-empty value that is neither turns automatic scanning off and
        // locks it.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setAutoScanNearbyPrinters(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isUserOptNearbyRangeManaged(Context context) {
        /* --------------------
         * If Managed Config sets the numeric value for Nearby Range User Options
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        int currentValue = Config.getNearbyPrinterDistance();                    //From Config
        int managedValue = getManagedIntValue("userOptions_NearbyRange");        //From Managed App Config
        // Zero doubles as "not set", so a managed range of 0 cannot lock this setting and the
        // method returns false. Values above the cap are stored as the cap, so a managed 100 is
        // saved as 70.
        if(managedValue != 0) {
            //managed values above 70 are capped at 70
            if (managedValue > 70) managedValue = 70;
            //is the value different from one saved?
            if (! (currentValue == managedValue) ) {
                //*** set our value, then save it to cache
                Config.setNearbyPrinterDistance(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    /** ********************************************************************
     * Advanced Print Options
     *********************************************************************** */
    static boolean isPrintOptDisplayManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Default Display Print Options
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        boolean currentValue = Config.getDisplayPrintOptions();                  //From Config
        String managedValue = getManagedStringValue("printOptions_Display");     //From Managed App Config
        // Same YES/TRUE rule. The current value is a primitive boolean here, read before the
        // managed value is looked up.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setDisplayPrintOptions(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isPrintOptColorManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Default Print Option Colour (or Mono) mode
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        boolean currentValue = Config.getPrintOptionColor();                 //From Config
        String managedValue = getManagedStringValue("printOptions_Color");   //From Managed App Config
        // Any non-empty value other than YES or TRUE stores false for color and still locks the
        // option.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setPrintOptionColor(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isPrintOptOrientationManaged(Context context) {
        /* --------------------
         * If Managed Config sets the String Value for Default Print Option Orientation
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("printOptions_Orientation");  //From Managed App Config
        String currentValue = Config.getPrintOptionOrientation();                 //From Config
        // No check is made on the orientation text. Any non-empty value is stored as given, in
        // whatever letter case it arrives.
        if(managedValue != null && managedValue.length() > 0) {
            //and is different from the one saved?
            if (! managedValue.equalsIgnoreCase(currentValue)) {
                //*** set our value, then save it to cache
                Config.setPrintOptionOrientation(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isPrintOptPaperSizeManaged(Context context) {
        /* --------------------
         * If Managed Config sets the String Value for Default Print Option Paper Size
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        String managedValue = getManagedStringValue("printOptions_PaperSize");  //From Managed App Config
        String currentValue = Config.getPrintOptionPaperSize();                 //From Config
        // As with orientation, any non-empty paper size is stored as given without checking it
        // against known sizes.
        if(managedValue != null && managedValue.length() > 0) {
            //and is different from the one saved?
            if (! managedValue.equalsIgnoreCase(currentValue)) {
                //*** set our value, then save it to cache
                Config.setPrintOptionPaperSize(managedValue);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isPrintOptTwoSidedManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Default Print Option 2 Sided mode
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        boolean currentValue = Config.getPrintOptionTwoSided();                         //From Config
        String managedValue = getManagedStringValue("printOptions_TwoSided");           //From Managed App Config
        // Values other than YES or TRUE turn two-sided printing off and still lock it.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setPrintOptionTwoSided(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    /** ********************************************************************
     * Debug Options
     *********************************************************************** */
    static boolean isDebugOptDisplayManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Debug Options Display
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getDisplayDebugOptions();              //From Config
        String managedValue = getManagedStringValue("debugOptions_Display"); //From Managed App Config
        // A non-empty value other than YES or TRUE hides the debug options and keeps the user from
        // changing them.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setDisplayDebugOptions(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }

    static boolean isDebugOptDebugLoggingManaged(Context context) {
        /* --------------------
         * If Managed Config sets the value for Debug Logging Feature
         * then save a cached copy & set flag to prevent user from editing
         *
         * No effect when:
         * 1) there are no Managed App Config profiles for this app
         * 2) a Managed App Config profile is active but does not mention this key
         * -------------------- */
        Boolean currentValue = Config.getDebugLogging();                   //From Config
        String managedValue = getManagedStringValue("debugOptions_DebugLogging"); //From Managed App Config
        // Debug logging follows the same YES/TRUE rule. An empty value leaves the user's saved
        // choice in place.
        if(managedValue != null && managedValue.length() > 0) {
            //convert to boolean value (accept YES/TRUE as true)
            boolean mgd = managedValue.equalsIgnoreCase("YES") || managedValue.equalsIgnoreCase("TRUE");
            //is the value different from one saved?
            if (! (currentValue == mgd) ) {
                //*** set our value, then save it to cache
                Config.setDebugLogging(mgd);
                //save this so next time we call app we get updated value
                Config.save(context);
            }
            return true;
        }
        //returning false because there is NO managed value
        return false;
    }
}
