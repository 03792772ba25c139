/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.model;

import java.util.ArrayList;
import java.util.List;

/** One build; the host reads back the actions a step attached. */
public class Run<JobT, RunT> {
    private final List<Action> actions = new ArrayList<>();

    public void addAction(Action action) {
        actions.add(action);
    }

    /** The first attached action of the type, or null. */
    public <T extends Action> T getAction(Class<T> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
