/*
 * Stand-in for the Asyntai knowledge API server, which can't be reached here: the four endpoints
 * that AsyntaiClient calls, entries kept in memory.
 */
package knowledgeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/** A knowledge base over HTTP that checks the API key and, when given one, an entry limit. */
public final class KnowledgeApiServer {

    private static final String BASE = "/api/v1/knowledge/";
    private static final Pattern LIMIT = Pattern.compile("(?:^|&)limit=(\\d+)");
    private static final Pattern WEBSITE = Pattern.compile("(?:^|&)website_id=([^&]*)");

    private final HttpServer server;
    private final String key;
    private final int entryLimit;
    /** Entries by id, oldest first. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private int nextId = 1;

    private KnowledgeApiServer(HttpServer server, String key, int entryLimit) {
        this.server = server;
        this.key = key;
        this.entryLimit = entryLimit;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port, an entry limit of 0 means none. */
    public static KnowledgeApiServer start(int port, String key, int entryLimit) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KnowledgeApiServer api = new KnowledgeApiServer(http, key, entryLimit);
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("Invalid API key."));
        } else if (!path.startsWith(BASE)) {
            send(exchange, 404, error("Not found."));
        } else if (path.equals(BASE) && method.equals("GET")) {
            send(exchange, 200, list(query == null ? "" : query));
        } else if (path.equals(BASE + "text/") && method.equals("POST")) {
            add(exchange);
        } else {
            String id = path.substring(BASE.length()).replaceAll("/$", "");
            Entry entry = entries.get(id);
            if (entry == null) {
                send(exchange, 404, error("No entry with the id " + id + "."));
            } else if (method.equals("GET")) {
                JSONObject reply = new JSONObject();
                reply.put("id", id);
                reply.put("title", entry.title);
                reply.put("content", entry.content);
                send(exchange, 200, reply);
            } else if (method.equals("DELETE")) {
                entries.remove(id);
                send(exchange, 204, null);
            } else {
                send(exchange, 405, error("Method not allowed."));
            }
        }
    }

    private JSONObject list(String query) {
        Matcher limit = LIMIT.matcher(query);
        Matcher website = WEBSITE.matcher(query);
        int max = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
        String websiteId = website.find()
                ? URLDecoder.decode(website.group(1), StandardCharsets.UTF_8) : null;
        JSONArray page = new JSONArray();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (page.size() < max && (websiteId == null || websiteId.equals(e.getValue().websiteId))) {
                JSONObject item = new JSONObject();
                item.put("id", e.getKey());
                item.put("title", e.getValue().title);
                page.add(item);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("entries", page);
        return reply;
    }

    private void add(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = JSONObject.fromObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException notJson) {
            body = new JSONObject();
        }
        String title = body.optString("title", "");
        String content = body.optString("content", "");
        if (title.isEmpty() || content.isEmpty()) {
            send(exchange, 400, error("Both title and content are required."));
            return;
        }
        if (entryLimit > 0 && entries.size() >= entryLimit) {
            send(exchange, 403, error("The plan allows " + entryLimit + " entries."));
            return;
        }
        String id = String.valueOf(nextId++);
        entries.put(id, new Entry(title, content, body.optString("website_id", "")));
        JSONObject reply = new JSONObject();
        reply.put("id", id);
        send(exchange, 201, reply);
    }

    private record Entry(String title, String content, String websiteId) {
    }

    private static JSONObject error(String message) {
        JSONObject reply = new JSONObject();
        reply.put("error", message);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, API key and an optional entry limit. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: KnowledgeApiServer PORT KEY [ENTRY_LIMIT]");
            System.exit(2);
        }
        KnowledgeApiServer api = start(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Knowledge API stand-in listening on " + api.getUrl());
    }
}
