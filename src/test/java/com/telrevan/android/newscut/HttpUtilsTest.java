/*
 * Tests HttpUtils against a local HttpServer, started before and stopped after each test, that
 * echoes the method, Accept header, Cookie header and body back as JSON. Requests are built with
 * HttpUtils.makeRequest and read back through parseResponse, so each test checks both what was
 * sent and how the reply was decoded. Other paths cover reply charsets, outgoing cookies, and a
 * 400 reply that HttpUtils treats as failed client credentials.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telrevan.android.newscut.utils.HttpUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private HttpServer server;
    private String base;

    /**
     * Echoes the request back as JSON; /bad answers 400 with an error object. /latin answers in
     * ISO-8859-1, /bare names no charset and /untyped sends no Content-Type.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base; binding
        // to the loopback address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject echo = new JSONObject()
                        .put("method", exchange.getRequestMethod())
                        .put("accept", exchange.getRequestHeaders().getFirst("Accept"))
                        .put("cookie", exchange.getRequestHeaders().getFirst("Cookie"))
                        .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String path = exchange.getRequestURI().getPath();
                boolean bad = path.equals("/bad");
                boolean latin = path.equals("/latin");
                // The Latin-1 reply encodes é as a single byte, so it reads back as Montréal only
                // if the declared charset is used for decoding.
                byte[] body = (bad ? "{\"error\":\"invalid_client\"}" : latin ? "{\"city\":\"Montréal\"}" : echo.toString())
                        .getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                if (!path.equals("/untyped")) {
                    exchange.getResponseHeaders().set("Content-Type", latin ? "application/json; charset=ISO-8859-1"
                            : path.equals("/bare") ? "application/json" : "application/json; charset=utf-8");
                }
                // Every reply carries a cookie, whether or not a test reads it.
                exchange.getResponseHeaders().set("Set-Cookie", "sid=42; Path=/");
                // The content length is the encoded byte count, so it matches the bytes written
                // below in either charset.
                exchange.sendResponseHeaders(bad ? 400 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Decodes the reply through parseResponse and parses the resulting text as a JSON object.
     */
    private static JSONObject reply(HttpURLConnection connection) throws Exception {
        return new JSONObject(HttpUtils.getInstance().parseResponse(connection));
    }

    @Test
    public void requestsWithAndWithoutBodies() throws Exception {
        JSONObject get = reply((HttpURLConnection) HttpUtils.makeRequest("GET", base + "/news?q=a b", null,
                HttpUtils.json_encoding, null));
        assertEquals("GET", get.getString("method"));
        // The echo shows that json_encoding sets the Accept header to application/json, and that a
        // GET sends an empty body.
        assertEquals("application/json", get.getString("accept"));
        assertEquals("", get.getString("body"));

        Map<String, String> form = new HashMap<>();
        form.put("name", "A & B");
        JSONObject post = reply((HttpURLConnection) HttpUtils.makeRequest("POST", base + "/form", null,
                HttpUtils.x_www_form_urlencoded_encoding, HttpUtils.buildPostFormData(form)));
        assertEquals("POST", post.getString("method"));
        // Form encoding writes a space as %20 rather than + and the ampersand as %26, so the value
        // cannot split into two fields.
        assertEquals("name=A%20%26%20B", post.getString("body"));

        JSONObject json = reply((HttpURLConnection) HttpUtils.makeRequest("PUT", base + "/json", null,
                HttpUtils.json_encoding, HttpUtils.buildPostJsonData(new JSONObject().put("id", 3))));
        // The JSON body arrives exactly as the object's compact text.
        assertEquals("{\"id\":3}", json.getString("body"));
    }

    @Test
    public void repliesInAnyCharsetOrWithoutOne() throws Exception {
        // No encoding is passed here; the three paths differ only in what the reply declares about
        // its charset.
        assertEquals("Montréal", reply((HttpURLConnection) HttpUtils.makeRequest("GET", base + "/latin", null,
                null, null)).getString("city"));
        assertEquals("GET", reply((HttpURLConnection) HttpUtils.makeRequest("GET", base + "/bare", null,
                null, null)).getString("method"));
        // Even with no Content-Type at all, the reply must still decode.
        assertEquals("GET", reply((HttpURLConnection) HttpUtils.makeRequest("GET", base + "/untyped", null,
                null, null)).getString("method"));
    }

    @Test
    public void cookiesGoOut() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/").openConnection();
        // The first cookie carries a Path attribute, as a Set-Cookie value would; only the
        // name=value parts may reach the Cookie header.
        HttpUtils.getInstance().addCookies(connection, Arrays.asList("sid=42; Path=/", "lang=en"));
        String cookie = reply(connection).getString("cookie");
        assertTrue(cookie, cookie.contains("sid=42") && cookie.contains("lang=en") && !cookie.contains("Path"));
    }

    @Test(expected = SecurityException.class)
    public void badRequestWithAnErrorIsALoginFailure() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) HttpUtils.makeRequest("GET", base + "/bad", null,
                HttpUtils.json_encoding, null);
        // parseRequestError must throw SecurityException for a 400 whose body names
        // invalid_client.
        HttpUtils.getInstance().parseRequestError(connection);
    }

    @Test
    public void badRequestReplyFailsTheResponse() throws Exception {
        try {
            HttpUtils.getInstance().parseResponse((HttpURLConnection) HttpUtils.makeRequest("GET", base + "/bad",
                    null, HttpUtils.json_encoding, null));
            throw new AssertionError("no error");
        } catch (java.io.IOException e) {
            // parseResponse reports the same 400 as an IOException whose message reads Invalid
            // client credentials.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid client credentials"));
        }
    }
}
