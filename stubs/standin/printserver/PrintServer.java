// Stand-in for the print server (mobile connector): plain XML over HTTP(S) on loopback, state kept in memory.
package standin.printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class PrintServer {
    /** An operation: returns the reply (Obj, List, Object[] of those, Raw, or null) or throws Fault. */
    public interface Op { Object handle(Req r) throws Exception; }

    /** A fault reply: {@code <fault><faultType>type</faultType><faultString>text</faultString></fault>}. */
    public static class Fault extends RuntimeException {
        public final String type;
        public Fault(String type, String text) { super(text); this.type = type; }
    }

    /** A reply written as is (status, content type, body, extra headers). */
    public static class Raw {
        public final int status; public final String type; public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Raw(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
        public Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public Raw header(String k, String v) { headers.put(k, v); return this; }
    }

    /** An app object in a reply: {@code <name><field>value</field>...</name>}. */
    public static class Obj {
        public final String name;
        public final Map<String, Object> f = new LinkedHashMap<>();
        public Obj(String name) { this.name = name; }
        public Obj set(String k, Object v) { f.put(k, v); return this; }
        public String str(String k) { Object v = f.get(k); return v == null ? null : v.toString(); }
        public int num(String k) { Object v = f.get(k); return v == null ? 0 : Integer.parseInt(v.toString()); }
    }

    /** A user of the server (guests included). */
    public static class User {
        public final String id; public String password; public boolean guest;
        public String authCode, expires; public boolean authenticated;
        public User(String id, String password) { this.id = id; this.password = password; }
    }

    public static class Session {
        public final String id = UUID.randomUUID().toString(); public final User user; public final String deviceId;
        Session(User user, String deviceId) { this.user = user; this.deviceId = deviceId; }
    }

    /** One request: XML fields, raw body, query, headers and the session it names. */
    public static class Req {
        public final Element xml; public final byte[] body;
        public final Map<String, String> query; public final HttpExchange ex; public final Session session;
        Req(Element xml, byte[] body, Map<String, String> query, HttpExchange ex, Session session) {
            this.xml = xml; this.body = body; this.query = query; this.ex = ex; this.session = session;
        }
        /** A top-level field (or query parameter) as text, null when absent. */
        public String str(String name) { Element e = child(xml, name); return e != null ? e.getTextContent() : query.get(name); }
        public int num(String name, int dflt) { String s = str(name); return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim()); }
        /** A nested object field (e.g. "printer") as its element; read it with {@link #child}/{@link #text}. */
        public Element node(String name) { return child(xml, name); }
        /** Repeated elements of a List field. */
        public List<Element> all(String name) {
            List<Element> out = new ArrayList<>();
            if (xml != null) for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) out.add((Element) n);
            return out;
        }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        /** The session's user, or a fault (type 2) when no valid session was named. */
        public User user() { if (session == null) throw new Fault("2", "Invalid session id"); return session.user; }
        public static Element child(Element parent, String name) {
            if (parent == null) return null;
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
            return null;
        }
        public static String text(Element parent, String name) { Element e = child(parent, name); return e == null ? null : e.getTextContent(); }
    }

    // ---- shared state (plain fields; the Ops classes read and change them) ----
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Printers: Obj("VxPrinter") entries, kept in listing order. */
    public final List<Obj> printers = Collections.synchronizedList(new ArrayList<>());
    /** Personal print queue jobs per user id. */
    public final Map<String, List<Obj>> jobs = new ConcurrentHashMap<>();
    /** Uploaded files by id. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Free-form state for the Ops classes (key by area, e.g. "scan.jobs"). */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** Every log line (mail sent, requests); tests read it. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Page size of paged lists. */
    public int pageSize = 3;

    private final Map<String, Op> ops = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
    private HttpServer http;
    private String scheme = "http";

    /** Registers the handler of one operation (POST /mx/&lt;name&gt;). */
    public void op(String name, Op handler) { ops.put(name, handler); }

    /** Serves any other path (OAuth endpoints...) with a handler returning a Raw reply. */
    public void raw(String path, Op handler) { http.createContext(path, ex -> serve(ex, handler, null)); }

    public void log(String line) { log.add(line); System.out.println("[printserver] " + line); }

    public Session newSession(User u, String deviceId) { Session s = new Session(u, deviceId); sessions.put(s.id, s); return s; }

    public static PrintServer start(int port) throws Exception { return new PrintServer(port, false); }

    /** Starts over HTTPS with a self-signed certificate made by the JDK's keytool (trusted by nobody). */
    public static PrintServer startHttps(int port) throws Exception { return new PrintServer(port, true); }

    private PrintServer(int port, boolean https) throws Exception {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            http = s; scheme = "https";
        } else {
            http = HttpServer.create(addr, 0);
        }
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/mx/", ex -> {
            String op = ex.getRequestURI().getPath().substring("/mx/".length());
            serve(ex, ops.get(op), op);
        });
        for (String area : new String[]{"SignInOps", "PrinterOps", "ReleaseOps", "ScanOps"}) {
            try {
                Class<?> c = Class.forName("standin.printserver." + area);
                areas.put(c, c.getConstructor(PrintServer.class).newInstance(this));
            } catch (ClassNotFoundException absent) {
                // that area is not written yet
            }
        }
        http.start();
    }

    /** The instance of an area's Ops class (tests change its settings). */
    public <T> T area(Class<T> cls) { return cls.cast(areas.get(cls)); }

    /** scheme://127.0.0.1:port/ (the root of the OAuth endpoints). */
    public String base() { return scheme + "://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public String url() { return scheme + "://127.0.0.1:" + http.getAddress().getPort() + "/mx/"; }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        PrintServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Print server stand-in at " + s.url());
    }

    private void serve(HttpExchange ex, Op handler, String op) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Element xml = null;
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (op != null && body.length > 0 && (ctype == null || !ctype.contains("octet-stream"))) {
                xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body)).getDocumentElement();
            }
            String sid = ex.getRequestHeaders().getFirst("X-Session-Id");
            Req r = new Req(xml, body, query, ex, sid == null ? null : sessions.get(sid));
            if (op != null) log("request " + op + (r.session != null ? " (" + r.session.user.id + ")" : ""));
            Object reply;
            if (handler == null) {
                reply = new Raw(404, "text/plain", "No operation " + op);
            } else {
                try { reply = handler.handle(r); } catch (Fault f) { reply = f; }
            }
            if (reply instanceof Raw) {
                Raw raw = (Raw) reply;
                raw.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
                send(ex, raw.status, raw.type, raw.body);
            } else {
                StringBuilder sb = new StringBuilder("<response>");
                write(sb, reply);
                sb.append("</response>");
                send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignore) { }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void write(StringBuilder sb, Object reply) {
        if (reply == null) return;
        if (reply instanceof Fault) {
            Fault f = (Fault) reply;
            sb.append("<fault><faultType>").append(esc(f.type)).append("</faultType><faultString>")
                    .append(esc(f.getMessage())).append("</faultString></fault>");
        } else if (reply instanceof Object[]) {
            for (Object o : (Object[]) reply) write(sb, o);
        } else if (reply instanceof List) {
            sb.append("<list>");
            for (Object o : (List<?>) reply) {
                if (o instanceof Obj) writeObj(sb, ((Obj) o).name, (Obj) o);
                else sb.append("<string>").append(esc(String.valueOf(o))).append("</string>");
            }
            sb.append("</list>");
        } else if (reply instanceof Obj) {
            writeObj(sb, ((Obj) reply).name, (Obj) reply);
        }
    }

    /** Writes an object under a tag; nested Obj fields become nested elements, List fields repeated ones. */
    private static void writeObj(StringBuilder sb, String tag, Obj o) {
        sb.append('<').append(tag).append('>');
        o.f.forEach((k, v) -> {
            if (v instanceof List) { for (Object e : (List<?>) v) writeValue(sb, k, e); } else writeValue(sb, k, v);
        });
        sb.append("</").append(tag).append('>');
    }

    private static void writeValue(StringBuilder sb, String tag, Object v) {
        if (v == null) return;
        if (v instanceof Obj) writeObj(sb, tag, (Obj) v);
        else sb.append('<').append(tag).append('>').append(esc(String.valueOf(v))).append("</").append(tag).append('>');
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Parses "a=1&b=2" (query or form body). */
    public static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("printserver", ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
