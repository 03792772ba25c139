/* Stand-in for the Jenkins plain-credentials plugin, which Maven Central does not serve: only what the plugin calls. */
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** The Secret text credential that a user adds in Jenkins. */
public final class StringCredentialsImpl implements StringCredentials {
    private final String id;
    private final Secret secret;

    public StringCredentialsImpl(String id, Secret secret) {
        this.id = id;
        this.secret = secret;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Secret getSecret() {
        return secret;
    }
}
