// Stands in for the app's backend server (HTTP and the WebSocket on 127.0.0.1); see the class comment.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.model.AlarmSettingModel;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for the app's backend server (BasicService.URL and ws://BASEURL/message/room/chat): HTTP
 * and the WebSocket on one port of 127.0.0.1, on okhttp's MockWebServer with a Dispatcher. All
 * state is held in memory and computed from what the app sends. SMS codes go nowhere: the server
 * makes one, prints it and keeps it (smsCode). Errors are non-2xx answers with the JSON body the
 * app reads as HttpException. The ECG algorithm sign (/app/sign) is a licence key: always refused.
 *
 * In-process: BackendServer.shared() (tests: call it before BasicService is loaded; it sets
 * obvifen.server.ip/port), or new BackendServer().start(port).
 * On its own (after mvn test-compile): mvn exec:java -Dexec.mainClass=stubs.backend.BackendServer
 * -Dexec.classpathScope=test -Dexec.args=<port> (default 8080), and start the app with
 * -Dobvifen.server.ip=127.0.0.1 -Dobvifen.server.port=<port>.
 */
public class BackendServer extends Dispatcher {
    public static final String IP_PROPERTY = "obvifen.server.ip";
    public static final String PORT_PROPERTY = "obvifen.server.port";
    static final long TOKEN_LIFETIME_S = 7 * 24 * 3600;
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    /** A stream pack carries one upload chunk (BgService.getUploadBatchSize); its time index counts chunks. */
    static final int CHUNK_SIZE = 250;

    private static BackendServer shared;
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();

    private static class Account {
        String phone, email, password, agentcode;
        final List<Long> users = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();  // by phone
    private final Map<String, Account> sessions = new HashMap<>();        // by token
    private final Map<String, Long> sessionDeadlines = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();            // by phone
    private final Map<String, Long> codeDeadlines = new HashMap<>();
    private final Map<Long, JsonObject> users = new HashMap<>();
    private final Map<Long, JsonObject> alarmSettings = new HashMap<>();  // by user id
    private final Map<String, JsonObject> patches = new HashMap<>();      // by MAC
    private final Map<Long, EcgRecord> records = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JsonObject appVersion = new JsonObject();
    private final JsonObject firmware = new JsonObject();
    private long nextId = 1;
    private final List<String> served = new ArrayList<>();
    private boolean failNextDataAdd;

    public BackendServer() {
        QUIET.setLevel(Level.WARNING);
        server.setDispatcher(this);
        // an empty zip archive stands for the APK
        setAppVersion("6", "1.6", "", new byte[]{0x50, 0x4B, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        setFirmware("V1.0.2");
    }

    /**
     * One server for each Robolectric sandbox (each has its own class loader), on obvifen.server.port when
     * it is free, else on a free port; the port it took is then set.
     */
    public static synchronized BackendServer shared() throws IOException {
        if (shared == null) {
            shared = new BackendServer();
            try {
                shared.start(Integer.getInteger(PORT_PROPERTY, 0));
            } catch (BindException takenByAnEarlierSandbox) {
                shared = new BackendServer();
                shared.start(0);
            }
            System.setProperty(IP_PROPERTY, "127.0.0.1");
            System.setProperty(PORT_PROPERTY, String.valueOf(shared.getPort()));
        }
        return shared;
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on http://127.0.0.1:" + backend.getPort());
        Thread.currentThread().join();
    }

    /** The SMS code last made for phone (null if none). */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Answers the next POST of ECG data (…/data/add) with a server error, as a dropped network would. */
    public synchronized void failNextDataAdd() {
        failNextDataAdd = true;
    }

    /** How many requests "METHOD /path?query" starting with this text have come in. */
    public synchronized int served(String request) {
        int n = 0;
        for (String one : served) {
            if (one.startsWith(request)) {
                n++;
            }
        }
        return n;
    }

    public synchronized EcgRecord record(long id) {
        return records.get(id);
    }

    /** The version /app/version/info reports and the APK served under /assets/files. */
    public synchronized void setAppVersion(String versionCode, String versionName, String releaseNote, byte[] apk) {
        String path = "obvifen-" + versionCode + ".apk";
        appVersion.addProperty("path", path);
        appVersion.addProperty("versionCode", versionCode);
        appVersion.addProperty("versionName", versionName);
        appVersion.addProperty("releaseNote", releaseNote);
        files.put(path, apk);
    }

    /**
     * The version /firmware/ecg reports, in the patch's form ("V1.0.2"), and its image, served under
     * /assets/files as Intel HEX. The image begins with the version, which the patch reports once flashed.
     */
    public synchronized void setFirmware(String version) {
        byte[] image = new byte[240];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i < version.length() ? version.charAt(i) : i);
        }
        StringBuilder hex = new StringBuilder();
        for (int at = 0; at < image.length; at += 16) {
            int n = Math.min(16, image.length - at);
            int sum = n + (at >> 8) + at;
            StringBuilder line = new StringBuilder(String.format(":%02X%04X00", n, at & 0xFFFF));
            for (int i = 0; i < n; i++) {
                line.append(String.format("%02X", image[at + i] & 0xFF));
                sum += image[at + i] & 0xFF;
            }
            hex.append(line).append(String.format("%02X\r\n", -sum & 0xFF));
        }
        hex.append(":00000001FF\r\n");
        String path = "fitpatch-" + version + ".hex";
        firmware.addProperty("path", path);
        firmware.addProperty("version", version);
        files.put(path, hex.toString().getBytes());
    }

