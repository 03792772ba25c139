/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

import java.io.PrintStream;

/** Where a step writes the build log. */
public interface TaskListener {
    PrintStream getLogger();
}
