/* Stand-in for the Jenkins credentials plugin, which Maven Central does not serve: only what the plugin calls. */
package com.cloudbees.plugins.credentials;

import hudson.model.Item;
import hudson.model.Run;
import hudson.security.Permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** Finds the credentials that the host registered; this host has one global store. */
public final class CredentialsProvider {
    public static final Permission USE_ITEM = new Permission("Credentials.UseItem");
    private static final List<StringCredentials> STORE = new CopyOnWriteArrayList<>();

    private CredentialsProvider() {}

    /** How the host adds a credential, as a user would on the Credentials page. */
    public static void register(StringCredentials credentials) {
        STORE.add(credentials);
    }

    public static <C> C findCredentialById(String id, Class<C> type, Run<?, ?> run) {
        return CredentialsMatchers.firstOrNull(lookup(type), CredentialsMatchers.withId(id));
    }

    public static <C> List<C> lookupCredentialsInItem(Class<C> type, Item item, Object authentication,
                                                      List<?> domainRequirements) {
        return lookup(type);
    }

    public static <C> List<C> lookupCredentialsInItemGroup(Class<C> type, Jenkins group, Object authentication,
                                                           List<?> domainRequirements) {
        return lookup(type);
    }

    private static <C> List<C> lookup(Class<C> type) {
        return STORE.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
