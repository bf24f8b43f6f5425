/*
 * Stand-in for the news web API (GET /v2/top-headlines and /v2/everything) that NewsManager
 * calls and that can't be reached here. It answers from the articles of a JSON file (an array of
 * articles in the API's shape, each with "category", "country" and "language" beside them),
 * filtered and sorted by the request's parameters. The file is read again for every request.
 *
 * Run: NewsApiStub DATA.json [PORT]; point the app at it with -Dnewscut.api=http://127.0.0.1:PORT
 */
package newsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsApiStub {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-M-d");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    private final HttpServer mServer;
    private final File mData;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        NewsApiStub stub = new NewsApiStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("News API stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public NewsApiStub(File data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/v2/top-headlines", this::handle);
        mServer.createContext("/v2/everything", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Path and decoded query of every request, in order. */
    public List<String> getRequests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        mRequests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
        try {
            JSONObject reply = new JSONObject();
            int status = 200;
            // This stub accepts any non-empty apiKey query value, unlike the News API, which
            // rejects keys it does not know and also accepts the key in an X-Api-Key header.
            if (params.get("apiKey") == null || params.get("apiKey").isEmpty()) {
                status = 401;
                reply.put("status", "error").put("code", "apiKeyMissing")
                        .put("message", "Your API key is missing.");
            } else {
                List<JSONObject> articles = select(params);
                JSONArray out = new JSONArray();
                for (JSONObject article : articles) {
                    JSONObject copy = new JSONObject(article.toString());
                    copy.remove("category");
                    copy.remove("country");
                    copy.remove("language");
                    out.put(copy);
                }
                // All matches come back in one reply here, whereas the News API pages its results,
                // 20 per page by default.
                reply.put("status", "ok").put("totalResults", out.length()).put("articles", out);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private List<JSONObject> select(Map<String, String> params) throws IOException, JSONException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(mData.toPath()), StandardCharsets.UTF_8));
        Instant from = params.containsKey("from") ? parseBound(params.get("from"), false) : null;
        Instant to = params.containsKey("to") ? parseBound(params.get("to"), true) : null;
        String q = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT) : null;
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject article = all.getJSONObject(i);
            Instant published = Instant.parse(article.getString("publishedAt"));
            if (matches(params, "category", article.optString("category"))
                    && matches(params, "country", article.optString("country"))
                    && matches(params, "language", article.optString("language"))
                    && matches(params, "source", article.getJSONObject("source").optString("id"))
                    && (q == null || (article.optString("title") + " " + article.optString("description"))
                            .toLowerCase(Locale.ROOT).contains(q))
                    && (from == null || !published.isBefore(from))
                    && (to == null || published.isBefore(to))) {
                selected.add(article);
            }
        }
        // Only sortBy=publishedAt reorders results in this stub. Popularity or relevancy keeps the
        // file order, and so does a missing sortBy, while the News API sorts /v2/everything by
        // publishedAt by default.
        if ("publishedAt".equals(params.get("sortBy"))) {
            Collections.sort(selected, (a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        }
        return selected;
    }

    private static boolean matches(Map<String, String> params, String key, String value) {
        return !params.containsKey(key) || params.get(key).equalsIgnoreCase(value);
    }

    /** A date alone is its whole day: from its start, or up to its end. */
    private static Instant parseBound(String value, boolean end) {
        ZoneId zone = ZoneId.systemDefault();
        if (value.contains(":")) {
            return LocalDateTime.parse(value, DATE_TIME).atZone(zone).toInstant().plusSeconds(end ? 1 : 0);
        }
        LocalDate day = LocalDate.parse(value, DATE);
        return (end ? day.plusDays(1) : day).atStartOfDay(zone).toInstant();
    }
}
