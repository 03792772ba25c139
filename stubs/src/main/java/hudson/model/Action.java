/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

/** Something attached to a build. */
public interface Action {
}
