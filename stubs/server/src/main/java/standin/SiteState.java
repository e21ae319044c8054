// Stand-in for the service-desk site and its add-on servlet, used by the start command and the
// tests: the state seeded from seed.json and kept in memory, and what each call computes from it.
// Callers hold the lock of this object for the whole call.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.Json.obj;
import static standin.Json.objects;
import static standin.Json.put;
import static standin.Json.strings;

/**
 * Holds the users, portals, requests, articles and organisations read from one seed JSON in
 * memory, and answers each call by reading or changing those objects in place. The constructor
 * turns each request's and activity item's "ago" minutes into absolute times and hands out ids
 * from one shared counter, which later also numbers new users, requests, approvals, comments and
 * uploads. Signed-in users are found by random session ids. An upload stays a temporary file owned
 * by its uploader until create or comment binds it to one request. After that, only people who can
 * see that request may download it. Every refusal is thrown as ApiError carrying an HTTP status,
 * and nothing here synchronises, so callers must serialise calls.
 */
final class SiteState {

    /** A refused call: the HTTP status and the message the app shows. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final int PAGE_SIZE = 10;
    private static final String ATTACHMENT_PATH = "/servicedesk/customershim/secure/attachment/";

    final JSONObject site;
    private final JSONArray users, portals, requests, articles, organisations;
    /**
     * Sessions added here are never removed or timed out, so an id stays valid until the process
     * ends, unlike on a real site, where sessions expire.
     */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> xsrfTokens = new HashMap<>();
    private final Map<String, JSONObject> files = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    final List<String> passwordResets = new ArrayList<>();
    private long nextId = 20000;

    SiteState(JSONObject seed) {
        site = seed;
        users = Json.array(seed, "users");
        portals = Json.array(seed, "portals");
        requests = Json.array(seed, "requests");
        articles = Json.array(seed, "articles");
        organisations = Json.array(seed, "organisations");
        long now = System.currentTimeMillis();
        for (JSONObject r : objects(requests)) {
            put(r, "created", now - r.optLong("ago") * 60000);
            put(r, "id", nextId++);
            for (String name : new String[]{"participants", "organisations", "activity", "unsubscribed"}) {
                Json.array(r, name);
            }
            if (r.optJSONObject("values") == null) put(r, "values", new JSONObject());
            for (JSONObject item : objects(r.optJSONArray("activity"))) {
                put(item, "at", now - item.optLong("ago") * 60000);
            }
        }
    }

    static SiteState load(Path seed) throws java.io.IOException {
        return new SiteState(Json.parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    // ---- users and sign-in -------------------------------------------------------------------

    /** The user by name, e-mail or key, or null. */
    JSONObject user(String who) {
        for (JSONObject u : objects(users)) {
            if (u.optString("name").equalsIgnoreCase(who) || u.optString("email").equalsIgnoreCase(who)
                    || u.optString("key").equals(who)) return u;
        }
        return null;
    }

    /** The user whose password matches, or null; users without a password cannot sign in. */
    JSONObject login(String who, String password) {
        JSONObject u = user(who == null ? "" : who.trim());
        return u != null && u.has("password") && u.optString("password").equals(password) ? u : null;
    }

    String newSession(JSONObject u) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, u.optString("name"));
        return id;
    }

    JSONObject sessionUser(String id) {
        String name = sessions.get(id);
        return name == null ? null : user(name);
    }

    String xsrf(JSONObject u) {
        return xsrfTokens.computeIfAbsent(u.optString("name"), n -> UUID.randomUUID().toString());
    }

    JSONObject signUp(JSONObject body) {
        if (!site.optBoolean("signUpEnabled")) throw new ApiError(403, "Sign up is turned off on this site.");
        String email = body.optString("email").trim(), name = body.optString("fullname").trim();
        String password = body.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Enter a valid email address.");
        if (name.isEmpty() || password.isEmpty()) throw new ApiError(400, "Full name and password are required.");
        if (user(email) != null) throw new ApiError(400, "A user with this email address already exists.");
        JSONObject u = obj("name", email, "password", password, "key", "JIRAUSER" + nextId++,
                "displayName", name, "email", email);
        users.put(u);
        return obj("success", true);
    }

    /**
     * A reset is only recorded in passwordResets for callers to read, and no e-mail is sent,
     * unlike on a real site, which mails the customer a reset link.
     */
    void forgotPassword(String who) {
        if (user(who) == null || user(who).optBoolean("agent")) throw new ApiError(404, "There is no customer " + who + ".");
        passwordResets.add(user(who).optString("name"));
    }

    JSONObject userModel(JSONObject u, String base) {
        int open = 0, pending = 0, approvals = 0;
        for (JSONObject r : objects(requests)) {
            if (r.optString("reporter").equals(u.optString("name")) && !done(r)) open++;
            if (isApprover(u, r)) {
                approvals++;
                if (pending(r)) pending++;
            }
        }
        String avatar = avatar(u, base);
        // canChangePassword, canUpdateUser and canAdministerJIRA are fixed here for every user,
        // and notificationType is always "email". On a real site these follow each user's
        // permissions and settings.
        return obj("key", u.optString("key"), "name", u.optString("name"), "userName", u.optString("name"),
                "accountId", "", "displayName", u.optString("displayName"), "email", u.optString("email"),
                "emailAddress", u.optString("email"),
                "avatars", obj("small", avatar, "medium", avatar.replace("size=small", "size=medium"),
                        "large", avatar.replace("size=small", "size=large"), "xlarge", avatar.replace("size=small", "size=xlarge")),
                "canChangePassword", true, "canUpdateUser", true, "allOpenRequestsCount", open,
                "pendingApprovalsCount", pending, "approvalsCount", approvals, "notificationType", "email",
                "canAdministerJIRA", false, "agentForPortal", u.optBoolean("agent"));
    }

    /** A person as participant, approver, comment author or search hit. */
    JSONObject person(JSONObject u, String base) {
        String avatar = avatar(u, base);
        return obj("id", u.optString("name"), "name", u.optString("name"), "username", u.optString("name"),
                "key", u.optString("key"), "accountId", "", "displayName", u.optString("displayName"),
                "emailAddress", u.optString("email"), "active", true, "avatarUrl", avatar, "avatar", avatar,
                "avatarUrls", obj("48x48", avatar), "_links", obj("avatarUrls", obj("48x48", avatar)));
    }

