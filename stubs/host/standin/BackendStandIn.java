/*
 * Stand-in for the app's backend and its other clouds (config lookup, identity token exchange, the
 * smart access SDK's and the location SDK's backends): a plain JDK HttpServer on 127.0.0.1 that
 * answers the paths the code calls from data held in memory, seeded from standin/seed.json, and
 * keeps what the app writes. It is not the real service; it lets the project's code run here.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStandIn {

    /** One request as the server received it. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String body;
        public final String authorization;

        Recorded(String method, String path, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    /** A refusal: the status and the "message" of a non-2xx reply. */
    private static final class Refusal extends Exception {
        final int status;
        final JsonElement body;

        Refusal(int status, String message) {
            this(status, message(new JsonPrimitive(message)));
        }

        Refusal(int status, JsonElement body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** What a handler gets: the method, the path's groups, the body and the header's token. */
    private static final class Call {
        Matcher path;
        String body;
        byte[] raw;
        String authorization;

        JsonObject json() {
            return body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        }
    }

    private interface Handler {
        JsonElement handle(Call call) throws Refusal;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static volatile BackendStandIn current;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private final List<Recorded> requests = new ArrayList<>();
    private final Map<String, Integer> refusals = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> sessionTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final JsonArray mobiles = new JsonArray();

    private BackendStandIn() throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/standin/seed.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String list : new String[] {"accessHistory", "doorStateEvents", "sdkLogs", "mobileLogs", "remoteOpens", "gpsHistory",
                "errorLogs", "deviceLockRequests", "helpRequests", "fingerTemplates", "fingerprintSync"}) {
            data.add(list, new JsonArray());
        }
        data.add("fingerprintSyncPending", new JsonObject());
        addRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
    }

    /** Method + path pattern (groups reach the handler); ApiClient.putJson's paths are routed as PATCH. */
    private void addRoutes() {
        // sign-in and the start
        routes.add(new Route("POST", "/multiCloud/v1/config", this::configLookup));
        routes.add(new Route("POST", "/userManagement/v1/otp/generate", this::generateOtp));
        routes.add(new Route("POST", "/userManagement/v1/otp/verify", this::verifyOtp));
        routes.add(new Route("POST", "/userManagement/v1/password/reset", this::resetPassword));
        routes.add(new Route("POST", "/userManagement/v1/signUp", this::signUp));
        routes.add(new Route("POST", "/userManagement/v1/app/activity", call -> keep(call, "lastActivity", "Activity saved")));
        routes.add(new Route("POST", "/userManagement/v1/app/device/info", call -> keep(call, "deviceInfo", "Device info saved")));
        routes.add(new Route("GET", "/v2/organisationManagement/users/profile", this::profile));
        routes.add(new Route("GET", "/organisationManagement/v3/organisations", this::organisations));
        routes.add(new Route("POST", "/v2/notificationManagement/registerARN", call -> keep(call, "pushEndpoints", "Endpoint registered")));
        routes.add(new Route("POST", "/identityManagement/v2/oauth/token", this::oauthToken));
        routes.add(new Route("POST", "/standin/cognito/auth", this::cognitoAuth));
        // smart access SDK
        routes.add(new Route("POST", "/mobileManagement/v2/mobileInformation", this::mobileInformation));
        routes.add(new Route("POST", "/mobileManagement/v3/attachPublicKey", this::attachPublicKey));
        routes.add(new Route("GET", "/mobileManagement/v2/mobile/(\\d+)/getSdkData/(-?\\d+)", this::sdkData));
        routes.add(new Route("POST", "/mobileEvents/v2/sdkLogs", call -> append("sdkLogs", call.json())));
        routes.add(new Route("POST", "/mobileEvents/v4/batchAccessHistory", call -> appendRecords(call, "accessHistory")));
        routes.add(new Route("POST", "/mobileEvents/v1/mobileSetDoorStateEvent", this::doorStateEvents));
        routes.add(new Route("POST", "/mobileEvents/v2/mobiles/(\\d+)/logs", call -> append("mobileLogs", new JsonPrimitive(call.body))));
        routes.add(new Route("POST", "/mobileManagement/v2/remoteOpen", this::remoteOpen));
        // location SDK
        routes.add(new Route("POST", "/organisationManagement/v3/organisations/gpsHistory", call -> appendRecords(call, "gpsHistory")));
        // home, doors, dashboard, settings and help
        routes.add(new Route("GET", "/organisationManagement/v1/organisations/(\\d+)/accessPoints/getAccessPointList", this::accessPointList));
        routes.add(new Route("PATCH", "/organisationManagement/v1/organisations/(\\d+)/accessPoint/(\\d+)/doorState", this::doorState));
        routes.add(new Route("POST", "/v2/organisationManagement/organisations/(\\d+)/users/(\\d+)/deviceLock/request", this::deviceLockRequest));
        routes.add(new Route("POST", "/organisationManagement/v3/organisations/(\\d+)/data", this::organisationData));
        routes.add(new Route("POST", "/organisationManagement/v2/organisations/(\\d+)/statistics", this::statistics));
        routes.add(new Route("GET", "/attendanceManagement/v2/organisations/(\\d+)/dashboard-data/forAdmin", this::dashboardData));
        routes.add(new Route("POST", "/attendanceManagement/v2/organisations/(\\d+)/attendance-data/fetch", this::attendanceData));
        routes.add(new Route("POST", "/v2/organisationManagement/helpAndSupport", this::helpAndSupport));
        // the error logs' own host, under its environment
        routes.add(new Route("POST", "/([^/]+)/v2/errorManagement/mobileLogs", call -> append("errorLogs", call.json())));
        // users and access history
        String org = "/organisationManagement/v%s/organisations/(\\d+)";
        routes.add(new Route("POST", String.format(org, 3) + "/users/list", this::userList));
        routes.add(new Route("POST", String.format(org, 4) + "/users", this::addUsers));
        routes.add(new Route("PATCH", String.format(org, 4) + "/users/(\\d+)/activate", call -> updateUser(call, true)));
        routes.add(new Route("GET", String.format(org, 4) + "/users/(\\d+)", this::userDetails));
        routes.add(new Route("PATCH", String.format(org, 3) + "/users/(\\d+)", call -> updateUser(call, false)));
        routes.add(new Route("POST", String.format(org, 2) + "/users/(deactivate|delete)", this::deactivateOrDelete));
        routes.add(new Route("GET", String.format(org, 1) + "/sites/(\\d+)/users/(\\d+)/(homeSite|otherSite)/permissions", this::permissions));
        routes.add(new Route("PATCH", String.format(org, 1) + "/sites/(\\d+)/users/(\\d+)/(homeSite|otherSite)/permissions", this::savePermissions));
        routes.add(new Route("GET", "/v2/organisationManagement/organisations/(\\d+)/users/(\\d+)/visitorPrivilege", call -> userSetting(call, "visitorPrivilege", null)));
        routes.add(new Route("PATCH", "/v2/organisationManagement/organisations/(\\d+)/users/(\\d+)/visitorPrivilege", call -> userSetting(call, "visitorPrivilege", "visitorPrivilege")));
        routes.add(new Route("PATCH", "/v2/organisationManagement/organisations/(\\d+)/users/(\\d+)/deviceLock", this::deviceLock));
        routes.add(new Route("PATCH", String.format(org, 3) + "/users/(\\d+)/unlockSettings", this::unlockSettings));
        routes.add(new Route("POST", String.format(org, 11) + "/accessHistory", this::accessHistory));
        // leave and holidays
        String leaveUser = "/leaveManagement/v2/organisations/(\\d+)/users/(\\d+)";
        routes.add(new Route("GET", leaveUser + "/leaves/overview", this::leaveOverview));
        routes.add(new Route("POST", leaveUser + "/leaves", this::applyLeave));
        routes.add(new Route("GET", leaveUser + "/leaves/(\\d+)", this::leaveDetails));
        routes.add(new Route("POST", leaveUser + "/leaves/(\\d+)/processLeave", call -> processRequest(call, "requests")));
        routes.add(new Route("GET", leaveUser + "/holidayList", this::holidayList));
        routes.add(new Route("POST", leaveUser + "/leaves/discretionaryHolidays", this::applyHoliday));
        routes.add(new Route("PATCH", leaveUser + "/holiday/(\\d+)/processAppliedHoliday", call -> processRequest(call, "holidayRequests")));
        routes.add(new Route("POST", "/leaveManagement/v2/organisations/(\\d+)/users/appliedUserLeaves", this::appliedUserLeaves));
        // visitors
        String vm = "/v2/visitorManagement/organisations/(\\d+)";
        routes.add(new Route("POST", vm + "(?:/users/(\\d+))?/visitors/history", this::visitorHistory));
        routes.add(new Route("PATCH", vm + "/visitors/(\\d+)/meeting/(\\d+)/checkOut/mobileApp", this::visitorCheckOut));
        routes.add(new Route("GET", vm + "/visitors/schedule/formData", this::visitorFormData));
        routes.add(new Route("POST", vm + "/users/(\\d+)/visitors/schedule", this::visitorSchedule));
        routes.add(new Route("POST", vm + "/visitors/generateOtp/mobileApp", this::visitorOtp));
        routes.add(new Route("POST", vm + "/visitors/verifyOtp/mobileApp", this::visitorVerifyOtp));
        routes.add(new Route("POST", vm + "/visitors/(\\d+)/meeting/(\\d+)/add/mobileApp", this::visitorAdd));
        routes.add(new Route("GET", vm + "/users/(\\d+)/visitors/(\\d+)/meetings/(\\d+)", this::visitorMeeting));
        routes.add(new Route("GET", vm + "/users/(\\d+)/visitors/(\\d+)/meetings/(\\d+)/pdf", this::visitorPdf));
        routes.add(new Route("PATCH", vm + "/users/(\\d+)/visitors/(\\d+)/updateRequest", this::visitorUpdate));
        routes.add(new Route("POST", vm + "/visitors/(\\d+)/meetings/(\\d+)/accessAssignment", this::visitorAccess));
        routes.add(new Route("POST", vm + "/visitors/(\\d+)/meetings/(\\d+)/assignCard", this::visitorAssignCard));
        routes.add(new Route("DELETE", vm + "/visitors/(\\d+)/meetings/(\\d+)/unassignCard", this::visitorUnassignCard));
        routes.add(new Route("GET", vm + "/visitors/filter-data", this::visitorFilterData));
        routes.add(new Route("POST", vm + "(?:/users/(\\d+))?/visitors/accessHistory", this::visitorAccessHistory));
        routes.add(new Route("POST", vm + "/visitorCards/list", this::visitorCards));
        routes.add(new Route("POST", vm + "/visitorCard", this::visitorCardAdd));
        routes.add(new Route("DELETE", vm + "/visitorCard/(\\d+)", this::visitorCardDelete));
        // fingerprint reader (the fingerprint cloud; the backend's templateData and permissionsSettings)
        routes.add(new Route("GET", "/mobileManagement/v2/organisations/(\\d+)/accessPoints", this::deviceAccessPoints));
        routes.add(new Route("POST", "/fingerprintManagement/v(2)/enroll/accessors/(\\d+)/organisations/(\\d+)", this::enrollFinger));
        routes.add(new Route("POST", "/fingerprintManagement/v(1)/enroll/1023/accessors/(\\d+)/organisations/(\\d+)", this::enrollFinger));
        routes.add(new Route("GET", "/fingerprintManagement/v2/fingerTemplates/accessors/(\\d+)/organisations/(\\d+)", this::fingerTemplates));
        routes.add(new Route("GET", "/fingerprintManagement/v2/syncPendingDevices/organisations/(\\d+)", this::syncPendingDevices));
        routes.add(new Route("GET", "/fingerprintManagement/v(2)/sync/devices/(\\w+)", this::templatesToSync));
        routes.add(new Route("GET", "/fingerprintManagement/v(1)/sync/1023/devices/(\\w+)", this::templatesToSync));
        routes.add(new Route("PATCH", "/fingerprintManagement/v(2)/sync/devices/(\\w+)", this::templatesSynced));
        routes.add(new Route("PATCH", "/fingerprintManagement/v(1)/sync/1023/devices/(\\w+)", this::templatesSynced));
        routes.add(new Route("DELETE", "/v2/organisationManagement/organisations/(\\d+)/users/(\\d+)/templateData/(\\d+)", this::deleteFinger));
        routes.add(new Route("GET", "/organisationManagement/v1/organisations/(\\d+)/users/(\\d+)/permissionsSettings", this::permissionsSettings));
        // cards (the cards cloud: card writers and enrolled cards)
        routes.add(new Route("POST", "/cardManagement/v3/organisations/(\\d+)/newCredentialIdToEnrollCard", this::newCredentialId));
        routes.add(new Route("POST", "/cardManagement/v3/organisations/(\\d+)/isCardEnrolled", this::isCardEnrolled));
        routes.add(new Route("POST", "/cardManagement/v3/organisations/(\\d+)/cardEnrolled", this::cardEnrolled));
        String cardUser = "/organisationManagement/v1/organisations/(\\d+)/users/(\\d+)";
        routes.add(new Route("POST", cardUser + "/assignCredential", this::assignCredential));
        routes.add(new Route("DELETE", cardUser + "/unassignCredential", this::unassignCredential));
        routes.add(new Route("POST", "/v2/organisationManagement/organisations/(\\d+)/data", this::cardTypes));
    }

    // ---- the host's part (tests, the start, the sign-in stand-in) ----

    /** Starts a server on 127.0.0.1 on a free port; it becomes {@link #current()}. */
    public static BackendStandIn start() {
        try {
            BackendStandIn standIn = new BackendStandIn();
            standIn.server.start();
            current = standIn;
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server last started in this JVM, or null once it stopped. */
    public static BackendStandIn current() {
        return current;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (current == this) {
            current = null;
        }
    }

    /** True when the number belongs to a signed-up user whose password is the one given. */
    public synchronized boolean checkPassword(String phone, String password) {
        JsonObject user = userByPhone(phone);
        return user != null && user.has("password") && user.get("password").getAsString().equals(password);
    }

    /** The last OTP issued for the number (as the phone would receive it), or null. */
    public synchronized String lastOtp(String phone) {
        JsonObject user = userByPhone(phone);
        return user == null ? null : otps.get(user.get("phone").getAsString());
    }

    /** An id token (a JWT with sub, exp, phone_number) for the number's user, valid one hour. */
    public synchronized String idToken(String phone) {
        JsonObject user = userByPhone(phone);
        return user == null ? null : jwt(user, "id");
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /** From now on every path that starts with the prefix is refused with the status. */
    public synchronized void refuse(String pathPrefix, int status) {
        refusals.put(pathPrefix, status);
    }

    /** Lifts a refusal set by {@link #refuse}. */
    public synchronized void accept(String pathPrefix) {
        refusals.remove(pathPrefix);
    }

    /** The live data (seed plus what the app wrote); callers lock on this server to change it. */
    public JsonObject data() {
        return data;
    }

    /** Starts the server alone, prints its base URL and runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }

    // ---- the server ----

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Call call = new Call();
        call.raw = readAll(exchange.getRequestBody());
        call.body = new String(call.raw, StandardCharsets.UTF_8);
        call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonElement reply;
        synchronized (this) {
            requests.add(new Recorded(method, path, call.body, call.authorization));
            try {
                reply = route(method, path, call);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = refusal.body;
            } catch (RuntimeException e) {
                status = 400;
                reply = message(new JsonPrimitive("Bad request: " + e));
            }
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String path, Call call) throws Refusal {
        for (Map.Entry<String, Integer> refusal : refusals.entrySet()) {
            if (path.startsWith(refusal.getKey())) {
                throw new Refusal(refusal.getValue(), "Refused");
            }
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.method.equals(method)) {
                    call.path = matcher;
                    return route.handler.handle(call);
                }
            }
        }
        throw new Refusal(pathKnown ? 405 : 404, "No such path: " + method + " " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject message(JsonElement message) {
        JsonObject reply = new JsonObject();
        reply.add("message", message);
        return reply;
    }

    private static JsonObject message(String message) {
        return message(new JsonPrimitive(message));
    }

    // ---- data ----

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Matches the full number, or the number without its country code. */
    private JsonObject userByPhone(String phone) {
        String wanted = digits(phone);
        if (wanted.length() < 6) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            String known = digits(e.getAsJsonObject().get("phone").getAsString());
            if (known.equals(wanted) || known.endsWith(wanted) || wanted.endsWith(known)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userBySub(String sub) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("sub").getAsString().equals(sub)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject byId(String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject item = e.getAsJsonObject();
            if (item.has("id") && item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private JsonObject mobile(String mobileId) throws Refusal {
        for (JsonElement e : mobiles) {
            if (e.getAsJsonObject().get("mobileId").getAsString().equals(mobileId)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "Mobile not found");
    }

    // ---- tokens ----

    private static String base64Url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String jwt(JsonObject user, String use) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.get("sub").getAsString());
        claims.addProperty("phone_number", user.get("phone").getAsString());
        claims.addProperty("cognito:username", user.get("phone").getAsString());
        claims.addProperty("token_use", use);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + "." + base64Url("standin");
    }

    /** The user a JWT names by "sub", else by "phone_number" or "cognito:username"; null if none or expired. */
    private JsonObject userOfToken(String token) {
        try {
            if (token.startsWith("Bearer ")) {
                token = token.substring(7);
            }
            String[] parts = token.split("\\.");
            JsonObject claims = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.has("exp") && claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
                return null;
            }
            JsonObject user = claims.has("sub") ? userBySub(claims.get("sub").getAsString()) : null;
            for (String claim : new String[] {"phone_number", "cognito:username"}) {
                if (user == null && claims.has(claim)) {
                    user = userByPhone(claims.get(claim).getAsString());
                }
            }
            return user;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject caller(Call call) throws Refusal {
        JsonObject user = call.authorization == null ? null : userOfToken(call.authorization);
        if (user == null) {
            throw new Refusal(401, "Unauthorized");
        }
        return user;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        return reply;
    }

    /** Identity: token exchange (subject_token = the Cognito id token) and refresh_token grants. */
    private JsonElement oauthToken(Call call) throws Refusal {
        Map<String, String> form = form(call.body);
        String grant = form.getOrDefault("grant_type", "");
        JsonObject user;
        if (grant.equals("urn:ietf:params:oauth:grant-type:token-exchange")) {
            user = userOfToken(form.getOrDefault("subject_token", ""));
            if (user == null) {
                throw new Refusal(401, oauthError("invalid_token", "Invalid subject token"));
            }
        } else if (grant.equals("refresh_token")) {
            String sub = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            user = sub == null ? null : userBySub(sub);
            if (user == null) {
                throw new Refusal(400, oauthError("invalid_grant", "Invalid refresh token"));
            }
        } else {
            throw new Refusal(400, oauthError("unsupported_grant_type", "Unsupported grant type"));
        }
        String refresh = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        refreshTokens.put(refresh, user.get("sub").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", jwt(user, "access"));
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", 3600);
        return reply;
    }

    // ---- sign-in and the start ----

    private JsonElement configLookup(Call call) throws Refusal {
        JsonObject user = userByPhone(call.json().get("user").getAsString());
        if (user == null) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", 400001);
            error.addProperty("message", "User does not exist");
            throw new Refusal(400, message(error));
        }
        JsonObject config = data.getAsJsonObject("config").deepCopy();
        config.addProperty("baseUrl", baseUrl());
        config.addProperty("exists", true);
        config.addProperty("isSignedUp", user.get("isSignedUp").getAsBoolean());
        return message(config);
    }

    private JsonObject knownUser(String phone) throws Refusal {
        JsonObject user = userByPhone(phone);
        if (user == null) {
            throw new Refusal(404, "User not found");
        }
        return user;
    }

    private JsonElement generateOtp(Call call) throws Refusal {
        JsonObject user = knownUser(call.json().get("deliverOtpTo").getAsString());
        otps.put(user.get("phone").getAsString(), String.format("%06d", random.nextInt(1000000)));
        return message("OTP sent successfully");
    }

    private JsonElement verifyOtp(Call call) throws Refusal {
        JsonObject body = call.json();
        JsonObject user = knownUser(body.get("otpDeliveredTo").getAsString());
        String issued = otps.get(user.get("phone").getAsString());
        if (issued == null) {
            throw new Refusal(400, "OTP expired");
        }
        if (!issued.equals(body.get("otp").getAsString())) {
            throw new Refusal(400, "Incorrect OTP");
        }
        String sessionToken = Long.toHexString(random.nextLong());
        sessionTokens.put(sessionToken, user.get("phone").getAsString());
        JsonObject contact = new JsonObject();
        for (String key : new String[] {"name", "email", "phone"}) {
            contact.add(key, user.get(key));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("sessionToken", sessionToken);
        reply.add("user", contact);
        return message(reply);
    }

    /** The user whose OTP session the token is, checked against the number given. */
    private JsonObject sessionUser(JsonObject body, String phoneKey) throws Refusal {
        JsonObject user = knownUser(body.get(phoneKey).getAsString());
        String token = body.has("sessionToken") ? body.get("sessionToken").getAsString() : "";
        if (!user.get("phone").getAsString().equals(sessionTokens.get(token))) {
            throw new Refusal(401, "Invalid session");
        }
        sessionTokens.remove(token);
        otps.remove(user.get("phone").getAsString());
        return user;
    }

    private JsonElement resetPassword(Call call) throws Refusal {
        JsonObject body = call.json();
        JsonObject user = sessionUser(body, "userName");
        user.add("password", body.get("password"));
        return message("Password reset successfully");
    }

    /**
     * The user pool's sign-in, asked by the app's Cognito stand-in: a password, or a custom-auth
     * start (an OTP is issued) and its answer. Success gives the user's id token.
     */
    private JsonElement cognitoAuth(Call call) throws Refusal {
        JsonObject body = call.json();
        JsonObject user = userByPhone(body.get("username").getAsString());
        if (user == null || !user.get("isSignedUp").getAsBoolean()) {
            throw new Refusal(400, "User does not exist.");
        }
        String phone = user.get("phone").getAsString();
        JsonObject reply = new JsonObject();
        if (body.has("password") || body.has("answer")) {
            boolean ok = body.has("password")
                    ? user.has("password") && user.get("password").equals(body.get("password"))
                    : body.get("answer").getAsString().equals(otps.get(phone));
            if (!ok) {
                throw new Refusal(400, body.has("password") ? "Incorrect username or password." : "Incorrect OTP");
            }
            otps.remove(phone);
            reply.addProperty("idToken", jwt(user, "id"));
        } else {
            otps.put(phone, String.format("%06d", random.nextInt(1000000)));
            reply.addProperty("challenge", "CUSTOM_CHALLENGE");
        }
        return reply;
    }

    private JsonElement signUp(Call call) throws Refusal {
        JsonObject body = call.json();
        JsonObject user = knownUser(body.get("phoneNumber").getAsString());
        if (user.get("isSignedUp").getAsBoolean()) {
            throw new Refusal(400, "User already signed up");
        }
        sessionUser(body, "phoneNumber");
        for (String key : new String[] {"name", "email", "password"}) {
            user.add(key, body.get(key));
        }
        user.addProperty("isSignedUp", true);
        return message("User signed up successfully");
    }

    /** Keeps the body under the caller's key (last one wins) and answers with the text. */
    private JsonElement keep(Call call, String key, String text) throws Refusal {
        caller(call).add(key, call.json());
        return message(text);
    }

    private JsonElement profile(Call call) throws Refusal {
        JsonObject profile = caller(call).deepCopy();
        for (String key : new String[] {"password", "sub", "accessPoints", "orgId"}) {
            profile.remove(key);
        }
        JsonObject reply = new JsonObject();
        reply.add("profile", profile);
        return message(reply);
    }

    /** The caller's organisation with its role, settings and the access points it may use. */
    private JsonElement organisations(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonArray organisations = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("organisations")) {
            JsonObject organisation = e.getAsJsonObject().deepCopy();
            if (!organisation.get("orgId").equals(user.get("orgId"))
                    && !(user.has("orgIds") && user.getAsJsonArray("orgIds").contains(organisation.get("orgId")))) {
                continue;
            }
            organisation.remove("sites");
            organisation.add("type", user.get("role"));
            JsonObject info = new JsonObject();
            info.add("roles", user.get("roles"));
            info.add("homeSiteId", user.get("homeSiteId"));
            info.add("gps", user.get("gps"));
            info.add("orgUserId", user.get("id"));
            info.add("workEmail", user.get("workEmail"));
            info.add("unlockSettings", organisation.get("unlockSettings"));
            // the user's device lock holds the phone it was set on, or the first to sign in after
            JsonElement phone = user.has("deviceInfo") ? user.getAsJsonObject("deviceInfo").get("deviceUUID") : null;
            boolean locked = user.has("unlockSettings") && user.getAsJsonObject("unlockSettings").has("deviceLock")
                    && user.getAsJsonObject("unlockSettings").get("deviceLock").getAsBoolean();
            if (locked && !user.has("lockedDevice") && phone != null) {
                user.add("lockedDevice", phone);
            }
            info.addProperty("deviceLockMismatch", locked && !String.valueOf(user.get("lockedDevice")).equals(String.valueOf(phone)));
            organisation.add("userInfo", info);
            JsonArray accessPoints = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("accessPoints")) {
                JsonObject accessPoint = byId("accessPoints", id.getAsString()).deepCopy();
                accessPoint.remove("devices");
                accessPoint.add("organisationIds", accessPoint.remove("orgId"));
                accessPoints.add(accessPoint);
            }
            organisation.add("accessPoints", accessPoints);
            organisations.add(organisation);
        }
        JsonObject reply = new JsonObject();
        reply.add("organisations", organisations);
        return message(reply);
    }

    // ---- smart access SDK ----

    /** Registers the phone (one mobile per key pair id) and answers its mobileId. */
    private JsonElement mobileInformation(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject body = call.json();
        JsonObject mobile = null;
        for (JsonElement e : mobiles) {
            if (e.getAsJsonObject().get("keyPairId").equals(body.get("keyPairId"))) {
                mobile = e.getAsJsonObject();
            }
        }
        if (mobile == null) {
            mobile = new JsonObject();
            mobile.addProperty("mobileId", mobiles.size() + 1);
            mobiles.add(mobile);
        }
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            mobile.add(field.getKey(), field.getValue());
        }
        mobile.add("sub", user.get("sub"));
        JsonObject reply = new JsonObject();
        reply.add("mobileId", mobile.get("mobileId"));
        return message(reply);
    }

    private JsonElement attachPublicKey(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        JsonObject mobile = mobile(body.get("mobileId").getAsString());
        if (!mobile.get("keyPairId").equals(body.get("keyPairId"))) {
            throw new Refusal(400, "Key pair id mismatch");
        }
        publicKey(body.get("publicKey").getAsString());
        mobile.add("publicKey", body.get("publicKey"));
        return message("Public key attached");
    }

    private static PublicKey publicKey(String pem) throws Refusal {
        try {
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Refusal(400, "Invalid public key");
        }
    }

    /**
     * The caller's SDK data (its access points with their settings), sealed for the phone's key
     * as KeyStoreHelper.decryptPayload opens it. sdkDataId names the content; when the phone
     * already holds it, sdkData is left out.
     */
    private JsonElement sdkData(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject mobile = mobile(call.path.group(1));
        if (!mobile.has("publicKey")) {
            throw new Refusal(400, "Public key not attached");
        }
        JsonObject accessor = new JsonObject();
        accessor.add("mobileId", mobile.get("mobileId"));
        accessor.add("accessorId", user.get("id"));
        JsonArray accessPoints = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("accessPoints")) {
            accessPoints.add(byId("accessPoints", id.getAsString()));
        }
        accessor.add("accessPoints", accessPoints);
        JsonObject sdk = data.getAsJsonObject("sdk");
        for (String key : sdk.keySet()) {
            accessor.add(key, sdk.get(key));
        }
        String plain = accessor.toString();
        int sdkDataId = ((plain + mobile.get("publicKey")).hashCode() & 0x7fffffff) | 1;
        JsonObject reply = new JsonObject();
        reply.addProperty("sdkDataId", sdkDataId);
        reply.addProperty("sdkFormatVersion", 11);
        reply.add("keyPairId", mobile.get("keyPairId"));
        reply.addProperty("sdkVersion", "1.8.1.0");
        if (!call.path.group(2).equals(String.valueOf(sdkDataId))) {
            reply.addProperty("sdkData", seal(plain, publicKey(mobile.get("publicKey").getAsString())));
        }
        return message(reply);
    }

    /** Three hex digits N, N chars of Base64 RSA over hex(AES key + IV), then Base64 AES-CBC. */
    private String seal(String plain, PublicKey key) {
        try {
            byte[] keyAndIv = new byte[48];
            random.nextBytes(keyAndIv);
            StringBuilder hex = new StringBuilder();
            for (byte b : keyAndIv) {
                hex.append(String.format("%02x", b));
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            String sealedKey = Base64.getEncoder().encodeToString(rsa.doFinal(hex.toString().getBytes(StandardCharsets.UTF_8)));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
            String sealedData = Base64.getEncoder().encodeToString(aes.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
            return String.format("%03x", sealedKey.length()) + sealedKey + sealedData;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDK's log sinks: kept as sent (its tagged event logs carry no token). */
    private JsonElement append(String list, JsonElement item) {
        data.getAsJsonArray(list).add(item);
        return message("Saved");
    }

    private JsonElement appendRecords(Call call, String list) throws Refusal {
        caller(call);
        data.getAsJsonArray(list).addAll(call.json().getAsJsonArray("records"));
        return message("Saved");
    }

    /** Keeps the events and sets the door state of the access point whose device sent each. */
    private JsonElement doorStateEvents(Call call) throws Refusal {
        JsonElement reply = appendRecords(call, "doorStateEvents");
        String[] states = {null, "access_control", "unlocked", "locked"};
        for (JsonElement e : call.json().getAsJsonArray("records")) {
            JsonObject record = e.getAsJsonObject();
            int mode = record.has("newDoorMode") ? record.get("newDoorMode").getAsInt() : 0;
            for (JsonElement a : data.getAsJsonArray("accessPoints")) {
                for (JsonElement device : a.getAsJsonObject().getAsJsonArray("devices")) {
                    if (mode > 0 && mode < states.length && device.getAsJsonObject().get("serialNo").equals(record.get("deviceSerialNumber"))) {
                        a.getAsJsonObject().addProperty("doorState", states[mode]);
                    }
                }
            }
        }
        return reply;
    }

    private JsonElement remoteOpen(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject body = call.json();
        String id = body.get("accessPointId").getAsString();
        JsonObject accessPoint = byId("accessPoints", id);
        if (accessPoint == null || !user.getAsJsonArray("accessPoints").contains(accessPoint.get("id"))) {
            throw new Refusal(404, "Access point not found");
        }
        if (!accessPoint.get("remoteAccess").getAsBoolean()) {
            throw new Refusal(400, "Remote access is not enabled for this access point");
        }
        data.getAsJsonArray("remoteOpens").add(body);
        return message("Access point opened");
    }

    // ---- home, doors, dashboard, settings and help ----

    /** The caller, when a member of the organisation in the path's first group. */
    private JsonObject member(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonPrimitive orgId = new JsonPrimitive(Integer.parseInt(call.path.group(1)));
        if (!orgId.equals(user.get("orgId")) && !(user.has("orgIds") && user.getAsJsonArray("orgIds").contains(orgId))) {
            throw new Refusal(403, "You are not a member of this organisation");
        }
        return user;
    }

    /** A member whose role is one of those given. */
    private JsonObject memberAs(Call call, String... roles) throws Refusal {
        JsonObject user = member(call);
        for (String role : roles) {
            if (role.equals(user.get("role").getAsString())) {
                return user;
            }
        }
        throw new Refusal(403, "Your role does not allow this");
    }

    private JsonObject organisation(String orgId) {
        for (JsonElement e : data.getAsJsonArray("organisations")) {
            if (e.getAsJsonObject().get("orgId").getAsString().equals(orgId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean inOrganisation(JsonObject accessPoint, String orgId) {
        return accessPoint.getAsJsonArray("orgId").contains(new JsonPrimitive(orgId));
    }

    /** The door state of each access point of the organisation that the caller may use. */
    private JsonElement accessPointList(Call call) throws Refusal {
        JsonObject user = member(call);
        JsonArray accessPoints = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("accessPoints")) {
            JsonObject accessPoint = byId("accessPoints", id.getAsString());
            if (inOrganisation(accessPoint, call.path.group(1))) {
                JsonObject state = new JsonObject();
                state.addProperty("accessPointId", accessPoint.get("id").getAsString());
                state.add("doorState", accessPoint.get("doorState"));
                state.addProperty("showDoorState", String.valueOf(accessPoint.get("showDoorState").getAsBoolean()));
                state.add("doorStatesWarningText", accessPoint.get("doorStatesWarningText"));
                accessPoints.add(state);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("accessPoints", accessPoints);
        return message(reply);
    }

    private JsonElement doorState(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        JsonObject accessPoint = byId("accessPoints", call.path.group(2));
        if (accessPoint == null || !inOrganisation(accessPoint, call.path.group(1))) {
            throw new Refusal(404, "Access point not found");
        }
        String state = call.json().get("doorState").getAsString();
        if (!state.equals("access_control") && !state.equals("unlocked") && !state.equals("locked")) {
            throw new Refusal(400, "Unknown door state");
        }
        accessPoint.addProperty("doorState", state);
        return message("Door state updated");
    }

    private JsonElement deviceLockRequest(Call call) throws Refusal {
        JsonObject user = member(call);
        if (!user.get("id").getAsString().equals(call.path.group(2))) {
            throw new Refusal(403, "You can only ask for your own phone");
        }
        JsonObject request = new JsonObject();
        request.addProperty("orgId", Integer.parseInt(call.path.group(1)));
        request.add("userId", user.get("id"));
        data.getAsJsonArray("deviceLockRequests").add(request);
        return message("Request sent");
    }

    /** The site lists asked for: "sites" and "allSites" are the organisation's, "adminOfSites" the caller's. */
    private JsonElement organisationData(Call call) throws Refusal {
        JsonObject user = member(call);
        JsonArray sites = organisation(call.path.group(1)).getAsJsonArray("sites");
        JsonObject reply = new JsonObject();
        for (JsonElement field : call.json().getAsJsonArray("fields")) {
            String key = field.getAsString();
            if (userFormField(key, call.path.group(1), reply)) {
                continue;
            }
            JsonArray list = sites;
            if (key.equals("adminOfSites") && !user.get("role").getAsString().equals("super_admin")) {
                list = user.has("adminOfSites") ? user.getAsJsonArray("adminOfSites") : new JsonArray();
            }
            JsonObject value = new JsonObject();
            value.add(key, list);
            value.add("homeSiteId", user.get("homeSiteId"));
            reply.add(key, value);
        }
        return message(reply);
    }

    private static boolean inSites(JsonArray sites, JsonElement siteId) {
        return sites.size() == 0 || sites.contains(new JsonPrimitive(0)) || sites.contains(siteId);
    }

    /** Access points and users of the organisation on the given sites (site 0: all). */
    private JsonElement statistics(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin", "manager");
        String orgId = call.path.group(1);
        JsonArray sites = call.json().getAsJsonArray("sites");
        int accessPoints = 0;
        for (JsonElement e : data.getAsJsonArray("accessPoints")) {
            if (inOrganisation(e.getAsJsonObject(), orgId) && inSites(sites, e.getAsJsonObject().get("siteId"))) {
                accessPoints++;
            }
        }
        int users = 0;
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("orgId").getAsString().equals(orgId) && inSites(sites, e.getAsJsonObject().get("homeSiteId"))) {
                users++;
            }
        }
        JsonObject statistics = new JsonObject();
        statistics.addProperty("totalAccessPoints", accessPoints);
        statistics.addProperty("totalUsers", users);
        JsonObject reply = new JsonObject();
        reply.add("statistics", statistics);
        return message(reply);
    }

    /** The attendance rows of the organisation's users for the day (yyyy-MM-dd, this JVM's zone). */
    private List<JsonObject> attendance(String orgId, String forDate) {
        String daysAgo = String.valueOf(java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(forDate), java.time.LocalDate.now()));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("attendance")) {
            JsonObject row = e.getAsJsonObject();
            JsonObject user = byId("users", row.get("userId").getAsString());
            if (row.get("daysAgo").getAsString().equals(daysAgo) && user.get("orgId").getAsString().equals(orgId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String category(JsonObject row) {
        if (!row.has("firstCheckIn")) {
            return "absent";
        }
        return row.get("lateEntryByMinutes").getAsInt() > 0 ? "late" : "onTime";
    }

    /** Per shift of the organisation, today's and the previous day's counts. */
    private JsonElement dashboardData(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin", "manager");
        JsonObject reply = new JsonObject();
        String[] keys = {"todayAttendanceData", "previousDayAttendanceData"};
        for (int day = 0; day < 2; day++) {
            String forDate = java.time.LocalDate.now().minusDays(day).toString();
            JsonArray shifts = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("shifts")) {
                JsonObject shift = e.getAsJsonObject();
                if (!shift.get("orgId").getAsString().equals(call.path.group(1))) {
                    continue;
                }
                int onTime = 0, late = 0, absent = 0, inside = 0, outside = 0;
                for (JsonObject row : attendance(call.path.group(1), forDate)) {
                    if (row.get("shiftId").equals(shift.get("id"))) {
                        String category = category(row);
                        onTime += category.equals("onTime") ? 1 : 0;
                        late += category.equals("late") ? 1 : 0;
                        absent += category.equals("absent") ? 1 : 0;
                        inside += "inside".equals(row.has("currentStatus") ? row.get("currentStatus").getAsString() : null) ? 1 : 0;
                        outside += "outside".equals(row.has("currentStatus") ? row.get("currentStatus").getAsString() : null) ? 1 : 0;
                    }
                }
                JsonObject summary = new JsonObject();
                summary.addProperty("onTime", onTime);
                summary.addProperty("late", late);
                summary.addProperty("absent", absent);
                summary.addProperty("currInsideOffice", inside);
                summary.addProperty("currOutsideOffice", outside);
                JsonObject info = new JsonObject();
                info.add("shift", shift);
                info.addProperty("shiftStarted", true);
                info.addProperty("shiftEnded", day > 0);
                info.add("summary", summary);
                shifts.add(info);
            }
            reply.add(keys[day], shifts);
        }
        return message(reply);
    }

    /** The rows of the day that match the filters (lateEntry, currentStatus, absent, shiftIds). */
    private JsonElement attendanceData(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin", "manager");
        JsonObject body = call.json();
        JsonObject filters = body.getAsJsonObject("filters");
        String forDate = body.get("forDate").getAsString();
        JsonArray rows = new JsonArray();
        for (JsonObject row : attendance(call.path.group(1), forDate)) {
            String category = category(row);
            if (filters.has("lateEntry") && (category.equals("absent") || filters.get("lateEntry").getAsBoolean() != category.equals("late"))
                    || filters.has("currentStatus") && !filters.get("currentStatus").equals(row.get("currentStatus"))
                    || filters.has("absent") && filters.get("absent").getAsBoolean() != category.equals("absent")
                    || filters.has("shiftIds") && !filters.getAsJsonArray("shiftIds").contains(row.get("shiftId"))) {
                continue;
            }
            JsonObject user = byId("users", row.get("userId").getAsString());
            JsonObject record = new JsonObject();
            JsonObject who = new JsonObject();
            who.add("id", user.get("id"));
            who.add("name", user.get("name"));
            record.add("user", who);
            record.add("shift", byId("shifts", row.get("shiftId").getAsString()));
            for (String key : new String[] {"firstCheckIn", "lastCheckIn", "lastCheckOut"}) {
                if (row.has(key)) {
                    record.addProperty(key, forDate + "T" + row.get(key).getAsString() + "Z");
                }
            }
            record.add("lateEntryByMinutes", row.get("lateEntryByMinutes"));
            record.addProperty("lateEntry", category.equals("late"));
            record.addProperty("status", category);
            rows.add(record);
        }
        JsonObject table = new JsonObject();
        table.add("data", rows);
        JsonObject attendanceData = new JsonObject();
        attendanceData.add("table", table);
        JsonObject reply = new JsonObject();
        reply.add("attendanceData", attendanceData);
        return message(reply);
    }

    private JsonElement helpAndSupport(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        for (String key : new String[] {"subject", "message"}) {
            if (!body.has(key) || body.get(key).getAsString().trim().isEmpty()) {
                throw new Refusal(400, "Please enter " + key);
            }
        }
        data.getAsJsonArray("helpRequests").add(body);
        return message("Your feedback is reported");
    }

    // ---- users and access history ----

    private static final String[] ROLES = {"super_admin", "site_admin", "manager", "frontdesk", "end_user"};

    private boolean inOrg(JsonObject user, String orgId) {
        JsonPrimitive id = new JsonPrimitive(Integer.parseInt(orgId));
        return id.equals(user.get("orgId")) || (user.has("orgIds") && user.getAsJsonArray("orgIds").contains(id));
    }

    /** A user of the organisation, as the app reads one (no password or sign-in subject). */
    private JsonObject publicUser(JsonObject user) {
        JsonObject view = user.deepCopy();
        for (String key : new String[] {"password", "sub", "orgIds"}) {
            view.remove(key);
        }
        if (!view.has("accessorId")) {
            view.add("accessorId", user.get("id"));
        }
        if (!view.has("createdAt")) {
            view.addProperty("createdAt", "2026-01-05T09:00:00.000Z");
        }
        for (String list : new String[] {"reportees", "adminOfSites"}) {
            if (!view.has(list)) {
                view.add(list, new JsonArray());
            }
        }
        if (!view.has("unlockSettings")) {
            JsonObject settings = new JsonObject();
            for (String flag : new String[] {"mobile", "remoteAccess", "tapToAccess"}) {
                settings.addProperty(flag, true);
            }
            settings.addProperty("deviceLock", false);
            settings.addProperty("clickToAccessRange", "medium");
            view.add("unlockSettings", settings);
        }
        JsonArray accessPoints = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("accessPoints")) {
            accessPoints.add(accessPointView(id.getAsString()));
        }
        JsonArray attributes = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("attributes")) {
            JsonObject attribute = e.getAsJsonObject().deepCopy();
            JsonArray terms = new JsonArray();
            for (JsonElement term : attribute.getAsJsonArray("terms")) {
                if (user.has("terms") && user.getAsJsonArray("terms").contains(term.getAsJsonObject().get("id"))) {
                    terms.add(term);
                }
            }
            attribute.add("terms", terms);
            if (terms.size() > 0) {
                attributes.add(attribute);
            }
        }
        view.add("attributes", attributes);
        view.add("accessPoints", accessPoints);
        view.addProperty("accessExpired", false);
        return view;
    }

    private JsonObject accessPointView(String id) {
        JsonObject accessPoint = byId("accessPoints", id);
        JsonObject view = new JsonObject();
        for (String key : new String[] {"id", "name", "siteId", "siteName", "location"}) {
            view.add(key, accessPoint.get(key));
        }
        return view;
    }

    private JsonObject orgUser(Call call, int group) throws Refusal {
        JsonObject user = byId("users", call.path.group(group));
        if (user == null || !inOrg(user, call.path.group(1))) {
            throw new Refusal(404, "User not found");
        }
        return user;
    }

    /** The form fields of the users screens; false for a field the site lists answer. */
    private boolean userFormField(String key, String orgId, JsonObject reply) {
        JsonArray list = new JsonArray();
        if (key.equals("roles")) {
            for (int i = 0; i < ROLES.length; i++) {
                JsonObject role = new JsonObject();
                role.addProperty("id", i + 1);
                role.addProperty("name", ROLES[i]);
                list.add(role);
            }
        } else if (key.equals("reportingManagers")) {
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                if (inOrg(user, orgId) && !user.has("deactivatedOn") && user.get("role").getAsString().equals("manager")) {
                    list.add(publicUser(user));
                }
            }
        } else if (key.equals("attributes")) {
            list = data.getAsJsonArray("attributes");
        } else if (key.equals("accessPoints")) {
            for (JsonElement e : data.getAsJsonArray("accessPoints")) {
                if (inOrganisation(e.getAsJsonObject(), orgId)) {
                    list.add(accessPointView(e.getAsJsonObject().get("id").getAsString()));
                }
            }
        } else {
            return false;
        }
        reply.add(key, list);
        return true;
    }

    /** The organisation's users, by search text (name or phone) and home sites (none: all), a page at a time. */
    private JsonElement userList(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin", "manager");
        JsonObject body = call.json();
        JsonObject filters = body.getAsJsonObject("filters");
        String search = filters.has("search") ? filters.get("search").getAsString().toLowerCase() : "";
        JsonArray sites = filters.has("sites") ? filters.getAsJsonArray("sites") : new JsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (inOrg(user, call.path.group(1)) && inSites(sites, user.get("homeSiteId"))
                    && (user.get("name").getAsString().toLowerCase().contains(search) || user.get("phone").getAsString().contains(search))) {
                found.add(publicUser(user));
            }
        }
        return message(page(body, found, "users"));
    }

    /** The page that the body's pagination asks for, with the total and the page number. */
    private static JsonObject page(JsonObject body, JsonArray all, String key) {
        JsonObject pagination = body.getAsJsonObject("pagination");
        int page = pagination.get("page").getAsInt();
        int perPage = pagination.get("perPage").getAsInt();
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            items.add(all.get(i));
        }
        JsonObject reply = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("currentPage", page);
        info.addProperty("total", all.size());
        reply.add("pagination", info);
        reply.add(key, items);
        return reply;
    }

    /** Copies the fields the add and edit forms send onto the stored user. */
    private void applyUserFields(JsonObject user, JsonObject form) {
        for (String key : new String[] {"name", "email", "phone", "employeeCode", "probationPeriod", "joiningDate",
                "accessExpiresAt", "homeSiteId", "gps", "terms"}) {
            if (form.has(key)) {
                user.add(key, form.get(key));
            }
        }
        if (form.has("mobile")) {
            unlockSettingsOf(user).add("mobile", form.get("mobile"));
        }
        if (form.has("homeSiteId")) {
            for (JsonElement site : organisation(user.get("orgId").getAsString()).getAsJsonArray("sites")) {
                if (site.getAsJsonObject().get("id").equals(form.get("homeSiteId"))) {
                    user.add("homeSite", site);
                }
            }
        }
        if (form.has("roles") && form.getAsJsonArray("roles").size() > 0) {
            JsonArray roles = new JsonArray();
            for (JsonElement role : form.getAsJsonArray("roles")) {
                String name = role.isJsonObject() ? role.getAsJsonObject().get("name").getAsString()
                        : role.getAsJsonPrimitive().isNumber() ? ROLES[role.getAsInt() - 1] : role.getAsString();
                JsonObject item = new JsonObject();
                item.addProperty("id", java.util.Arrays.asList(ROLES).indexOf(name) + 1);
                item.addProperty("name", name);
                roles.add(item);
            }
            user.add("roles", roles);
            user.add("role", roles.get(0).getAsJsonObject().get("name"));
        }
        if (form.has("accessPoints")) {
            JsonArray ids = new JsonArray();
            for (JsonElement accessPoint : form.getAsJsonArray("accessPoints")) {
                ids.add(accessPoint.isJsonObject() ? accessPoint.getAsJsonObject().get("id") : accessPoint);
            }
            user.add("accessPoints", ids);
        }
        if (form.has("reportingTo") && !form.get("reportingTo").isJsonNull()) {
            JsonObject manager = byId("users", form.get("reportingTo").getAsString());
            if (manager != null) {
                JsonObject reportingTo = new JsonObject();
                reportingTo.add("id", manager.get("id"));
                reportingTo.add("name", manager.get("name"));
                user.add("reportingTo", reportingTo);
            }
        }
    }

    /** Adds the users; a phone number that is already registered is refused. */
    private JsonElement addUsers(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        JsonArray users = call.json().getAsJsonArray("users");
        JsonObject reply = new JsonObject();
        for (JsonElement e : users) {
            JsonObject form = e.getAsJsonObject();
            if (userByPhone(form.get("phone").getAsString()) != null) {
                JsonObject error = new JsonObject();
                error.addProperty("displayMessage", "A user with this phone number already exists");
                error.addProperty("errorCode", 10001);
                error.add("skippedAccessPoints", new JsonArray());
                throw new Refusal(409, message(error));
            }
            JsonObject user = new JsonObject();
            int id = 1;
            for (JsonElement other : data.getAsJsonArray("users")) {
                id = Math.max(id, other.getAsJsonObject().get("id").getAsInt() + 1);
            }
            user.addProperty("id", id);
            user.addProperty("sub", "sub-" + id);
            user.addProperty("isSignedUp", false);
            user.addProperty("gps", false);
            user.addProperty("orgId", Integer.parseInt(call.path.group(1)));
            user.addProperty("role", "end_user");
            user.add("roles", new JsonArray());
            user.add("accessPoints", new JsonArray());
            user.addProperty("createdAt", iso(System.currentTimeMillis()));
            applyUserFields(user, form);
            data.getAsJsonArray("users").add(user);
            reply.addProperty("displayMessage", "User added");
            reply.addProperty("showName", true);
            reply.add("userName", user.get("name"));
            reply.add("skippedAccessPoints", new JsonArray());
        }
        return message(reply);
    }

    private JsonElement userDetails(Call call) throws Refusal {
        member(call);
        JsonObject reply = new JsonObject();
        reply.add("user", publicUser(orgUser(call, 2)));
        return message(reply);
    }

    /** Edits a user (the Details tab, the Mobile tab's mobile and gps); activating also clears the deactivation. */
    private JsonElement updateUser(Call call, boolean activate) throws Refusal {
        JsonObject form = call.json().getAsJsonObject("user");
        if (!(form.keySet().size() == 1 && (form.has("mobile") || form.has("gps")))) {
            memberAs(call, "super_admin", "site_admin");
        } else {
            memberAs(call, "super_admin", "site_admin", "manager");
        }
        JsonObject user = orgUser(call, 2);
        if (form.has("phone")) {
            JsonObject other = userByPhone(form.get("phone").getAsString());
            if (other != null && other != user) {
                throw new Refusal(409, "A user with this phone number already exists");
            }
        }
        applyUserFields(user, form);
        if (activate) {
            user.remove("deactivatedOn");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("displayMessage", activate ? "User activated" : "User updated");
        reply.add("user", publicUser(user));
        return message(reply);
    }

    private JsonElement deactivateOrDelete(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        boolean delete = call.path.group(2).equals("delete");
        for (JsonElement id : call.json().getAsJsonArray("userIds")) {
            JsonObject user = byId("users", id.getAsString());
            if (user == null || !inOrg(user, call.path.group(1))) {
                throw new Refusal(404, "User not found");
            }
            if (delete) {
                data.getAsJsonArray("users").remove(user);
            } else {
                user.addProperty("deactivatedOn", java.time.Instant.now().toString());
            }
        }
        return message(delete ? "Users deleted" : "Users deactivated");
    }

    /** The site's access points, split into those the user holds and the rest (home or other site alike). */
    private JsonElement permissions(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin", "manager");
        JsonObject user = orgUser(call, 3);
        JsonArray assigned = new JsonArray();
        JsonArray notAssigned = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accessPoints")) {
            JsonObject accessPoint = e.getAsJsonObject();
            if (inOrganisation(accessPoint, call.path.group(1)) && accessPoint.get("siteId").getAsString().equals(call.path.group(2))) {
                (user.getAsJsonArray("accessPoints").contains(accessPoint.get("id")) ? assigned : notAssigned)
                        .add(accessPointView(accessPoint.get("id").getAsString()));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("permissionAssigned", assigned);
        reply.add("permissionNotAssigned", notAssigned);
        reply.add("pendingPermissions", new JsonArray());
        return message(reply);
    }

    private static JsonElement idOf(JsonElement item) {
        return new JsonPrimitive(item.isJsonObject() ? item.getAsJsonObject().get("id").getAsInt() : item.getAsInt());
    }

    private JsonElement savePermissions(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        JsonObject user = orgUser(call, 3);
        JsonObject body = call.json();
        JsonArray held = user.getAsJsonArray("accessPoints");
        for (JsonElement item : body.has("permissionsToRemove") ? body.getAsJsonArray("permissionsToRemove") : new JsonArray()) {
            held.remove(idOf(item));
        }
        for (JsonElement item : body.has("permissionsToAdd") ? body.getAsJsonArray("permissionsToAdd") : new JsonArray()) {
            if (byId("accessPoints", idOf(item).getAsString()) == null) {
                throw new Refusal(404, "Access point not found");
            }
            if (!held.contains(idOf(item))) {
                held.add(idOf(item));
            }
        }
        return message("Permissions updated");
    }

    /** Reads (field null) or writes one flag of the user, answering {key: value}. */
    private JsonElement userSetting(Call call, String key, String field) throws Refusal {
        if (field != null) {
            memberAs(call, "super_admin", "site_admin");
        } else {
            member(call);
        }
        JsonObject user = orgUser(call, 2);
        if (field != null) {
            user.add(key, call.json().get(field));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty(key, user.has(key) && user.get(key).getAsBoolean());
        return message(reply);
    }

    private JsonObject unlockSettingsOf(JsonObject user) {
        if (!user.has("unlockSettings")) {
            user.add("unlockSettings", publicUser(user).get("unlockSettings"));
        }
        return user.getAsJsonObject("unlockSettings");
    }

    private JsonElement deviceLock(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        JsonObject user = orgUser(call, 2);
        boolean enable = call.json().get("enable").getAsBoolean();
        unlockSettingsOf(user).addProperty("deviceLock", enable);
        user.remove("lockedDevice");
        user.addProperty("approveDeviceLock", false);
        JsonObject reply = new JsonObject();
        reply.addProperty("deviceLock", enable);
        reply.addProperty("approveDeviceLock", false);
        return message(reply);
    }

    /** The unlock settings; a range other than short, medium or long, or a missing field, is refused. */
    private JsonElement unlockSettings(Call call) throws Refusal {
        memberAs(call, "super_admin", "site_admin");
        JsonObject user = orgUser(call, 2);
        JsonObject body = call.json();
        for (String key : new String[] {"clickToAccessRange", "remoteAccess", "tapToAccess"}) {
            if (!body.has(key) || body.get(key).isJsonNull()) {
                throw new Refusal(400, key + " is required");
            }
        }
        if (!java.util.Arrays.asList("short", "medium", "long").contains(body.get("clickToAccessRange").getAsString())) {
            throw new Refusal(400, "Unknown access range");
        }
        JsonObject settings = unlockSettingsOf(user);
        for (String key : body.keySet()) {
            settings.add(key, body.get(key));
        }
        JsonObject reply = new JsonObject();
        reply.add("unlockSettings", settings);
        return message(reply);
    }

    /**
     * Access history of the organisation, newest first: a user's (filters.users), the caller's own
     * (filters.isUserConsole), else everyone's; on the sites and access points named (none: all) and
     * between filters.start and filters.end (dates, "y-M-d ..."), a page at a time. Seed dates
     * "-Nd" are N days before today.
     */
    private JsonElement accessHistory(Call call) throws Refusal {
        JsonObject caller = member(call);
        JsonObject body = call.json();
        JsonObject filters = body.has("filters") ? body.getAsJsonObject("filters") : new JsonObject();
        boolean own = filters.has("isUserConsole") && filters.get("isUserConsole").getAsBoolean();
        if (!own) {
            memberAs(call, "super_admin", "site_admin", "manager");
        }
        JsonArray users = own ? new JsonArray() : filters.has("users") ? filters.getAsJsonArray("users") : new JsonArray();
        if (own) {
            users.add(caller.get("id"));
        }
        JsonArray sites = filters.has("sites") ? filters.getAsJsonArray("sites") : new JsonArray();
        JsonArray accessPoints = filters.has("accessPoints") ? filters.getAsJsonArray("accessPoints") : new JsonArray();
        String start = filters.has("start") ? day(filters.get("start").getAsString()) : "0000-00-00";
        String end = filters.has("end") ? day(filters.get("end").getAsString()) : "9999-99-99";
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("userAccessHistory")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject when = entry.getAsJsonObject("timezonedAccess");
            if (when.get("date").getAsString().matches("-\\d+d")) {
                String date = java.time.LocalDate.now().minusDays(Integer.parseInt(when.get("date").getAsString().replaceAll("\\D", ""))).toString();
                when.addProperty("date", date);
                entry.addProperty("accessedAt", date + "T" + when.get("time").getAsString() + ":00.000Z");
            }
            JsonObject accessPoint = entry.getAsJsonObject("accessPoint");
            String date = entry.getAsJsonObject("timezonedAccess").get("date").getAsString();
            if (inSites(users, entry.getAsJsonObject("user").get("id")) && inSites(sites, accessPoint.get("siteId"))
                    && inSites(accessPoints, accessPoint.get("id")) && date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                found.add(entry);
            }
        }
        return message(page(body, found, "accessHistory"));
    }

    /** "2026-12-5 00:00:00 +05:30" as "2026-12-05". */
    private static String day(String date) {
        String[] parts = date.split(" ")[0].split("-");
        return String.format("%04d-%02d-%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    // ---- leave and holidays ----
    // Seed "leave": leave types (with the days assigned per cycle), cycles (one whose applicable
    // year is not set has no leaves), holidays, reporting managers, and applied leaves (requests)
    // and discretionary holidays (holidayRequests). Dates given as "+Nd"/"-Nd" count from today.

    private boolean leaveDatesResolved;

    private JsonObject leave() {
        JsonObject leave = data.getAsJsonObject("leave");
        if (!leaveDatesResolved) {
            leaveDatesResolved = true;
            for (String list : new String[] {"cycles", "holidays", "requests", "holidayRequests"}) {
                for (JsonElement e : leave.getAsJsonArray(list)) {
                    for (String key : new String[] {"startDate", "endDate", "date", "validFrom", "validTill", "appliedOn"}) {
                        JsonObject item = e.getAsJsonObject();
                        if (item.has(key) && item.get(key).getAsString().matches("[+-]\\d+d")) {
                            String day = java.time.LocalDate.now().plusDays(Integer.parseInt(item.get(key).getAsString().replace("d", "").replace("+", ""))).toString();
                            item.addProperty(key, key.equals("appliedOn") ? day + "T09:30:00.000Z" : day);
                        }
                    }
                }
            }
        }
        return leave;
    }

    private static String now() {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC));
    }

    private static String text(JsonObject item, String key) {
        return item.has(key) && !item.get(key).isJsonNull() ? item.get(key).getAsString() : null;
    }

    /** The user of the path, a member of the path's organisation. */
    private JsonObject leaveUser(Call call) throws Refusal {
        caller(call);
        JsonObject user = byId("users", call.path.group(2));
        if (user == null || !user.get("orgId").getAsString().equals(call.path.group(1))) {
            throw new Refusal(404, "User not found");
        }
        return user;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : leave().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject cycle(JsonObject seed) {
        JsonObject cycle = seed.deepCopy();
        cycle.remove("yearNotSet");
        cycle.addProperty("isEocCompleted", false);
        return cycle;
    }

    private static boolean within(String day, JsonObject cycle) {
        return day.compareTo(cycle.get("startDate").getAsString()) >= 0 && day.compareTo(cycle.get("endDate").getAsString()) <= 0;
    }

    private static boolean active(JsonObject request) {
        return request.get("status").getAsString().equals("pending") || request.get("status").getAsString().equals("approved");
    }

    private static double days(JsonObject request) {
        if (!request.get("isFullDay").getAsBoolean()) {
            return 0.5;
        }
        return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(text(request, "validFrom")),
                java.time.LocalDate.parse(text(request, "validTill"))) + 1;
    }

    /** The days of the leave type the user has left in the cycle (pending and approved count as used). */
    private double used(JsonObject user, JsonObject type, JsonObject cycle) {
        double used = 0;
        for (JsonElement e : leave().getAsJsonArray("requests")) {
            JsonObject request = e.getAsJsonObject();
            if (request.get("userId").equals(user.get("id")) && request.get("leaveId").equals(type.get("id"))
                    && active(request) && within(text(request, "validFrom"), cycle)) {
                used += days(request);
            }
        }
        return used;
    }

    private JsonObject cycleOf(String day) {
        for (JsonElement e : leave().getAsJsonArray("cycles")) {
            JsonObject cycle = cycle(e.getAsJsonObject());
            if (within(day, cycle)) {
                return cycle;
            }
        }
        return null;
    }

    private String managerName(JsonObject user) {
        JsonObject managers = leave().getAsJsonObject("reportingManagers");
        JsonObject manager = managers.has(user.get("id").getAsString()) ? byId("users", managers.get(user.get("id").getAsString()).getAsString()) : null;
        return manager == null ? null : manager.get("name").getAsString();
    }

    /** A leave request as the app reads it (LeaveRequest). */
    private JsonObject leaveRequest(JsonObject request) {
        JsonObject user = byId("users", request.get("userId").getAsString());
        JsonObject type = find("types", "id", request.get("leaveId").getAsString());
        JsonObject reply = request.deepCopy();
        reply.add("employeeName", user.get("name"));
        reply.add("leaveName", type.get("leaveName"));
        reply.add("shortName", type.get("shortName"));
        JsonObject cycle = cycleOf(text(request, "validFrom"));
        reply.addProperty("balance", cycle == null ? 0 : type.get("assigned").getAsDouble() - used(user, type, cycle));
        reply.addProperty("reportingManager", managerName(user));
        return reply;
    }

    /** A holiday of the list, or an applied one (Holiday), with the user's application if any. */
    private JsonObject holiday(JsonObject holiday, JsonObject request, JsonObject user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", request == null ? 0 : request.get("id").getAsInt());
        reply.add("userId", user.get("id"));
        reply.add("employeeName", user.get("name"));
        reply.add("holidayId", holiday.get("holidayId"));
        reply.add("holidayName", holiday.get("holidayName"));
        reply.add("category", holiday.get("category"));
        reply.add("validFrom", holiday.get("date"));
        reply.add("validTill", holiday.get("date"));
        reply.addProperty("reportingManager", managerName(user));
        if (request != null) {
            for (String key : new String[] {"status", "appliedOn", "approverRemark", "approvedBy"}) {
                reply.add(key, request.get(key));
            }
        }
        return reply;
    }

    private JsonElement leaveOverview(Call call) throws Refusal {
        JsonObject user = leaveUser(call);
        String today = java.time.LocalDate.now().toString();
        JsonArray cycles = new JsonArray();
        for (JsonElement c : leave().getAsJsonArray("cycles")) {
            JsonObject cycle = cycle(c.getAsJsonObject());
            JsonArray balances = new JsonArray();
            for (JsonElement t : leave().getAsJsonArray("types")) {
                JsonObject type = t.getAsJsonObject();
                JsonObject balance = new JsonObject();
                JsonObject leaveType = type.deepCopy();
                leaveType.remove("assigned");
                balance.add("leave", leaveType);
                balance.add("assigned", type.get("assigned"));
                balance.addProperty("used", used(user, type, cycle));
                balance.addProperty("balance", type.get("assigned").getAsDouble() - used(user, type, cycle));
                balances.add(balance);
            }
            cycle.add("leaves", c.getAsJsonObject().has("yearNotSet") ? null : balances);
            JsonArray upcoming = new JsonArray();
            for (JsonElement e : leave().getAsJsonArray("requests")) {
                JsonObject request = e.getAsJsonObject();
                if (request.get("userId").equals(user.get("id")) && within(text(request, "validFrom"), cycle)
                        && text(request, "validTill").compareTo(today) >= 0) {
                    upcoming.add(leaveRequest(request));
                }
            }
            cycle.add("upcomingLeaves", upcoming);
            cycles.add(cycle);
        }
        JsonObject reply = new JsonObject();
        reply.add("leaveCycles", cycles);
        return message(reply);
    }

    /** Refuses a leave without dates, with its dates reversed or outside a cycle, or beyond the balance of a paid leave. */
    private JsonElement applyLeave(Call call) throws Refusal {
        JsonObject user = leaveUser(call);
        JsonObject body = call.json();
        JsonObject type = body.has("leaveId") ? find("types", "id", body.get("leaveId").getAsString()) : null;
        if (type == null) {
            throw new Refusal(400, "Please select a leave type");
        }
        String from = text(body, "validFrom");
        String till = text(body, "validTill");
        if (from == null || till == null || from.isEmpty() || till.isEmpty()) {
            throw new Refusal(400, "Please select the dates of the leave");
        }
        JsonObject cycle = cycleOf(from);
        if (from.compareTo(till) > 0 || cycle == null || !within(till, cycle)) {
            throw new Refusal(400, "The dates of the leave are not valid");
        }
        JsonObject request = new JsonObject();
        request.addProperty("id", leave().getAsJsonArray("requests").size() + 1);
        request.add("userId", user.get("id"));
        request.add("leaveId", type.get("id"));
        request.addProperty("validFrom", from);
        request.addProperty("validTill", till);
        request.addProperty("isFullDay", body.has("isFullDay") && body.get("isFullDay").getAsBoolean());
        request.addProperty("isFirstHalf", body.has("isFirstHalf") && body.get("isFirstHalf").getAsBoolean());
        request.add("userRemark", body.get("userRemark"));
        request.addProperty("status", "pending");
        request.addProperty("appliedOn", now());
        if (type.get("paid").getAsBoolean() && days(request) > type.get("assigned").getAsDouble() - used(user, type, cycle)) {
            throw new Refusal(400, "Not enough " + type.get("leaveName").getAsString() + " left");
        }
        leave().getAsJsonArray("requests").add(request);
        return message("Leave applied successfully");
    }

    private JsonElement leaveDetails(Call call) throws Refusal {
        JsonObject user = leaveUser(call);
        JsonObject request = find("requests", "id", call.path.group(3));
        if (request == null || !request.get("userId").equals(user.get("id"))) {
            throw new Refusal(404, "Leave not found");
        }
        JsonObject reply = new JsonObject();
        reply.add("leave", leaveRequest(request));
        return message(reply);
    }

    /**
     * processLeave and processAppliedHoliday: a pending request only; its owner may cancel it, an
     * admin or the owner's reporting manager may approve or reject it (with a remark).
     */
    private JsonElement processRequest(Call call, String list) throws Refusal {
        JsonObject caller = caller(call);
        JsonObject user = leaveUser(call);
        JsonObject request = find(list, "id", call.path.group(3));
        if (request == null || !request.get("userId").equals(user.get("id"))) {
            throw new Refusal(404, "Request not found");
        }
        JsonObject body = call.json();
        String status = text(body, "status");
        if (!"pending".equals(text(request, "status"))) {
            throw new Refusal(400, "The request is already " + text(request, "status"));
        }
        boolean own = caller.get("id").equals(user.get("id"));
        if ("cancelled".equals(status)) {
            if (!own) {
                throw new Refusal(403, "Only the applicant can withdraw the request");
            }
        } else if ("approved".equals(status) || "rejected".equals(status)) {
            JsonObject managers = leave().getAsJsonObject("reportingManagers");
            String role = caller.get("role").getAsString();
            boolean manages = managers.has(user.get("id").getAsString()) && managers.get(user.get("id").getAsString()).equals(caller.get("id"));
            if (own || !(manages || role.equals("super_admin") || role.equals("site_admin"))) {
                throw new Refusal(403, "You cannot process this request");
            }
            if ("rejected".equals(status) && text(body, "approverRemark") == null) {
                throw new Refusal(400, "Please enter the reason for rejection");
            }
            request.add("approvedBy", caller.get("name"));
            request.add("approverRemark", body.get("approverRemark"));
        } else {
            throw new Refusal(400, "Unknown status");
        }
        request.addProperty("status", status);
        return message("Request " + status);
    }

    /** The user's latest application for the holiday that is not withdrawn, or null. */
    private JsonObject application(JsonObject user, JsonObject holiday) {
        JsonObject found = null;
        for (JsonElement e : leave().getAsJsonArray("holidayRequests")) {
            JsonObject request = e.getAsJsonObject();
            if (request.get("userId").equals(user.get("id")) && request.get("holidayId").equals(holiday.get("holidayId"))
                    && !request.get("status").getAsString().equals("cancelled")) {
                found = request;
            }
        }
        return found;
    }

    private int holidaysUsed(JsonObject user, JsonObject cycle) {
        int used = 0;
        for (JsonElement e : leave().getAsJsonArray("holidayRequests")) {
            JsonObject request = e.getAsJsonObject();
            JsonObject holiday = find("holidays", "holidayId", request.get("holidayId").getAsString());
            if (request.get("userId").equals(user.get("id")) && active(request) && within(text(holiday, "date"), cycle)) {
                used++;
            }
        }
        return used;
    }

    private JsonElement holidayList(Call call) throws Refusal {
        JsonObject user = leaveUser(call);
        JsonArray cycles = new JsonArray();
        for (JsonElement c : leave().getAsJsonArray("cycles")) {
            JsonObject cycle = cycle(c.getAsJsonObject());
            JsonObject reply = new JsonObject();
            reply.add("cycleId", cycle.get("cycleId"));
            reply.add("cycleName", cycle.get("cycleName"));
            reply.add("assigned", leave().get("discretionaryPerCycle"));
            reply.addProperty("used", holidaysUsed(user, cycle));
            List<JsonObject> holidays = new ArrayList<>();
            for (JsonElement h : leave().getAsJsonArray("holidays")) {
                if (within(text(h.getAsJsonObject(), "date"), cycle)) {
                    holidays.add(holiday(h.getAsJsonObject(), application(user, h.getAsJsonObject()), user));
                }
            }
            holidays.sort((a, b) -> text(a, "validFrom").compareTo(text(b, "validFrom")));
            JsonArray list = new JsonArray();
            holidays.forEach(list::add);
            reply.add("holidays", list);
            cycles.add(reply);
        }
        JsonObject reply = new JsonObject();
        reply.add("holidayCycles", cycles);
        return message(reply);
    }

    private JsonElement applyHoliday(Call call) throws Refusal {
        JsonObject user = leaveUser(call);
        JsonObject body = call.json();
        JsonObject holiday = body.has("holidayId") ? find("holidays", "holidayId", body.get("holidayId").getAsString()) : null;
        if (holiday == null || !holiday.get("category").getAsString().equals("discretionary")) {
            throw new Refusal(400, "Not a discretionary holiday");
        }
        JsonObject cycle = cycleOf(text(holiday, "date"));
        JsonObject existing = application(user, holiday);
        if (existing != null && active(existing)) {
            throw new Refusal(400, "Already applied for this holiday");
        }
        if (holidaysUsed(user, cycle) >= leave().get("discretionaryPerCycle").getAsInt()) {
            throw new Refusal(400, "No discretionary holidays left in this cycle");
        }
        JsonObject request = new JsonObject();
        request.addProperty("id", leave().getAsJsonArray("holidayRequests").size() + 1);
        request.add("userId", user.get("id"));
        request.add("holidayId", holiday.get("holidayId"));
        request.addProperty("status", "pending");
        request.addProperty("appliedOn", now());
        leave().getAsJsonArray("holidayRequests").add(request);
        return message("Holiday applied successfully");
    }

    /**
     * The requests the caller may process in the view asked for: an admin view (a role the caller
     * holds) lists the organisation's users, the manager view the caller's reports; filtered by
     * name, dates (overlapping), category and status.
     */
    private JsonElement appliedUserLeaves(Call call) throws Refusal {
        JsonObject caller = caller(call);
        JsonObject filter = call.json().getAsJsonObject("filter");
        String view = text(filter, "viewType");
        boolean holds = false;
        for (JsonElement role : caller.getAsJsonArray("roles")) {
            holds |= role.getAsJsonObject().get("name").getAsString().equals(view);
        }
        if (!holds || !(view.equals("super_admin") || view.equals("site_admin") || view.equals("manager"))) {
            throw new Refusal(403, "Not allowed");
        }
        JsonObject managers = leave().getAsJsonObject("reportingManagers");
        String name = text(filter, "name") == null ? "" : text(filter, "name").toLowerCase();
        String from = text(filter, "startDate");
        String till = text(filter, "endDate");
        String category = text(filter, "category");
        String status = text(filter, "categoryStatus");
        JsonArray leaves = new JsonArray();
        JsonArray holidays = new JsonArray();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            boolean listed = view.equals("manager")
                    ? managers.has(user.get("id").getAsString()) && managers.get(user.get("id").getAsString()).equals(caller.get("id"))
                    : user.get("orgId").getAsString().equals(call.path.group(1));
            if (!listed || !user.get("name").getAsString().toLowerCase().contains(name)) {
                continue;
            }
            for (JsonElement e : leave().getAsJsonArray("requests")) {
                JsonObject request = e.getAsJsonObject();
                if (!category.equals("holiday") && request.get("userId").equals(user.get("id"))
                        && (status.equals("all") || status.equals(text(request, "status")))
                        && text(request, "validFrom").compareTo(till) <= 0 && text(request, "validTill").compareTo(from) >= 0) {
                    leaves.add(leaveRequest(request));
                }
            }
            for (JsonElement e : leave().getAsJsonArray("holidayRequests")) {
                JsonObject request = e.getAsJsonObject();
                JsonObject holiday = find("holidays", "holidayId", request.get("holidayId").getAsString());
                String day = text(holiday, "date");
                if (!category.equals("leave") && request.get("userId").equals(user.get("id"))
                        && (status.equals("all") || status.equals(text(request, "status")))
                        && day.compareTo(from) >= 0 && day.compareTo(till) <= 0) {
                    holidays.add(holiday(holiday, request, user));
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("leaves", leaves);
        reply.add("holidays", holidays);
        return message(reply);
    }

    // ---- visitors ----

    private final Map<String, String> visitorOtps = new HashMap<>();

    private JsonObject visitorData() {
        JsonObject v = data.getAsJsonObject("visitorManagement");
        if (!v.has("ready")) {
            // seeded times are hours of today and minutes ago (kept within today just after midnight),
            // so the day's lists have something
            long today = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
            for (JsonElement e : v.getAsJsonArray("meetings")) {
                JsonObject m = e.getAsJsonObject();
                m.addProperty("visitAt", today + (long) (m.remove("hour").getAsDouble() * 3600000));
                m.addProperty("createdAt", iso(today));
            }
            for (JsonElement e : v.getAsJsonArray("accessLogs")) {
                JsonObject log = e.getAsJsonObject();
                log.addProperty("accessedAt", String.valueOf(Math.max(today / 1000, System.currentTimeMillis() / 1000 - log.remove("minutesAgo").getAsLong() * 60)));
            }
            v.addProperty("ready", true);
        }
        return v;
    }

    private static String iso(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    /** The app's date texts ("2026-12-16 09:30:00 +05:30", "2026-12-16 09:30:00 +0530", ISO) in ms. */
    private static long time(String text) throws Refusal {
        for (String pattern : new String[] {"y-M-d H:m:s XXX", "y-M-d H:m:s Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "y-M-d H:m:s"}) {
            try {
                return new java.text.SimpleDateFormat(pattern, java.util.Locale.ENGLISH).parse(text.trim()).getTime();
            } catch (java.text.ParseException ignored) {
            }
        }
        throw new Refusal(400, "Invalid date: " + text);
    }

    private JsonObject visitorItem(String list, String key, String value) throws Refusal {
        for (JsonElement e : visitorData().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "Not found");
    }


    private JsonObject accessPointJson(String id) {
        JsonObject accessPoint = byId("accessPoints", id).deepCopy();
        accessPoint.remove("devices");
        accessPoint.remove("orgId");
        return accessPoint;
    }

    private JsonObject person(JsonObject user) {
        JsonObject p = new JsonObject();
        p.add("id", user.get("id"));
        p.add("name", user.get("name"));
        p.add("role", user.get("role"));
        return p;
    }

    /** A meeting as the app's VisitorRequest reads it. */
    private JsonObject visitRequest(JsonObject m) throws Refusal {
        JsonObject visitor = visitorItem("visitors", "id", m.get("visitorId").getAsString());
        JsonObject r = new JsonObject();
        r.add("id", m.get("meetingId"));
        for (String key : new String[] {"meetingId", "visitorId", "status", "meetingPurpose", "meetingDuration", "hostAdditionalInfo",
                "comment", "accessModes", "checkInTime", "checkOutTime", "processedRequestData", "createdAt"}) {
            if (m.has(key)) {
                r.add(key, m.get(key));
            }
        }
        for (String key : new String[] {"name", "email", "phone", "visitorPhoto"}) {
            if (visitor.has(key)) {
                r.add(key.equals("name") ? "visitorName" : key, visitor.get(key));
            }
        }
        r.addProperty("visitDateTime", iso(m.get("visitAt").getAsLong()));
        r.add("toMeet", person(byId("users", m.get("hostId").getAsString())));
        JsonArray assigned = new JsonArray();
        JsonArray notAssigned = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accessPoints")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            (m.getAsJsonArray("accessPoints").contains(new JsonPrimitive(Integer.parseInt(id))) ? assigned : notAssigned).add(accessPointJson(id));
        }
        r.add("permissionsAssigned", assigned);
        r.add("permissionsNotAssigned", notAssigned);
        JsonArray cards = new JsonArray();
        for (JsonElement e : visitorData().getAsJsonArray("cards")) {
            if (m.get("meetingId").equals(e.getAsJsonObject().get("meetingId"))) {
                cards.add(e);
            }
        }
        r.add("meetingCards", cards);
        return r;
    }

    private static JsonObject page(JsonArray all, JsonObject body, String key) {
        JsonObject pagination = body.has("pagination") ? body.getAsJsonObject("pagination") : new JsonObject();
        int page = pagination.has("page") ? pagination.get("page").getAsInt() : 1;
        int perPage = pagination.has("perPage") ? pagination.get("perPage").getAsInt() : 20;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            items.add(all.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add(key, items);
        JsonObject info = new JsonObject();
        info.addProperty("total", all.size());
        info.addProperty("currentPage", page);
        reply.add("pagination", info);
        return reply;
    }

    /** The day's visits (of one host in User view), filtered by name. */
    private JsonElement visitorHistory(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        JsonObject filters = body.getAsJsonObject("filters");
        long start = time(filters.get("startDate").getAsString());
        long end = time(filters.get("endDate").getAsString());
        String host = call.path.group(2);
        String search = text(filters, "search");
        JsonArray found = new JsonArray();
        for (JsonElement e : visitorData().getAsJsonArray("meetings")) {
            JsonObject m = e.getAsJsonObject();
            long at = m.get("visitAt").getAsLong();
            if (m.has("draft") || at < start || at > end || (host != null && !m.get("hostId").getAsString().equals(host))) {
                continue;
            }
            JsonObject request = visitRequest(m);
            if (search == null || request.get("visitorName").getAsString().toLowerCase().contains(search.trim().toLowerCase())) {
                found.add(request);
            }
        }
        return message(page(found, body, "visitorsHistory"));
    }

    private JsonElement visitorCheckOut(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject m = visitorItem("meetings", "meetingId", call.path.group(3));
        if (!"checked-in".equals(text(m, "status"))) {
            throw new Refusal(400, "The visitor is not checked in");
        }
        m.addProperty("status", "checked-out");
        m.add("checkOutTime", call.json().get("checkoutTime"));
        trail(m).add("checkedOutBy", person(user));
        return message("Visitor checked out successfully");
    }

    private JsonObject trail(JsonObject m) {
        if (!m.has("processedRequestData")) {
            m.add("processedRequestData", new JsonObject());
        }
        return m.getAsJsonObject("processedRequestData");
    }

    private JsonArray orgAccessPoints() {
        JsonArray accessPoints = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accessPoints")) {
            accessPoints.add(accessPointJson(e.getAsJsonObject().get("id").getAsString()));
        }
        return accessPoints;
    }

    private JsonElement visitorFormData(Call call) throws Refusal {
        caller(call);
        JsonObject reply = new JsonObject();
        reply.add("meetingPurposes", visitorData().get("meetingPurposes"));
        reply.add("accessPoints", orgAccessPoints());
        return message(reply);
    }

    /** The visitor with the phone, made when new. */
    private JsonObject visitorByPhone(String phone, String name, String email) {
        JsonArray visitors = visitorData().getAsJsonArray("visitors");
        for (JsonElement e : visitors) {
            if (digits(e.getAsJsonObject().get("phone").getAsString()).endsWith(digits(phone))) {
                return e.getAsJsonObject();
            }
        }
        JsonObject visitor = new JsonObject();
        visitor.addProperty("id", visitors.size() + 1);
        visitor.addProperty("phone", phone);
        visitor.addProperty("name", name);
        visitor.addProperty("email", email);
        visitors.add(visitor);
        return visitor;
    }

    private JsonObject newMeeting(JsonObject visitor, String hostId, long at) {
        JsonArray meetings = visitorData().getAsJsonArray("meetings");
        JsonObject m = new JsonObject();
        m.addProperty("meetingId", 100 + meetings.size() + 1);
        m.add("visitorId", visitor.get("id"));
        m.addProperty("hostId", Integer.parseInt(hostId));
        m.addProperty("visitAt", at);
        m.addProperty("createdAt", iso(System.currentTimeMillis()));
        m.add("accessPoints", new JsonArray());
        meetings.add(m);
        return m;
    }

    private static JsonArray ids(JsonObject body, String key) {
        JsonArray ids = new JsonArray();
        if (body.has(key)) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id") : e);
            }
        }
        return ids;
    }

    private JsonElement visitorSchedule(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        if (text(body, "phone") == null && text(body, "email") == null) {
            throw new Refusal(400, "A phone number or an email is required");
        }
        JsonObject visitor = visitorByPhone(body.has("phone") ? text(body, "phone") : text(body, "email"), text(body, "visitorName"), text(body, "email"));
        JsonObject m = newMeeting(visitor, call.path.group(2), time(body.get("visitDate").getAsString()));
        m.addProperty("status", "scheduled");
        for (String key : new String[] {"meetingPurpose", "meetingDuration", "hostAdditionalInfo", "accessModes"}) {
            if (body.has(key)) {
                m.add(key, body.get(key));
            }
        }
        for (JsonElement id : ids(body, "permissionsToAdd")) {
            m.getAsJsonArray("accessPoints").add(id.getAsInt());
        }
        return message("Visitor scheduled successfully");
    }

    /** The last OTP sent to a walk-in visitor's number, or null. */
    public synchronized String visitorOtp(String phone) {
        return visitorOtps.get(digits(phone));
    }

    private JsonElement visitorOtp(Call call) throws Refusal {
        caller(call);
        String phone = digits(call.json().get("phoneNumber").getAsString());
        visitorOtps.put(phone, String.format("%04d", random.nextInt(10000)));
        return message("OTP sent to the visitor");
    }

    /** Checks the OTP and tells what is known of the visitor; a walk-in gets a draft meeting. */
    private JsonElement visitorVerifyOtp(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject body = call.json();
        String phone = body.get("phoneNumber").getAsString();
        if (!body.get("otp").getAsString().equals(visitorOtps.get(digits(phone)))) {
            throw new Refusal(400, "Invalid OTP");
        }
        boolean known = false;
        for (JsonElement e : visitorData().getAsJsonArray("visitors")) {
            known |= digits(e.getAsJsonObject().get("phone").getAsString()).endsWith(digits(phone));
        }
        JsonObject visitor = visitorByPhone(phone, null, null);
        JsonObject meeting = null;
        boolean inside = false;
        for (JsonElement e : visitorData().getAsJsonArray("meetings")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("visitorId").equals(visitor.get("id"))) {
                inside |= "checked-in".equals(text(m, "status"));
                if ("scheduled".equals(text(m, "status")) || "approved".equals(text(m, "status"))) {
                    meeting = m;
                }
            }
        }
        JsonObject types = new JsonObject();
        types.addProperty("blocked", visitor.has("blocked"));
        types.addProperty("alreadyCheckedIn", inside);
        types.addProperty("invitedVisitor", meeting != null);
        types.addProperty("returningVisitor", known && meeting == null);
        if (meeting == null) {
            meeting = newMeeting(visitor, user.get("id").getAsString(), System.currentTimeMillis());
            meeting.addProperty("draft", true);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("message", visitor.has("blocked") ? "This visitor is blocked" : "OTP verified");
        reply.add("meetingPurposes", visitorData().get("meetingPurposes"));
        JsonArray users = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.add(person(e.getAsJsonObject()));
        }
        reply.add("users", users);
        reply.add("visitorTypes", types);
        JsonObject covid = new JsonObject();
        for (String key : new String[] {"fever", "cough", "breathlesness", "soreThroat", "cameInContact"}) {
            covid.addProperty(key, false);
        }
        reply.add("covidData", covid);
        JsonObject info = new JsonObject();
        info.add("visitorId", visitor.get("id"));
        for (String key : new String[] {"name", "email", "visitorPhoto"}) {
            if (visitor.has(key)) {
                info.add(key, visitor.get(key));
            }
        }
        reply.add("visitorInfo", info);
        JsonObject meetingInfo = visitRequest(meeting);
        JsonObject host = new JsonObject();
        host.add("id", meeting.get("hostId"));
        meetingInfo.add("user", host);
        reply.add("meetingInfo", meetingInfo);
        return message(reply);
    }

    /** The walk-in's form (multipart): kept on the visitor and meeting, which is now checked in. */
    private JsonElement visitorAdd(Call call) throws Refusal {
        JsonObject user = caller(call);
        String raw = new String(call.raw, StandardCharsets.ISO_8859_1);
        String boundary = raw.substring(0, raw.indexOf("\r\n"));
        JsonObject fields = new JsonObject();
        JsonArray files = new JsonArray();
        JsonObject visitor = visitorItem("visitors", "id", call.path.group(2));
        for (String part : raw.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                JsonObject f = new JsonObject();
                f.addProperty("name", name.group(1));
                f.addProperty("filename", file.group(1));
                f.addProperty("size", content.length());
                files.add(f);
                if (name.group(1).equals("visitorPhoto")) {
                    visitor.addProperty("visitorPhoto", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1)));
                }
            } else {
                fields.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (text(fields, "visitorName") == null || text(fields, "visitorName").isEmpty()) {
            throw new Refusal(400, "Visitor name is required");
        }
        JsonObject upload = new JsonObject();
        upload.add("fields", fields);
        upload.add("files", files);
        visitorData().getAsJsonArray("uploads").add(upload);
        visitor.add("name", fields.get("visitorName"));
        visitor.add("email", fields.get("email"));
        JsonObject m = visitorItem("meetings", "meetingId", call.path.group(3));
        m.remove("draft");
        m.addProperty("status", "checked-in");
        m.addProperty("checkInTime", iso(System.currentTimeMillis()));
        trail(m).add("approvedBy", person(user));
        if (!m.has("accessModes")) {
            m.add("accessModes", organisation(call.path.group(1)).getAsJsonObject("visitorSettings").get("accessModes").deepCopy());
        }
        for (String key : new String[] {"meetingPurpose", "hostAdditionalInfo"}) {
            m.add(key, fields.get(key));
        }
        if (fields.has("userId")) {
            m.addProperty("hostId", fields.get("userId").getAsInt());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Visitor checked in successfully");
        return message(reply);
    }

    private JsonElement visitorMeeting(Call call) throws Refusal {
        caller(call);
        JsonObject reply = new JsonObject();
        reply.add("visitorData", visitRequest(visitorItem("meetings", "meetingId", call.path.group(4))));
        return message(reply);
    }

    /** The visitor's pass: a one-page PDF with the meeting's data, base64. */
    private JsonElement visitorPdf(Call call) throws Refusal {
        caller(call);
        JsonObject r = visitRequest(visitorItem("meetings", "meetingId", call.path.group(4)));
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL (Visitor pass) Tj");
        for (String key : new String[] {"visitorName", "phone", "meetingPurpose", "visitDateTime", "status"}) {
            text.append(" T* (").append(key).append(": ").append(text(r, key) == null ? "-" : text(r, key).replaceAll("[()\\\\]", "")).append(") Tj");
        }
        text.append(" T* (Host: ").append(r.getAsJsonObject("toMeet").get("name").getAsString()).append(") Tj ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return message(Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** Approve or reject (with a comment), cancel, or change the date and the host's note. */
    private JsonElement visitorUpdate(Call call) throws Refusal {
        JsonObject user = caller(call);
        JsonObject m = visitorItem("meetings", "meetingId", call.path.group(3));
        JsonObject body = call.json();
        String status = text(body, "status");
        if (status == null) {
            if (body.has("visitDate")) {
                m.addProperty("visitAt", time(body.get("visitDate").getAsString()));
            }
            if (body.has("hostAdditionalInfo")) {
                m.add("hostAdditionalInfo", body.get("hostAdditionalInfo"));
            }
            return message("Visit updated successfully");
        }
        if (status.equals("rejected") && (text(body, "comment") == null || text(body, "comment").trim().isEmpty())) {
            throw new Refusal(400, "A comment is required to reject a visit");
        }
        m.addProperty("status", status);
        if (body.has("comment")) {
            m.add("comment", body.get("comment"));
        }
        if (status.equals("approved") || status.equals("rejected")) {
            trail(m).add(status.equals("approved") ? "approvedBy" : "rejectedBy", person(user));
        }
        return message("Visit " + status);
    }

    private JsonElement visitorAccess(Call call) throws Refusal {
        caller(call);
        JsonObject m = visitorItem("meetings", "meetingId", call.path.group(3));
        JsonObject body = call.json();
        if (body.has("accessModes")) {
            JsonObject modes = m.has("accessModes") ? m.getAsJsonObject("accessModes") : new JsonObject();
            for (Map.Entry<String, JsonElement> mode : body.getAsJsonObject("accessModes").entrySet()) {
                modes.add(mode.getKey(), mode.getValue());
            }
            m.add("accessModes", modes);
        }
        JsonArray accessPoints = m.getAsJsonArray("accessPoints");
        for (JsonElement id : ids(body, "permissionsToRemove")) {
            accessPoints.remove(new JsonPrimitive(id.getAsInt()));
        }
        for (JsonElement id : ids(body, "permissionsToAdd")) {
            if (!accessPoints.contains(new JsonPrimitive(id.getAsInt()))) {
                accessPoints.add(id.getAsInt());
            }
        }
        return message("Access updated successfully");
    }

    private JsonElement visitorAssignCard(Call call) throws Refusal {
        caller(call);
        JsonObject m = visitorItem("meetings", "meetingId", call.path.group(3));
        JsonObject card = visitorItem("cards", "credentialId", call.json().get("credentialId").getAsString());
        if (card.get("assigned").getAsBoolean()) {
            throw new Refusal(400, "The card is assigned to another visitor");
        }
        card.addProperty("assigned", true);
        card.add("meetingId", m.get("meetingId"));
        return message("Card assigned successfully");
    }

    private JsonElement visitorUnassignCard(Call call) throws Refusal {
        caller(call);
        String meetingId = call.path.group(3);
        for (JsonElement e : visitorData().getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            if (card.has("meetingId") && card.get("meetingId").getAsString().equals(meetingId)) {
                card.remove("meetingId");
                card.addProperty("assigned", false);
            }
        }
        return message("Card unassigned successfully");
    }

    private JsonElement visitorFilterData(Call call) throws Refusal {
        caller(call);
        JsonObject reply = new JsonObject();
        reply.add("visitors", visitorData().get("visitors"));
        reply.add("kiosks", visitorData().get("kiosks"));
        reply.add("accessPoints", orgAccessPoints());
        return message(reply);
    }

    /** Visitors' entries and exits in the range, newest first, by the filters the app sends. */
    private JsonElement visitorAccessHistory(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        JsonObject filters = body.getAsJsonObject("filters");
        long start = time(filters.get("startDate").getAsString()) / 1000;
        long end = time(filters.get("endDate").getAsString()) / 1000;
        String host = call.path.group(2);
        JsonArray found = new JsonArray();
        JsonArray logs = visitorData().getAsJsonArray("accessLogs");
        for (int i = logs.size() - 1; i >= 0; i--) {
            JsonObject log = logs.get(i).getAsJsonObject();
            long at = log.get("accessedAt").getAsLong();
            JsonObject m = visitorItem("meetings", "meetingId", log.get("meetingId").getAsString());
            if (at < start || at > end || (host != null && !m.get("hostId").getAsString().equals(host))
                    || !matches(filters, "visitors", m.get("visitorId")) || !matches(filters, "accessPoints", log.get("accessPointId"))
                    || !matches(filters, "kiosks", log.get("kioskId"))
                    || (text(filters, "accessMode") != null && !text(filters, "accessMode").isEmpty() && !text(filters, "accessMode").equals(text(log, "accessMode")))
                    || (text(filters, "direction") != null && !text(filters, "direction").isEmpty() && !text(filters, "direction").equals(text(log, "direction")))) {
                continue;
            }
            JsonObject entry = new JsonObject();
            for (String key : new String[] {"id", "direction", "accessMode", "accessedAt"}) {
                entry.add(key, log.get(key));
            }
            entry.add("visitor", visitRequest(m));
            entry.add("accessPoint", accessPointJson(log.get("accessPointId").getAsString()));
            found.add(entry);
        }
        return message(page(found, body, "visitorsHistory"));
    }

    private static boolean matches(JsonObject filters, String key, JsonElement value) {
        return !filters.has(key) || filters.getAsJsonArray(key).size() == 0 || (value != null && filters.getAsJsonArray(key).contains(value));
    }

    private JsonElement visitorCards(Call call) throws Refusal {
        caller(call);
        return message(page(visitorData().getAsJsonArray("cards"), call.json(), "visitorCards"));
    }

    private JsonElement visitorCardAdd(Call call) throws Refusal {
        caller(call);
        String credentialId = call.json().get("credentialId").getAsString();
        JsonArray cards = visitorData().getAsJsonArray("cards");
        for (JsonElement e : cards) {
            if (e.getAsJsonObject().get("credentialId").getAsString().equals(credentialId)) {
                throw new Refusal(400, "The card is already added");
            }
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", cards.size() == 0 ? 1 : cards.get(cards.size() - 1).getAsJsonObject().get("id").getAsInt() + 1);
        card.addProperty("credentialId", credentialId);
        card.addProperty("assigned", false);
        cards.add(card);
        return message("Card added successfully");
    }

    private JsonElement visitorCardDelete(Call call) throws Refusal {
        caller(call);
        JsonArray cards = visitorData().getAsJsonArray("cards");
        cards.remove(visitorItem("cards", "id", call.path.group(2)));
        return message("Card removed successfully");
    }

    // ---- fingerprint reader ----

    /** The organisation's access points and card writers with their devices (fingerprint readers, card writers). */
    private JsonElement deviceAccessPoints(Call call) throws Refusal {
        caller(call);
        JsonArray all = data.getAsJsonArray("accessPoints").deepCopy();
        all.addAll(data.getAsJsonArray("cardWriters"));
        JsonArray list = new JsonArray();
        for (JsonElement e : all) {
            JsonObject a = e.getAsJsonObject();
            if (!a.getAsJsonArray("orgId").contains(new JsonPrimitive(call.path.group(1)))) {
                continue;
            }
            JsonObject item = a.deepCopy();
            item.add("accessPointId", a.get("id"));
            JsonArray devices = a.getAsJsonArray("devices").deepCopy();
            for (JsonElement r : data.getAsJsonArray("fingerprintReaders")) {
                if (r.getAsJsonObject().get("accessPointId").equals(a.get("id"))) {
                    devices.add(r);
                }
            }
            item.add("devices", devices);
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("accessPoints", list);
        return message(reply);
    }

    /** The accessor's user: the one whose accessorId, else id, is the number. */
    private JsonObject accessor(String accessorId) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if ((u.has("accessorId") ? u.get("accessorId") : u.get("id")).getAsString().equals(accessorId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Keeps the template; each reader at an access point the accessor may use gets it as pending
     * under its next template number; the enrolling reader's number is in the reply.
     */
    private JsonElement enrollFinger(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        JsonObject user = accessor(call.path.group(2));
        if (user == null) {
            throw new Refusal(404, "Accessor not found");
        }
        JsonArray templates = data.getAsJsonArray("fingerTemplates");
        int templateDataId = 1;
        for (JsonElement t : templates) {
            templateDataId = Math.max(templateDataId, t.getAsJsonObject().get("templateDataId").getAsInt() + 1);
        }
        JsonObject template = new JsonObject();
        template.addProperty("templateDataId", templateDataId);
        template.addProperty("accessorId", Integer.parseInt(call.path.group(2)));
        template.addProperty("orgId", Integer.parseInt(call.path.group(3)));
        template.add("templateName", body.get("templateName"));
        template.add("templateData", body.get("templateData"));
        templates.add(template);
        JsonObject reply = new JsonObject();
        reply.addProperty("templateDataId", templateDataId);
        String number = call.path.group(1).equals("1") ? "credentialId" : "enrollmentDeviceTemplateNo";
        reply.add(number, com.google.gson.JsonNull.INSTANCE);
        for (JsonElement r : data.getAsJsonArray("fingerprintReaders")) {
            JsonObject reader = r.getAsJsonObject();
            if (!user.getAsJsonArray("accessPoints").contains(reader.get("accessPointId"))) {
                continue;
            }
            int templateNo = reader.has("nextTemplateNo") ? reader.get("nextTemplateNo").getAsInt() : 1;
            reader.addProperty("nextTemplateNo", templateNo + 1);
            JsonObject pending = new JsonObject();
            pending.addProperty("templateNo", templateNo);
            pending.addProperty("templateDataId", templateDataId);
            pending.add("templateData", body.get("templateData"));
            String serial = reader.get("serialNo").getAsString();
            JsonObject sync = data.getAsJsonObject("fingerprintSyncPending");
            if (!sync.has(serial)) {
                sync.add(serial, new JsonArray());
            }
            sync.getAsJsonArray(serial).add(pending);
            if (reader.get("serialNo").equals(body.get("enrollmentDeviceSerialNumber"))) {
                reply.addProperty(number, templateNo);
            }
        }
        return message(reply);
    }

    private JsonElement fingerTemplates(Call call) throws Refusal {
        caller(call);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("fingerTemplates")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("accessorId").getAsString().equals(call.path.group(1)) && t.get("orgId").getAsString().equals(call.path.group(2))) {
                JsonObject item = new JsonObject();
                item.add("templateDataId", t.get("templateDataId"));
                item.add("templateName", t.get("templateName"));
                list.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("templates", list);
        return message(reply);
    }

    private JsonElement syncPendingDevices(Call call) throws Refusal {
        caller(call);
        JsonArray devices = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("fingerprintSyncPending").entrySet()) {
            if (e.getValue().getAsJsonArray().size() > 0) {
                devices.add(e.getKey());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("devices", devices);
        return message(reply);
    }

    private JsonArray pending(String serial) {
        JsonObject sync = data.getAsJsonObject("fingerprintSyncPending");
        return sync.has(serial) ? sync.getAsJsonArray(serial) : new JsonArray();
    }

    /** v2: fpTemplates [{templateNo, templateData}]; v1: templatesToSync [{credentialId, templateDataId, templateData}]. */
    private JsonElement templatesToSync(Call call) throws Refusal {
        caller(call);
        boolean v1 = call.path.group(1).equals("1");
        JsonArray list = new JsonArray();
        for (JsonElement e : pending(call.path.group(2))) {
            JsonObject p = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add(v1 ? "credentialId" : "templateNo", p.get("templateNo"));
            if (v1) {
                item.add("templateDataId", p.get("templateDataId"));
            }
            item.add("templateData", p.get("templateData"));
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add(v1 ? "templatesToSync" : "fpTemplates", list);
        return message(reply);
    }

    /** The reader holds these now: v2 {"templateNo":[n]}, v1 {"syncedTemplates":[{credentialId, ...}]}. */
    private JsonElement templatesSynced(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        List<JsonElement> numbers = new ArrayList<>();
        if (body.has("templateNo")) {
            body.getAsJsonArray("templateNo").forEach(numbers::add);
        } else {
            body.getAsJsonArray("syncedTemplates").forEach(t -> numbers.add(t.getAsJsonObject().get("credentialId")));
        }
        JsonArray list = pending(call.path.group(2));
        for (int i = list.size() - 1; i >= 0; i--) {
            if (numbers.contains(list.get(i).getAsJsonObject().get("templateNo"))) {
                list.remove(i);
            }
        }
        data.getAsJsonArray("fingerprintSync").add(body);
        return message("Templates synced");
    }

    private JsonElement deleteFinger(Call call) throws Refusal {
        caller(call);
        JsonArray templates = data.getAsJsonArray("fingerTemplates");
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getAsJsonObject().get("templateDataId").getAsString().equals(call.path.group(3))) {
                templates.remove(i);
                JsonObject reply = new JsonObject();
                reply.addProperty("gatewayStatus", "online");
                return message(reply);
            }
        }
        throw new Refusal(404, "Template not found");
    }

    // ---- cards ----

    /** The enrolled card of the organisation with this credential id, or null. */
    private JsonObject enrolledCard(Call call, JsonElement credentialId) {
        for (JsonElement e : data.getAsJsonObject("cards").getAsJsonArray("enrolled")) {
            JsonObject card = e.getAsJsonObject();
            if (card.get("orgId").getAsString().equals(call.path.group(1)) && card.get("credentialId").equals(credentialId)) {
                return card;
            }
        }
        return null;
    }

    /** Issues the next free credential id for the card whose UID is sent. */
    private JsonElement newCredentialId(Call call) throws Refusal {
        caller(call);
        JsonObject cards = data.getAsJsonObject("cards");
        int id = cards.get("nextCredentialId").getAsInt();
        cards.addProperty("nextCredentialId", id + 1);
        cards.getAsJsonArray("issued").add(id);
        JsonObject reply = new JsonObject();
        reply.addProperty("credentialId", id);
        return message(reply);
    }

    private JsonElement isCardEnrolled(Call call) throws Refusal {
        caller(call);
        JsonObject reply = new JsonObject();
        reply.addProperty("cardEnrolled", enrolledCard(call, call.json().get("credentialId")) != null);
        return message(reply);
    }

    /** Keeps each card under its credential id; an id that another card (UID) holds is refused. */
    private JsonElement cardEnrolled(Call call) throws Refusal {
        caller(call);
        JsonObject body = call.json();
        for (JsonElement e : body.getAsJsonArray("enrolledCards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            JsonObject known = enrolledCard(call, card.get("credentialId"));
            if (known != null && !known.get("uuid").equals(card.get("uuid"))) {
                throw new Refusal(409, "Credential " + card.get("credentialId") + " belongs to another card");
            }
            if (known == null) {
                card.addProperty("orgId", call.path.group(1));
                card.add("mode", body.get("mode"));
                data.getAsJsonObject("cards").getAsJsonArray("enrolled").add(card);
            }
        }
        return message("Card enrolled successfully");
    }

    /** The user of the path, in the path's organisation. */
    private JsonObject cardUser(Call call) throws Refusal {
        caller(call);
        JsonObject user = byId("users", call.path.group(2));
        if (user == null || !user.get("orgId").getAsString().equals(call.path.group(1))) {
            throw new Refusal(404, "User not found");
        }
        return user;
    }

    /** The user's card and fingerprint switches (on unless the user says otherwise) and card details. */
    private JsonElement permissionsSettings(Call call) throws Refusal {
        JsonObject user = cardUser(call);
        JsonObject reply = new JsonObject();
        for (String feature : new String[] {"card", "fingerprint"}) {
            JsonObject toggle = new JsonObject();
            toggle.addProperty("isEnabled", !user.has(feature + "Enabled") || user.get(feature + "Enabled").getAsBoolean());
            reply.add(feature, toggle);
        }
        reply.add("cardDetails", user.has("cardDetails") ? user.get("cardDetails") : new JsonObject());
        return message(reply);
    }

    /** Assigns the card (type, facility code, id) to the user; a card another user holds is refused. */
    private JsonElement assignCredential(Call call) throws Refusal {
        JsonObject user = cardUser(call);
        JsonObject card = call.json();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject other = e.getAsJsonObject();
            if (other != user && other.has("cardDetails") && other.get("cardDetails").equals(card)) {
                throw new Refusal(409, "The card is assigned to another user");
            }
        }
        user.add("cardDetails", card);
        user.addProperty("cardAssigned", true);
        return message("Card assigned successfully");
    }

    private JsonElement unassignCredential(Call call) throws Refusal {
        JsonObject user = cardUser(call);
        user.remove("cardDetails");
        user.addProperty("cardAssigned", false);
        return message("Card unassigned successfully");
    }

    /** The organisation data fields asked for, of those the cards seed holds (cardTypes, facilityCodes). */
    private JsonElement cardTypes(Call call) throws Refusal {
        caller(call);
        JsonObject reply = new JsonObject();
        for (JsonElement field : call.json().getAsJsonArray("fields")) {
            if (data.getAsJsonObject("cards").has(field.getAsString())) {
                reply.add(field.getAsString(), data.getAsJsonObject("cards").get(field.getAsString()));
            }
        }
        return message(reply);
    }
}
