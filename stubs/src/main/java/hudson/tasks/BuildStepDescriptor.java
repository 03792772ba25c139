/* Stand-in for the Jenkins core API, which Maven Central does not serve: only what the plugin calls. */
package hudson.tasks;

import hudson.model.AbstractProject;

/** Describes a build step to the job form. */
public abstract class BuildStepDescriptor<T> {
    public abstract String getDisplayName();

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