    static String avatar(JSONObject u, String base) {
        // The avatar id is computed from the user key's hash (0 to 99), not read from a stored
        // avatar, so a user keeps the same picture but cannot change it, unlike on a real site.
        return base + "/secure/useravatar?size=small&ownerId=" + u.optString("name") + "&avatarId=" + Math.abs(u.optString("key").hashCode() % 100);
    }

    private List<String> orgIds(JSONObject u) {
        List<String> out = new ArrayList<>();
        for (JSONObject o : objects(organisations)) {
            if (Json.contains(o.optJSONArray("members"), u.optString("name"))) out.add(o.optString("id"));
        }
        return out;
    }

    private JSONObject organisation(String id) {
        for (JSONObject o : objects(organisations)) if (o.optString("id").equals(id)) return o;
        return null;
    }

    JSONObject organisationsModel(JSONObject u) {
        JSONArray out = new JSONArray();
        for (String id : orgIds(u)) out.put(obj("id", Integer.parseInt(id), "name", organisation(id).optString("name")));
        return obj("organisations", out);
    }

    // ---- portals, request types and fields ---------------------------------------------------

    JSONObject portal(int id) {
        for (JSONObject p : objects(portals)) if (p.optInt("id") == id) return p;
        throw new ApiError(404, "There is no portal " + id + ".");
    }

    JSONObject requestType(int portalId, int id) {
        for (JSONObject t : objects(portal(portalId).optJSONArray("requestTypes"))) if (t.optInt("id") == id) return t;
        throw new ApiError(404, "Portal " + portalId + " has no request type " + id + ".");
    }

    static String icon(JSONObject t) {
        return "/servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=" + t.optString("icon");
    }

    JSONObject portalSummary(JSONObject p, String base) {
        return obj("id", p.optInt("id"), "key", p.optString("key"), "name", p.optString("name"),
                "description", p.optString("description"), "projectId", p.optInt("projectId"),
                "logoUrl", base + "/servicedesk/customershim/secure/portallogo/" + p.optInt("id"));
    }

    JSONArray portalList(String base) {
        JSONArray out = new JSONArray();
        for (JSONObject p : objects(portals)) out.put(portalSummary(p, base));
        return out;
    }

    /** The portal model with request types, groups and their order. */
    JSONObject portalModel(int id, String base) {
        JSONObject p = portal(id), out = portalSummary(p, base), order = new JSONObject();
        JSONArray types = new JSONArray(), groups = new JSONArray();
        for (JSONObject g : objects(p.optJSONArray("groups"))) {
            groups.put(obj("id", g.optInt("id"), "name", g.optString("name")));
            put(order, g.optString("id"), g.optJSONArray("types"));
        }
        for (JSONObject t : objects(p.optJSONArray("requestTypes"))) {
            JSONArray in = new JSONArray();
            for (JSONObject g : objects(p.optJSONArray("groups"))) {
                if (Json.contains(g.optJSONArray("types"), t.optString("id"))) in.put(g.optInt("id"));
            }
            types.put(obj("id", t.optInt("id"), "name", t.optString("name"), "description", t.optString("description"),
                    "introHtml", "<p>" + esc(t.optString("description")) + "</p>", "icon", t.optString("icon"),
                    "iconUrl", base + icon(t), "groups", in, "portalId", id));
        }
        JSONObject a = p.optJSONObject("announcement");
        if (a != null) {
            put(out, "portalAnnouncement", obj("header", a.optString("header"), "messageWiki", a.optString("message"),
                    "userLanguageHeader", a.optString("header"), "userLanguageMessageWiki", a.optString("message")));
        }
        return put(put(put(out, "reqTypes", types), "reqGroups", groups), "orderMapping", order);
    }

    /** Every portal with its request types, as the request list's filter reads them. */
    JSONArray portalRequestTypes() {
        JSONArray out = new JSONArray();
        for (JSONObject p : objects(portals)) {
            JSONArray types = new JSONArray();
            for (JSONObject t : objects(p.optJSONArray("requestTypes"))) {
                types.put(obj("value", t.optInt("id"), "displayValue", t.optString("name"), "requestTypeIcon", t.optString("icon")));
            }
            out.put(obj("id", p.optInt("id"), "name", p.optString("name"), "requestTypes", types));
        }
        return out;
    }

    private JSONArray optionValues(JSONObject f) {
        JSONArray out = new JSONArray();
        if (f.optString("type").contains("userpicker")) {
            for (JSONObject u : objects(users)) {
                if (!u.optBoolean("agent")) out.put(obj("value", u.optString("name"), "label", u.optString("displayName")));
            }
        }
        for (JSONObject o : objects(f.optJSONArray("options"))) {
            JSONObject v = obj("value", o.optString("id"), "label", o.optString("label"), "selected", false);
            if (o.has("children")) put(v, "children", optionValues(obj("options", o.optJSONArray("children"))));
            out.put(v);
        }
        return out;
    }

    /** The create-screen model of a request type (customer-portal form shape); an agent may raise it for a customer. */
    JSONObject reqCreate(JSONObject u, int portalId, int typeId) {
        JSONObject t = requestType(portalId, typeId);
        JSONArray fields = new JSONArray();
        for (JSONObject f : objects(t.optJSONArray("fields"))) {
            JSONObject v = obj("fieldId", f.optString("id"), "fieldType", f.optString("type"), "label", f.optString("label"),
                    "description", f.optString("description"), "required", f.optBoolean("required"), "displayed", true,
                    "values", optionValues(f));
            if (f.optString("type").startsWith("date")) {
                // The language is always en_US here, even after setLanguage has stored another
                // code on the user, whereas a real site answers in the user's chosen language.
                put(put(put(v, "dateFormat", site.optString("dateFormat")), "dateTimeFormat", site.optString("dateTimeFormat")),
                        "userLanguage", "en_US");
            }
            fields.put(v);
        }
        return obj("id", typeId, "name", t.optString("name"), "description", t.optString("description"),
                "portalId", portalId, "projectId", portal(portalId).optInt("projectId"), "fields", fields,
                "canRaiseOnBehalf", u.optBoolean("agent"), "canAddParticipants", true, "userLanguage", "en_US",
                "dateFormat", site.optString("dateFormat"), "dateTimeFormat", site.optString("dateTimeFormat"));
    }

