// Stand-in for the app's server, for tests and the start: the API the app calls, served in-process on 127.0.0.1 from stubs/server/data.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.ralrenor.sirde.constants.ServiceURLs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's HTTP API from a JSON data file, in-process on a free loopback port. The
 * constructor seeds device states and the latest version from the data, and every request then
 * goes through handle, which counts it by path and routes it while holding the instance lock. The
 * three device calls work without a token; every other call needs an access token issued by
 * authenticate, bound to a login and a device. Devices, tokens, received uploads and request
 * counts are shared state that the synchronized test methods read back or change between requests.
 */
public class StandInServer {

    /**
     * Every handled path begins with this; handle cuts its length off, so "/api/v4.0/Rutas/Lista"
     * becomes the call path "/Rutas/Lista".
     */
    public static final String API_PATH = "/api/v4.0";
    public static final String DATA_FILE = "stubs/server/data.json";
    /** The app's own fallback for expiracion_formatos_qr_prev (GetConfigRequest): never send a later date. */
    public static final String QR_PREV_LIMIT = "2026-02-15 00:00:00";

    /**
     * serverConfig copies exactly these keys. Each must exist in the data's "config" unless the
     * user overrides it, because base.get throws on a missing key and the request then ends as
     * 400.
     */
    private static final String[] CONFIG_KEYS = {"id", "t_gps", "t_perm_datos", "t_sync_off", "mostrar_alertas",
            "validar_VAC", "validar_ruta", "validar_fecha", "desfase_horario", "t_horario", "tipo_entrada_rutas",
            "max_horas_entregas", "max_min_preregistro", "max_dias_syncmanual", "url_base_api", "login_inspector",
            "pass_inspector", "expiracion_formatos_qr_prev"};
    /**
     * The subset sent back inside the Autenticar reply. It is read from serverConfig's result, so
     * each key must also be among CONFIG_KEYS.
     */
    private static final String[] LOGIN_CONFIG_KEYS = {"t_gps", "t_perm_datos", "t_sync_off", "validar_VAC",
            "mostrar_alertas", "validar_fecha", "tipo_entrada_rutas", "max_horas_entregas", "max_dias_syncmanual"};
    /** Every call but Activar, EstadoActivacion and Autenticar needs "Authorization: schema <token>". */
    private static final List<String> TOKEN_CALLS = Arrays.asList("GET /Config/GetConfig", "GET /Rutas/Lista",
            "GET /Rutas/Extremos", "GET /Rutas/OrigenesDestinos", "POST /ViajesAdv/RegistrarViajes",
            "POST /PosicionesAdv/RegistrarPosiciones", "POST /TicketsAdv/RegistrarBilletes",
            "POST /IncidenciasAdv/RegistrarIncidencias", "GET /FechaHora/GetFechaHora", "POST /DeviceChanges/CambioHora",
            "POST /DeviceChanges/ActualizarEstadoConexion", "POST /Login", "POST /Apk/LastVersion",
            "POST /Apk/DownloadLastVersion");

    /** Upload kind (the body's array key) -> the id key and the other keys an item must carry. */
    private static final Map<String, String[]> UPLOAD_KEYS = new HashMap<>();
    static {
        // The first key of each array is the id key: upload names items by keys[0] and requires
        // all of the keys before storing an item.
        UPLOAD_KEYS.put("trips", new String[]{"id_viaje", "id_empresa", "id_concesion", "fecha_salida"});
        UPLOAD_KEYS.put("positions", new String[]{"id_posicion", "latitud", "longitud", "fecha", "id_viaje"});
        UPLOAD_KEYS.put("tickets", new String[]{"id_ticket", "id_trip", "scanning_date"});
        UPLOAD_KEYS.put("incidences", new String[]{"id_incidencia", "tipo_incidencia", "fecha", "id_viaje"});
    }

    /**
     * The only two values kept in devices; a device absent from the map counts as unknown.
     */
    private static final String ACTIVATED = "activated";
    private static final String DISABLED = "disabled";

    /**
     * What a token stands for: the login is used to find the user's config, companies and
     * concessions, and the device id is checked against devices on every token call.
     */
    private static class Session {
        final String login;
        final String deviceId;

        Session(String login, String deviceId) {
            this.login = login;
            this.deviceId = deviceId;
        }
    }

