// BackendServer: a small working replacement for the backend the SDK talks to, for tests and local
// runs on this machine (not the real service). It serves the SDK's actions on /api/v1 and
// /auth-bvpn/api/v1 (PUT, body = one JSON object, action in its "action" field), checks the
// X-DordeZo-ApplicationId / X-DordeZo-Authorization headers, keeps accounts in accounts.json (written
// back on change) and sessions in memory, and reads servers.json, plans.json and images/ from the
// data directory. Run: java backend.BackendServer <port> <dataDir> <applicationId> <applicationSecret>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unchecked")
public final class BackendServer {
    private static final Set<String> NO_SESSION = Set.of("login", "register", "confirmaccountmailsend",
            "recoveryaccountpasswordmailsend", "04161eb489");

    private final HttpServer http;
    private final Path dir;
    private final String appId;
    private final String secret;
    private final List<Object> accounts;
    private final Map<String, Object> servers;
    private final List<Object> plans;
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** An action's error: answered as {"response": code, "error": message}. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(int port, Path dir, String appId, String secret) throws IOException {
        this.dir = dir;
        this.appId = appId;
        this.secret = secret;
        accounts = (List<Object>) read("accounts.json");
        servers = (Map<String, Object>) read("servers.json");
        plans = (List<Object>) read("plans.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts on the loopback address; port 0 picks a free port (see getPort()). */
    public static BackendServer start(int port, String dataDir, String appId, String secret) throws IOException {
        return new BackendServer(port, Path.of(dataDir), appId, secret);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java backend.BackendServer <port> <dataDir> <applicationId> <applicationSecret>");
            System.exit(2);
        }
        BackendServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("backend listening on " + server.http.getAddress());
    }

