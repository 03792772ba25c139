/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson;

import java.io.IOException;

/** Stops a build with a message and no stack trace. */
public class AbortException extends IOException {
    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}
