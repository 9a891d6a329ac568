// Stand-in for the print server: sign-in (users, guests, OpenID gateway with PKCE), system info, licence refusals.
package standin.printserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.printserver.PrintServer.Fault;
import standin.printserver.PrintServer.Obj;
import standin.printserver.PrintServer.Raw;
import standin.printserver.PrintServer.Req;
import standin.printserver.PrintServer.User;

/**
 * Registers sign-in handlers on the shared PrintServer. Users can log on with a password, and two
 * users come built in. Guests sign in in three steps: they register with an e-mail address and an
 * optional code, confirm a six-digit code, then log on. There is also an OpenID-style gateway:
 * /oauth/authorize issues a one-use code tied to redirect_uri and the S256 challenge, /oauth/token
 * swaps that code or a refresh token for a one-hour access token, and GatewayLogon turns a live
 * access token into a session. Tests steer the behaviour through logonOptions, systemInfo,
 * guestDays, refreshTokens and expireAccessTokens.
 */
public class SignInOps {
    public static final String REGISTRATION_CODE = "REG-2468";
    public static final String CLIENT_ID = "com.prilavio.vpsxprint.intune";

    /** The logon options and system info the server reports; tests change them. */
    public final Obj logonOptions = new Obj("LogonOptions");
    public final Obj systemInfo = new Obj("MxSystemInfo");
    /** Days a guest registration lasts. */
    public int guestDays = 30;

    private final PrintServer s;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    /** Refresh token to user id. */
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private static class Grant { String user, redirectUri, challenge; }
    private static class Token { String user; long expires; }

    public SignInOps(PrintServer s) {
        this.s = s;
        s.users.put("alice", new User("alice", "secret1"));
        s.users.put("bob", new User("bob", "secret2"));
        logonOptions.set("serverxAvailable", true).set("gatewayDirect", false).set("gatewayAuthentication", false)
                .set("guestAvailable", true).set("guestRegistrationCode", true).set("urlScheme", "Standard")
                .set("authenticationBrowser", "INTERNAL").set("mobileSiteRedirect", false).set("legacyWebConnect", false);
        List<Obj> trids = new ArrayList<>();
        for (String t : new String[]{"LOGON", "SYSTEM_INFO", "MX_PRINTER_LIST", "PRINTER_LIST_6", "MX_PRINTER", "UPLOAD"}) {
            trids.add(new Obj("VxTrid").set("type", t).set("version", 1));
        }
        systemInfo.set("displayVersion", "8.2.0").set("serverVersion", "4660").set("printRelease", true)
                .set("processNodeJobs", false).set("proximityRelease", true).set("floorPlans", true).set("secureScan", true)
                .set("qrcodeScanning", true).set("qrcodePrinterSelection", false).set("directPrintToOnlyPpq", false)
                .set("orientation", true).set("paperSize", true).set("trids", trids);

        s.op("LogonOptions", r -> logonOptions);
        s.op("VxLogon", r -> {
            User u = s.users.get(String.valueOf(r.str("userid")));
            if (u == null || u.guest || !u.password.equals(r.str("password"))) throw new Fault("5", "Invalid user id or password");
            return new Obj("VxLogon").set("sessionId", s.newSession(u, r.header("X-Device-Id")).id);
        });
        s.op("MxSystemInfo", r -> { r.user(); return systemInfo; });
        s.op("MobileDeviceUserInfo", r -> {
            r.user();
            return new Obj("MobileDeviceUserInfo").set("licensed", false).set("licenseDisabled", false)
                    .set("systemLicAvailable", false).set("refCount", 0).set("maxRefCount", 0);
        });
        s.op("MobileDeviceLicValidate", r -> new Obj("MobileDeviceLicValidate").set("valid", false));
        s.op("MobileDeviceLicAdd", r -> { throw new Fault("9", "No licences available for this device"); });
        guests();
        gateway();
    }

