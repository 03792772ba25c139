/* Stand-in for the Jenkins credentials plugin, which Maven Central does not serve: only what the plugin calls. */
package com.cloudbees.plugins.credentials;

import java.util.function.Predicate;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** Picks credentials out of a lookup. */
public final class CredentialsMatchers {
    private CredentialsMatchers() {}

    public static Predicate<Object> withId(String id) {
        return c -> c instanceof StringCredentials && ((StringCredentials) c).getId().equals(id);
    }

    public static <C> C firstOrNull(Iterable<C> credentials, Predicate<Object> matcher) {
        for (C c : credentials) {
            if (matcher.test(c)) {
                return c;
            }
        }
        return null;
    }
}
