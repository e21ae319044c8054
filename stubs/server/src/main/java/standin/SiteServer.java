// Stand-in for the service-desk site and its add-on servlet, used by the start command and the
// tests: a small HTTP server on 127.0.0.1 that answers the calls the app makes from the state in
// SiteState. It is a server (not cloud) site; the add-on's licence call always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Json.obj;
import static standin.Json.strings;

public final class SiteServer {

    private static final String SERVLET = "/plugins/servlet/branded/mfjsdc/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final SiteState state;
    private final AtomicInteger answering = new AtomicInteger();
    private final Map<Pattern, Reply> broken = new java.util.concurrent.ConcurrentHashMap<>();

    private SiteServer(HttpServer http, ExecutorService pool, SiteState state) {
        this.http = http;
        this.pool = pool;
        this.state = state;
    }

    /** Starts the site on 127.0.0.1 (port 0 takes any free port), seeded from the file named by standin.seed. */
    public static SiteServer start(int port) {
        try {
            SiteState state = SiteState.load(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in site");
                t.setDaemon(true);
                return t;
            });
            SiteServer server = new SiteServer(http, pool, state);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** How many calls the site is answering now. */
    public int answering() {
        return answering.get();
    }

    /** The device tokens registered for push to the user with this key. */
    public Set<String> pushTokens(String userKey) {
        synchronized (state) {
            return state.pushTokens(userKey);
        }
    }

    /** The customers who asked for a password reset, in order. */
    public List<String> passwordResets() {
        synchronized (state) {
            return new ArrayList<>(state.passwordResets);
        }
    }

    /** For tests only: changes the site's state in place (the seed object: add-on, portals, articles...). */
    public void edit(java.util.function.Consumer<JSONObject> change) {
        synchronized (state) {
            change.accept(state.site);
        }
    }

    /** For tests only: answers each call whose method and path ("GET /rest/...") match [regex] with this status, type and body. */
    public void breakCalls(String regex, int status, String type, String body) {
        broken.put(Pattern.compile(regex), new Reply(status, type, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** For tests only: answers every call as the site's state computes it again. */
    public void mendCalls() {
        broken.clear();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
    }

    // ---- one call -----------------------------------------------------------------------------

    /** The parts of a call the routes read. */
    private final class Call {
        final HttpExchange ex;
        final String method, path, base;
        final byte[] body;
        final Map<String, List<String>> query;
        String[] groups = new String[0];
        JSONObject user;
        boolean badCredentials;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = host == null ? baseUrl() : "http://" + host;
            body = ex.getRequestBody().readAllBytes();
            query = pairs(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
                user = state.login(pair[0], pair.length > 1 ? pair[1] : "");
                badCredentials = user == null;
            } else {
                user = state.sessionUser(cookie("JSESSIONID"));
            }
        }

        boolean at(String method, String regex) {
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!this.method.equals(method) || !m.matches()) return false;
            groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
            return true;
        }

        String g(int i) {
            return groups[i];
        }

        int n(int i) {
            return Integer.parseInt(groups[i]);
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null ? "" : v.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            // The app writes "{," when a request has no field values but has attachments.
            return Json.parse(text().replace("{,", "{"));
        }

        String cookie(String name) {
            String all = ex.getRequestHeaders().getFirst("Cookie");
            for (String c : all == null ? new String[0] : all.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals(name) && kv.length > 1) return kv[1];
            }
            return "";
        }

        /** The signed-in user; refuses the call otherwise. */
        JSONObject need() {
            if (user == null || badCredentials) throw new SiteState.ApiError(401, "Log in first: this call needs the Authenticated user.");
            return user;
        }
    }

    /** A reply: status, content type, body and extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.merge(name, value, (a, b) -> a + "\n" + b);
            return this;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json;charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JSONObject body = obj("errorMessage", message, "errorMessages", new JSONArray().put(message),
                "errors", new JSONArray().put(obj("errorMessage", message)), "errms", message);
        return new Reply(status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + SiteState.esc(title) + "</title></head><body>"
                + "<h1>" + SiteState.esc(title) + "</h1>" + content + "</body></html>";
        return new Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        answering.incrementAndGet();
        try {
            answer(ex);
        } finally {
            answering.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call c = new Call(ex);
            Reply fault = broken.entrySet().stream().filter(b -> b.getKey().matcher(c.method + " " + c.path).matches())
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (fault != null) {
                reply = fault;
            } else synchronized (state) {
                reply = route(c);
            }
        } catch (SiteState.ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            for (String v : h.getValue().split("\n")) ex.getResponseHeaders().add(h.getKey(), v);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ---- routes -------------------------------------------------------------------------------

    private Reply route(Call c) throws IOException {
        String base = c.base;
        // Calls that need no sign-in.
        if (c.at("GET", "/rest/servicedeskapi/info")) {
            // platformVersion repeats the seed's version here. The site reports the Jira
            // platform's own version there, and its other info fields such as buildDate are left
            // out.
            return json(obj("version", state.site.optString("version"), "platformVersion", state.site.optString("version"),
                    "_links", obj("self", base + "/rest/servicedeskapi/info")));
        }
        if (c.at("GET", SERVLET + "AddonInfo")) {
            JSONObject addOn = state.site.optJSONObject("addOn");
            return json(obj("apiVersion", addOn.optInt("apiVersion"), "version", addOn.optString("version")));
        }
        if (c.at("GET", SERVLET + "license")) {
            // This site has no licence for the add-on, whoever asks.
            return json(obj("result", "noLicense", "version", state.site.optJSONObject("addOn").optString("version")));
        }
        if (c.at("POST", "/servicedesk/customer/user/login")) return login(c);
        if (c.at("POST", "/servicedesk/customer/user/signup")) return json(state.signUp(c.json()));
        if (c.at("POST", "/servicedesk/customer/user/forgotpassword")) {
            state.forgotPassword(c.json().optString("username"));
            return json(obj("sent", true));
        }
        if (c.at("GET", "/secure/useravatar") || c.at("GET", "/servicedesk/customershim/secure/viewavatar")
                || c.at("GET", "/servicedesk/customershim/secure/portallogo/(\\d+)")) {
            return new Reply(200, "image/png", png(c.path + c.q("ownerId") + c.q("avatarId")));
        }
        if (c.at("GET", "/servicedesk/customer/kb/view/(\\d+)")) {
            JSONObject a = state.article(c.n(1));
            return html(a.optString("title"), "<p>" + SiteState.esc(a.optString("body")) + "</p>");
        }
        if (c.badCredentials) {
            // The portal's form post tells of a refused sign-in in the body of a plain reply, where the app reads it.
            if (c.at("POST", "/servicedesk/customer/portal/(\\d+)/create/(\\d+)")) return error(200, "Log in first: this call needs the Authenticated user.");
            throw new SiteState.ApiError(401, "Log in first: this call needs the Authenticated user.");
        }
        if (c.at("POST", "/rest/servicedesk/1/customer/models")) return json(state.models(c.user, c.json(), base));
        if (c.at("GET", "/servicedesk/customer(/.*)?")) return webPage(c);

        // Calls of a signed-in user.
        JSONObject u = c.need();
        if (c.at("GET", "/rest/refinedtheme-jsd/latest/client/(site|category)/([^/]+)")) {
            // No theme add-on here: its switch reads as off, so the app shows the plain portal grid.
            return json(obj("globalJsdThemingActivated", false, "isAdmin", u.optBoolean("admin")));
        }
        if (c.at("GET", "/rest/servicedeskapi/servicedesk/(\\d+)/requesttype/(\\d+)/field")) {
            return json(state.requestTypeFields(u, c.n(1), c.n(2)));
        }
        if (c.at("GET", "/rest/insight/1.0/servicedesk/portalconfig")) {
            // No request type has Assets object fields.
            return json(obj("requestTypeId", c.q("requestTypeId"), "fields", new JSONArray()));
        }
        if (c.at("GET", "/rest/insight_servicedesk/1.0/servicedesk/insightvalues")) {
            state.visible(u, c.q("issueKey"));
            return json(new JSONArray());
        }
        if (c.at("POST", "/rest/nfeed/3.0/nFeed/field/input/options")) {
            JSONObject b = c.json();
            return json(state.fieldOptions(b.optString("customFieldId"), b.optString("userInput")));
        }
        if (c.at("POST", "/rest/servicedeskapi/servicedesk/(\\d+)/attachTemporaryFile")) return upload(c, u);
        if (c.at("POST", "/servicedesk/customer/portal/(\\d+)/create/(\\d+)")) return createFromForm(c, u);
        if (c.at("POST", "/rest/servicedeskapi/request")) {
            JSONObject b = c.json(), values = b.optJSONObject("requestFieldValues");
            values = values == null ? new JSONObject() : values;
            JSONObject r = state.create(u, b.optInt("serviceDeskId"), b.optInt("requestTypeId"), values,
                    strings(values.optJSONArray("attachment")), b.optString("raiseOnBehalfOf"));
            return json(state.restRequest(u, r.optString("key"), base));
        }
        if (c.at("GET", "/rest/servicedeskapi/request/([^/]+)")) return json(state.restRequest(u, c.g(1), base));
        if (c.at("GET", "/rest/servicedeskapi/request/([^/]+)/field")) return json(state.restRequest(u, c.g(1), base).optJSONArray("requestFieldValues"));
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/comment")) {
            return json(state.comment(u, c.g(1), c.json().optString("body"), List.of()));
        }
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/attachment")) {
            JSONObject b = c.json(), comment = b.optJSONObject("additionalComment");
            return json(state.comment(u, c.g(1), comment == null ? "" : comment.optString("body"), strings(b.optJSONArray("temporaryAttachmentIds"))));
        }
        if (c.at("GET", "/rest/servicedeskapi/request/([^/]+)/transition")) return json(state.transitionList(u, c.g(1)));
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/transition")) {
            JSONObject b = c.json(), comment = b.optJSONObject("additionalComment");
            state.transition(u, c.g(1), b.optString("id"), comment == null ? "" : comment.optString("body"));
            return json(new JSONObject());
        }
        if (c.at("GET", "/rest/servicedeskapi/request/([^/]+)/approval")) return json(state.approvals(u, c.g(1), base));
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/approval/(\\d+)")) {
            state.decide(u, c.g(1), c.g(2), c.json().optString("decision"));
            return json(state.approvals(u, c.g(1), base));
        }
        // startAt and maxResults are ignored here, and every match comes back. The site pages this
        // search by those parameters.
        if (c.at("GET", "/rest/api/2/user/search")) return json(state.userSearch(c.q("username"), false, base));
        if (c.at("GET", "/rest/servicedeskapi/servicedesk/(\\d+)/customer")) {
            state.portal(c.n(1));
            JSONArray found = state.userSearch(c.q("query"), true, base);
            // Paging is fixed here: start 0, limit 50 and isLastPage true, with every match in
            // values, whatever start or limit the call sends. The site pages this list by those
            // parameters.
            return json(obj("size", found.length(), "start", 0, "limit", 50, "isLastPage", true, "values", found));
        }
        if (c.at("GET", "/rest/servicedesk/1/customer/participants/([^/]+)/search")) {
            return json(state.participantSearch(u, c.g(1), c.q("q"), base));
        }
        if (c.at("PUT", "/rest/servicedesk/1/customer/participants/([^/]+)/share")) {
            JSONObject b = c.json();
            return json(obj("participants", state.share(u, c.g(1), strings(b.optJSONArray("usernames")), strings(b.optJSONArray("organisationIds")), base)));
        }
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/participant")) {
            // As at the site, POST adds the named participants.
            JSONArray all = state.share(u, c.g(1), strings(c.json().optJSONArray("usernames")), List.of(), base);
            // The same fixed paging as the customer list: the site would page participants by
            // start and limit.
            return json(obj("size", all.length(), "start", 0, "limit", 50, "isLastPage", true, "values", all));
        }
        if (c.at("DELETE", "/rest/servicedeskapi/request/([^/]+)/participant")) {
            // DELETE with the same body removes them; the app removes a participant with this call.
            state.unshare(u, c.g(1), strings(c.json().optJSONArray("usernames")), List.of());
            return json(new JSONObject());
        }
        if (c.at("POST", "/rest/servicedeskapi/request/([^/]+)/notification")) {
            // The app removes an organisation with this call.
            state.unshare(u, c.g(1), List.of(), strings(c.json().optJSONArray("organisations")));
            return json(new JSONObject());
        }
        if (c.at("PUT", "/rest/servicedesk/1/customer/notification/subscription/(\\d+)")
                || c.at("DELETE", "/rest/servicedesk/1/customer/notification/subscription/(\\d+)")) {
            return json(state.subscribe(u, c.g(1), c.method.equals("PUT")));
        }
        if (c.at("GET", SERVLET + "NotificationsHistory")) {
            int limit = c.q("limit").isEmpty() ? 20 : Integer.parseInt(c.q("limit"));
            int offset = c.q("offset").isEmpty() ? 0 : Integer.parseInt(c.q("offset"));
            return json(state.notifications(u, c.q("userKey"), limit, offset, base));
        }
        if (c.at("POST", SERVLET + "(Customer|CustomerLogout)")) {
            return json(state.push(u, c.q("userKey"), c.q("token"), c.g(1).equals("Customer")));
        }
        if (c.at("POST", "/rest/intenso/translation/1.0/configuration/languages")) return json(state.languages(u));
        if (c.at("POST", "/rest/intenso/translation/1.0/configuration/setLanguage/([^/]+)")) return json(state.setLanguage(u, c.g(1)));
        if (c.at("GET", "/rest/servicedesk/search/1/search/request-type")) {
            int limit = c.q("resultLimit").isEmpty() ? 20 : Integer.parseInt(c.q("resultLimit"));
            Integer portal = c.q("serviceDeskId").isEmpty() ? null : Integer.valueOf(c.q("serviceDeskId"));
            return json(state.searchRequestTypes(c.q("query"), limit, portal, base));
        }
        if (c.at("GET", "/rest/servicedesk/knowledgebase/latest/articles/(shared/)?search")) {
            int perPage = c.q("resultsPerPage").isEmpty() ? 20 : Integer.parseInt(c.q("resultsPerPage"));
            int page = c.q("pageNumber").isEmpty() ? 1 : Integer.parseInt(c.q("pageNumber"));
            String project = c.groups[1] != null || c.q("project").isEmpty() ? null : c.q("project");
            return json(state.searchArticles(c.q("query"), project, perPage, page, base));
        }
        if (c.at("GET", "/servicedesk/customershim/secure/attachment/(\\d+)/.*")) {
            Object[] file = state.download(u, c.g(1));
            JSONObject f = (JSONObject) file[0];
            return new Reply(200, f.optString("type", "application/octet-stream"), (byte[]) file[1])
                    .header("Content-Disposition", "attachment; filename=\"" + f.optString("name") + "\"");
        }
        throw new SiteState.ApiError(404, "Nothing is served at " + c.method + " " + c.path + ".");
    }

    /** The customer login form: a JSON answer for the app, a redirect for a browser form (os_destination). */
    private Reply login(Call c) {
        Map<String, List<String>> form = pairs(c.text());
        JSONObject u = state.login(first(form, "os_username"), first(form, "os_password"));
        String destination = first(form, "os_destination");
        if (u == null) {
            // As the site does: the form answers 200 without a session, so the next call is refused.
            return destination.isEmpty() ? json(obj("loginSucceeded", false))
                    : html("Log in", loginForm("Sorry, we didn't recognise that username and password."));
        }
        String session = "JSESSIONID=" + state.newSession(u) + "; Max-Age=86400; Path=/; HttpOnly";
        if (destination.isEmpty()) return json(obj("loginSucceeded", true, "user", u.optString("name"))).header("Set-Cookie", session);
        return new Reply(302, "text/html", new byte[0]).header("Set-Cookie", session)
                .header("Set-Cookie", "atlassian.xsrf.token=" + state.xsrf(u) + "; Path=/").header("Location", destination);
    }

    /** The web pages of the customer portal: the login form, or for a signed-in user a page that sets the xsrf cookie. */
    private Reply webPage(Call c) {
        if (c.user == null) return html("Log in", loginForm(""));
        return html(state.site.optJSONObject("helpCenter").optString("title"),
                "<p>Signed in as " + SiteState.esc(c.user.optString("displayName")) + ".</p>")
                .header("Set-Cookie", "atlassian.xsrf.token=" + state.xsrf(c.user) + "; Path=/");
    }

    private static String loginForm(String message) {
        return "<p>" + SiteState.esc(message) + "</p><form method=\"post\" action=\"/servicedesk/customer/user/login\">"
                + "<input name=\"os_username\"><input name=\"os_password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"os_destination\" value=\"/servicedesk/customer/portals\">"
                + "<button type=\"submit\">Log in</button></form>";
    }

    private Reply createFromForm(Call c, JSONObject u) {
        Map<String, List<String>> form = pairs(c.text());
        if (!first(form, "atl_token").equals(state.xsrf(u))) throw new SiteState.ApiError(403, "XSRF check failed: the atl_token is missing or stale.");
        JSONObject raw = new JSONObject();
        for (Map.Entry<String, List<String>> e : form.entrySet()) Json.put(raw, e.getKey(), new JSONArray(e.getValue()));
        for (Map.Entry<String, List<String>> e : form.entrySet()) {
            // A cascading select sends its child as <fieldId>:1.
            if (e.getKey().endsWith(":1")) {
                String parent = e.getKey().substring(0, e.getKey().length() - 2);
                Json.put(raw, parent, obj("id", first(form, parent), "child", obj("id", e.getValue().get(0))));
            }
        }
        List<String> temp = form.getOrDefault("filetoconvert", List.of());
        JSONObject r = state.create(u, c.n(1), c.n(2), raw, temp, first(form, "raiseOnBehalfOf"));
        return json(obj("issue", obj("key", r.optString("key"), "id", r.optLong("id")), "key", r.optString("key")));
    }

    private Reply upload(Call c, JSONObject u) {
        if (!"nocheck".equalsIgnoreCase(c.ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            throw new SiteState.ApiError(403, "XSRF check failed: send X-Atlassian-Token: nocheck.");
        }
        String type = String.valueOf(c.ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new SiteState.ApiError(400, "Send the file as multipart/form-data.");
        byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(c.body, boundary, 0); start >= 0; ) {
            int next = indexOf(c.body, boundary, start + boundary.length);
            int headEnd = indexOf(c.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(c.body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher part = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            // Only the first part named file is answered here. The site's attachTemporaryFile
            // takes several file parts in one call and lists a temporary attachment for each.
            if (name.find() && name.group(1).equals("file") && file.find()) {
                byte[] bytes = java.util.Arrays.copyOfRange(c.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                return json(state.upload(u, c.n(1), file.group(1), part.find() ? part.group(1).trim() : "application/octet-stream", bytes));
            }
            start = next;
        }
        throw new SiteState.ApiError(400, "The upload has no part named file.");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Map<String, List<String>> pairs(String encoded) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            out.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> v = form.get(name);
        return v == null ? "" : v.get(0);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A small square PNG whose colour follows the name, for avatars, icons and logos. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int colour = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