    private static final String[][] SCHEMA = {{"textfield", "string", null}, {"textarea", "string", null},
            {"select", "option", null}, {"priority", "priority", null}, {"multiselect", "array", "option"},
            {"cascadingselect", "option-with-child", null}, {"radiobuttons", "option", null},
            {"multicheckboxes", "array", "option"}, {"datepicker", "date", null}, {"datetime", "datetime", null},
            {"userpicker", "user", null}, {"multiuserpicker", "array", "user"}, {"labels", "array", "string"},
            {"attachment", "array", "attachment"}};

    /** The request type's fields in the REST shape; an agent may raise it for a customer. */
    JSONObject requestTypeFields(JSONObject u, int portalId, int typeId) {
        JSONArray out = new JSONArray();
        for (JSONObject f : objects(requestType(portalId, typeId).optJSONArray("fields"))) {
            JSONObject schema = new JSONObject();
            for (String[] s : SCHEMA) {
                if (!s[0].equals(f.optString("type"))) continue;
                put(put(schema, "type", s[1]), "items", s[2]);
                if (f.optString("id").startsWith("customfield_")) {
                    put(put(schema, "custom", "com.atlassian.jira.plugin.system.customfieldtypes:" + s[0]),
                            "customId", Integer.parseInt(f.optString("id").substring(12)));
                } else put(schema, "system", f.optString("id"));
            }
            JSONArray valid = new JSONArray();
            for (JSONObject v : objects(optionValues(f))) valid.put(put(v, "selected", null));
            // Every field comes back as visible, and defaultValues is always empty. On a real site
            // both follow the request type's configuration, so defaults set up there never show in
            // this model.
            out.put(obj("fieldId", f.optString("id"), "name", f.optString("label"), "description", f.optString("description"),
                    "required", f.optBoolean("required"), "visible", true, "jiraSchema", schema, "validValues", valid,
                    "defaultValues", new JSONArray()));
        }
        return obj("requestTypeFields", out, "canRaiseOnBehalfOf", u.optBoolean("agent"), "canAddRequestParticipants", true);
    }

    /** Options of a select field that match the typed text, as the option feed reads them. */
    JSONObject fieldOptions(String fieldId, String typed) {
        JSONArray out = new JSONArray();
        for (JSONObject p : objects(portals)) {
            for (JSONObject t : objects(p.optJSONArray("requestTypes"))) {
                for (JSONObject f : objects(t.optJSONArray("fields"))) {
                    if (!f.optString("id").equals(fieldId) || out.length() > 0) continue;
                    for (JSONObject v : objects(optionValues(f))) {
                        if (!v.optString("label").toLowerCase(Locale.ROOT).contains(typed.toLowerCase(Locale.ROOT))) continue;
                        out.put(obj("id", v.optString("value"), "values", new JSONArray().put(v.optString("label")), "isSelected", false));
                    }
                }
            }
        }
        return obj("options", out, "columnNames", new JSONArray().put("Name"));
    }

    private static final List<String> PUBLIC_MODELS = List.of("login", "helpCenterBranding", "announcement");

    /** The models call: one key per model asked for; all but the public ones need a signed-in user. */
    JSONObject models(JSONObject u, JSONObject body, String base) {
        JSONObject o = body.optJSONObject("options") == null ? new JSONObject() : body.optJSONObject("options");
        JSONObject out = new JSONObject(), a = sub(site, "announcement"), h = sub(site, "helpCenter");
        List<String> names = strings(body.optJSONArray("models"));
        for (String name : names) {
            if (u == null && !PUBLIC_MODELS.contains(name)) throw new ApiError(401, "Log in first: this call needs the Authenticated user.");
        }
        int portalId = o.optJSONObject("portal") != null && o.optJSONObject("portal").has("id") ? o.optJSONObject("portal").optInt("id") : o.optInt("portalId");
        for (String name : names) {
            Object m;
            switch (name) {
                case "login": m = obj("sdUserSignUpEnabled", site.optBoolean("signUpEnabled"), "canReset", site.optBoolean("canReset")); break;
                case "announcement": m = obj("header", a.optString("header"), "message", a.optString("message")); break;
                case "helpCenterBranding":
                    m = obj("helpCenterTitle", h.optString("title"), "sharedPortalName", h.optString("sharedPortalName"), "translations",
                            obj(h.optString("locale", "en-US"), obj("announcementHeader", a.optString("header"), "announcementMessage", a.optString("message"))));
                    break;
                case "user": m = userModel(u, base); break;
                case "organisations": m = organisationsModel(u); break;
                case "portals": m = portalList(base); break;
                case "portal": m = portalModel(portalId, base); break;
                case "reqCreate": m = reqCreate(u, portalId, sub(o, name).optInt("id")); break;
                case "portalWebFragments": m = obj("pagePanels", obj("propertyPanels", new JSONArray())); break;
                case "allReqFilter": m = requestList(u, sub(o, name)); break;
                case "approvalListFilter": m = approvalList(u, sub(o, name)); break;
                case "portalsAndRequestTypes": m = portalRequestTypes(); break;
                case "reqDetails": m = reqDetails(u, sub(o, name).optString("key"), base, out); break;
                default: m = null;
            }
            put(out, name, m);
        }
        return u == null ? out : put(out, "xsrfToken", xsrf(u));
    }

    private static JSONObject sub(JSONObject o, String name) {
        return o.optJSONObject(name) == null ? new JSONObject() : o.optJSONObject(name);
    }

    // ---- requests -----------------------------------------------------------------------------

    JSONObject request(String key) {
        for (JSONObject r : objects(requests)) if (r.optString("key").equalsIgnoreCase(key)) return r;
        throw new ApiError(404, "Request " + key + " does not exist.");
    }

    /** The request if the user may see it: an agent, its reporter, a participant, an approver or a shared organisation. */
    JSONObject visible(JSONObject u, String key) {
        JSONObject r = request(key);
        if (!u.optBoolean("agent") && !canSee(u, r)) throw new ApiError(404, "Request " + key + " does not exist or you cannot see it.");
        return r;
    }

    private boolean canSee(JSONObject u, JSONObject r) {
        if (canAct(u, r) || isApprover(u, r)) return true;
        for (String id : orgIds(u)) if (Json.contains(r.optJSONArray("organisations"), id)) return true;
        return false;
    }

    private boolean canAct(JSONObject u, JSONObject r) {
        String name = u.optString("name");
        return r.optString("reporter").equals(name) || Json.contains(r.optJSONArray("participants"), name);
    }

    private JSONObject typeOf(JSONObject r) {
        return requestType(r.optInt("portal"), r.optInt("requestType"));
    }

