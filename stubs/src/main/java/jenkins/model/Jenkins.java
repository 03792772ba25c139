/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package jenkins.model;

import hudson.security.Permission;

/** The Jenkins instance, with security off: the current user holds every permission at the root. */
public final class Jenkins {
    public static final Permission ADMINISTER = new Permission("Hudson.Administer");
    private static final Jenkins INSTANCE = new Jenkins();

    private Jenkins() {}

    public static Jenkins get() {
        return INSTANCE;
    }

    public boolean hasPermission(Permission permission) {
        return true;
    }

    public void checkPermission(Permission permission) {
        // Security is off, so no permission is ever missing.
    }
}
