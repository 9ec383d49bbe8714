/*
 * Stand-in for the panel service and the badge service, which cannot be had here: one small HTTP
 * server on 127.0.0.1 port 80, and on port 443 over HTTPS with the certificate in panelservice.p12
 * (stubs/hosts points the services' host names at it). The API answers only over HTTPS. Its state is
 * read from panel-data.json beside it and changed by what the app sends; every answer is computed
 * from the request and that state. Besides the app's calls it takes POST /reset (reload the data
 * file) and GET /state/<panelMemberID> (a member's state), for the tests.
 */
package panelservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelService {

    public static final String DATA_FILE = "stubs/server/panel-data.json";
    public static final String KEY_FILE = "stubs/server/panelservice.p12";
    private static final char[] KEY_PASSWORD = "panelservice".toCharArray();
    private static final String API = "/a/api/surveyanalytics.welnebex.";
    private static final String FILES = "http://rest.panelservice.example/files/";
    private static final String[] MEMBER_FIELDS = { "currentQPointValue", "needsProfileUpdate", "license",
            "defaultLanguage", "ideaScaleTokenUrl" };

    private JSONObject data;

    /** An answer with a status other than 200. */
    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server once per JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("panelservice.running") != null) {
            return;
        }
        final PanelService service = new PanelService();
        service.reset();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", exchange -> service.handle(exchange));
        server.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_FILE)) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", exchange -> service.handle(exchange));
        secure.start();
        System.setProperty("panelservice.running", "true");
    }

    private void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(API) && !(exchange instanceof HttpsExchange)) {
                send(exchange, 403, "text/plain", "The API takes HTTPS only".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(API)) {
                send(exchange, 200, "application/json", api(path.substring(API.length()),
                        exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/services/rest/members/[0-9a-f]{32}/badges")) {
                JSONObject member = memberByHash(path.split("/")[4]);
                if (member == null) {
                    send(exchange, 404, "text/plain", "No such member".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", member.getJSONArray("badges").toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/files/")) {
                file(exchange, path.substring("/files/".length()));
            } else if (path.equals("/reset")) {
                reset();
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/state/")) {
                send(exchange, 200, "application/json",
                        member(Long.parseLong(path.substring("/state/".length()))).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The envelope {status, response} for one API call. */
    private String api(String method, String query, String body) throws JSONException {
        JSONObject status = new JSONObject().put("method", method);
        JSONObject response = new JSONObject();
        try {
            if (!data.getString("apiKey").equals(query(query).get("apiKey"))) {
                throw new ApiError(403, "Invalid API key");
            }
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            response = call(method, request);
            status.put("code", 200).put("message", "OK");
        } catch (ApiError e) {
            status.put("code", e.code).put("message", e.getMessage());
        }
        return new JSONObject().put("status", status).put("response", response).toString();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private JSONObject call(String method, JSONObject request) throws ApiError, JSONException {
        if (method.equals("login")) {
            for (JSONObject m : objects(data.getJSONArray("members"))) {
                if (m.getString("email").equalsIgnoreCase(request.optString("email"))
                        && m.getString("password").equals(request.optString("password"))) {
                    JSONObject member = new JSONObject().put("panelMemberID", m.getLong("panelMemberID")).put("email", m.getString("email"));
                    return withMemberFields(m, new JSONObject().put("member", withMemberFields(m, member)));
                }
            }
            throw new ApiError(401, "Wrong email or password");
        }
        JSONObject m = member(request.optLong("panelMemberID"));
        JSONObject out = new JSONObject();
        switch (method) {
        case "surveys":
            out.put("surveys", m.getJSONArray("surveys")).put("history", m.getJSONArray("history"));
            break;
        case "surveysNear":
            out.put("surveys", surveysNear(m, request.getDouble("latitude"), request.getDouble("longitude")))
                    .put("history", m.getJSONArray("history"));
            break;
        case "surveyStarted":
            survey(m, request.optLong("surveyID"));
            m.getJSONArray("started").put(request.optLong("surveyID"));
            break;
        case "submitPartialSurvey":
            survey(m, request.optLong("surveyID"));
            m.getJSONArray("partial").put(request);
            break;
        case "submitSurvey":
            submitSurvey(m, request);
            break;
        case "getProfile":
            out.put("profile", m.getJSONArray("profile"));
            break;
        case "updateProfile":
            updateProfile(m, request.getJSONArray("profile"));
            break;
        case "panels":
            out.put("panels", panels(m, true));
            break;
        case "getPublicPanels":
            out.put("panels", panels(m, false));
            break;
        case "getPrimaryPanels":
            out.put("panels", new JSONArray().put(panel(m.getJSONArray("panels").getLong(0))));
            break;
        case "joinPanel":
            joinPanel(m, request);
            break;
        case "rewards":
        case "gameLinks":
            out.put(method, m.getJSONArray(method));
            break;
        case "licenseInfo":
            out.put("license", m.getJSONObject("license"));
            break;
        case "getTopics":
            JSONArray topics = new JSONArray();
            for (JSONObject t : objects(data.getJSONArray("topics"))) {
                topics.put(new JSONObject(t.toString()).put("comments", t.getJSONArray("comments").length()));
            }
            out.put("topics", topics);
            break;
        case "getComments":
            out.put("comments", topic(request.optInt("topicID")).getJSONArray("comments"));
            break;
        case "postComment":
            JSONObject topic = topic(request.optInt("topicID"));
            if (request.optString("comment").trim().isEmpty()) {
                throw new ApiError(400, "Empty comment");
            }
            topic.getJSONArray("comments").put(new JSONObject().put("sourceName", m.getString("name"))
                    .put("text", request.getString("comment")).put("creationDate", System.currentTimeMillis()));
            out.put("comments", topic.getJSONArray("comments"));
            break;
        case "getDiscussions":
            out.put("discussionsJSON", data.getJSONArray("discussions"));
            break;
        case "book":
            out.put("book", new JSONObject().put("title", data.getJSONObject("book").getString("title")).put("url", FILES + "book.epub"));
            break;
        case "rss":
            out.put("rss", new JSONObject().put("url", FILES + "feed.rss"));
            break;
        case "userDefinedLocationSurvey":
            out.put("locations", m.getJSONArray("locations"));
            break;
        case "updateMemberDetails":
            m.put("defaultLanguage", request.getInt("defaultLanguage"));
            break;
        case "inviteFriends":
            JSONArray addresses = request.getJSONArray("emailAddressValues");
            for (int i = 0; i < addresses.length(); i++) {
                if (!addresses.getString(i).trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiError(400, "Not an email address: " + addresses.getString(i));
                }
            }
            for (int i = 0; i < addresses.length(); i++) {
                m.getJSONArray("invites").put(addresses.getString(i).trim());
            }
            break;
        case "submitNetUsage":
            m.getJSONArray("netUsage").put(new JSONObject().put("bytesReceived", request.getLong("bytesReceived"))
                    .put("bytesSent", request.getLong("bytesSent")));
            break;
        default:
            throw new ApiError(404, "Unknown method " + method);
        }
        return withMemberFields(m, out);
    }

    private static JSONObject withMemberFields(JSONObject member, JSONObject out) throws JSONException {
        for (String field : MEMBER_FIELDS) {
            out.put(field, member.get(field));
        }
        return out;
    }

    private static Iterable<JSONObject> objects(JSONArray array) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private JSONObject member(long id) throws ApiError, JSONException {
        return find(data.getJSONArray("members"), "panelMemberID", id, "Unknown member " + id);
    }

    private JSONObject memberByHash(String md5) throws Exception {
        for (JSONObject m : objects(data.getJSONArray("members"))) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(m.getString("email").toLowerCase().getBytes(StandardCharsets.UTF_8));
            if (String.format("%032x", new BigInteger(1, digest)).equals(md5)) {
                return m;
            }
        }
        return null;
    }

    private static int indexOf(JSONArray array, String key, long value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optLong(key) == value) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsId(JSONArray ids, long id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** The entry whose key has this value, or a 404 with the message. */
    private static JSONObject find(JSONArray array, String key, long value, String notFound) throws ApiError, JSONException {
        int i = indexOf(array, key, value);
        if (i < 0) {
            throw new ApiError(404, notFound);
        }
        return array.getJSONObject(i);
    }

    private static JSONObject survey(JSONObject m, long surveyID) throws ApiError, JSONException {
        return find(m.getJSONArray("surveys"), "id", surveyID, "Survey " + surveyID + " is not open for this member");
    }

    /** The full submit: the survey moves to history with the answers, and its points are added. */
    private static void submitSurvey(JSONObject m, JSONObject request) throws ApiError, JSONException {
        JSONObject survey = survey(m, request.optLong("surveyID"));
        m.getJSONArray("surveys").remove(indexOf(m.getJSONArray("surveys"), "id", survey.getLong("id")));
        survey.put("sections", request.getJSONArray("sections"));
        if (request.has("latitude")) {
            survey.put("submittedAt", new JSONObject().put("latitude", request.getDouble("latitude"))
                    .put("longitude", request.getDouble("longitude")));
        }
        m.getJSONArray("history").put(survey);
        m.put("currentQPointValue", m.getInt("currentQPointValue") + survey.optInt("qPointValue"));
    }

    /** Open surveys that a location alert places within its radius of the given point. */
    private static JSONArray surveysNear(JSONObject m, double lat, double lng) throws JSONException {
        JSONArray near = new JSONArray();
        for (JSONObject alert : objects(m.getJSONArray("locations"))) {
            double dLat = Math.toRadians(alert.getDouble("latitude") - lat);
            double dLng = Math.toRadians(alert.getDouble("longitude") - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(alert.getDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
            int i = indexOf(m.getJSONArray("surveys"), "id", alert.getLong("surveyID"));
            if (6371000 * 2 * Math.asin(Math.sqrt(a)) <= alert.getDouble("radius") && i >= 0) {
                near.put(m.getJSONArray("surveys").get(i));
            }
        }
        return near;
    }

    /** Takes each profile's new value and response; dates come as MM-dd-yyyy and are kept as yyyy-MM-dd. */
    private static void updateProfile(JSONObject m, JSONArray updates) throws ApiError, JSONException {
        JSONArray profiles = m.getJSONArray("profile");
        for (JSONObject update : objects(updates)) {
            JSONObject profile = find(profiles, "id", update.getLong("id"), "Unknown profile " + update.getLong("id"));
            Object value = update.opt("value");
            if (profile.getInt("type") == 2 && value != null) {
                try {
                    value = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("MM-dd-yyyy").parse((String) value));
                } catch (ParseException e) {
                    throw new ApiError(400, "Not a date: " + value);
                }
            }
            profile.put("value", value == null ? JSONObject.NULL : value);
            profile.put("response", update.getJSONObject("response"));
        }
        m.put("needsProfileUpdate", false);
    }

    private JSONObject panel(long id) throws ApiError, JSONException {
        return find(data.getJSONArray("panels"), "id", id, "Unknown panel " + id);
    }

    /** The member's panels, or the public ones the member has not joined. */
    private JSONArray panels(JSONObject m, boolean joined) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : objects(data.getJSONArray("panels"))) {
            boolean member = containsId(m.getJSONArray("panels"), p.getLong("id"));
            if (joined ? member : !member && p.getBoolean("public")) {
                out.put(p);
            }
        }
        return out;
    }

    private void joinPanel(JSONObject m, JSONObject request) throws ApiError, JSONException {
        String code = request.optString("rewardCode");
        JSONObject panel = null;
        if (code.isEmpty()) {
            panel = panel(request.optLong("panelID"));
            if (!panel.getBoolean("public")) {
                throw new ApiError(403, "Panel " + panel.getLong("id") + " is private");
            }
        } else {
            for (JSONObject p : objects(data.getJSONArray("panels"))) {
                if (code.equals(p.optString("rewardCode"))) {
                    panel = p;
                }
            }
            if (panel == null) {
                throw new ApiError(400, "Invalid reward code");
            }
        }
        if (!containsId(m.getJSONArray("panels"), panel.getLong("id"))) {
            m.getJSONArray("panels").put(panel.getInt("id"));
        }
    }

    private JSONObject topic(int id) throws ApiError, JSONException {
        return find(data.getJSONArray("topics"), "id", id, "Unknown topic " + id);
    }

    /** Images (one solid colour from the name), the book as an EPUB and the feed as RSS. */
    private void file(HttpExchange exchange, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(name.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 48, 48);
            ImageIO.write(image, "png", out);
            send(exchange, 200, "image/png", out.toByteArray());
        } else if (name.equals("book.epub")) {
            JSONObject data = this.data.getJSONObject("book");
            Book book = new Book();
            book.getMetadata().addTitle(data.getString("title"));
            int n = 0;
            for (JSONObject chapter : objects(data.getJSONArray("chapters"))) {
                String html = "<html><head><title>" + chapter.getString("title") + "</title></head><body>"
                        + chapter.getString("html") + "</body></html>";
                book.addSection(chapter.getString("title"), new Resource(html.getBytes(StandardCharsets.UTF_8), "chapter" + (++n) + ".html"));
            }
            new EpubWriter().write(book, out);
            send(exchange, 200, "application/epub+zip", out.toByteArray());
        } else if (name.equals("feed.rss")) {
            JSONObject feed = data.getJSONObject("feed");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<!DOCTYPE rss PUBLIC \"-//Netscape Communications//DTD RSS 0.91//EN\" \"http://my.netscape.com/publish/formats/rss-0.91.dtd\">"
                    + "<rss version=\"0.91\"><channel><title>")
                    .append(escape(feed.getString("title"))).append("</title>");
            for (JSONObject item : objects(feed.getJSONArray("items"))) {
                xml.append("<item><title>").append(escape(item.getString("title"))).append("</title><link>")
                        .append(escape(item.getString("link"))).append("</link><description>")
                        .append(escape(item.getString("description"))).append("</description></item>");
            }
            send(exchange, 200, "application/rss+xml", xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