    private boolean isApprover(JSONObject u, JSONObject r) {
        JSONObject config = typeOf(r).optJSONObject("approval");
        return r.has("approval") && config != null && Json.contains(config.optJSONArray("approvers"), u.optString("name"));
    }

    private static boolean pending(JSONObject r) {
        return r.has("approval") && r.optJSONObject("approval").optString("decision").isEmpty();
    }

    private String category(JSONObject r) {
        JSONObject statuses = site.optJSONObject("statuses");
        return statuses == null ? "indeterminate" : statuses.optString(r.optString("status"), "indeterminate");
    }

    private boolean done(JSONObject r) {
        return category(r).equals("done");
    }

    /** One row of the request list. */
    private JSONObject row(JSONObject r) {
        JSONObject t = typeOf(r), p = portal(r.optInt("portal"));
        return obj("key", r.optString("key"), "issueId", r.optLong("id"),
                "portalBaseUrl", "/servicedesk/customer/portal/" + p.optInt("id"), "portalId", p.optInt("id"),
                "portalName", p.optString("name"), "summary", value(r, "summary"), "status", r.optString("status"),
                "requestIcon", t.optString("icon"), "reporterDisplayName", user(r.optString("reporter")).optString("displayName"),
                "requestTypeName", t.optString("name"), "requestTypeId", t.optInt("id"), "createdDate", r.optLong("created"),
                "friendlyDate", friendly(r.optLong("created")), "categoryKey", category(r),
                "resolution", done(r) ? r.optString("resolution", site.optString("resolution", "Done")) : null);
    }

