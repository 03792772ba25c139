/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

/** A step that freestyle jobs and pipelines both run. */
public interface SimpleBuildStep {
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
