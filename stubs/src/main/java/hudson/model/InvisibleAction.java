/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

/** An action with no link in the side panel. */
public abstract class InvisibleAction implements Action {
}
