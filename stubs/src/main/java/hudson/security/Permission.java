/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.security;

/** A right that a user may hold. */
public final class Permission {
    private final String id;

    public Permission(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
