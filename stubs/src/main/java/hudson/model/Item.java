/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

import hudson.security.Permission;

/** A job, handed in by the host with the permissions the current user holds on it. */
public interface Item {
    Permission EXTENDED_READ = new Permission("Item.ExtendedRead");
    Permission CONFIGURE = new Permission("Item.Configure");

    boolean hasPermission(Permission permission);

    /** Throws when the current user does not hold the permission. */
    default void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new SecurityException("Missing permission: " + permission.getId());
        }
    }
}
