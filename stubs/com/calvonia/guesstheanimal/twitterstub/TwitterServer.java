/*
 * Stand-in for the Twitter API server that twitter4j talks to: a local HTTP server on 127.0.0.1
 * that does the OAuth 1.0a request token, authenticate and access token steps and takes
 * statuses/update_with_media posts. Signatures are not checked.
 */
package com.calvonia.guesstheanimal.twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** Callback URL per issued request token. */
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
    /** Verifier per request token the user has authenticated. */
    private final Map<String, String> mVerifiers = new ConcurrentHashMap<>();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
    private final List<String> mStatuses = new CopyOnWriteArrayList<>();
    private final AtomicLong mStatusIds = new AtomicLong();
    private volatile boolean mRefusing = false;

    private TwitterServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on an ephemeral port of 127.0.0.1.
     */
    public static TwitterServer start() throws IOException {
        TwitterServer server = new TwitterServer();
        server.mServer.start();
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /**
     * Sets the twitter4j system properties so a ConfigurationBuilder made afterwards uses this
     * server for OAuth and the REST API.
     */
    public void pointTwitter4jHere() {
        String base = "http://127.0.0.1:" + port() + "/";
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
    }

    /**
     * While refusing, the request token endpoint answers 401.
     */
    public void setRefusing(boolean refusing) {
        mRefusing = refusing;
    }

    /**
     * The texts of the statuses posted with media, oldest first.
     */
    public List<String> statuses() {
        return Collections.unmodifiableList(new ArrayList<>(mStatuses));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> oauth = authorizationParams(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> params = formParams(exchange.getRequestURI().getRawQuery());
            if( (contentType == null) || contentType.startsWith("application/x-www-form-urlencoded") ) {
                params.putAll(formParams(new String(body, StandardCharsets.UTF_8)));
            }

            if( method.equals("POST") && path.equals("/oauth/request_token") ) {
                requestToken(exchange, oauth, params);
            }
            else if( method.equals("GET") && path.equals("/oauth/authenticate") ) {
                authenticate(exchange, params);
            }
            else if( method.equals("POST") && path.equals("/oauth/access_token") ) {
                accessToken(exchange, oauth, params);
            }
            else if( method.equals("POST") && path.equals("/1.1/statuses/update_with_media.json") ) {
                updateWithMedia(exchange, oauth, contentType, body);
            }
            else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void requestToken(HttpExchange exchange, Map<String, String> oauth, Map<String, String> params) throws IOException {
        String callback = params.containsKey("oauth_callback") ? params.get("oauth_callback") : oauth.get("oauth_callback");
        if( mRefusing ) {
            send(exchange, 401, "text/plain", "Request token refused");
        }
        else if( (callback == null) || callback.isEmpty() ) {
            send(exchange, 400, "text/plain", "oauth_callback is missing");
        }
        else {
            String token = randomHex();
            mCallbacks.put(token, callback);
            // Twitter's answer also carries oauth_callback_confirmed=true; this one has only the
            // token and the secret.
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + randomHex());
        }
    }

    private void authenticate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        String callback = (token != null) ? mCallbacks.get(token) : null;
        if( callback == null ) {
            send(exchange, 401, "text/plain", "Unknown request token");
            return;
        }
        // Twitter shows a sign-in page here; this stub approves every known request token and
        // redirects to its callback at once.
        String verifier = randomHex();
        mVerifiers.put(token, verifier);
        exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                + "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(verifier));
        exchange.sendResponseHeaders(302, -1);
    }

    private void accessToken(HttpExchange exchange, Map<String, String> oauth, Map<String, String> params) throws IOException {
        String token = oauth.get("oauth_token");
        String verifier = params.containsKey("oauth_verifier") ? params.get("oauth_verifier") : oauth.get("oauth_verifier");
        String expected = (token != null) ? mVerifiers.get(token) : null;
        if( (expected == null) || !expected.equals(verifier) ) {
            send(exchange, 401, "text/plain", "Invalid request token or verifier");
            return;
        }
        mVerifiers.remove(token);
        mCallbacks.remove(token);
        String accessToken = randomHex();
        mAccessTokens.add(accessToken);
        // Twitter's answer also carries user_id and screen_name; this one has only the token and
        // the secret.
        send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + randomHex());
    }

    private void updateWithMedia(HttpExchange exchange, Map<String, String> oauth, String contentType, byte[] body) throws IOException {
        String token = oauth.get("oauth_token");
        if( (token == null) || !mAccessTokens.contains(token) ) {
            send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        Map<String, String> parts = multipartParts(contentType, body);
        String status = parts.get("status");
        if( (status == null) || !parts.containsKey("media[]") ) {
            send(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"status and media[] are required.\"}]}");
            return;
        }
        // Any text is accepted, including one identical to an earlier status and one of any
        // length. Twitter rejects a duplicate of a recent status and enforces a length limit.
        mStatuses.add(status);
        // The id is a counter starting at 1, created_at is fixed, and the user is always id 1 with
        // screen name "player", whichever token posted. Twitter returns its own ids and the
        // authenticating user.
        send(exchange, 200, "application/json;charset=utf-8", "{\"id\":" + mStatusIds.incrementAndGet()
                + ",\"text\":\"" + jsonEscape(status) + "\",\"created_at\":\"Wed Dec 16 01:00:00 +0000 2026\""
                + ",\"user\":{\"id\":1,\"screen_name\":\"player\"}}");
    }

    /**
     * The parts of a multipart/form-data body by name, each decoded as UTF-8 text.
     */
    private static Map<String, String> multipartParts(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        int boundaryAt = (contentType != null) ? contentType.indexOf("boundary=") : -1;
        if( boundaryAt < 0 ) {
            return parts;
        }
        String boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].trim();
        if( boundary.startsWith("\"") && boundary.endsWith("\"") && (boundary.length() > 1) ) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 keeps one char per byte, so binary parts survive the split unchanged.
        String[] sections = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
        for (int i = 1; i < sections.length; ++i) {
            String section = sections[i];
            if( section.startsWith("--") ) {
                break;
            }
            int headersEnd = section.indexOf("\r\n\r\n");
            if( headersEnd < 0 ) {
                continue;
            }
            Matcher name = PART_NAME.matcher(section.substring(0, headersEnd));
            if( name.find() ) {
                String content = section.substring(headersEnd + 4);
                if( content.endsWith("\r\n") ) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /**
     * The key="value" pairs of an "OAuth ..." Authorization header, URL-decoded.
     */
    private static Map<String, String> authorizationParams(String header) {
        Map<String, String> params = new HashMap<>();
        if( (header == null) || !header.startsWith("OAuth ") ) {
            return params;
        }
        for (String pair : header.substring("OAuth ".length()).split(",")) {
            int equals = pair.indexOf('=');
            if( equals > 0 ) {
                String value = pair.substring(equals + 1).trim();
                if( value.startsWith("\"") && value.endsWith("\"") && (value.length() > 1) ) {
                    value = value.substring(1, value.length() - 1);
                }
                params.put(decode(pair.substring(0, equals).trim()), decode(value));
            }
        }
        return params;
    }

    private static Map<String, String> formParams(String form) {
        Map<String, String> params = new HashMap<>();
        if( form == null ) {
            return params;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if( equals > 0 ) {
                params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return params;
    }

    private static String jsonEscape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if( (c == '"') || (c == '\\') ) {
                escaped.append('\\').append(c);
            }
            else if( c < 0x20 ) {
                escaped.append(String.format("\\u%04x", (int) c));
            }
            else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