    private Object read(String name) throws IOException {
        return Json.parse(Files.readString(dir.resolve(name)));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.matches("/images/[\\w-]+\\.png")) {
            Path file = dir.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                send(ex, 200, Files.readAllBytes(file));
            } else {
                send(ex, 404, new byte[0]);
            }
            return;
        }
        boolean bvpn = path.equals("/auth-bvpn/api/v1");
        if (!bvpn && !path.equals("/api/v1") || !method.equals("PUT")) {
            reject(ex, 404, "no such resource");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String id = ex.getRequestHeaders().getFirst("X-DordeZo-ApplicationId");
        String auth = ex.getRequestHeaders().getFirst("X-DordeZo-Authorization");
        if (id == null || !appId.equals(id) && !appId.endsWith("." + id) || !hmac(body).equalsIgnoreCase(auth)) {
            reject(ex, 401, "application id or signature mismatch");
            return;
        }
        Object query;
        try {
            query = Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            query = null;
        }
        if (!(query instanceof Map)) {
            reject(ex, 400, "body is not a JSON object");
            return;
        }
        String before = Json.write(accounts, true);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("response", 200);
        try {
            String action = str((Map<String, Object>) query, "action");
            if (bvpn != action.startsWith("bvpn_")) throw new Fail(501, "unknown action");
            act(action, (Map<String, Object>) query, result, ex);
        } catch (RuntimeException e) {
            result.clear();
            result.put("response", e instanceof Fail ? ((Fail) e).code : 500);
            result.put("error", String.valueOf(e.getMessage()));
        }
        String after = Json.write(accounts, true);
        if (!after.equals(before)) {
            Path tmp = dir.resolve("accounts.json.tmp");
            Files.writeString(tmp, after + "\n");
            Files.move(tmp, dir.resolve("accounts.json"), StandardCopyOption.REPLACE_EXISTING);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, Json.write(result, false).getBytes(StandardCharsets.UTF_8));
    }

    /** Refusals before any action runs: a non-200 status with an error body the SDK can read. */
    private void reject(HttpExchange ex, int status, String message) throws IOException {
        Map<String, Object> body = map("errors", List.of(map("code", 501, "short_desc", message)), "meta", Map.of());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, Json.write(body, false).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void act(String action, Map<String, Object> q, Map<String, Object> r, HttpExchange ex) {
        Map<String, Object> account = null;
        if (!NO_SESSION.contains(action)) {
            account = sessions.get(str(q, "session"));
            if (account == null) throw new Fail(503, "session expired");
        }
        String base = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + getPort();
        switch (action) {
            case "login" -> login(q, r);
            case "register" -> register(q);
            case "04161eb489" -> {
                if (find(str(q, "email")) == null) throw new Fail(402, "no such account");
            }
            case "recoveryaccountpasswordmailsend" -> append(known(q), "recovery_requests", now());
            case "confirmaccountmailsend" -> {
                Map<String, Object> a = known(q);
                if (Boolean.TRUE.equals(a.get("confirmed"))) throw new Fail(301, "already confirmed");
                append(a, "confirm_requests", now());
            }
            case "changeaccountpassword" -> {
                if (!passwordMatches(account, str(q, "password"))) throw new Fail(302, "wrong password");
                if (str(q, "newpassword").isEmpty()) throw new Fail(502, "empty new password");
                setPassword(account, str(q, "newpassword"));
            }
            case "logout" -> sessions.remove(str(q, "session"));
            case "userinfo" -> r.put("userinfo", userInfo(account));
            case "changeuserflname" -> {
                account.put("firstname", str(q, "firstname"));
                account.put("lastname", str(q, "lastname"));
            }
            case "accountstatus" -> r.put("account", status(account, ex));
            case "vpnservers" -> {
                List<Object> all = list(servers, "servers");
                r.put("servers", withFlags(all, base));
                r.put("stream_servers", withFlags(all.stream()
                        .filter(s -> Boolean.TRUE.equals(((Map<String, Object>) s).get("isStreaming"))).toList(), base));
            }
            case "configinfo" -> r.put("config", config(account, q));
            case "purchases_by_services" -> r.put("purchases", purchases(q));
            case "apppurchase" -> purchase(account, q);
            case "userdevicelist" -> r.put("devices", list(account, "devices"));
            case "vpn_devices_list" -> {
                Map<String, Object> devices = new LinkedHashMap<>();
                for (Object o : list(account, "vpn_sessions")) {
                    Map<String, Object> row = (Map<String, Object>) o;
                    devices.put(str(row, "deviceid"), map("deviceid", row.get("deviceid"),
                            "last_connection", row.get("vpn_date"), "region", row.get("region")));
                }
                r.put("devices", new ArrayList<>(devices.values()));
            }
            case "vpn_session_history_by_device" -> {
                String device = str(q, "deviceid");
                if (device.isEmpty()) throw new Fail(502, "deviceid missing");
                r.put("sessions", list(account, "vpn_sessions").stream()
                        .filter(o -> device.equalsIgnoreCase(str((Map<String, Object>) o, "deviceid"))).toList());
            }
            case "bvpn_get_teams_with_servers" -> {
                List<Object> teams = new ArrayList<>();
                for (Object o : list(servers, "teams")) {
                    Map<String, Object> team = (Map<String, Object>) o;
                    if (!list(account, "teams").contains(team.get("id"))) continue;
                    List<Object> regions = list(team, "regions");
                    teams.add(map("id", team.get("id"), "name", team.get("name"), "servers", withFlags(list(servers,
                            "servers").stream().filter(s -> regions.contains(((Map<String, Object>) s).get("region"))).toList(), base)));
                }
                r.put("bvpn_user_teams", teams);
            }
            default -> throw new Fail(501, "unknown action");
        }
    }

    private void login(Map<String, Object> q, Map<String, Object> r) {
        Map<String, Object> a = find(str(q, "login"));
        if (a == null || !passwordMatches(a, str(q, "password"))) throw new Fail(302, "invalid credentials");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String session = HexFormat.of().formatHex(bytes);
        sessions.put(session, a);
        a.put("logins", num(a, "logins") + 1);
        String device = str(q, "deviceid");
        if (!device.isEmpty()) {
            List<Object> devices = list(a, "devices");
            devices.removeIf(d -> device.equals(((Map<String, Object>) d).get("uuid")));
            devices.add(map("uuid", device, "name", str(q, "device"), "platform", str(q, "platform"),
                    "platformversion", str(q, "platformversion"), "last_login", now()));
            a.put("devices", devices);
        }
        r.put("session", session);
        r.put("userinfo", userInfo(a));
    }

    private void register(Map<String, Object> q) {
        String login = str(q, "login");
        if (login.isEmpty() || str(q, "password").isEmpty()) throw new Fail(502, "login and password required");
        if (find(login) != null) throw new Fail(310, "user exists");
        // A new account has no paid time: it expires at once.
        Map<String, Object> a = map("login", login, "expires", now(), "confirmed", false,
                "do_not_receive_marketing_emails", str(q, "do_not_receive_marketing_emails").equals("1"));
        setPassword(a, str(q, "password"));
        accounts.add(a);
    }

    private Map<String, Object> userInfo(Map<String, Object> a) {
        return map("need_confirmation", false, "confirmed", Boolean.TRUE.equals(a.get("confirmed")),
                "firstlogin", num(a, "logins") <= 1, "invites_available", false, "name", a.get("login"),
                "username", a.get("login"), "autologin_url", "", "owner_id", "", "owner_username", "",
                "firstname", str(a, "firstname"), "lastname", str(a, "lastname"), "company", "");
    }

    private Map<String, Object> status(Map<String, Object> a, HttpExchange ex) {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        List<Object> rows = list(a, "vpn_sessions");
        Map<String, Object> last = rows.isEmpty() ? Map.of() : (Map<String, Object>) rows.get(rows.size() - 1);
        Map<String, Object> server = findServer(str(last, "region"));
        long traffic = 0;
        for (Object o : rows) traffic += num((Map<String, Object>) o, "acctinputoctets") + num((Map<String, Object>) o, "acctoutputoctets");
        return map("expiredtime", num(a, "expires"), "timelast", Math.max(0, num(a, "expires") - now()),
                "preferred_protocol", list(openvpn(), "protocols"), "traffic_used", traffic,
                "real_ip_address", ip, "ip_address", ip, "vpn_region", str(last, "region"),
                "vpn_region_description", server == null ? "" : str(server, "description"), "country", "",
                "city", "", "vpn_username", a.get("login"), "vpn_active", false, "trial_period", false);
    }

    private Map<String, Object> config(Map<String, Object> a, Map<String, Object> q) {
        if (!list(openvpn(), "protocols").contains(str(q, "protocol"))) throw new Fail(502, "unsupported protocol");
        Map<String, Object> server = findServer(str(q, "region"));
        if (server == null) throw new Fail(502, "unknown region");
        if (num(a, "expires") <= now()) throw new Fail(323, "account expired");
        Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) openvpn().get("config"));
        c.put("hostname", str(server, "domain"));
        c.put("region_full", str(server, "name"));
        c.put("region_description", str(server, "description"));
        append(a, "vpn_sessions", map("username", a.get("login"), "deviceid", str(q, "deviceid"),
                "vpn_date", LocalDate.now(ZoneOffset.UTC).toString(), "acctinputoctets", 0, "acctoutputoctets", 0,
                "region", server.get("region")));
        return c;
    }

    private List<Object> purchases(Map<String, Object> q) {
        if (!str(q, "purchase_platform").equals("Android") || !str(q, "product").equals("vpn")) {
            throw new Fail(502, "no plans for this platform or product");
        }
        List<Object> out = new ArrayList<>();
        for (Object o : plans) {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            p.put("costPerDay", Math.round(num(p, "cost") * 100.0 / num(p, "period")) / 100.0);
            out.add(p);
        }
        return out;
    }

    /** Validates a store receipt against plans.json; a known plan and a new orderId extend the account. */
    private void purchase(Map<String, Object> a, Map<String, Object> q) {
        Map<String, Object> data;
        try {
            Map<String, Object> receipt = (Map<String, Object>) Json.parse(str(q, "receipt"));
            data = (Map<String, Object>) Json.parse(str(receipt, "INAPP_PURCHASE_DATA"));
        } catch (RuntimeException e) {
            throw new Fail(343, "unreadable receipt");
        }
        String order = str(data, "orderId");
        Map<String, Object> plan = first(plans, "identifier", str(data, "productId"));
        boolean used = accounts.stream().flatMap(o -> list((Map<String, Object>) o, "orders").stream())
                .anyMatch(o -> order.equals(((Map<String, Object>) o).get("orderId")));
        if (!str(q, "purch_type").equals("google_play_purch") || plan == null || order.isEmpty() || used) {
            throw new Fail(343, "invalid purchase");
        }
        append(a, "orders", map("orderId", order, "productId", plan.get("identifier"),
                "purchaseToken", str(data, "purchaseToken"), "purchaseid", str(q, "purchaseid"), "time", now()));
        a.put("expires", Math.max(now(), num(a, "expires")) + num(plan, "period") * 86400);
    }

    private List<Object> withFlags(List<Object> list, String base) {
        List<Object> out = new ArrayList<>();
        for (Object o : list) {
            Map<String, Object> s = new LinkedHashMap<>((Map<String, Object>) o);
            s.replaceAll((k, v) -> k.startsWith("flag_") && v instanceof String && ((String) v).startsWith("/") ? base + v : v);
            out.add(s);
        }
        return out;
    }

    private Map<String, Object> openvpn() {
        return (Map<String, Object>) servers.get("openvpn");
    }

    private Map<String, Object> findServer(String region) {
        return first(list(servers, "servers"), "region", region);
    }

    private Map<String, Object> find(String login) {
        return first(accounts, "login", login);
    }

    private static Map<String, Object> first(List<Object> list, String key, String value) {
        for (Object o : list) {
            if (!value.isEmpty() && value.equalsIgnoreCase(str((Map<String, Object>) o, key))) return (Map<String, Object>) o;
        }
        return null;
    }

    private Map<String, Object> known(Map<String, Object> q) {
        Map<String, Object> a = find(str(q, "login"));
        if (a == null) throw new Fail(504, "no such user");
        return a;
    }

    private void setPassword(Map<String, Object> a, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        a.put("salt", HexFormat.of().formatHex(salt));
        a.put("hash", sha256(a.get("salt") + password));
    }

    private static boolean passwordMatches(Map<String, Object> a, String password) {
        return sha256(str(a, "salt") + password).equals(a.get("hash"));
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex HMAC-SHA1 of the body bytes, keyed with the application secret. */
    private String hmac(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    private static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** The list under key, or an empty one that is not stored (reads leave the data unchanged). */
    private static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    private static void append(Map<String, Object> m, String key, Object value) {
        ((List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