    private void guests() {
        s.op("GuestRegistration", r -> {
            if (!Boolean.TRUE.equals(logonOptions.f.get("guestAvailable"))) throw new Fault("1", "Guest access is disabled");
            String id = r.str("guestId");
            if (id == null || !id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fault("1", "Invalid e-mail address");
            if (Boolean.TRUE.equals(logonOptions.f.get("guestRegistrationCode")) && !REGISTRATION_CODE.equals(r.str("code"))) {
                throw new Fault("1", "Invalid registration code");
            }
            User g = new User(id, null);
            g.guest = true;
            g.authCode = String.format("%06d", random.nextInt(1_000_000));
            s.users.put(id, g);
            s.log("mail to " + id + ": authentication code " + g.authCode);
            return null;
        });
        s.op("GuestAuthentication", r -> {
            User g = guest(r.str("guestId"));
            if (!g.authCode.equals(r.str("authenticationCode"))) throw new Fault("1", "Invalid authentication code");
            g.authenticated = true;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            g.expires = f.format(new Date(System.currentTimeMillis() + guestDays * 86_400_000L));
            return new Obj("GuestAuthentication").set("expireDate", g.expires);
        });
        s.op("GuestLogon", r -> {
            User g = guest(r.str("guestId"));
            if (!g.authenticated) throw new Fault("1", g.id + " IS NOT AN AUTHENTICATED GUEST");
            return new Obj("GuestLogon").set("sessionId", s.newSession(g, r.header("X-Device-Id")).id);
        });
    }

    private User guest(String id) {
        User g = id == null ? null : s.users.get(id);
        if (g == null || !g.guest) throw new Fault("1", id + " IS NOT A REGISTERED GUEST");
        return g;
    }

    private void gateway() {
        s.raw("/.well-known/openid-configuration", r -> new Raw(200, "application/json",
                "{\"issuer\":\"" + s.base() + "\",\"authorization_endpoint\":\"" + s.base() + "oauth/authorize\","
                        + "\"token_endpoint\":\"" + s.base() + "oauth/token\",\"code_challenge_methods_supported\":[\"S256\"]}"));
        // GET: the sign-in form; POST (the form, with the query kept): redirect to redirect_uri with a code.
        s.raw("/oauth/authorize", r -> {
            Map<String, String> q = r.query;
            if (!CLIENT_ID.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))
                    || !"S256".equals(q.get("code_challenge_method")) || q.get("code_challenge") == null || q.get("redirect_uri") == null) {
                return new Raw(400, "text/plain", "Bad authorization request");
            }
            if (r.ex.getRequestMethod().equals("GET")) {
                return new Raw(200, "text/html", "<html><body><form method=\"post\" action=\"?" + r.ex.getRequestURI().getRawQuery()
                        + "\"><input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\"/></form></body></html>");
            }
            Map<String, String> form = PrintServer.parseForm(new String(r.body, StandardCharsets.UTF_8));
            User u = s.users.get(String.valueOf(form.get("username")));
            if (u == null || u.guest || !u.password.equals(form.get("password"))) return new Raw(401, "text/plain", "Invalid user id or password");
            Grant g = new Grant();
            g.user = u.id;
            g.redirectUri = q.get("redirect_uri");
            g.challenge = q.get("code_challenge").trim();
            String code = UUID.randomUUID().toString();
            // Authorization codes stay here until they are redeemed and never expire, unlike
            // OAuth, where a code must expire shortly after it is issued.
            codes.put(code, g);
            return new Raw(302, "text/plain", "").header("Location", g.redirectUri + (g.redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        });
        s.raw("/oauth/token", r -> {
            Map<String, String> f = PrintServer.parseForm(new String(r.body, StandardCharsets.UTF_8));
            if (!CLIENT_ID.equals(f.get("client_id"))) return tokenError("invalid_client", "Unknown client");
            String user;
            if ("authorization_code".equals(f.get("grant_type"))) {
                Grant g = codes.remove(String.valueOf(f.get("code")));
                if (g == null) return tokenError("invalid_grant", "Unknown or used code");
                if (!g.redirectUri.equals(f.get("redirect_uri"))) return tokenError("invalid_grant", "redirect_uri differs");
                if (f.get("code_verifier") == null || !g.challenge.equals(s256(f.get("code_verifier")))) {
                    return tokenError("invalid_grant", "PKCE verification failed");
                }
                user = g.user;
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                user = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
                if (user == null) return tokenError("invalid_grant", "Unknown refresh token");
            } else {
                return tokenError("unsupported_grant_type", "Grant type not supported");
            }
            Token t = new Token();
            t.user = user;
            t.expires = System.currentTimeMillis() + 3_600_000L;
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            accessTokens.put(access, t);
            refreshTokens.put(refresh, user);
            return new Raw(200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        });
        s.op("GatewayLogon", r -> {
            Token t = accessTokens.get(String.valueOf(r.str("accessToken")));
            if (t == null || t.expires < System.currentTimeMillis()) return new Raw(401, "application/json", "{\"detail\":\"Access token expired or unknown\"}");
            return new Obj("GatewayLogon").set("sessionId", s.newSession(s.users.get(t.user), r.header("X-Device-Id")).id);
        });
    }

    /** Lets every access token run out (the refresh tokens stay valid). */
    public void expireAccessTokens() {
        for (Token t : accessTokens.values()) t.expires = 0;
    }

    private static Raw tokenError(String error, String description) {
        return new Raw(400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static String s256(String verifier) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }
}
