/*
 * Runs one HTTP exchange, either for a VxRequest or for a gateway call, and turns the reply into a
 * parser or a JSON map. post runs on the request's worker thread and leaves its result in
 * xmlParser. issueGatewayAsync starts its own worker and hands the map to the main thread. Both
 * paths go through exchange, which stores the live connection so that disconnect can abort it from
 * another thread. On any exception, failed replaces xmlParser with a fault whose faultType is "1"
 * and sets the application's connection and certificate error flags.
 */
package com.prilavio.vpsxprint.requests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.callbacks.GatewayRequestCallback;
import com.prilavio.vpsxprint.session.UserSession;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP exchange of one request: status, body and parsed reply. Server certificates are checked unless the
 * user accepted an untrusted one (validation off) and the system option does not force validation.
 */
public class VxHttp {
    /**
     * A cached pool makes threads as they are needed, so one slow gateway call does not hold up
     * the others.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public VxXmlParser xmlParser = new VxXmlParser();
    public int httpStatusCode;
    /** The reply body once any HTTP reply arrived, null when none did. */
    public Object httpResponse;
    public String responseString = "";
    private final VxRequest vxRequest;
    /**
     * Volatile because cancel() calls disconnect on the main thread while exchange writes the
     * field on a worker.
     */
    private volatile HttpURLConnection connection;

    public VxHttp(VxRequest vxRequest) {
        this.vxRequest = vxRequest;
    }

    /** Clears an earlier connection error before a gateway call. */
    public static void setupGatewayConnection() {
        VxApplication.setConnectionError(false);
    }

    static boolean isValidationOn() {
        // Either option set to true keeps validation on, so certificates are accepted unchecked
        // only when both are false.
        return Config.getSystemOptValidateCertificate() || Config.getValidateCertificate();
    }

    /** Sends body (or the file) to url and reads the reply; runs on a background thread. */
    void post(String url, File file, byte[] body, String contentType) {
        try {
            // A file, when given, replaces the byte body completely.
            if (file != null) body = Files.readAllBytes(file.toPath());
            exchange("POST", url, body, contentType);
            // The reply is parsed when the status is 200 or the text starts with "<", so an XML
            // fault sent with an error status still fills vxFaultItem. Any other error body leaves
            // an empty parser: an empty fault and null results.
            xmlParser = new VxXmlParser(httpStatusCode == HttpURLConnection.HTTP_OK || responseString.startsWith("<")
                    ? responseString : null, vxRequest == null ? null : vxRequest.requestObject);
        } catch (Exception e) {
            failed(e);
        }
    }

    /** A gateway (OAuth/OpenID) call; the callback gets the flattened JSON reply on the main thread. */
    public void issueGatewayAsync(String method, String url, String body, GatewayRequestCallback callback) {
        // Points the request at this instance, so that cancelling the request disconnects this
        // connection.
        if (vxRequest != null) vxRequest.vxHttp = this;
        EXECUTOR.execute(() -> {
            // Starts as an empty map, so a failed call hands the callback an empty map rather than
            // null.
            HashMap<String, String> result = new HashMap<>();
            try {
                exchange(method, url, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
                result = new JsonParsing().parse(responseString);
            } catch (Exception e) {
                failed(e);
            }
            HashMap<String, String> reply = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Skipped when the request was cancelled before the main thread ran this.
                if (callback != null && (vxRequest == null || !vxRequest.isCancelled())) callback.requestReturned(reply);
            });
        });
    }

    void disconnect() {
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    private void exchange(String method, String url, byte[] body, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Stored before connecting, so a disconnect that arrives during the connect or the read
        // can abort the call.
        connection = c;
        if (c instanceof HttpsURLConnection && !isValidationOn()) trustAll((HttpsURLConnection) c);
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        UserSession session = VxApplication.getUserSession();
        // The session header is sent only when a non-empty id exists, as it does after VxLogon
        // stores one.
        if (session != null && session.sessionId != null && !session.sessionId.isEmpty()) {
            c.setRequestProperty("X-Session-Id", session.sessionId);
        }
        c.setRequestProperty("X-Device-Id", MobileDeviceUserInfo.deviceId());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        httpStatusCode = c.getResponseCode();
        // For status 400 and above the body comes from the error stream, which can be null; null
        // becomes "".
        InputStream in = httpStatusCode >= 400 ? c.getErrorStream() : c.getInputStream();
        responseString = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        httpResponse = responseString;
        // Any reply, even an error status, proves the server was reached and trusted, so both
        // error flags are cleared.
        if (session != null) session.certificateError = false;
        VxApplication.setConnectionError(false);
        // A non-200 status is only logged; callers see it through httpStatusCode and the parsed
        // fault.
        if (httpStatusCode != HttpURLConnection.HTTP_OK) Message.issue("VxHttp - " + url + " -> " + httpStatusCode);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Try-with-resources closes the stream even when the read throws.
        try (InputStream s = in) { return s.readAllBytes(); }
    }

    /** No reply: a fault for the callers, and a certificate error when the server was not trusted. */
    private void failed(Exception e) {
        Message.issue("VxHttp - request failed: " + e);
        // A new parser drops anything a partial run had set.
        xmlParser = new VxXmlParser();
        xmlParser.vxFaultItem.faultType = "1";
        // String.valueOf turns a null exception message into the text "null", so faultString is
        // never null.
        xmlParser.vxFaultItem.faultString = String.valueOf(e.getMessage());
        VxApplication.setConnectionError(true);
        UserSession session = VxApplication.getUserSession();
        // Only SSL failures, and only with a session present, start the certificate flow; other
        // failures just set the connection error.
        if (e instanceof SSLException && session != null) {
            session.certificateError = true;
            Context context = VxApplication.getContext();
            context.sendBroadcast(new Intent("com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW").setPackage(context.getPackageName()));
            // the connect screen asks whether to trust the server
            context.sendBroadcast(new Intent("CertificateError").setPackage(context.getPackageName()));
        }
    }

    /**
     * Installs a trust manager that accepts every chain and a hostname verifier that accepts every
     * host. exchange calls it only when isValidationOn() is false.
     */
    @SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager", "BadHostnameVerifier"})
    private static void trustAll(HttpsURLConnection c) throws Exception {
        TrustManager[] all = {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, all, null);
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
    }
}
