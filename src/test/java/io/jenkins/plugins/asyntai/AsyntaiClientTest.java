/*
 * Checks how the client turns a failed call into an ApiException. A local HTTP server answers each
 * request with a status and body chosen by the request's first path segment. Each client call must
 * throw an ApiException whose message is taken from that body and whose account-rejection flag
 * follows the status. A second test shows that a URL that cannot be parsed fails before any
 * request is sent.
 */
package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How the client turns a failed call into an ApiException.
 */
class AsyntaiClientTest {

    @Test
    void errorDetailPrefersErrorThenMessageThenBodyThenStatus() throws Exception {
        // 250 characters, so the expected message, which is cut to the first 200, shows that long
        // plain-text bodies are truncated.
        String longBody = "x".repeat(250);
        // Each case sits under its own path prefix of the API URL, with the status and body it answers.
        Map<String, Object[]> replies = Map.of(
                "error", new Object[] {500, "{\"error\": \"E\", \"message\": \"M\"}"},
                "message", new Object[] {402, "{\"message\": \"M\"}"},
                "text", new Object[] {500, longBody},
                "empty", new Object[] {503, ""});
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // A path such as "/error/..." splits into "", "error", ..., so index 1 is the case
            // key.
            Object[] reply = replies.get(exchange.getRequestURI().getPath().split("/")[1]);
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no body, while 0 would mean a chunked body of unknown
            // length; so an empty reply must send -1.
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            // The body holds both "error" and "message", and "E" is expected, so "error" wins;
            // status 500 is not an account rejection.
            ApiException error = assertThrows(ApiException.class, () -> new AsyntaiClient(base + "error", "k").list(""));
            assertEquals("E", error.getMessage());
            assertFalse(error.isAccountRejection());
            ApiException message = assertThrows(ApiException.class,
                    () -> new AsyntaiClient(base + "message/", "k").delete("a b"));
            assertEquals("M", message.getMessage());
            assertTrue(message.isAccountRejection());
            assertEquals(longBody.substring(0, 200), assertThrows(ApiException.class,
                    () -> new AsyntaiClient(base + "text", "k").getContent("1")).getMessage());
            // An empty body leaves only the status to report, so the message is "HTTP 503".
            assertEquals("HTTP 503", assertThrows(ApiException.class,
                    () -> new AsyntaiClient(base + "empty", "k").addText("t", "c", "")).getMessage());
        } finally {
            // stop(0) closes the server at once, in the finally block, so a failed assertion does
            // not leave it listening.
            http.stop(0);
        }
    }

    @Test
    void invalidApiUrlFailsBeforeAnyRequest() {
        // The space in the host makes the URL invalid, so the call fails before connecting, with
        // the URL in the message and no rejecting status.
        ApiException invalid = assertThrows(ApiException.class, () -> new AsyntaiClient("http://bad host", "k").list(""));
        assertEquals("The API URL http://bad host is not valid.", invalid.getMessage());
        assertFalse(invalid.isAccountRejection());
    }
}
