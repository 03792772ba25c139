package io.jenkins.plugins.asyntai;

import hudson.model.InvisibleAction;

import java.util.List;

/**
 * What a sync did, attached to the build.
 */
public class KnowledgeSyncAction extends InvisibleAction {

    /**
     * Result and its rows are Serializable because this action is stored with the build.
     */
    private final KnowledgeSync.Result result;
    /**
     * When set, the rows carry "would" verbs and nothing was written.
     */
    private final boolean dryRun;

    public KnowledgeSyncAction(KnowledgeSync.Result result, boolean dryRun) {
        this.result = result;
        this.dryRun = dryRun;
    }

    public KnowledgeSync.Result getResult() {
        return result;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /** The per-title report rows of the sync. */
    public List<KnowledgeSync.Row> getRows() {
        return result.getRows();
    }
}
