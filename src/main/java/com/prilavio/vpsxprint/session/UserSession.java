/*
 * Keeps the state of the app's one session with the print server and answers questions about it.
 * Reply handlers store into it: LogonOptions sets logonOptions and MxSystemInfo replaces
 * mxSysInfo, and the static helpers read those through VxApplication.getUserSession(). The static
 * isActive field follows setSessionId, while the isActive() method works the answer out from the
 * current session's id. resetSession ends the session and clears what the server supplied.
 */
package com.prilavio.vpsxprint.session;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.requests.VxTrid;
import com.prilavio.vpsxprint.session.login.LoginRouting;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's one session with the print server: its id, the server's options and system info, routing state. */
public class UserSession {
    /** The generation of screen layouts to show. */
    public enum DisplayVersion { RELEASE_3, RELEASE_4, RELEASE_5 }

    /** The server's own version. */
    public static class ServerInfo { public String version; }

    // Kotlin reads these as UserSession.displayVersion / UserSession.isActive, Java through the methods below.
    public static DisplayVersion displayVersion = DisplayVersion.RELEASE_5;
    /**
     * The constructor clears this and setSessionId sets it; isActive() reads the session id
     * instead.
     */
    public static boolean isActive;

    public String sessionId = "";
    public Boolean certificateError = false;
    public Boolean mobileSiteRedirect = false;
    public boolean legacyWebConnect;
    public LogonOptions logonOptions;
    public MxSystemInfo mxSysInfo = new MxSystemInfo();
    public ServerInfo serverInfo = new ServerInfo();
    public LoginRouting loginRouting = new LoginRouting();
    public UrlRouting urlRouting = new UrlRouting();
    public PrintRelease printRelease = new PrintRelease();
    public VxDocument incomingDocument;
    public ArrayList<String> scanExtensions;
    public String redirectedURL = "";
    public String discoveryURL = "";
    public String authorizationEndpoint = "";
    public String tokenEndpoint = "";
    public String authCodeUrl = "";
    public String authCode;
    private final Map<String, Double> encryptionStatus = new ConcurrentHashMap<>();

    public UserSession() {
        // A new session has no id yet, so it starts inactive.
        isActive = false;
    }

    public static boolean isActive() {
        UserSession s = VxApplication.getUserSession();
        // True only when there is a current session with a non-empty id; no session counts as
        // inactive.
        return s != null && s.sessionId != null && !s.sessionId.isEmpty();
    }

    public static DisplayVersion getDisplayVersion() { return displayVersion; }

    public static String getMobileConnectorURL() { return Config.getMobileConnectorURL(); }

    public static boolean isGatewayDirect() {
        LogonOptions o = VxApplication.getUserSession().logonOptions;
        return o != null && Boolean.TRUE.equals(o.gatewayDirect);
    }

    public static boolean isGatewayAuthentication() {
        LogonOptions o = VxApplication.getUserSession().logonOptions;
        // Direct gateway logon counts as gateway authentication too: gatewayDirect true with
        // gatewayAuthentication false still gives true.
        return o != null && (o.gatewayAuthentication || Boolean.TRUE.equals(o.gatewayDirect));
    }

    public static boolean isServerxAvailable() {
        LogonOptions o = VxApplication.getUserSession().logonOptions;
        return o != null && o.serverxAvailable;
    }

    /** A session id from a logon reply ("" ends the session). */
    public void setSessionId(String id) {
        // A null id is stored as "", so sessionId is not null after this call and isActive is
        // false.
        sessionId = id == null ? "" : id;
        isActive = !sessionId.isEmpty();
    }

    public void setAuthCode(String code) { authCode = code; }

    /** The document types that can go to a scan job. */
    public void initScanExtensions() {
        // Replaces any earlier list; the entries are lower-case extensions without dots.
        scanExtensions = new ArrayList<>(Arrays.asList("pdf", "jpg", "jpeg", "png", "tif", "tiff"));
    }

    /** True when the server offers the printer list request. */
    public boolean isMxPrinterListAvailable() {
        // A best version of -1 is taken to mean the server does not offer the request.
        return VxTrid.getTrid(VxTrid.Type.MX_PRINTER_LIST).bestVersion != -1;
    }

    /** Records encryption progress of a document (100 = done). */
    public void updateEncryptionStatus(URL url, double percentage) {
        // For example, 42.5 is stored under the URL's string and a later 100 removes it, so
        // isEncryptionInProgress then gives false.
        if (percentage >= 100.0) encryptionStatus.remove(url.toString());
        else encryptionStatus.put(url.toString(), percentage);
    }

    public boolean isEncryptionInProgress(URL url) {
        return url != null && encryptionStatus.containsKey(url.toString());
    }

    /** Ends the session and forgets what the server told it; the connection settings stay. */
    public void resetSession() {
        // Going through setSessionId clears the static isActive flag too.
        setSessionId("");
        logonOptions = null;
        serverInfo = new ServerInfo();
        urlRouting = new UrlRouting();
        printRelease = new PrintRelease();
        authCode = null;
        authCodeUrl = "";
    }
}
