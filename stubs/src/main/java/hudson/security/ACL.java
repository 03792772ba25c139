/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.security;

/** Access control; SYSTEM2 stands for the system user that lookups run as. */
public final class ACL {
    public static final Object SYSTEM2 = "SYSTEM";

    private ACL() {}
}
