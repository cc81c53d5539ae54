// Stand-in for the app's server: a local HTTP server that answers the app's API and serves its files from the content folder.
package com.fenverel.dialogue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the POST endpoints under /api from content/index.json and content/articles/<id>.html
 * (loaded from the class path), and serves every other GET path from the content folder. An
 * article's url path is served as its web page.
 */
public class StubServer {

    private final HttpServer http;
    private final List<JsonObject> issues = new ArrayList<>();
    private final List<JsonObject> articles = new ArrayList<>();
    private final List<JsonObject> deleted = new ArrayList<>();
    private final Map<String, String> articleHtml = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private volatile int failStatus = 0;

    private StubServer(int port) throws IOException {
        JsonObject index = JsonParser.parseString(readResource("/content/index.json")).getAsJsonObject();
        for (JsonElement e : index.getAsJsonArray("issues")) issues.add(e.getAsJsonObject());
        for (JsonElement e : index.getAsJsonArray("deleted-articles")) deleted.add(e.getAsJsonObject());
        for (JsonElement e : index.getAsJsonArray("articles")) {
            JsonObject article = e.getAsJsonObject();
            articles.add(article);
            String id = article.get("id").getAsString();
            articleHtml.put(id, readResource("/content/articles/" + id + ".html"));
        }
        issues.sort(Comparator.comparingInt((JsonObject i) -> i.get("year").getAsInt())
                .thenComparingInt(i -> i.get("volume").getAsInt())
                .thenComparingInt(i -> Integer.parseInt(i.get("issue-number").getAsString().split("-")[0])));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handleApi);
        http.createContext("/", this::handleFile);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The push tokens registered so far, each with the language code it was sent with. */
    public Map<String, String> tokens() {
        return Collections.unmodifiableMap(tokens);
    }

    /** The form fields of the last request to an endpoint such as "/api/index" (empty if none). */
    public Map<String, String> lastRequest(String path) {
        return lastRequests.getOrDefault(path, Collections.emptyMap());
    }

    /** Makes every /api reply answer this HTTP status with an error body; 0 clears it. */
    public void failWith(int httpStatus) {
        failStatus = httpStatus;
    }

    // ---- API ----

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastRequests.put(path, form);

        int status = failStatus;
        JsonObject reply;
        if (status != 0) {
            reply = error(status, "Server error " + status);
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            reply = error(405, "Use POST");
        } else {
            status = 200;
            switch (path) {
                case "/api/index": reply = index(form); break;
                case "/api/current-issue": reply = currentIssue(form); break;
                case "/api/issues": reply = issueList(form); break;
                case "/api/article": reply = article(form); break;
                case "/api/search": reply = search(form); break;
                case "/api/push-register": reply = pushRegister(form); break;
                default: status = 404; reply = error(404, "Unknown endpoint " + path);
            }
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject index(Map<String, String> form) {
        if (form.containsKey("issue-id")) {
            JsonObject issue = findIssue(form.get("issue-id"));
            if (issue == null) return error(404, "Unknown issue " + form.get("issue-id"));
            return issueWithArticles(issue);
        }

        String lang = form.getOrDefault("language", "en");
        String since = form.getOrDefault("since", "");
        JsonObject reply = ok();
        reply.add("articles", articlesWhere(a -> lang.equals(languageOf(a))
                && a.get(a.has("modified") ? "modified" : "date").getAsString().compareTo(since) > 0));

        if (form.containsKey("show-deleted")) {
            JsonArray gone = new JsonArray();
            for (JsonObject d : deleted) {
                if (d.get("date").getAsString().compareTo(since) > 0) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", d.get("id").getAsString());
                    gone.add(item);
                }
            }
            reply.add("deleted-articles", gone);
        }

        if (form.containsKey("show-issue-data")) {
            JsonArray data = new JsonArray();
            for (JsonObject issue : issues) {
                if (lang.equals(issue.get("language").getAsString())) data.add(issueJson(issue));
            }
            reply.add("issue-data", data);
        }

        Set<String> names = new LinkedHashSet<>();
        for (JsonObject issue : issues) names.add(displayName(issue.get("language").getAsString()));
        JsonArray languages = new JsonArray();
        for (String name : names) {
            JsonObject item = new JsonObject();
            item.addProperty("Name", name);
            languages.add(item);
        }
        reply.add("languages", languages);
        return reply;
    }

    private JsonObject currentIssue(Map<String, String> form) {
        String lang = form.getOrDefault("language", "en");
        JsonObject newest = null;
        for (JsonObject issue : issues) {
            if (lang.equals(issue.get("language").getAsString())) newest = issue;
        }
        if (newest == null) return error(404, "No issue in language " + lang);
        return issueWithArticles(newest);
    }

    private JsonObject issueList(Map<String, String> form) {
        String lang = form.getOrDefault("language", "en");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (lang.equals(issue.get("language").getAsString())) list.add(issue);
        }
        if (form.containsKey("reverse-chronological")) Collections.reverse(list);