    /**
     * A response built while holding the lock and written after it is released; an empty body is
     * sent with no content at all.
     */
    private static class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject data;
    /**
     * Device id to ACTIVATED or DISABLED. It is seeded from the data, set to ACTIVATED by Activar
     * and to DISABLED by disableDevice.
     */
    private final Map<String, String> devices = new HashMap<>();
    /**
     * Access token to session. Only expireTokens removes entries, so every token issued stays
     * usable until then or until its device is disabled.
     */
    private final Map<String, Session> tokens = new HashMap<>();
    /**
     * Refresh token to session. Entries are never removed, so one refresh token can be exchanged
     * again and again, each time for a fresh pair.
     */
    private final Map<String, Session> refreshTokens = new HashMap<>();
    /**
     * Kind to stored objects. Upload keys are "deviceId/id"; keep keys are running counts "0",
     * "1", …
     */
    private final Map<String, Map<String, JSONObject>> received = new HashMap<>();
    /**
     * Keyed by path without the query; unknown calls and failed requests are counted too.
     */
    private final Map<String, Integer> requestCounts = new HashMap<>();
    /**
     * Milliseconds added to the JVM clock in the FechaHora reply; zero until setClockOffset is
     * called.
     */
    private long clockOffset;
    private String latestVersion;
    private byte[] latestFile;

