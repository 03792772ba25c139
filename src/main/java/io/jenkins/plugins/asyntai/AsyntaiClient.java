/*
 * Sends authenticated JSON requests to a knowledge API over java.net.http and turns the replies
 * into entry lists, content strings or nothing. Each public method builds an endpoint path and
 * passes it to request, which adds the bearer header and timeout, sends the call and parses the
 * body leniently as JSON. Request returns the parsed object for any 2xx status. For other statuses
 * it throws ApiException with the best message it can find, and it uses status 0 when no HTTP
 * reply arrived at all. The base URL and the authorization header are fixed once in the
 * constructor and reused by every call.
 */
package io.jenkins.plugins.asyntai;

import hudson.ProxyConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Client for the Asyntai public knowledge API. A list request asks for at most
 * 100 entries. Failures map to an ApiException with a readable message.
 */
public class AsyntaiClient implements KnowledgeApi {

    public static final String DEFAULT_API_URL = "https://asyntai.com";

    /**
     * The timeout is set on each request through builder.timeout and covers waiting for the
     * response, not the HttpClient as a whole.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private final HttpClient http;
    private final String baseUrl;
    private final String authorizationHeader;

    public AsyntaiClient(String apiUrl, String apiKey) {
        // Uses the HttpClient from the Jenkins proxy configuration, so calls follow the
        // controller's proxy settings.
        this(ProxyConfiguration.newHttpClient(), apiUrl, apiKey);
    }

    /** Package-private; takes the HttpClient to send the requests with. */
    AsyntaiClient(HttpClient http, String apiUrl, String apiKey) {
        this.http = http;
        // A null or blank URL falls back to the default. Trailing slashes are stripped because
        // every endpoint starts with "/"; a base ending in two slashes loses both, so paths never
        // contain "//".
        String url = apiUrl == null || apiUrl.isBlank() ? DEFAULT_API_URL : apiUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
        this.authorizationHeader = "Bearer " + apiKey;
    }

    @Override
    public List<Entry> list(String websiteId) throws ApiException {
        // The limit is fixed at 100 and no further pages are fetched, so a single call returns at
        // most one page.
        String query = "limit=100";
        if (websiteId != null && !websiteId.isBlank()) {
            query = query + "&website_id=" + URLEncoder.encode(websiteId.trim(), StandardCharsets.UTF_8);
        }
        JSONObject payload = request("GET", "/api/v1/knowledge/?" + query, null);
        List<Entry> entries = new ArrayList<>();
        // A missing "entries" array gives an empty list. Items that are not objects or have no
        // "id" are skipped, and a missing title becomes "".
        JSONArray array = payload.optJSONArray("entries");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && item.has("id")) {
                    entries.add(new Entry(item.optString("id"), item.optString("title", "")));
                }
            }
        }
        return entries;
    }

    @Override
    public String getContent(String id) throws ApiException {
        JSONObject payload = request("GET", "/api/v1/knowledge/" + encode(id) + "/", null);
        Object content = payload.opt("content");
        // Any non-string content, such as a missing key, JSON null or a number, is returned as
        // null.
        return content instanceof String text ? text : null;
    }

    @Override
    public void addText(String title, String content, String websiteId) throws ApiException {
        JSONObject body = new JSONObject();
        body.put("title", title);
        body.put("content", content);
        if (websiteId != null && !websiteId.isBlank()) {
            body.put("website_id", websiteId.trim());
        }
        request("POST", "/api/v1/knowledge/text/", body);
    }

    @Override
    public void delete(String id) throws ApiException {
        request("DELETE", "/api/v1/knowledge/" + encode(id) + "/", null);
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding, which turns a space into "+". Replacing "+" with "%20"
        // makes the value a valid path segment, so "a b" becomes "a%20b". A literal "+" in the
        // input is already encoded as "%2B", so the replace does not touch it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private JSONObject request(String method, String endpoint, JSONObject body) throws ApiException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(baseUrl + endpoint));
        } catch (IllegalArgumentException invalidUrl) {
            // URI.create throws IllegalArgumentException for a malformed address. Status 0 marks a
            // failure that happened before any HTTP reply.
            throw new ApiException("The API URL " + baseUrl + " is not valid.", 0);
        }
        builder.timeout(TIMEOUT)
                .header("Authorization", authorizationHeader)
                .header("Accept", "application/json")
                .header("User-Agent", "asyntai-jenkins-plugin");
        // Only POST passes a body here. GET and DELETE go through noBody and get no Content-Type
        // header.
        if (body != null) {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }

        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException networkError) {
            throw new ApiException("Could not reach " + baseUrl + ": " + networkError.getMessage(), 0);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that send cleared, so callers higher up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException("Interrupted while calling " + baseUrl + ".", 0);
        }

        String text = response.body() == null ? "" : response.body();
        JSONObject payload = new JSONObject();
        // A non-JSON body becomes an empty object instead of failing. That lets a 2xx reply still
        // succeed and keeps the raw text for the error message.
        if (!text.isBlank()) {
            try {
                payload = JSONObject.fromObject(text);
            } catch (JSONException ignored) {
                payload = new JSONObject();
            }
        }

        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            return payload;
        }
        // The message is chosen in this order: "error", then "message", then the first 200
        // characters of the raw body, then "HTTP <status>". For example, a 404 with an empty body
        // gives "HTTP 404".
        String detail = payload.optString("error", "");
        if (detail.isEmpty()) {
            detail = payload.optString("message", "");
        }
        if (detail.isEmpty()) {
            detail = text.isBlank() ? "HTTP " + status : text.substring(0, Math.min(200, text.length()));
        }
        throw new ApiException(detail, status);
    }
}
