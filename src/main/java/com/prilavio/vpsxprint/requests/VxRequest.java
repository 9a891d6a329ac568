/*
 * Sends a request object to the print server. issue chooses the path. Issuer objects send
 * themselves. Other objects get a URL from Endpoint or operationUrl, and a worker serializes their
 * fields (as an XML body, or as a query string plus a file for RawBody) and calls VxHttp.post. The
 * parsed VxResponse then goes through deliver to the main thread. The cancelled flag is shared
 * between the main thread and the workers and is checked only at delivery.
 */
package com.prilavio.vpsxprint.requests;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.session.UserSession;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One request to the print server: POST {connector URL}/{request class name} with the request object's fields as
 * XML; the reply is parsed on a background thread and handed to the callback on the main thread.
 */
public class VxRequest {
    /** The callback form screens import from here. */
    public interface RequestResponseCallback extends com.prilavio.vpsxprint.callbacks.RequestResponseCallback { }

    /** A request object that takes the reply itself (store the session, fill other state) before the callback. */
    public interface ResponseHandler { void responseReceived(VxRequest request, VxResponse response); }

    /** A request object sent elsewhere than the connector: the full URL of its request. */
    public interface Endpoint { String requestUrl(); }

    /** A request object whose body is a file (octet-stream); its fields travel as URL query parameters. */
    public interface RawBody { File rawBody(); }

    /** A request object that sends itself (the gateway calls); returns false when nothing was sent. */
    public interface Issuer { boolean issue(VxRequest request); }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Created at class load and bound to the main looper, so deliver can be called from any
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public Object requestObject;
    public Function2<VxRequest, VxResponse, Unit> requestResponseCallback;
    public VxHttp vxHttp;
    /** The JSON error reply of a request that went through the gateway, null otherwise. */
    public HashMap<String, String> gatewayResponse;
    /**
     * Worked out once from the request object's class name; see VxTrid.Type.forRequest.
     */
    public VxTrid.Type vxTridType;
    private volatile boolean cancelled;

    public VxRequest(Object requestObject) {
        this.requestObject = requestObject;
        this.vxTridType = VxTrid.Type.forRequest(requestObject);
        // This instance is replaced in issue; it exists so that cancel() before issue, and the
        // gateway path, always have a VxHttp to use.
        this.vxHttp = new VxHttp(this);
    }

    public void setRequestResponseCallback(com.prilavio.vpsxprint.callbacks.RequestResponseCallback callback) {
        this.requestResponseCallback = callback;
    }

    /** Stops delivery of the reply (the server may still have received the request). */
    public void cancel() {
        cancelled = true;
        vxHttp.disconnect();
    }

    public boolean isCancelled() { return cancelled; }

