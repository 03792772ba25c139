/* Stand-in for the Jenkins plain-credentials plugin, which Maven Central does not serve: only what the plugin calls. */
package org.jenkinsci.plugins.plaincredentials;

import hudson.util.Secret;

/** A Secret text credential. */
public interface StringCredentials {
    String getId();

    Secret getSecret();
}