    /** The request list for the filters the list screen sends, one page at a time. */
    JSONObject requestList(JSONObject u, JSONObject o) {
        String reporter = o.optString("reporter"), status = o.optString("status");
        String text = o.optString("filter").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : objects(requests)) {
            if (!canSee(u, r) || !owned(u, r, reporter)) continue;
            if (status.equals("open") && done(r) || status.equals("closed") && !done(r)) continue;
            if (!matches(r, o, text)) continue;
            hits.add(r);
        }
        return page(hits, o, "requests");
    }

    /** The approvals the user answers: still pending (myPending) or all of them. */
    JSONObject approvalList(JSONObject u, JSONObject o) {
        boolean pendingOnly = o.optString("approvalQueryType").equals("myPending");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : objects(requests)) {
            if (isApprover(u, r) && (!pendingOnly || pending(r)) && matches(r, o, o.optString("filter").trim().toLowerCase(Locale.ROOT))) hits.add(r);
        }
        return page(hits, o, "requestList");
    }

    private boolean owned(JSONObject u, JSONObject r, String reporter) {
        boolean mine = r.optString("reporter").equals(u.optString("name"));
        switch (reporter) {
            case "all": return true;
            case "others": return !mine;
            case "APPROVER": return isApprover(u, r);
            case "all-orgs":
                for (String id : orgIds(u)) if (Json.contains(r.optJSONArray("organisations"), id)) return true;
                return false;
            default:
                return reporter.startsWith("org-") ? Json.contains(r.optJSONArray("organisations"), reporter.substring(4)) : mine;
        }
    }

    private boolean matches(JSONObject r, JSONObject o, String text) {
        if (o.optInt("portalId") != 0 && o.optInt("portalId") != r.optInt("portal")) return false;
        if (o.optInt("requestTypeId") != 0 && o.optInt("requestTypeId") != r.optInt("requestType")) return false;
        String hay = (r.optString("key") + " " + value(r, "summary") + " " + value(r, "description")).toLowerCase(Locale.ROOT);
        return hay.contains(text);
    }

    private JSONObject page(List<JSONObject> hits, JSONObject o, String listName) {
        hits.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
        int page = Math.max(1, o.optInt("selectedPage", 1));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) rows.put(row(hits.get(i)));
        return obj("totalPages", (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE, "selectedPage", page, "total", hits.size(),
                listName, rows, "portalRequestTypes", portalRequestTypes());
    }

    private static String value(JSONObject r, String fieldId) {
        return r.optJSONObject("values").optString(fieldId, "");
    }

    /** The details model of a request; top-level keys the details screens also read go into out. */
    JSONObject reqDetails(JSONObject u, String key, String base, JSONObject out) {
        JSONObject r = visible(u, key), t = typeOf(r);
        JSONObject reporter = user(r.optString("reporter"));
        JSONArray participants = new JSONArray(), orgs = new JSONArray(), fields = new JSONArray();
        for (String name : strings(r.optJSONArray("participants"))) participants.put(person(user(name), base));
        for (String id : strings(r.optJSONArray("organisations"))) orgs.put(obj("id", Integer.parseInt(id), "name", organisation(id).optString("name")));
        for (JSONObject f : objects(t.optJSONArray("fields"))) {
            Object v = r.optJSONObject("values").opt(f.optString("id"));
            if (v == null || f.optString("id").equals("summary")) continue;
            String text = display(f, v);
            String html = f.optString("type").equals("attachment") ? links(v) : "<p>" + esc(text).replace("\n", "<br/>") + "</p>";
            fields.put(obj("id", f.optString("id"), "label", f.optString("label"), "value", obj("text", text, "html", html)));
        }
        JSONArray activity = activity(r, base);
        JSONObject issue = obj("id", r.optLong("id"), "key", r.optString("key"), "summary", value(r, "summary"),
                "status", r.optString("status"), "friendlyDate", friendly(r.optLong("created")), "date", r.optLong("created"),
                "requestIcon", t.optString("icon"), "fields", fields, "activityStream", activity);
        put(out, "activities", activity);
        put(out, "currentStatus", obj("status", r.optString("status"), "statusCategory", category(r)));
        put(out, "requestFieldValues", r.optJSONObject("values").has("description") ? obj("description", value(r, "description")) : new JSONObject());
        put(put(out, "hasInsightFields", false), "hasStringFields", fields.length() > 0);
        return obj("key", r.optString("key"), "portalId", r.optInt("portal"), "issue", issue,
                "reporter", person(reporter, base), "requestTypeName", t.optString("name"),
                "participants", participants, "organisations", orgs, "actionSections", actions(u, r),
                "canRemoveParticipants", r.optString("reporter").equals(u.optString("name")),
                "canAddParticipants", canAct(u, r),
                "requiredResolutionCommentFormFields", obj("custom_default", obj("value", site.optString("resolution", "Done"))));
    }

    private JSONArray actions(JSONObject u, JSONObject r) {
        JSONArray workflow = new JSONArray(), other = new JSONArray();
        for (JSONObject t : transitions(u, r)) {
            workflow.put(obj("key", "com.atlassian.servicedesk:workflow-transition-" + t.optInt("id"), "label", t.optString("name"),
                    "params", obj("transitionId", t.optInt("id"), "submitName", t.optString("name"))));
        }
        boolean on = !Json.contains(r.optJSONArray("unsubscribed"), u.optString("name"));
        other.put(obj("key", "com.atlassian.servicedesk:cr-" + (on ? "unsubscribe" : "subscribe") + "-notification",
                "label", on ? "Don't notify me" : "Notify me"));
        if (canAct(u, r)) other.put(obj("key", "com.atlassian.servicedesk:cr-share-request", "label", "Share"));
        return new JSONArray().put(obj("key", "workflow", "items", workflow)).put(obj("key", "request", "items", other));
    }

    /** The request in the REST shape. */
    JSONObject restRequest(JSONObject u, String key, String base) {
        JSONObject r = visible(u, key), p = portal(r.optInt("portal"));
        JSONArray values = new JSONArray();
        for (JSONObject f : objects(typeOf(r).optJSONArray("fields"))) {
            Object v = r.optJSONObject("values").opt(f.optString("id"));
            if (v != null) values.put(obj("fieldId", f.optString("id"), "label", f.optString("label"), "value", obj("text", display(f, v))));
        }
        return obj("issueId", r.optString("id"), "issueKey", r.optString("key"), "requestTypeId", r.optString("requestType"),
                "serviceDeskId", p.optString("id"), "createdDate", date(r.optLong("created")),
                "reporter", person(user(r.optString("reporter")), base), "requestFieldValues", values,
                "currentStatus", obj("status", r.optString("status"), "statusCategory", category(r).toUpperCase(Locale.ROOT)),
                "serviceDesk", obj("id", p.optString("id"), "projectId", p.optString("projectId"), "projectName", p.optString("name"),
                        "projectKey", p.optString("key")),
                "_links", obj("web", base + "/servicedesk/customer/portal/" + p.optInt("id") + "/" + r.optString("key")));
    }

    private static JSONObject date(long at) {
        return obj("epochMillis", at, "friendly", friendly(at), "iso8601", Instant.ofEpochMilli(at).toString());
    }

    private String display(JSONObject f, Object v) {
        List<String> parts = new ArrayList<>();
        switch (f.optString("type")) {
            case "cascadingselect":
                JSONObject c = (JSONObject) v, parent = option(f.optJSONArray("options"), c.optString("parent"));
                parts.add(parent.optString("label"));
                if (c.has("child")) parts.add(option(parent.optJSONArray("children"), c.optString("child")).optString("label"));
                return String.join(" - ", parts);
            case "attachment":
                for (String id : strings((JSONArray) v)) parts.add(files.get(id).optString("name"));
                break;
            default:
                for (String id : v instanceof JSONArray ? strings((JSONArray) v) : List.of(String.valueOf(v))) {
                    if (f.optString("type").contains("userpicker")) parts.add(user(id).optString("displayName"));
                    else if (f.has("options")) parts.add(option(f.optJSONArray("options"), id).optString("label"));
                    else parts.add(id);
                }
        }
        return String.join(", ", parts);
    }

    private String links(Object ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids instanceof JSONArray ? strings((JSONArray) ids) : List.<String>of()) {
            String name = esc(files.get(id).optString("name")), href = ATTACHMENT_PATH + id + "/" + name + "?fileName=" + name;
            // A picture shows as its thumbnail, inside its link.
            String img = String.valueOf(URLConnection.guessContentTypeFromName(name)).startsWith("image/") ? "<img src=\"" + href + "\"/>" : "";
            out.add("<a href=\"" + href + "\">" + img + name + "</a>");
        }
        return String.join("<br/>", out);
    }

    private static JSONObject option(JSONArray options, String idOrLabel) {
        for (JSONObject o : objects(options)) {
            if (o.optString("id").equals(idOrLabel) || o.optString("label").equalsIgnoreCase(idOrLabel)) return o;
        }
        return null;
    }

    private JSONArray activity(JSONObject r, String base) {
        JSONArray out = new JSONArray();
        for (JSONObject item : objects(r.optJSONArray("activity"))) {
            JSONObject by = user(item.optString("author"));
            String type = item.optString("type");
            JSONObject v = obj("type", type, "friendlyDate", friendly(item.optLong("at")), "date", item.optLong("at"));
            if (type.endsWith("-comment")) {
                String html = "<p>" + esc(item.optString("comment")).replace("\n", "<br/>") + "</p>";
                if (item.has("attachments")) html += "<p>" + links(item.optJSONArray("attachments")) + "</p>";
                put(put(put(v, "author", by.optString("displayName")), "avatarUrl", avatar(by, base)), "comment", html);
            } else if (type.equals("approver-decision")) {
                put(put(put(put(v, "approverName", by.optString("displayName")), "decision", item.optString("decision")),
                        "toStatus", item.optString("toStatus")), "avatarUrl", avatar(by, base));
            } else {
                put(put(v, "status", item.optString("status", null)), "resolution", item.optString("resolution", null));
            }
            out.put(v);
        }
        return out;
    }

    // ---- changes to requests ------------------------------------------------------------------

    /** Creates a request from raw field values (form or REST shape) and uploaded temporary files. */
    JSONObject create(JSONObject u, int portalId, int typeId, JSONObject raw, List<String> tempIds, String onBehalfOf) {
        JSONObject t = requestType(portalId, typeId), values = new JSONObject();
        List<String> missing = new ArrayList<>();
        JSONObject reporter = onBehalfOf.isEmpty() ? u : user(onBehalfOf);
        if (reporter == null) throw new ApiError(400, "There is no user " + onBehalfOf + ".");
        for (JSONObject f : objects(t.optJSONArray("fields"))) {
            Object v = f.optString("type").equals("attachment") ? attach(u, tempIds, null) : normalize(f, raw.opt(f.optString("id")));
            if (v != null) put(values, f.optString("id"), v);
            else if (f.optBoolean("required")) missing.add(f.optString("label") + " is required.");
        }
        if (!missing.isEmpty()) throw new ApiError(400, String.join(" ", missing));
        JSONObject p = portal(portalId);
        int number = 0;
        for (JSONObject r : objects(requests)) {
            if (r.optString("key").startsWith(p.optString("key") + "-")) number = Math.max(number, Integer.parseInt(r.optString("key").substring(p.optString("key").length() + 1)));
        }
        long now = System.currentTimeMillis();
        JSONObject r = obj("key", p.optString("key") + "-" + (number + 1), "id", nextId++, "portal", portalId,
                "requestType", typeId, "reporter", reporter.optString("name"), "status", site.optString("initialStatus"),
                "created", now, "values", values, "participants", new JSONArray(), "organisations", new JSONArray(),
                "activity", new JSONArray(), "unsubscribed", new JSONArray());
        if (t.has("approval")) {
            put(put(r, "approval", obj("id", nextId++, "decision", "")), "status", "Waiting for approval");
            r.optJSONArray("activity").put(obj("type", "approval-created", "author", reporter.optString("name"), "at", now));
        }
        for (String id : values.has("attachment") ? strings(values.optJSONArray("attachment")) : List.<String>of()) put(files.get(id), "request", r.optString("key"));
        requests.put(r);
        return r;
    }

    /** The field's value in stored form, or null when none was given; refuses values the field does not offer. */
    private Object normalize(JSONObject f, Object raw) {
        List<String> ids = new ArrayList<>();
        for (Object e : raw instanceof JSONArray ? listOf((JSONArray) raw) : raw == null ? List.of() : List.of(raw)) {
            String id = e instanceof JSONObject ? first((JSONObject) e, "id", "name", "key", "value") : String.valueOf(e).trim();
            if (!id.isEmpty() && !(f.has("options") && (id.equals("0") || id.equals("-1")))) ids.add(id);
        }
        if (ids.isEmpty()) return null;
        String type = f.optString("type"), label = f.optString("label");
        JSONArray out = new JSONArray();
        for (String id : ids) {
            if (type.contains("userpicker")) {
                JSONObject who = user(id);
                if (who == null) throw new ApiError(400, label + ": there is no user " + id + ".");
                out.put(who.optString("name"));
            } else if (f.has("options")) {
                JSONObject o = option(f.optJSONArray("options"), id);
                if (o == null) throw new ApiError(400, label + ": " + id + " is not an option.");
                out.put(o.optString("id"));
            } else out.put(id);
        }
        switch (type) {
            case "multiselect": case "multicheckboxes": case "multiuserpicker": case "labels":
                return out;
            case "cascadingselect":
                JSONObject child = raw instanceof JSONObject ? ((JSONObject) raw).optJSONObject("child") : null;
                JSONObject parent = option(f.optJSONArray("options"), out.optString(0));
                if (child == null || first(child, "id", "value").isEmpty()) return obj("parent", out.optString(0));
                JSONObject o = option(parent.optJSONArray("children"), first(child, "id", "value"));
                if (o == null) throw new ApiError(400, label + ": " + first(child, "id", "value") + " is not an option under " + parent.optString("label") + ".");
                return obj("parent", out.optString(0), "child", o.optString("id"));
            default:
                return out.optString(0);
        }
    }

    private static List<Object> listOf(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.opt(i));
        return out;
    }

    private static String first(JSONObject o, String... names) {
        for (String n : names) if (!o.optString(n).isEmpty()) return o.optString(n);
        return "";
    }

    JSONObject comment(JSONObject u, String key, String text, List<String> tempIds) {
        JSONObject r = visible(u, key);
        JSONArray ids = attach(u, tempIds, r);
        if (text.trim().isEmpty() && ids == null) throw new ApiError(400, "The comment is empty.");
        JSONObject item = obj("id", nextId++, "type", "requester-comment", "author", u.optString("name"),
                "at", System.currentTimeMillis(), "comment", text.trim(), "attachments", ids);
        r.optJSONArray("activity").put(item);
        return obj("id", item.optString("id"), "body", text, "public", true, "created", date(item.optLong("at")));
    }

    /** Turns the user's temporary files into attachments (of r, when given); null when there are none. */
    private JSONArray attach(JSONObject u, List<String> tempIds, JSONObject r) {
        JSONArray out = new JSONArray();
        for (String temp : tempIds) {
            JSONObject f = files.get(temp.replace("temp", ""));
            if (!temp.startsWith("temp") || f == null || f.has("request") || !f.optString("owner").equals(u.optString("name"))) {
                throw new ApiError(400, "There is no temporary attachment " + temp + ".");
            }
            out.put(f.optString("id"));
            if (r != null) {
                put(f, "request", r.optString("key"));
                Json.array(r.optJSONObject("values"), "attachment").put(f.optString("id"));
            }
        }
        return out.length() == 0 ? null : out;
    }

    JSONObject upload(JSONObject u, int portalId, String name, String type, byte[] bytes) {
        portal(portalId);
        String id = String.valueOf(nextId++);
        files.put(id, obj("id", id, "name", name, "type", type, "owner", u.optString("name")));
        blobs.put(id, bytes);
        return obj("temporaryAttachments", new JSONArray().put(obj("temporaryAttachmentId", "temp" + id, "fileName", name)));
    }

    /** The attachment file (name, type) and its bytes, if the user may see its request. */
    Object[] download(JSONObject u, String id) {
        JSONObject f = files.get(id);
        if (f == null || (f.has("request") ? !canSee(u, request(f.optString("request"))) : !f.optString("owner").equals(u.optString("name")))) {
            throw new ApiError(404, "There is no attachment " + id + ".");
        }
        return new Object[]{f, blobs.get(id)};
    }

    List<JSONObject> transitions(JSONObject u, JSONObject r) {
        JSONObject all = site.optJSONObject("transitions");
        return canAct(u, r) && all != null ? objects(all.optJSONArray(r.optString("status"))) : List.of();
    }

    JSONObject transitionList(JSONObject u, String key) {
        JSONArray out = new JSONArray();
        for (JSONObject t : transitions(u, visible(u, key))) out.put(obj("id", t.optString("id"), "name", t.optString("name")));
        // Paging is fixed here: start 0, limit 50 and isLastPage true, with no start or limit
        // argument read. The real REST API pages this list by the caller's start and limit.
        return obj("size", out.length(), "start", 0, "limit", 50, "isLastPage", true, "values", out);
    }

    void transition(JSONObject u, String key, String id, String comment) {
        JSONObject r = visible(u, key);
        for (JSONObject t : transitions(u, r)) {
            if (!t.optString("id").equals(id)) continue;
            if (!comment.trim().isEmpty()) comment(u, key, comment, List.of());
            setStatus(r, t.optString("to"));
            r.optJSONArray("activity").put(obj("type", "status-update", "author", u.optString("name"), "at", System.currentTimeMillis(),
                    "status", r.optString("status"), "resolution", r.optString("resolution", null)));
            return;
        }
        throw new ApiError(400, "Transition " + id + " is not available for " + key + ".");
    }

    private void setStatus(JSONObject r, String status) {
        put(r, "status", status);
        put(r, "resolution", done(r) ? site.optString("resolution", "Done") : null);
    }

    JSONObject approvals(JSONObject u, String key, String base) {
        JSONObject r = visible(u, key), a = r.optJSONObject("approval"), config = typeOf(r).optJSONObject("approval");
        JSONArray out = new JSONArray();
        if (a != null && config != null) {
            String decision = a.optString("decision");
            JSONArray approvers = new JSONArray();
            for (String name : strings(config.optJSONArray("approvers"))) {
                approvers.put(obj("approver", person(user(name), base),
                        "approverDecision", decision.isEmpty() || !name.equals(a.optString("by")) ? "pending" : decision));
            }
            out.put(obj("id", a.optInt("id"), "name", config.optString("name"), "finalDecision", decision.isEmpty() ? "pending" : decision,
                    "canAnswerApproval", decision.isEmpty() && isApprover(u, r), "approvers", approvers,
                    "createdDate", date(r.optLong("created")), "completedDate", a.has("at") ? date(a.optLong("at")) : null));
        }
        // As with transitionList, paging is fixed and ignores any start or limit. A request holds
        // at most one approval here, so values has zero or one entry, while a real site can list
        // several approvals for one request.
        return obj("size", out.length(), "start", 0, "limit", 50, "isLastPage", true, "values", out);
    }

    void decide(JSONObject u, String key, String approvalId, String decision) {
        JSONObject r = visible(u, key), a = r.optJSONObject("approval"), config = typeOf(r).optJSONObject("approval");
        if (a == null || !a.optString("id").equals(approvalId)) throw new ApiError(404, "There is no approval " + approvalId + " on " + key + ".");
        if (!isApprover(u, r)) throw new ApiError(403, "You are not an approver of " + key + ".");
        if (!pending(r)) throw new ApiError(400, "This approval was already answered.");
        if (!decision.equals("approve") && !decision.equals("decline")) throw new ApiError(400, "The decision must be approve or decline.");
        boolean yes = decision.equals("approve");
        long now = System.currentTimeMillis();
        put(put(put(a, "decision", yes ? "approved" : "declined"), "by", u.optString("name")), "at", now);
        setStatus(r, config.optString(yes ? "onApprove" : "onDecline"));
        r.optJSONArray("activity").put(obj("type", "approver-decision", "author", u.optString("name"), "at", now,
                "decision", yes ? "approved" : "rejected", "toStatus", r.optString("status")));
    }

    /** Customers the request could be shared with that match the text. */
    JSONArray participantSearch(JSONObject u, String key, String q, String base) {
        JSONObject r = visible(u, key);
        JSONArray out = new JSONArray();
        String text = q.trim().toLowerCase(Locale.ROOT);
        for (JSONObject c : objects(users)) {
            String name = c.optString("name");
            if (c.optBoolean("agent") || name.equals(u.optString("name")) || name.equals(r.optString("reporter"))
                    || Json.contains(r.optJSONArray("participants"), name)) continue;
            if (holds(c, text)) out.put(person(c, base));
        }
        return out;
    }

    /** The user search of the site, or with customers only a service desk's customer search: who holds the text. */
    JSONArray userSearch(String q, boolean customers, String base) {
        JSONArray out = new JSONArray();
        for (JSONObject c : objects(users)) {
            if (!(customers && c.optBoolean("agent")) && holds(c, q.trim().toLowerCase(Locale.ROOT))) out.put(person(c, base));
        }
        return out;
    }

    private static boolean holds(JSONObject c, String text) {
        return (c.optString("name") + " " + c.optString("displayName") + " " + c.optString("email")).toLowerCase(Locale.ROOT).contains(text);
    }

    JSONArray share(JSONObject u, String key, List<String> names, List<String> orgIds, String base) {
        JSONObject r = visible(u, key);
        if (!canAct(u, r)) throw new ApiError(403, "You cannot share " + key + ".");
        for (String name : names) {
            JSONObject c = user(name);
            if (c == null || c.optBoolean("agent")) throw new ApiError(400, "There is no customer " + name + ".");
            if (!canAct(c, r)) r.optJSONArray("participants").put(c.optString("name"));
        }
        for (String id : orgIds) {
            if (!orgIds(u).contains(id)) throw new ApiError(400, "You are not in organisation " + id + ".");
            if (!Json.contains(r.optJSONArray("organisations"), id)) r.optJSONArray("organisations").put(id);
        }
        JSONArray out = new JSONArray();
        for (String name : strings(r.optJSONArray("participants"))) out.put(person(user(name), base));
        return out;
    }

    /** Removes participants (the reporter may remove anyone, others only themselves) or organisations (the reporter). */
    void unshare(JSONObject u, String key, List<String> names, List<String> orgIds) {
        JSONObject r = visible(u, key);
        boolean reporter = r.optString("reporter").equals(u.optString("name"));
        for (String name : names) {
            JSONObject c = user(name);
            if (c == null || !Json.contains(r.optJSONArray("participants"), c.optString("name"))) throw new ApiError(400, name + " is not a participant of " + key + ".");
            if (!reporter && c != u) throw new ApiError(403, "Only the reporter can remove other participants.");
            Json.remove(r.optJSONArray("participants"), c.optString("name"));
        }
        if (!orgIds.isEmpty() && !reporter) throw new ApiError(403, "Only the reporter can remove organisations.");
        for (String id : orgIds) Json.remove(r.optJSONArray("organisations"), id);
    }

    JSONObject subscribe(JSONObject u, String issueId, boolean on) {
        JSONObject r = null;
        for (JSONObject each : objects(requests)) if (each.optString("id").equals(issueId) && canSee(u, each)) r = each;
        if (r == null) throw new ApiError(404, "Request " + issueId + " does not exist or you cannot see it.");
        Json.remove(r.optJSONArray("unsubscribed"), u.optString("name"));
        if (!on) r.optJSONArray("unsubscribed").put(u.optString("name"));
        return obj("subscribed", on);
    }

    // ---- add-on servlet: notification history and push -----------------------------------------

    /** What others did to the requests the user follows, newest first. */
    JSONArray notifications(JSONObject u, String userKey, int limit, int offset, String base) {
        if (!u.optString("key").equals(userKey)) throw new ApiError(403, "The user key is not yours.");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject r : objects(requests)) {
            if (!canSee(u, r) || Json.contains(r.optJSONArray("unsubscribed"), u.optString("name"))) continue;
            for (JSONObject item : objects(r.optJSONArray("activity"))) {
                JSONObject by = user(item.optString("author"));
                String type = item.optString("type"), who = by.optString("displayName"), message;
                if (by.optString("name").equals(u.optString("name")) || type.equals("approval-created") && !isApprover(u, r)) continue;
                if (type.endsWith("-comment")) message = who + " commented: " + item.optString("comment");
                else if (type.equals("approver-decision")) message = who + " " + (item.optString("decision").equals("approved") ? "approved" : "declined") + " the request";
                else if (type.equals("approval-created")) message = "Your approval is needed";
                else message = who + " changed the status to " + item.optString("status");
                all.add(obj("issueKey", r.optString("key"), "notificationTitle", r.optString("key") + " " + value(r, "summary"),
                        "notificationMessage", message, "notificationDate", String.valueOf(item.optLong("at")),
                        "actionMakerAvatarUrl", avatar(by, base), "portalId", r.optString("portal")));
            }
        }
        all.sort((a, b) -> b.optString("notificationDate").compareTo(a.optString("notificationDate")));
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, offset); i < Math.min(all.size(), offset + limit); i++) out.put(all.get(i));
        return out;
    }

    JSONObject push(JSONObject u, String userKey, String token, boolean register) {
        if (!u.optString("key").equals(userKey)) throw new ApiError(403, "The user key is not yours.");
        if (token == null || token.isEmpty()) throw new ApiError(400, "The device token is missing.");
        Set<String> tokens = pushTokens.computeIfAbsent(userKey, k -> new LinkedHashSet<>());
        if (register) tokens.add(token);
        else tokens.remove(token);
        return obj("userKey", userKey, "registered", register);
    }

    /** The device tokens registered for push to the user with this key. */
    Set<String> pushTokens(String userKey) {
        return new LinkedHashSet<>(pushTokens.getOrDefault(userKey, Set.of()));
    }

    // ---- translations and knowledge base ------------------------------------------------------

    JSONObject languages(JSONObject u) {
        JSONObject out = new JSONObject(), names = new JSONObject();
        for (JSONObject l : objects(site.optJSONArray("languages"))) {
            put(out, l.optString("code"), obj("enabled", l.optBoolean("enabled"), "name", l.optString("name")));
            if (l.optBoolean("enabled")) put(names, l.optString("code"), l.optString("name"));
        }
        // The switcher's list is given only when it offers a language.
        if (names.length() > 0) put(out, "languageSwitcherLanguages", names);
        return put(out, "selectedLanguage", u.optString("language", "en_US"));
    }

    JSONObject setLanguage(JSONObject u, String code) {
        for (JSONObject l : objects(site.optJSONArray("languages"))) {
            if (l.optString("code").equals(code) && l.optBoolean("enabled")) {
                put(u, "language", code);
                return obj("language", code);
            }
        }
        throw new ApiError(400, "Language " + code + " is not offered.");
    }

    private static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static boolean anyWord(String text, List<String> words) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : words) if (t.contains(w)) return true;
        return words.isEmpty();
    }

    JSONObject searchRequestTypes(String query, int limit, Integer portalId, String base) {
        JSONArray out = new JSONArray();
        List<String> words = words(query);
        for (JSONObject p : objects(portals)) {
            if (portalId != null && p.optInt("id") != portalId) continue;
            for (JSONObject t : objects(p.optJSONArray("requestTypes"))) {
                if (out.length() >= limit || !anyWord(t.optString("name") + " " + t.optString("description"), words)) continue;
                out.put(obj("id", t.optInt("id"), "name", t.optString("name"), "description", t.optString("description"),
                        "icon", t.optString("icon"), "iconUrl", base + icon(t), "portalId", p.optInt("id"),
                        "portalName", p.optString("name"), "issueType", p.optInt("id")));
            }
        }
        return obj("requestTypes", out);
    }

    /** Articles with any of the words, in one portal (by key) or all, one page at a time. */
    JSONObject searchArticles(String query, String portalKey, int perPage, int pageNumber, String base) {
        List<String> words = words(query);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : objects(articles)) {
            JSONObject p = portal(a.optInt("portal"));
            if (portalKey != null && !p.optString("key").equalsIgnoreCase(portalKey)) continue;
            if (anyWord(a.optString("title") + " " + a.optString("body"), words)) hits.add(a);
        }
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (pageNumber - 1) * perPage); i < Math.min(hits.size(), pageNumber * perPage); i++) {
            JSONObject a = hits.get(i);
            out.put(obj("id", a.optInt("id"), "title", highlight(a.optString("title"), words),
                    "portalName", portal(a.optInt("portal")).optString("name"), "portalId", a.optInt("portal"),
                    "bodyTextHighlights", highlight(a.optString("body"), words), "appLinkUrl", base,
                    "url", "/servicedesk/customer/kb/view/" + a.optInt("id")));
        }
        return obj("results", out, "total", hits.size(), "pageNumber", pageNumber, "resultsPerPage", perPage);
    }

    JSONObject article(int id) {
        for (JSONObject a : objects(articles)) if (a.optInt("id") == id) return a;
        throw new ApiError(404, "There is no article " + id + ".");
    }

    private static String highlight(String text, List<String> words) {
        String out = esc(text);
        for (String w : words) out = out.replaceAll("(?i)(?<![\\p{L}@])(" + java.util.regex.Pattern.quote(esc(w)) + ")", "@@@hl@@@$1@@@endhl@@@");
        return out;
    }

    // ---- text ---------------------------------------------------------------------------------

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Times are shown in the JVM's default zone and checked against its current date, not in the
     * signed-in user's time zone as a real site does. Two users in different zones therefore see
     * the same "Today"/"Yesterday" labels.
     */
    static String friendly(long at) {
        ZonedDateTime d = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        String time = d.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
        if (d.toLocalDate().equals(LocalDate.now())) return "Today " + time;
        if (d.toLocalDate().equals(LocalDate.now().minusDays(1))) return "Yesterday " + time;
        return d.format(DateTimeFormatter.ofPattern("dd/MMM/yy h:mm a", Locale.US));
    }
}
