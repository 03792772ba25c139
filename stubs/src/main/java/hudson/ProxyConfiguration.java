/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson;

import java.net.http.HttpClient;

/** Jenkins' proxy settings; this host has none. */
public final class ProxyConfiguration {
    private ProxyConfiguration() {}

    public static HttpClient newHttpClient() {
        return HttpClient.newHttpClient();
    }
}
