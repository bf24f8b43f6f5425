package com.telrevan.android.newscut.utils;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HttpUtils static class that is responsible for issuing HTTP requests and in-turn
 * providing other modules with request response and makes a centralized point for
 * http handling.
 */
public class HttpUtils {
    private static final String TAG = "Http Utils";
    private static HttpUtils sInstance;

    public static final String json_encoding = "application/json";
    public static final String xml_encoding = "text/xml";
    public static final String x_www_form_urlencoded_encoding = "application/x-www-form-urlencoded";

    public static final String CHARSET = "UTF-8";

    public static final String USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.7; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";

    private static int sConnectionTimeout = 150000;

    static {
        System.setProperty("sun.net.client.defaultConnectTimeout", ""+ sConnectionTimeout);
        System.setProperty("sun.net.client.defaultReadTimeout", ""+ sConnectionTimeout);

        /* Create a trust manager that does not validate certificate chains */
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted( X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted( X509Certificate[] certs, String authType) {
            }
        }
        };
    }

    public static final HttpUtils getInstance() {
        if (sInstance == null) {
            synchronized (HttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new HttpUtils();
                    // Set cookie policy to be accepted by all.
                    CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                    CookieHandler.setDefault(manager);
                }
            }

        }
        return sInstance;
    }

    /**
     * Set the global connection timeout for sockets to establish a connectoin with a peer.
     * @param milliSecs representing milli seconds for the socket attempts.
     */
    public static void setConnectionTimeout(int milliSecs) {
        sConnectionTimeout = milliSecs;
    }

    /**
     * Builds the HTTP post parameters out of object data format pass
     * @param data
     * @return
     */
    public static String buildPostFormData(Object data) {
        String contents = null;
        if (data instanceof String
                || data instanceof JSONObject
                || data instanceof JSONArray) {
            contents = data.toString();
        } else if (data instanceof Map) {
            // HTTP POST Contents
            Uri.Builder builder = new Uri.Builder();
            Map<String, String> contentMap = (Map<String,String>)data;
            if (contentMap != null)
            {
                for (Iterator<Map.Entry<String, String>> it = contentMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> pair = it.next();
                    builder.appendQueryParameter(pair.getKey().toString(), pair.getValue().toString());
                }
                contents = builder.build().getEncodedQuery();
            }
        }
        return contents;
    }

    public static String buildPostJsonData(Object data) {
        String contents = null;
        if (data instanceof String
                || data instanceof JSONObject
                || data instanceof JSONArray) {
            contents = data.toString();
        } else {
            contents = data.toString();
        }
        return contents;
    }

    /**
     * Make an HTTP request using local or network URL.
     * @param requestMethod
     * @param requestURL
     * @param soapAction
     * @param acceptType
     * @return HttpURLConnection connection is returned in original form
     * @throws IOException
     */
    public static URLConnection makeRequest(final String requestMethod,
                                final String requestURL,
                                final String soapAction,
                                final String acceptType, String contents) throws IOException, URISyntaxException {

        URL url = new URL(requestURL);
        String urlString = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL().toString();
        Log.v(TAG, "Requesting :: "+urlString + System.getProperty("line.separator") + "Length = " + urlString.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(!(requestMethod.equals("GET")));
        connection.setRequestMethod(requestMethod);  // default GET

        // write the connection header keys
        Map<String, String> headers = new HashMap<String, String>();
        if (soapAction != null) {
            headers.put("SOAPAction", soapAction);
        }
        headers.put("Connection", "Keep-Alive");
        if (acceptType != null) {
            headers.put("Accept", acceptType);
            headers.put("Content-Type", acceptType);
        }
        getInstance().addHeaders(connection, headers);

        // Per-connection timeouts
        connection.setConnectTimeout(sConnectionTimeout);
        connection.setReadTimeout(sConnectionTimeout);

        if (contents != null) {
            // Write the contents to the output stream.
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, CHARSET));
            try {
                writer.write(contents);
                writer.flush();
            } finally {
                writer.close();
                outputStream.close();
            }
        }

        // finally make request
        connection.connect();

        return connection;
    }

    /**
     * Parse the response generated by a received HTTP request.
     * @param connection connection stream served from server.
     * @return
     * @throws IOException
     */
    public String parseResponse(HttpURLConnection connection) throws IOException {
        String responseString = null;

        // log message
        Log.v(TAG, "Response Message = " + connection.getResponseMessage());

        // Read cookies if found.
        readCookies(connection);

        // debug print
        printHeaders(connection);

        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Read the response data from the connection input stream.
                responseString = getResponseText(connection);
            } else {
                responseString = parseRequestError(connection);
            }
        } catch (Exception e)
        {
            throw new IOException("Request was processed with error. Message = "+e.getMessage());
        }

        return responseString;
    }

    public JSONTokener parseRequestResponse(HttpURLConnection connection) throws JSONException, IOException, IllegalAccessException {
        // log message
        Log.v(TAG, "Response Message = " + connection.getResponseMessage() +
            ", Content Header :: " + connection.getContentType());
        if (json_encoding.equalsIgnoreCase(getResponseContentType(connection))) {
            Log.v(TAG, "Parse JSON..");
            try {
                return new JSONTokener(getResponseText(connection));
            } catch (IOException e) {
                throw e;
            }
        } else if (x_www_form_urlencoded_encoding.equalsIgnoreCase(getResponseContentType(connection))) {
        }

        return null;
    }

    /**
     * Parses the HTTP/REST API errors (HTTP status codes should be send from REST side).
     * @param connection connection stream returned from server that is to be parsed
     * @return server response message string
     */
    public String parseRequestError(HttpURLConnection connection) throws IOException, JSONException {
        // read error
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                Log.e(TAG, "REQ. Response : HTTP_BAD_REQUEST");

                // Read the error body and report it as a login failure
                try {
                    String responseError = getResponseError(connection);

                    // debug
                    Log.e(TAG, "REQ. Response : TEXT  = " +responseError);

                    Object json = new JSONTokener(responseError).nextValue();
                    Log.v(TAG, "Found token, type = " + json.getClass().getName());

                    if (json instanceof JSONObject) {
                        JSONObject errorObj = (JSONObject)json;
                        if (errorObj.has("error")) {
                            Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< LOGIN FAILED >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                            Log.v(TAG, "Authentication at server failed.");
                            throw new SecurityException("Login Error : Invalid client credentials..");
                        }
                    } else if (json instanceof JSONArray) {
                        Log.v(TAG, "Error message is JSONArray....");
                    } else {
                        Log.v(TAG, "Error response is " + json.getClass().getName());
                    }

                    throw new SecurityException("Login Error : Request was processed with errors.");

                } catch (JSONException e) {
                    throw e;
                } catch (Exception e){
                    Log.e(TAG,
                            "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< BAD REQ :: IMPLIES AUTHENTICATION FAILURE >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    // Responded with error code : 400 implies authentication failure.
                    throw new SecurityException("Login Error : Invalid client credentials..");
                }
            }
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                Log.e(TAG, "REQ. Response : HTTP_UNAUTHORISED");
            }
            break;
            case HttpURLConnection.HTTP_FORBIDDEN: {
                Log.e(TAG, "REQ. Response : HTTP_FORBIDDEN");
            }
            break;
            case HttpURLConnection.HTTP_NOT_FOUND: {
                Log.e(TAG, "REQ. Response : HTTP_NOT_FOUND");
            }
            break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                Log.e(TAG, "REQ. Response : HTTP_INTERNAL_SERVER_ERROR");
            }
            break;
            case HttpURLConnection.HTTP_BAD_GATEWAY: {
                Log.e(TAG, "REQ. Response : BAD_GATEWAY");
            }
            break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                Log.e(TAG, "REQ. Response : GATEWAY_TIMEOUT");
            }
            break;
            default: {

            }
        }

        return connection.getResponseMessage();
    }

    /**
     * Helper method to print HTTP headers for specific URL connection,
     * headers sent in DEBUG mode.
     *
     * @param connection
     */
    private void printHeaders(HttpURLConnection connection) {
        Log.w(TAG, "==============Request Headers============");
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields()
                .entrySet()) {
            System.out.println(entry.getKey() + "=" + entry.getValue());
        }
        Log.w(TAG, "============== END Request Headers============");
    }

    /**
     * Get HTTP response charset Content type from HTTP connection Header.
     * Parse response header for specific charset
     * @return A string representing the charset, e.g. utf-8
     */
    private String getResponseCharset(HttpURLConnection connection) {
        String contentType = connection.getHeaderField("Content-Type");
        if (contentType == null) return null;
        String[] values = contentType.replace(" ", "").split(";");
        for (String value : values) {
            if (value.startsWith("charset=")) {
                return value.split("=", 2)[1];
            }
        }
        return null;
    }

    /**
     * Get HTTP response Content type from HTTP connection Header. Parse response
     * header for the media type
     *
     * @return A string representing content type, e.g. application/json
     */
    private String getResponseContentType(HttpURLConnection connection) {
        String contentType = connection.getHeaderField("Content-Type");
        if (contentType == null) return null;
        String[] values = contentType.replace(" ", "").split(";");
        for (String value : values) {
            value = value.trim();
            if (value.contains("/")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Get Response data
     * @return
     */
    private String getResponseText(HttpURLConnection connection) throws IOException {
        StringBuilder response = null;
        String charset = getResponseCharset(connection);
        if (charset == null) charset = CHARSET;
        if (Charset.isSupported(charset)) {
            Log.d(TAG, "Read " + charset + " content...");
            response = new StringBuilder();
            BufferedReader input = null;
            try {
                input = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
                String line = null;
                while ((line = input.readLine()) != null) {
                    response.append(line + System.getProperty("line.separator"));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Content stream not found: " + e.getMessage());
                throw e;
            } catch (IOException e) {
                Log.e(TAG, "Content stream read error : " + e.getMessage());
                throw e;
            } finally {
                if (input != null) input.close();
            }
            Log.d(TAG, "Read " + charset + " content exit.");
        } else {
            Log.d(TAG, "Unknown content stream.");
            throw new UnsupportedEncodingException(charset);
        }
        Log.v(TAG, "Response Text : " +response.toString());
        return response.toString();
    }

    private String getResponseError(HttpURLConnection connection) throws IOException {
        StringBuilder response = null;
        String charset = getResponseCharset(connection);
        if (charset == null) charset = CHARSET;
        if (Charset.isSupported(charset)) {
            Log.d(TAG, "Error Stream :: Read " + charset + " content...");
            response = new StringBuilder();
            BufferedReader input = null;
            try {
                // A reply without a body has no error stream: it reads as empty.
                InputStream errorStream = connection.getErrorStream();
                input = new BufferedReader(
                        new InputStreamReader(errorStream != null ? errorStream
                                : new ByteArrayInputStream(new byte[0]), charset));
                String line = null;
                while ((line = input.readLine()) != null) {
                    response.append(line + System.getProperty("line.separator"));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error Stream :: Content stream not found: " + e.getMessage());
                throw e;
            } catch (IOException e) {
                Log.e(TAG, "Error Stream :: Content stream read error : " + e.getMessage());
                throw e;
            } finally {
                if (input != null) input.close();
            }
            Log.d(TAG, "Error Stream :: Read " + charset + " content exit.");
        } else {
            Log.d(TAG, "Unknown content stream.");
            throw new UnsupportedEncodingException(charset);
        }
        Log.v(TAG, "Response Text : " + response.toString());
        return response.toString();
    }

    /**
     * Read cookies if found
     */
    private List<String> readCookies(HttpURLConnection connection)
    {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader != null) {
            return cookiesHeader;
        }

        return null;
    }

    /**
     * Add cookies in connection request
     * @param connection
     * @param cookiesList
     */
    public void addCookies(HttpURLConnection connection, List<String> cookiesList) {
        for (String cookie : cookiesList) {
            connection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
        }
    }

    /**
     * Adds a HashMap of HTTP header can be added to a HTTP request object
     * before the initiation of the connection. This method must be invoked
     * before making a connection.
     *
     * @param headerMap
     */
    public void addHeaders(HttpURLConnection connection, Map<String, String> headerMap) {
        for (Iterator<Map.Entry<String, String>> it = headerMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            connection.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
            it.remove(); // avoids a ConcurrentModificationException
        }
    }

    /**
     * Store content in HashMap to add as HTTP post contents for HTTP requests
     * @throws IOException
     * @param postParams
     */
    public void addContent(HttpURLConnection connection, Map<String, String> postParams) throws IOException {
        // HTTP POST Contents
        Uri.Builder builder = new Uri.Builder();
        if (postParams != null)
        {
            for (Iterator<Map.Entry<String, String>> it = postParams.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> pair = it.next();
                builder.appendQueryParameter(pair.getKey().toString(), pair.getValue().toString());
            }
            // Write the contents to the output stream.
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, CHARSET));
            writer.write(builder.build().getEncodedQuery());
            writer.flush();
            writer.close();
            outputStream.close();
        }

    }

    public String getClientError(URLConnection connection) throws IOException {
        HttpURLConnection httpResponse = (HttpURLConnection) connection;
        InputStream errorStream = httpResponse.getErrorStream();

        StringBuilder response = new StringBuilder();
        BufferedReader input = null;
        try {
            // Read the error body when there is one, otherwise the regular body
            InputStream stream = errorStream != null ? errorStream : connection.getInputStream();
            input = new BufferedReader(new InputStreamReader(stream, CHARSET));
            String line = null;
            while ((line = input.readLine()) != null) {
                response.append(line + System.getProperty("line.separator"));
            }

        } catch (IOException e) {
            throw e;
        } finally {
            if (input != null) input.close();
        }

        return response.toString();
    }

    public String getServerError(URLConnection connection) throws IOException {
        HttpURLConnection httpResponse = (HttpURLConnection) connection;
        InputStream errorStream = httpResponse.getErrorStream();

        StringBuilder response = new StringBuilder();
        BufferedReader input = null;
        try {
            // Read the error body when there is one, otherwise the regular body
            InputStream stream = errorStream != null ? errorStream : connection.getInputStream();
            input = new BufferedReader(new InputStreamReader(stream, CHARSET));
            String line = null;
            while ((line = input.readLine()) != null) {
                response.append(line + System.getProperty("line.separator"));
            }

        } catch (IOException e) {
            throw e;
        } finally {
            if (input != null) input.close();
        }

        return response.toString();
    }
}