    /** Sends the request; false when nothing was sent (no URL, no network). */
    public boolean issue() {
        // Reset, so a request that was cancelled and is issued again delivers its reply.
        cancelled = false;
        if (!isNetworkAvailable()) return false;
        // Issuer objects return here, before the URL check and before a new VxHttp is made; the
        // issuer takes over sending.
        if (requestObject instanceof Issuer) return ((Issuer) requestObject).issue(this);
        // Example: an MxPrinterList object with connector base "srv/vpsx" posts to
        // "srv/vpsx/MxPrinterList".
        String url = requestObject instanceof Endpoint ? ((Endpoint) requestObject).requestUrl() : operationUrl(requestObject.getClass().getSimpleName());
        if (TextUtils.isEmpty(url)) return false;
        // Each issue gets a new VxHttp, so the connection and fault of an earlier send do not
        // carry over.
        vxHttp = new VxHttp(this);
        EXECUTOR.execute(() -> {
            if (requestObject instanceof RawBody) {
                StringBuilder query = new StringBuilder();
                // Example: fields name="a b" and copies=2 give "?name=a+b&copies=2", because
                // URLEncoder encodes a space as "+". The LinkedHashMap keeps the order in which
                // fields() returned them.
                for (Map.Entry<String, String> e : simpleFields(requestObject).entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
                            .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                }
                vxHttp.post(url + query, ((RawBody) requestObject).rawBody(), null, "application/octet-stream");
            } else {
                vxHttp.post(url, null, toXml(requestObject).getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
            }
            // post catches every exception, so a response is always built and delivered; failures
            // arrive as a fault.
            VxResponse response = new VxResponse(vxHttp.xmlParser);
            deliver(response);
        });
        return true;
    }

    /** Runs the request object's handler and the callback on the main thread. */
    public void deliver(VxResponse response) {
        MAIN.post(() -> {
            // Checked when the main thread runs this, so a cancel() that lands after the post but
            // before it runs still suppresses delivery.
            if (cancelled) return;
            // The handler runs first, so state it sets (such as VxLogon's session id) is in place
            // before the callback reads it.
            if (requestObject instanceof ResponseHandler) ((ResponseHandler) requestObject).responseReceived(this, response);
            if (requestResponseCallback != null) requestResponseCallback.invoke(this, response);
        });
    }

    /** The connector URL with a trailing "/" and the operation, or "" when no URL is set. */
    public static String operationUrl(String operation) {
        String base = UserSession.getMobileConnectorURL();
        if (TextUtils.isEmpty(base)) return "";
        // Example: bases "srv/vpsx" and "srv/vpsx/" both give "srv/vpsx/Upload" for operation
        // Upload.
        return (base.endsWith("/") ? base : base + "/") + operation;
    }

    private static boolean isNetworkAvailable() {
        Context context = VxApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only asks whether any active network exists, not whether it reaches the server.
        return cm != null && cm.getActiveNetwork() != null;
    }

    /** {@code <ClassName><field>value</field>...</ClassName>}; app objects nest, lists repeat, nulls are left out. */
    static String toXml(Object o) {
        StringBuilder sb = new StringBuilder();
        String name = o.getClass().getSimpleName();
        sb.append('<').append(name).append('>');
        // Only the top level is called with nest true; nested objects are written with false, so
        // only one level of app objects is expanded.
        writeFields(sb, o, true);
        sb.append("</").append(name).append('>');
        return sb.toString();
    }

    private static void writeFields(StringBuilder sb, Object o, boolean nest) {
        for (Field f : fields(o.getClass())) {
            Object v;
            // A field that cannot be read is left out of the XML instead of failing the request.
            try { v = f.get(o); } catch (IllegalAccessException e) { continue; }
            if (v instanceof List) {
                // Each list item becomes a repeated element named after the field; an empty list
                // writes nothing.
                for (Object item : (List<?>) v) writeValue(sb, f.getName(), item, nest);
            } else {
                writeValue(sb, f.getName(), v, nest);
            }
        }
    }

    private static void writeValue(StringBuilder sb, String tag, Object v, boolean nest) {
        if (v == null) return;
        // Field.get boxes primitives, so an int field arrives as an Integer and counts as simple.
        if (isSimple(v.getClass())) {
            String s = v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
            sb.append('<').append(tag).append('>').append(escape(s)).append("</").append(tag).append('>');
        } else if (nest && v.getClass().getName().startsWith("com.prilavio.vpsxprint.") && !(v instanceof Context) && !(v instanceof android.view.View)) {
            sb.append('<').append(tag).append('>');
            writeFields(sb, v, false);
            sb.append("</").append(tag).append('>');
        }
    }

    private static Map<String, String> simpleFields(Object o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Field f : fields(o.getClass())) {
            try {
                Object v = f.get(o);
                // Lists and nested objects are dropped, because a query string carries simple
                // values only.
                if (v != null && isSimple(v.getClass())) m.put(f.getName(), v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v));
            } catch (IllegalAccessException ignore) {
                // not readable
            }
        }
        return m;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        // Walks up the superclass chain, so inherited fields are sent too, after the class's own
        // fields.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Static, transient and synthetic fields, and names containing "$", are never sent
                // or queried.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    private static boolean isSimple(Class<?> c) {
        return c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class || c.isEnum()
                || (c.getSuperclass() != null && c.getSuperclass().isEnum());
    }

    static String escape(String s) {
        // "&" is replaced first, so the "&" inside "&lt;" and "&gt;" is not escaped again; for
        // example "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