        JsonArray array = new JsonArray();
        for (JsonObject issue : list) array.add(issueJson(issue));
        JsonObject reply = ok();
        reply.add("issues", array);
        return reply;
    }

    private JsonObject article(Map<String, String> form) {
        String id = form.getOrDefault("id", "");
        if (!articleHtml.containsKey(id)) return error(404, "Article not found: " + id);
        JsonObject reply = ok();
        reply.addProperty("id", Integer.parseInt(id));
        reply.addProperty("html", articleHtml.get(id));
        return reply;
    }

    private JsonObject search(Map<String, String> form) {
        List<String> terms = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"|(\\S+)").matcher(form.getOrDefault("search-terms", ""));
        while (m.find()) terms.add((m.group(1) != null ? m.group(1) : m.group(2)).toLowerCase(Locale.ROOT));
        if (terms.isEmpty()) return error(400, "No search terms");

        String lang = form.get("language");
        JsonArray results = new JsonArray();
        for (JsonObject a : articles) {
            if (lang != null && !lang.equals(languageOf(a))) continue;
            String text = Jsoup.parse(articleHtml.get(a.get("id").getAsString())).text();
            String lower = text.toLowerCase(Locale.ROOT);
            if (!terms.stream().allMatch(lower::contains)) continue;

            int at = lower.indexOf(terms.get(0));
            JsonObject item = new JsonObject();
            item.addProperty("id", a.get("id").getAsString());
            item.addProperty("preview", text.substring(Math.max(0, at - 40), Math.min(text.length(), at + 80)));
            results.add(item);
        }
        JsonObject reply = ok();
        reply.add("results", results);
        return reply;
    }

    private JsonObject pushRegister(Map<String, String> form) {
        String token = form.get("refresh-token");
        if (token == null || token.isEmpty()) return error(400, "Missing refresh-token");
        tokens.put(token, form.getOrDefault("language", ""));
        return ok();
    }

    // ---- JSON built from the content ----

    private JsonObject issueWithArticles(JsonObject issue) {
        String issueId = issue.get("issue-id").getAsString();
        JsonObject reply = ok();
        reply.add("issue", issueJson(issue));
        reply.add("articles", articlesWhere(a -> a.get("issue-id").getAsString().equals(issueId)));
        return reply;
    }

    private JsonObject issueJson(JsonObject issue) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"issue-id", "volume", "issue-number", "year", "language", "cover-image", "url"}) {
            o.add(key, issue.get(key));
        }
        return o;
    }

    private JsonArray articlesWhere(Predicate<JsonObject> filter) {
        JsonArray array = new JsonArray();
        for (JsonObject a : articles) {
            if (filter.test(a)) array.add(articleJson(a));
        }
        return array;
    }

    private JsonObject articleJson(JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject issue = findIssue(a.get("issue-id").getAsString());
        o.add("language", issue.get("language"));
        o.add("volume", issue.get("volume"));
        o.add("issue-number", issue.get("issue-number"));
        o.add("year", issue.get("year"));
        o.add("issue-url", issue.get("url"));
        o.add("issue-cover-image", issue.get("cover-image"));
        o.addProperty("text-hash", md5(articleHtml.get(a.get("id").getAsString())));
        for (String key : new String[] {"header-image-portrait", "header-image-landscape", "preview-image"}) {
            if (!o.has(key)) o.addProperty(key, "");
        }
        return o;
    }

    private JsonObject findIssue(String issueId) {
        for (JsonObject issue : issues) {
            if (issue.get("issue-id").getAsString().equals(issueId)) return issue;
        }
        return null;
    }

    private JsonObject findArticleByUrl(String path) {
        for (JsonObject a : articles) {
            if (a.get("url").getAsString().equals(path)) return a;
        }
        return null;
    }

    private String languageOf(JsonObject article) {
        return findIssue(article.get("issue-id").getAsString()).get("language").getAsString();
    }

    private static String displayName(String code) {
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status-code", 200);
        return o;
    }

    private static JsonObject error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status-code", status);
        o.addProperty("error", message);
        return o;
    }

    // ---- Files ----

    private void handleFile(HttpExchange exchange) throws IOException {
        // The raw request target, because URI parsing reads "//images/a.png" as a host name.
        String target = exchange.getRequestURI().toString();
        int q = target.indexOf('?');
        String query = q >= 0 ? target.substring(q + 1) : "";
        String path = URLDecoder.decode((q >= 0 ? target.substring(0, q) : target).replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceAll("/+", "/");

        JsonObject article = findArticleByUrl(path);
        if (article != null) {
            String plainTitle = Entities.escape(Jsoup.parse(article.get("title").getAsString()).text());
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + plainTitle
                    + "</title></head><body>\n" + (query.contains("no-header") ? "" : "<header>Magazine</header>\n")
                    + "<article><h1>" + article.get("title").getAsString() + "</h1>\n<p class=\"author\">"
                    + article.get("author").getAsString() + "</p>\n" + articleHtml.get(article.get("id").getAsString())
                    + "</article>\n</body></html>\n";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }

        String name = path.substring(path.lastIndexOf('/') + 1);
        InputStream in = path.contains("..") || !name.contains(".") ? null : StubServer.class.getResourceAsStream("/content" + path);
        if (in == null) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes;
        try (InputStream stream = in) {
            bytes = stream.readAllBytes();
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf"
                : ext.equals("html") ? "text/html; charset=utf-8" : ext.equals("json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    // ---- Plumbing ----

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing content file " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
