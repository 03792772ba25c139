/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson;

/** Starts processes on the node that runs the build; the plugin starts none. */
public class Launcher {
}
