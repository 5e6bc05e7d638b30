// A stand-in for the app's own backend server, which can't be had here. It answers the kill switch
// and the Feed controller (Graph-style replies computed from stubs/backend/feed.json) and serves
// the images in stubs/backend/images.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class BackendServer {
    private static final String GRAPH = "https://graph.facebook.com/";
    private static final Path DATA = Paths.get("stubs/backend/feed.json");
    private static final Path IMAGES = Paths.get("stubs/backend/images");
    private static final Pattern FEED_LIMIT = Pattern.compile("(?:^|,)feed\\.limit\\((\\d+)\\)");
    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.png");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final String apiPath;
    private final JsonObject page;
    private final JsonObject killSwitch;
    private final JsonArray posts;
    private final JsonObject objects;

    /** An error reply: HTTP status plus message. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(String apiUrl) throws IOException {
        URI uri = URI.create(apiUrl);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        apiPath = (path.endsWith("/") ? path : path + "/").toLowerCase(Locale.ROOT);
        JsonObject data;
        try (Reader r = Files.newBufferedReader(DATA, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        page = data.getAsJsonObject("page");
        killSwitch = data.getAsJsonObject("killSwitch");
        posts = data.getAsJsonArray("posts");
        objects = data.getAsJsonObject("objects");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(String apiUrl) throws IOException {
        BackendServer backend = new BackendServer(apiUrl);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("/images/")) {
                image(ex, path.substring("/images/".length()));
            } else if (lower.equals(apiPath + "killswitch")) {
                reply(ex, 200, killSwitch(str(body(ex), "id")));
            } else if (lower.equals(apiPath + "feed")) {
                JsonObject body = body(ex);
                reply(ex, 200, feed(str(body, "Query"), str(body, "PageID")));
            } else {
                throw new Status(404, "Unknown path " + path);
            }
        } catch (Status e) {
            reply(ex, e.code, error(e.getMessage()));
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
            reply(ex, 400, error("Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            reply(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JsonObject killSwitch(String guid) {
        boolean kill = false;
        for (JsonElement g : killSwitch.getAsJsonArray("killedGuids")) {
            kill |= g.getAsString().equalsIgnoreCase(guid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("ShuldKillApplication", kill);
        o.addProperty("Message", kill ? killSwitch.get("message").getAsString() : "");
        return o;
    }

    /** Answers a Graph query: a field expansion (first page), a next-page URL or an object's source. */
    private JsonObject feed(String q, String pageId) throws IOException {
        String id = page.get("id").getAsString();
        if (pageId != null && !pageId.isEmpty() && !pageId.equals(id)) {
            throw new Status(404, "Unknown page " + pageId);
        }
        if (q == null || q.isEmpty()) {
            throw new Status(400, "Missing Query");
        }
        if (!q.startsWith(GRAPH)) {
            Matcher m = FEED_LIMIT.matcher(q);
            if (!m.find()) {
                throw new Status(400, "Unsupported query " + q);
            }
            JsonObject o = page.deepCopy();
            o.add("feed", slice(id, 0, Integer.parseInt(m.group(1))));
            return o;
        }
        URI uri = URI.create(q);
        String path = uri.getPath().substring(1);
        Map<String, String> params = params(uri.getRawQuery());
        if (path.endsWith("/feed")) {
            if (!path.equals(id + "/feed")) {
                throw new Status(404, "Unknown page " + path);
            }
            String offset = params.get("offset");
            String limit = params.get("limit");
            return slice(id, offset == null ? 0 : Integer.parseInt(offset),
                    limit == null ? 25 : Integer.parseInt(limit));
        }
        if (!path.isEmpty() && !path.contains("/") && "source".equals(params.get("fields"))) {
            if (!objects.has(path)) {
                throw new Status(404, "Unknown object " + path);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", path);
            o.add("source", objects.get(path));
            return o;
        }
        throw new Status(400, "Unsupported query " + q);
    }

    /** One page of posts; as Graph does, paging.previous past the first page, paging.next while posts remain. */
    private JsonObject slice(String id, int offset, int limit) {
        if (offset < 0 || limit < 1) {
            throw new Status(400, "Bad offset or limit");
        }
        long end = Math.min((long) offset + limit, posts.size());
        JsonArray data = new JsonArray();
        for (int i = offset; i < end; i++) {
            data.add(posts.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        JsonObject paging = new JsonObject();
        if (offset > 0) {
            paging.addProperty("previous", GRAPH + id + "/feed?limit=" + limit + "&offset=" + Math.max(0, offset - limit));
        }
        if (end < posts.size()) {
            paging.addProperty("next", GRAPH + id + "/feed?limit=" + limit + "&offset=" + end);
        }
        if (paging.size() > 0) {
            o.add("paging", paging);
        }
        return o;
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e.isJsonNull() ? new JsonObject() : e.getAsJsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && !e.isJsonNull() && !e.isJsonPrimitive()) {
            throw new Status(400, key + " must be a string");
        }
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.add("error", new JsonObject());
        o.getAsJsonObject("error").addProperty("message", message);
        return o;
    }

    private static void image(HttpExchange ex, String name) throws IOException {
        if (!IMAGE_NAME.matcher(name).matches() || !Files.isRegularFile(IMAGES.resolve(name))) {
            throw new Status(404, "No image " + name);
        }
        send(ex, 200, "image/png", Files.readAllBytes(IMAGES.resolve(name)));
    }

    private static void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
