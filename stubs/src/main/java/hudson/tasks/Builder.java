/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.tasks;

/** A build step. */
public abstract class Builder {
}