    /**
     * Parses the data before binding. A missing "devices" or "version" section throws
     * JSONException, which start turns into IOException.
     */
    private StandInServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        JSONArray devs = data.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            // A device flagged both disabled and activated ends up DISABLED. A device with neither
            // flag is left out and stays unknown until Activar.
            if (d.optBoolean("disabled"))
                devices.put(d.getString("device_id"), DISABLED);
            else if (d.optBoolean("activated"))
                devices.put(d.getString("device_id"), ACTIVATED);
        }
        latestVersion = data.getJSONObject("version").getString("version_name");
        // The download serves the UTF-8 bytes of the data's "file" string until setLatestVersion
        // replaces them.
        latestFile = data.getJSONObject("version").getString("file").getBytes(StandardCharsets.UTF_8);

        // Port 0 lets the system pick any free port; baseUrl reads back the one actually bound.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Daemon threads do not keep a test JVM alive if stop is never called. Requests may run on
        // several threads, but they serialize on the instance lock in handle.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // One context at API_PATH catches every path below it, and route picks the call from
        // method and path.
        http.createContext(API_PATH, this::handle);
        http.start();
    }

    /** Starts on a free port of 127.0.0.1 with stubs/server/data.json (relative to the project root). */
    public static StandInServer start() throws IOException {
        // A relative path is resolved against the working directory, so this works only when the
        // process runs from the project root.
        return start(new File(DATA_FILE));
    }

    public static StandInServer start(File dataFile) throws IOException {
        try {
            // Read errors pass through as IOException. A file that is not JSON, or that lacks a
            // required section, becomes IOException with the JSONException as cause.
            return new StandInServer(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress; shutdownNow then interrupts the worker
        // threads.
        http.stop(0);
        executor.shutdownNow();
    }

    /** Calls every ServiceURLs setter with the new base, as InspectorEndpoints.setServiceUrls does (GetConfig included). */
    public static void pointAppAt(String baseurl) {
        // Meant to take baseUrl(). The three route URLs end in "?concesion=" so the app appends
        // the concession id, which routes reads back through param.
        ServiceURLs.setBaseUrl(baseurl);
        ServiceURLs.setUrlActivation(baseurl + "/Device/Activar");
        ServiceURLs.setUrlAuthentication(baseurl + "/Device/Autenticar");
        ServiceURLs.setUrlLoginActivationStateInspector(baseurl + "/Device/EstadoActivacion");
        ServiceURLs.setUrlTickets(baseurl + "/TicketsAdv/RegistrarBilletes");
        ServiceURLs.setUrlTrips(baseurl + "/ViajesAdv/RegistrarViajes");
        ServiceURLs.setUrlIncidences(baseurl + "/IncidenciasAdv/RegistrarIncidencias");
        ServiceURLs.setUrlPositions(baseurl + "/PosicionesAdv/RegistrarPosiciones");
        ServiceURLs.setUrlLoginInspector(baseurl + "/Login");
        ServiceURLs.setUrlUserConcessionsInspector(baseurl + "/User/Concessions");
        ServiceURLs.setUrlRoutes(baseurl + "/Rutas/Lista?concesion=");
        ServiceURLs.setUrlRouteOrigdest(baseurl + "/Rutas/OrigenesDestinos?concesion=");
        ServiceURLs.setUrlCities(baseurl + "/Rutas/Extremos?concesion=");
        ServiceURLs.setUrlMessages(baseurl + "/Message");
        ServiceURLs.setUrlServerDate(baseurl + "/FechaHora/GetFechaHora");
        ServiceURLs.setUrlServerLastVersion(baseurl + "/Apk/LastVersion");
        ServiceURLs.setUrlServerDownloadLastVersion(baseurl + "/Apk/DownloadLastVersion");
        ServiceURLs.setUrlChangeDate(baseurl + "/DeviceChanges/CambioHora");
        ServiceURLs.setUrlStatusConnection(baseurl + "/DeviceChanges/ActualizarEstadoConexion");
        ServiceURLs.setUrlGetConfig(baseurl + "/Config/GetConfig");
    }

    // ---- for tests: read back and change state ----

    /** What was received, one object per id: "trips", "positions", "tickets", "incidences",
     *  "clock_changes" (CambioHora), "connection_states" (ActualizarEstadoConexion). */
    public synchronized List<JSONObject> received(String kind) {
        Map<String, JSONObject> items = received.get(kind);
        // Returns a copy, so the caller can iterate while requests keep arriving. A kind never
        // received gives an empty list. The order is first arrival, and a resent id keeps its
        // first place.
        return items == null ? new ArrayList<JSONObject>() : new ArrayList<>(items.values());
    }

    /** Requests seen on a path below the base, e.g. "/Device/Activar" (query not counted apart). */
    public synchronized int requests(String path) {
        // Query strings are not part of the key, so "/Rutas/Lista?concesion=5" counts under
        // "/Rutas/Lista".
        Integer n = requestCounts.get(path);
        return n == null ? 0 : n;
    }

    /** "activated", "disabled" or null (unknown device). */
    public synchronized String deviceState(String deviceId) {
        // Also null for a device listed in the data with neither flag set.
        return devices.get(deviceId);
    }

    public synchronized void disableDevice(String deviceId) {
        // Takes effect at once for tokens already issued, because session() checks the device
        // state on every call; Activar then answers 403 and Autenticar answers 403.
        devices.put(deviceId, DISABLED);
    }

    /** Every access token issued so far is answered with 412 from now on; refresh tokens stay good. */
    public synchronized void expireTokens() {
        // The next token call answers 412; the app can get a new pair by calling Autenticar with
        // its "refresh" value.
        tokens.clear();
    }

    public synchronized void setLatestVersion(String versionName, byte[] file) {
        // Served from the next LastVersion and DownloadLastVersion calls on.
        latestVersion = versionName;
        latestFile = file;
    }

    /** FechaHora answers the JVM clock plus this many milliseconds. */
    public synchronized void setClockOffset(long millis) {
        // A negative value makes the reported time earlier than the JVM clock.
        clockOffset = millis;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The context matches by prefix, so cutting the prefix length leaves the call path, ""
            // for the base itself.
            String path = ex.getRequestURI().getPath().substring(API_PATH.length());
            // The body is read outside the lock so a slow client does not hold up other requests.
            byte[] body = readAll(ex.getRequestBody());
            // Counting and routing share one lock with the test methods, so a test sees a count
            // and the state change of the same request together.
            synchronized (this) {
                Integer n = requestCounts.get(path);
                requestCounts.put(path, n == null ? 1 : n + 1);
                reply = route(ex, ex.getRequestMethod() + " " + path, body);
            }
        } catch (JSONException e) {
            // Raised by parsing the body or by a missing key in the data; answered as 400 with the
            // parser's message.
            reply = error(400, "Bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime failure, for example a look-up in the data that finds nothing, is
            // answered as 500 with the exception's text.
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // The challenge names the same "schema" scheme that session() expects in Authorization.
        if (reply.code == 401)
            ex.getResponseHeaders().set("WWW-Authenticate", "schema realm=\"stand-in\"");
        // HttpServer reads -1 as "no body" and 0 as chunked, so an empty reply must be sent as -1.
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex, String call, byte[] rawBody) throws JSONException {
        // An empty body becomes null, which each handler checks. A non-empty body that is not a
        // JSON object throws and ends as 400, even on GET calls that ignore it.
        JSONObject body = rawBody.length == 0 ? null : new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
        // These three are matched before any token check, so they work without Authorization.
        switch (call) {
            case "POST /Device/Activar":
                return activate(body);
            case "POST /Device/EstadoActivacion":
                return activationState(body);
            case "POST /Device/Autenticar":
                return authenticate(body);
        }
        // The method is part of the key, so for example "GET /Login" is 404 because only POST is
        // listed.
        if (!TOKEN_CALLS.contains(call))
            return error(404, "No such call: " + call);
        Session session = session(ex);
        // A missing, malformed, unknown or expired token, or a device disabled since the token was
        // issued, all give 412 rather than 401.
        if (session == null)
            return error(412, "Token not valid");
        switch (call) {
            case "GET /Config/GetConfig":
                return json(200, serverConfig(session));
            case "GET /Rutas/Lista":
            case "GET /Rutas/Extremos":
            case "GET /Rutas/OrigenesDestinos":
                // The substring is "Lista", "Extremos" or "OrigenesDestinos", which is what routes
                // branches on.
                return routes(session, call.substring("GET /Rutas/".length()), param(ex, "concesion"));
            case "POST /ViajesAdv/RegistrarViajes":
                return upload("trips", session, body);
            case "POST /PosicionesAdv/RegistrarPosiciones":
                return upload("positions", session, body);
            case "POST /TicketsAdv/RegistrarBilletes":
                return upload("tickets", session, body);
            case "POST /IncidenciasAdv/RegistrarIncidencias":
                return upload("incidences", session, body);
            case "GET /FechaHora/GetFechaHora":
                // Plain decimal milliseconds since the epoch; an offset of 1000 reports one second
                // later than the JVM clock.
                return new Reply(200, "text/plain; charset=utf-8",
                        String.valueOf(System.currentTimeMillis() + clockOffset).getBytes(StandardCharsets.US_ASCII));
            case "POST /DeviceChanges/CambioHora":
                return keep("clock_changes", body);
            case "POST /DeviceChanges/ActualizarEstadoConexion":
                return keep("connection_states", body);
            case "POST /Login":
                // Always 200; only the "success" flag tells whether the inspector credentials
                // matched.
                return json(200, new JSONObject().put("success", isInspector(body)));
            case "POST /Apk/LastVersion":
                return json(200, new JSONObject().put("version_name", latestVersion));
            // Only DownloadLastVersion can reach here, because the TOKEN_CALLS check above let no
            // other call through.
            default: // POST /Apk/DownloadLastVersion
                return new Reply(200, "application/vnd.android.package-archive", latestFile);
        }
    }

    // ---- devices, credentials, tokens ----

    private Reply activate(JSONObject body) throws JSONException {
        // Checks run in order: credentials first (401), then missing device_id (400), disabled
        // (403), already activated (409). So a bad password with no device_id gives 401, and a
        // second Activar for the same device gives 409.
        if (userFor(body) == null)
            return error(401, "Wrong user or password");
        String deviceId = body.optString("device_id", "");
        if (deviceId.isEmpty())
            return error(400, "device_id missing");
        String state = devices.get(deviceId);
        if (DISABLED.equals(state))
            return error(403, "Device disabled");
        if (ACTIVATED.equals(state))
            return error(409, "Device already activated");
        devices.put(deviceId, ACTIVATED);
        return json(200, new JSONObject());
    }

    /**
     * Answers through the status code: 200 for an unknown device or a missing body, 403 for
     * disabled, and 409 for activated, which here is the expected answer rather than a failure.
     */
    private Reply activationState(JSONObject body) throws JSONException {
        String state = body == null ? null : devices.get(body.optString("device_id", ""));
        if (DISABLED.equals(state))
            return error(403, "Device disabled");
        if (ACTIVATED.equals(state))
            return error(409, "Device activated");
        return json(200, new JSONObject());
    }

    private Reply authenticate(JSONObject body) throws JSONException {
        if (body == null)
            return error(401, "No credentials");
        String deviceId = body.optString("device_id", "");
        JSONObject user;
        // Two ways in: a refresh token, which must have been issued for this same device_id, or
        // login and pass.
        if (body.has("refresh")) {
            Session old = refreshTokens.get(body.getString("refresh"));
            if (old == null || !old.deviceId.equals(deviceId))
                return error(401, "Refresh token not valid");
            user = findUser(old.login);
        } else {
            user = userFor(body);
        }
        if (user == null)
            return error(401, "Wrong user or password");
        // Credentials alone are not enough: an unknown device gives 401 and a disabled one gives
        // 403.
        String state = devices.get(deviceId);
        if (DISABLED.equals(state))
            return error(403, "Device disabled");
        if (!ACTIVATED.equals(state))
            return error(401, "Device not activated");

        Session session = new Session(user.getString("login"), deviceId);
        // Each success issues a new random pair; pairs issued earlier are not removed and stay
        // valid.
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(token, session);
        refreshTokens.put(refresh, session);

        // Lists every company of the user in the user's order, disabled ones included with their
        // flag; each concession takes its title from the data's "concesiones".
        JSONArray empresas = new JSONArray();
        JSONArray ids = user.getJSONArray("empresas");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject company = findCompany(ids.getInt(i));
            JSONArray concesiones = new JSONArray();
            JSONArray cids = company.getJSONArray("concesiones");
            for (int j = 0; j < cids.length(); j++)
                concesiones.put(new JSONObject().put("id_concesion", cids.getString(j))
                        .put("titulo", findConcession(cids.getString(j)).getString("titulo")));
            empresas.put(new JSONObject().put("id_empresa", company.getInt("id_empresa"))
                    .put("empresa", company.getString("empresa"))
                    .put("disabled", company.getBoolean("disabled"))
                    .put("concesiones", concesiones));
        }
        // The login reply carries the user's merged config, cut down to LOGIN_CONFIG_KEYS.
        JSONObject all = serverConfig(session);
        JSONObject config = new JSONObject();
        for (String key : LOGIN_CONFIG_KEYS)
            config.put(key, all.get(key));
        return json(200, new JSONObject().put("token", token).put("refresh", refresh)
                .put("empresas", empresas).put("config", config));
    }

    /** The session of the request's "Authorization: schema <token>", or null (unknown token or device disabled since). */
    private Session session(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The prefix is compared exactly, with case and one space, so "Bearer x" or "schema  x"
        // gives null.
        if (header == null || !header.startsWith("schema "))
            return null;
        Session session = tokens.get(header.substring("schema ".length()));
        // The device is checked on every call, so disableDevice cuts off tokens already issued.
        if (session == null || !ACTIVATED.equals(devices.get(session.deviceId)))
            return null;
        return session;
    }

    private JSONObject userFor(JSONObject body) throws JSONException {
        if (body == null)
            return null;
        // A missing login or pass gives null from optString, and a string's equals(null) is false,
        // so such a body matches no user.
        JSONObject user = findUser(body.optString("login", null));
        if (user == null || !user.getString("pass").equals(body.optString("pass", null)))
            return null;
        return user;
    }

    private boolean isInspector(JSONObject body) throws JSONException {
        if (body == null)
            return false;
        // Inspectors use the keys "usuario" and "password", not the device keys "login" and
        // "pass", and come from the separate "inspectores" list.
        JSONArray inspectors = data.getJSONArray("inspectores");
        for (int i = 0; i < inspectors.length(); i++) {
            JSONObject inspector = inspectors.getJSONObject(i);
            if (inspector.getString("usuario").equals(body.optString("usuario", null))
                    && inspector.getString("password").equals(body.optString("password", null)))
                return true;
        }
        return false;
    }

    // ---- data look-ups ----

    private JSONObject findUser(String login) throws JSONException {
        return find(data.getJSONArray("users"), "login", login);
    }

    private JSONObject findCompany(int id) throws JSONException {
        return find(data.getJSONArray("empresas"), "id_empresa", String.valueOf(id));
    }

    private JSONObject findConcession(String id) throws JSONException {
        return find(data.getJSONArray("concesiones"), "id_concesion", id);
    }

    /**
     * Returns the first object whose key matches and null when none does; findCompany passes the
     * id as decimal text, for example 3 becomes "3".
     */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getString(key).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    /** The 18 GetConfig keys in order: the data's config with the user's own values over it. */
    private JSONObject serverConfig(Session session) throws JSONException {
        JSONObject base = data.getJSONObject("config");
        JSONObject own = findUser(session.login).optJSONObject("config");
        JSONObject config = new JSONObject();
        for (String key : CONFIG_KEYS)
            config.put(key, own != null && own.has(key) ? own.get(key) : base.get(key));
        // Always replaced with this server's own address, so the data's value is never sent.
        config.put("url_base_api", baseUrl());
        // Turning 'T' into a space lets an ISO value compare as text with the limit. Both have
        // fixed-width, zero-padded fields, so a text comparison of the first characters orders
        // them by time. A later value, or one too short such as a bare date, is replaced by the
        // limit; an earlier full timestamp is kept.
        String qr = config.getString("expiracion_formatos_qr_prev").replace('T', ' ');
        if (qr.length() < QR_PREV_LIMIT.length() || qr.substring(0, QR_PREV_LIMIT.length()).compareTo(QR_PREV_LIMIT) > 0)
            config.put("expiracion_formatos_qr_prev", QR_PREV_LIMIT);
        return config;
    }

    /** The concession if one of the user's enabled companies holds it. */
    private JSONObject userConcession(Session session, String concessionId) throws JSONException {
        // Returns null when no company holds the concession or only disabled ones do; ids are
        // compared as strings.
        JSONArray ids = findUser(session.login).getJSONArray("empresas");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject company = findCompany(ids.getInt(i));
            if (company.getBoolean("disabled"))
                continue;
            JSONArray cids = company.getJSONArray("concesiones");
            for (int j = 0; j < cids.length(); j++)
                if (cids.getString(j).equals(concessionId))
                    return findConcession(concessionId);
        }
        return null;
    }

    private Reply routes(Session session, String what, String concessionId) throws JSONException {
        // A missing "concesion" parameter gives the same 404 as an unknown concession or one the
        // user does not hold.
        JSONObject concession = concessionId == null ? null : userConcession(session, concessionId);
        if (concession == null)
            return error(404, "Unknown concession " + concessionId);
        JSONObject cities = data.getJSONObject("ciudades");
        JSONArray rutas = concession.getJSONArray("rutas");
        JSONArray list = new JSONArray();
        Map<String, JSONObject> origins = new LinkedHashMap<>();
        Map<String, JSONObject> destinations = new LinkedHashMap<>();
        int ref = 0;
        // Lista and Extremos skip disabled routes. OrigenesDestinos lists every route with its
        // Deshabilitada flag. One loop builds both shapes, and the branch at the end picks which
        // one to send.
        for (int i = 0; i < rutas.length(); i++) {
            JSONObject ruta = rutas.getJSONObject(i);
            JSONArray ods = ruta.getJSONArray("OrigenesDestinos");
            if (what.equals("OrigenesDestinos")) {
                // "$id" counts through routes and their pairs in one sequence: route one gets "1",
                // its two pairs "2" and "3", and the next route "4".
                JSONObject out = new JSONObject().put("$id", String.valueOf(++ref)).put("IdRuta", ruta.getString("IdRuta"))
                        .put("Vac", ruta.getString("Vac")).put("Deshabilitada", ruta.getBoolean("Deshabilitada"))
                        .put("NumRuta", ruta.getInt("NumRuta"));
                JSONArray outOds = new JSONArray();
                for (int j = 0; j < ods.length(); j++) {
                    JSONObject od = ods.getJSONObject(j);
                    String from = od.getString("CodigoPoblacionOrigen");
                    String to = od.getString("CodigoPoblacionDestino");
                    outOds.put(new JSONObject().put("$id", String.valueOf(++ref))
                            .put("CodigoParadaOrigen", od.getInt("CodigoParadaOrigen"))
                            .put("CodigoPoblacionOrigen", nineDigits(from)).put("NombrePoblacionOrigen", cities.optString(from, from))
                            .put("CodigoParadaDestino", od.getInt("CodigoParadaDestino"))
                            .put("CodigoPoblacionDestino", nineDigits(to)).put("NombrePoblacionDestino", cities.optString(to, to)));
                }
                list.put(out.put("OrigenesDestinos", outOds));
            } else if (!ruta.getBoolean("Deshabilitada")) {
                list.put(new JSONObject().put("sid", ruta.getString("IdRuta")).put("name", ruta.getString("name")));
                for (int j = 0; j < ods.length(); j++) {
                    String from = ods.getJSONObject(j).getString("CodigoPoblacionOrigen");
                    String to = ods.getJSONObject(j).getString("CodigoPoblacionDestino");
                    // Keyed by town code, so a town used by several routes appears once, at the
                    // place of its first use.
                    origins.put(from, new JSONObject().put("sid", from).put("name", cities.optString(from, from)));
                    destinations.put(to, new JSONObject().put("sid", to).put("name", cities.optString(to, to)));
                }
            }
        }
        if (what.equals("Extremos"))
            return json(200, new JSONObject().put("origenes", new JSONArray(origins.values()))
                    .put("destinos", new JSONArray(destinations.values())));
        // Lista answers a bare JSON array, which json() cannot build because it takes an object.
        return new Reply(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- uploads ----

    /** Keeps each item once per device and id (a resent id replaces the earlier copy) and acknowledges it:
     *  ok when it has its id and every required key, error when a required key is missing;
     *  an item without its id cannot be named, so it is in neither list. */
    private Reply upload(String kind, Session session, JSONObject body) throws JSONException {
        // The items must sit under the kind's key, as in {"trips": […]}; without it the whole
        // request is 400.
        if (body == null || !body.has(kind))
            return error(400, "\"" + kind + "\" missing");
        String[] keys = UPLOAD_KEYS.get(kind);
        JSONArray items = body.getJSONArray(kind);
        Set<String> ok = new LinkedHashSet<>();
        Set<String> bad = new LinkedHashSet<>();
        Map<String, JSONObject> stored = received.get(kind);
        if (stored == null)
            received.put(kind, stored = new LinkedHashMap<>());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects, or that have no usable id, are skipped and reported in
            // neither list.
            String id = item == null ? null : idOf(item.opt(keys[0]));
            if (id == null)
                continue;
            boolean complete = true;
            for (String key : keys)
                complete &= item.has(key);
            if (complete) {
                // Keyed by device and id, so two devices can send the same id without overwriting
                // each other.
                stored.put(session.deviceId + "/" + id, item);
                ok.add(id);
            } else {
                bad.add(id);
            }
        }
        // The status is 200 even when every item lands in errorItems; the lists tell which ids
        // were accepted.
        return json(200, new JSONObject().put("statusCode", 200).put("statusMessage", "OK")
                .put("okItems", new JSONArray(ok)).put("errorItems", new JSONArray(bad)));
    }

    /** Town codes as the app's route look-up compares them (getRoutesExtendedByEndpoints): nine digits, "000028079". */
    private static String nineDigits(String code) {
        // A non-numeric code throws NumberFormatException, which handle answers as 500; "7"
        // becomes "000000007".
        return String.format("%09d", Long.parseLong(code));
    }

    /** "17" for 17 or 17.0 or "17"; null when absent or empty. */
    private static String idOf(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Whole numbers drop the fraction, so 17.0 becomes "17", while 17.5 stays "17.5".
            // Strings are kept as they are, so "017" and 17 name different items.
            return d == Math.rint(d) ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
        }
        if (value instanceof String && !((String) value).isEmpty())
            return (String) value;
        return null;
    }

    /**
     * Stores each body under the next index, "0", "1", …, with no merging of repeats. A missing
     * body is ignored but still gets 200.
     */
    private Reply keep(String kind, JSONObject body) throws JSONException {
        if (body != null) {
            Map<String, JSONObject> stored = received.get(kind);
            if (stored == null)
                received.put(kind, stored = new LinkedHashMap<>());
            stored.put(String.valueOf(stored.size()), body);
        }
        return json(200, new JSONObject());
    }

    // ---- helpers ----

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        // Splits the raw query on '&' and decodes only the value, so "concesion=a%20b" gives "a
        // b". The first matching pair wins, and pairs without '=' or with an empty name are
        // skipped.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        // A put with a non-null string key and a string value does not throw, so the catch only
        // satisfies the checked exception; if it ever ran, handle would answer 500.
        try {
            return json(code, new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
