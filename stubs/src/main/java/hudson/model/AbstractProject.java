/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

/** A freestyle-style job. */
public abstract class AbstractProject {
}