    private static class Refusal extends RuntimeException {
        final MockResponse response;

        Refusal(MockResponse response) {
            this.response = response;
        }
    }

    private static MockResponse error(int status, int code, String message, String field, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", code);
        body.addProperty("message", message);
        JsonObject fields = new JsonObject();
        if (field != null) {
            fields.addProperty(field, value);
        }
        body.add("fieldErrors", fields);
        return json(body).setResponseCode(status);
    }

    private static Refusal refuse(int status, int code, String message) {
        return new Refusal(error(status, code, message, null, null));
    }

    private static Refusal refuseField(String field, String value) {
        return new Refusal(error(400, 999, value, field, value));
    }

    private static MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse text(String body) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    private static MockResponse bytes(byte[] body) {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body));
    }

    private static JsonObject body(RecordedRequest r) {
        return JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        served.add(r.getMethod() + " " + r.getPath());
        try {
            return route(r, r.getMethod(), r.getRequestUrl());
        } catch (Refusal e) {
            return e.response;
        } catch (RuntimeException e) {
            return error(400, 400, String.valueOf(e), null, null);
        }
    }

    private MockResponse route(RecordedRequest r, String method, HttpUrl url) {
        String path = url.encodedPath();
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
        Matcher m;
        // no token needed
        if (get && path.equals("/message/room/chat")) {
            session(url.queryParameter("token"));
            return new MockResponse().withWebSocketUpgrade(new Chat());
        } else if (post && path.equals("/login")) {
            return login(body(r));
        } else if (post && path.equals("/account/register/sendregistercode")) {
            return sendCode(str(body(r), "phone"));
        } else if (post && path.equals("/account/register")) {
            return register(body(r));
        } else if (post && path.equals("/account/me/verification/losspassword")) {
            return sendCode(account(str(body(r), "phone")).phone);
        } else if (post && path.equals("/account/me/changepassword")) {
            JsonObject b = body(r);
            Account a = account(str(b, "phone"));
            checkCode(a.phone, str(b, "verificationcode"), "verificationcode");
            a.password = str(b, "newpassword");
            return text("");
        } else if (post && path.equals("/account/me/verification/changuserphone")) {
            return sendCode(str(body(r), "phone"));
        } else if (get && path.equals("/app/version/info")) {
            return json(appVersion);
        } else if (get && path.equals("/firmware/ecg")) {
            return json(firmware);
        } else if (get && path.equals("/assets/images")) {
            return asset(images, url.queryParameter("filename"));
        } else if (get && path.equals("/assets/files")) {
            return asset(files, url.queryParameter("filename"));
        }
        Account a = session(r.getHeader("Authorization"));
        if (get && path.equals("/app/sign")) {
            throw refuse(403, 1003, "no ECG algorithm sign is handed out");
        } else if (post && path.equals("/app/upload/image")) {
            String name = UUID.randomUUID() + ".jpg";
            images.put(name, r.getBody().readByteArray());
            JsonObject result = new JsonObject();
            result.addProperty("imagepath", name);
            return json(result);
        } else if (get && path.equals("/account/me/users")) {
            JsonArray list = new JsonArray();
            for (long id : a.users) {
                list.add(users.get(id));
            }
            return json(list);
        } else if (post && path.equals("/account/me/user/add")) {
            return text(String.valueOf(addUser(a, body(r))));
        } else if (post && path.equals("/account/me/user/updateuser/verifycode")) {
            JsonObject b = body(r);
            checkCode(str(b, "phone"), str(b, "verifyCode"), "verificationcode");
            return text("");
        } else if ((m = match("/account/me/user/([^/]*)", path)) != null) {
            JsonObject user = user(a, m.group(1));
            if (delete) {
                a.users.remove(user.get("id").getAsLong());
                users.remove(user.get("id").getAsLong());
                return text("");
            }
            return json(user);
        } else if (post && (m = match("/account/me/user/([^/]*)/update", path)) != null) {
            JsonObject user = user(a, m.group(1));
            updateUser(a, user, body(r));
            return json(user);
        } else if ((m = match("/account/me/user/([^/]*)/ecg/alarmsetting", path)) != null) {
            long uid = user(a, m.group(1)).get("id").getAsLong();
            if (post) {
                JsonObject setting = body(r);
                setting.addProperty("uid", uid);
                alarmSettings.put(uid, setting);
                return text("");
            }
            JsonObject setting = alarmSettings.get(uid);
            if (setting == null) {
                AlarmSettingModel model = new AlarmSettingModel();
                model.cpt = false;
                model.uid = uid;
                setting = gson.toJsonTree(model).getAsJsonObject();
            }
            return json(setting);
        } else if (get && (m = match("/account/me/user/([^/]*)/ecgs", path)) != null) {
            return json(listRecords(user(a, m.group(1)), url.queryParameter("filter"), url.queryParameter("orderBy")));
        } else if (post && (m = match("/account/me/user/([^/]*)/ecg/add/[^/]*", path)) != null) {
            return json(addRecord(user(a, m.group(1)), body(r)).model);
        } else if ((m = match("/account/me/user/([^/]*)/ecg/([^/]*)(/.*)?", path)) != null) {
            EcgRecord record = record(user(a, m.group(1)), m.group(2));
            return recordPart(record, method, m.group(3) == null ? "" : m.group(3), r, url);
        } else if (get && (m = match("/ecg/([^/]*)/report/lasted", path)) != null) {
            EcgRecord record = records.get(Long.parseLong(m.group(1)));
            if (record == null || !a.users.contains(record.model.get("userid").getAsLong())) {
                throw refuse(404, 1004, "记录不存在");
            }
            return text(record.reportLasted == null ? "[]" : record.reportLasted);
        } else if (get && (m = match("/device/ecg/fitpatch/([^/]*)", path)) != null) {
            return json(patch(url.pathSegments().get(3)));
        } else if (post && path.equals("/device/ecg/fitpatch/update")) {
            JsonObject b = body(r);
            JsonObject patch = patch(str(b, "mac"));
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                patch.add(e.getKey(), e.getValue());
            }
            return text("");
        }
        throw refuse(404, 404, "no such path: " + method + " " + path);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private MockResponse asset(Map<String, byte[]> store, String name) {
        byte[] data = store.get(name);
        if (data == null) {
            throw refuse(404, 1004, "文件不存在");
        }
        return bytes(data);
    }

    // ---- accounts, codes, tokens

    private Account session(String token) {
        Account a = token == null ? null : sessions.get(token);
        if (a == null || sessionDeadlines.get(token) < System.currentTimeMillis()) {
            throw refuse(401, 401, "未登录或登录已过期");
        }
        return a;
    }

    private Account account(String phone) {
        Account a = phone == null ? null : accounts.get(phone);
        if (a == null) {
            throw refuse(400, 1000, "该手机号未注册");
        }
        return a;
    }

    private MockResponse sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        codeDeadlines.put(phone, System.currentTimeMillis() + CODE_LIFETIME_MS);
        System.out.println("SMS code for " + phone + ": " + code);
        return text("");
    }

    /** A code is good once, for CODE_LIFETIME_MS after it was made. */
    private void checkCode(String phone, String code, String field) {
        if (code == null || !code.equals(codes.get(phone))) {
            throw refuseField(field, "验证码错误");
        }
        codes.remove(phone);
        if (codeDeadlines.remove(phone) < System.currentTimeMillis()) {
            throw refuseField(field, "验证码已过期");
        }
    }

    private MockResponse register(JsonObject b) {
        String phone = str(b, "phone"), email = str(b, "email");
        if (phone == null || accounts.containsKey(phone)) {
            throw refuseField("phone", "该手机号码已被注册");
        }
        for (Account other : accounts.values()) {
            if (email != null && email.equals(other.email)) {
                throw refuseField("email", "此email帐号已存在");
            }
        }
        checkCode(phone, str(b, "verifyCode"), "verifyCode");
        Account a = new Account();
        a.phone = phone;
        a.email = email;
        a.password = str(b, "password");
        a.agentcode = str(b, "agentcode");
        accounts.put(phone, a);
        b.remove("password");
        b.remove("verifyCode");
        return json(b);
    }

    private MockResponse login(JsonObject b) {
        String name = str(b, "nameOrEmailOrPhone");
        Account a = accounts.get(name);
        for (Account other : accounts.values()) {
            if (a == null && name != null && name.equals(other.email)) {
                a = other;
            }
        }
        if (a == null) {
            throw refuse(400, 1000, "该账号未注册");
        }
        if (!a.password.equals(str(b, "password"))) {
            throw refuse(400, 1000, "密码错误");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        sessionDeadlines.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_S * 1000);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("expired", TOKEN_LIFETIME_S);
        return json(result);
    }

    // ---- users

    private JsonObject user(Account a, String id) {
        Long uid = id.matches("\\d+") ? Long.parseLong(id) : null;
        if (uid == null || !a.users.contains(uid)) {
            throw refuse(404, 1004, "用户不存在");
        }
        return users.get(uid);
    }

    private long addUser(Account a, JsonObject user) {
        long id = nextId++;
        user.addProperty("id", id);
        defaultTo(user, "isdefault", false);
        defaultTo(user, "ispacemaker", false);
        defaultTo(user, "gender", 1);
        defaultTo(user, "race", 1);
        user.addProperty("createdate", now());
        updateUser(a, user, user.deepCopy());
        users.put(id, user);
        a.users.add(id);
        return id;
    }

    private static void defaultTo(JsonObject o, String name, Object value) {
        if (str(o, name) == null) {
            o.add(name, new Gson().toJsonTree(value));
        }
    }

    /** Takes over the given fields; a phone may be used by one user of an account only; one default user. */
    private void updateUser(Account a, JsonObject user, JsonObject changes) {
        String phone = str(changes, "phone");
        for (long other : a.users) {
            if (other != user.get("id").getAsLong() && phone != null && phone.equals(str(users.get(other), "phone"))) {
                throw refuseField("phone", "该手机号不可重复添加");
            }
        }
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            if (!e.getKey().equals("id")) {
                user.add(e.getKey(), e.getValue());
            }
        }
        if (user.get("isdefault").getAsBoolean()) {
            for (long other : a.users) {
                if (other != user.get("id").getAsLong()) {
                    users.get(other).addProperty("isdefault", false);
                }
            }
        }
    }

    private JsonObject patch(String mac) {
        JsonObject patch = patches.get(mac);
        if (patch == null) {
            patch = new JsonObject();
            patch.addProperty("mac", mac);
            patch.addProperty("powerfrequencyfilter", 0);
            patch.addProperty("highpassfiltervalue", 0);
            patches.put(mac, patch);
        }
        return patch;
    }

    // ---- ECG records

    private EcgRecord record(JsonObject user, String id) {
        EcgRecord record = id.matches("\\d+") ? records.get(Long.parseLong(id)) : null;
        if (record == null || record.model.get("userid").getAsLong() != user.get("id").getAsLong()) {
            throw refuse(404, 1004, "记录不存在");
        }
        return record;
    }

    /** One open record (status 1) per user: another is refused with the open one as the message. */
    private EcgRecord addRecord(JsonObject user, JsonObject model) {
        long uid = user.get("id").getAsLong();
        for (EcgRecord other : records.values()) {
            if (other.model.get("userid").getAsLong() == uid && other.model.get("status").getAsInt() == 1) {
                throw refuse(400, 1000, other.model.toString());
            }
        }
        model.addProperty("id", nextId++);
        model.addProperty("userid", uid);
        model.addProperty("status", 1);
        defaultTo(model, "timebegin", now());
        EcgRecord record = new EcgRecord(model);
        records.put(record.id(), record);
        return record;
    }

    private MockResponse recordPart(EcgRecord record, String method, String part, RecordedRequest r, HttpUrl url) {
        String key = method + " " + part;
        if (key.equals("GET ")) {
            return json(record.model);
        } else if (key.equals("DELETE ")) {
            records.remove(record.id());
            return text("");
        } else if (key.equals("POST /close")) {
            for (Map.Entry<String, JsonElement> e : body(r).entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("userid")) {
                    record.model.add(e.getKey(), e.getValue());
                }
            }
            record.model.addProperty("status", 2);
            EcgReports.fill(record);
            return text("");
        } else if (key.equals("GET /data")) {
            return bytes(record.range(Long.parseLong(url.queryParameter("initOffset")), Long.parseLong(url.queryParameter("termOffset"))));
        } else if (key.equals("POST /data/add")) {
            // [0x01][16-byte device UUID][3 bytes 0][raw ECG]
            byte[] body = r.getBody().readByteArray();
            if (failNextDataAdd) {
                failNextDataAdd = false;
                throw refuse(500, 500, "server error");
            }
            if (body.length < 20) {
                throw refuse(400, 400, "data too short");
            }
            record.append(java.util.Arrays.copyOfRange(body, 20, body.length));
            if (record.model.has("type") && record.model.get("type").getAsInt() == 2) {
                // a quick (30 s) record's data comes whole in this one POST, which completes it
                record.model.addProperty("status", 2);
            }
            EcgReports.fill(record);
            return text("");
        } else if (key.equals("GET /event")) {
            return json(record.events);
        } else if (key.equals("GET /totalstatistic")) {
            return text(record.totalStatistic == null ? "[]" : record.totalStatistic);
        } else if (key.equals("GET /trend")) {
            return text(record.trend == null ? "[]" : record.trend);
        } else if (key.equals("GET /hrhist") && record.hrhist != null) {
            return text(record.hrhist);
        }
        throw refuse(404, 1004, "没有该内容");
    }

    /** The records of a user that pass filter (e.g. "(type=3 and status=1) or status=2"), ordered by orderBy ("id desc"). */
    private JsonArray listRecords(JsonObject user, String filter, String orderBy) {
        List<JsonObject> list = new ArrayList<>();
        for (EcgRecord record : records.values()) {
            if (record.model.get("userid").getAsLong() == user.get("id").getAsLong()
                    && (filter == null || new Filter(filter, record.model).or())) {
                list.add(record.model);
            }
        }
        if (orderBy != null) {
            final String[] order = orderBy.trim().split("\\s+");
            Comparator<JsonObject> byField = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    return Double.compare(x.get(order[0]).getAsDouble(), y.get(order[0]).getAsDouble());
                }
            };
            Collections.sort(list, order.length > 1 && order[1].equalsIgnoreCase("desc") ? Collections.reverseOrder(byField) : byField);
        }
        JsonArray result = new JsonArray();
        for (JsonObject o : list) {
            result.add(o);
        }
        return result;
    }

    /** field=value terms joined by "and" / "or" (and binds closer), with parentheses. */
    private static class Filter {
        final List<String> tokens = new ArrayList<>();
        final JsonObject record;
        int at = 0;

        Filter(String expr, JsonObject record) {
            Matcher m = Pattern.compile("\\(|\\)|\\w+\\s*=\\s*[^\\s()]+|\\w+").matcher(expr);
            while (m.find()) {
                tokens.add(m.group());
            }
            this.record = record;
        }

        boolean or() {
            boolean v = and();
            while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("or")) {
                at++;
                v |= and();
            }
            return v;
        }

        boolean and() {
            boolean v = term();
            while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("and")) {
                at++;
                v &= term();
            }
            return v;
        }

        boolean term() {
            String t = tokens.get(at++);
            if (t.equals("(")) {
                boolean v = or();
                at++;
                return v;
            }
            String[] kv = t.split("\\s*=\\s*");
            String value = str(record, kv[0]);
            return value != null && value.equals(kv[1]);
        }
    }

    // ---- WebSocket

    /** Stores stream packs (0xF3, 0xF6) as the record's data and user events (0x03) as its events; acks every 0xFF frame. */
    private class Chat extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] frame = bytes.toByteArray();
            if (frame.length >= 3) {
                store(frame);
            }
            if (frame.length >= 2 && frame[0] == (byte) 0xFF) {
                webSocket.send(ByteString.of((byte) 0xFF, frame[1], (byte) 0xF5));
            }
        }
    }

    private synchronized void store(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame, 3, frame.length - 3);
        byte type = frame[2];
        if ((type == (byte) 0xF3 || type == (byte) 0xF6) && in.remaining() >= 12) {
            EcgRecord record = records.get(in.getLong());
            int timeIndex = in.getInt();
            byte[] payload = new byte[in.remaining()];
            in.get(payload);
            if (record != null) {
                record.write((long) timeIndex * CHUNK_SIZE, payload);
            }
        } else if (type == 0x03 && in.remaining() >= 19) {
            EcgRecord record = records.get(in.getLong());
            JsonObject event = new JsonObject();
            event.addProperty("initoffset", in.getInt());
            event.addProperty("termoffset", in.getInt());
            event.addProperty("eventtype", in.get());
            event.addProperty("avgheartrate", in.getShort());
            if (record != null) {
                record.events.add(event);
            }
        }
    }
}
