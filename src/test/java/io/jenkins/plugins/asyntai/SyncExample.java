package io.jenkins.plugins.asyntai;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.File;
import java.lang.reflect.Method;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Plays Jenkins' part for one build and no more: registers the API key from ASYNTAI_API_KEY as the
 * Secret text credential {@value #CREDENTIALS_ID}, creates the step from {@code name=value}
 * arguments as a form or pipeline would, runs it on the folder named first, and prints the build
 * log and the report.
 */
public final class SyncExample {

    static final String CREDENTIALS_ID = "asyntai-key";

    private SyncExample() {}

    public static void main(String[] args) throws Exception {
        CredentialsProvider.register(new StringCredentialsImpl(CREDENTIALS_ID,
                Secret.fromString(System.getenv("ASYNTAI_API_KEY"))));
        String credentialsId = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("credentialsId=")) {
                credentialsId = args[i].substring("credentialsId=".length());
            }
        }
        AsyntaiKnowledgeSyncBuilder step = new AsyntaiKnowledgeSyncBuilder(credentialsId);
        for (int i = 1; i < args.length; i++) {
            String[] setting = args[i].split("=", 2);
            // Only @DataBoundSetter methods are set, as Jenkins does with the fields it binds.
            for (Method setter : AsyntaiKnowledgeSyncBuilder.class.getMethods()) {
                if (setter.isAnnotationPresent(DataBoundSetter.class) && setter.getName().equalsIgnoreCase("set" + setting[0])) {
                    String value = setting.length > 1 ? setting[1] : "";
                    setter.invoke(step, setter.getParameterTypes()[0] == boolean.class ? Boolean.parseBoolean(value) : value);
                }
            }
        }

        Run<?, ?> run = new Run<>();
        String outcome = "Finished: SUCCESS";
        try {
            step.perform(run, new FilePath(new File(args[0])), new EnvVars(System.getenv()), new Launcher(),
                    () -> System.out);
        } catch (AbortException failure) {
            System.out.println(failure.getMessage());
            outcome = "Finished: FAILURE";
        }
        KnowledgeSyncAction report = run.getAction(KnowledgeSyncAction.class);
        if (report != null) {
            KnowledgeSync.Result r = report.getResult();
            System.out.println("Report" + (report.isDryRun() ? " (dry run)" : "") + ": added " + r.getAdded()
                    + ", updated " + r.getUpdated() + ", unchanged " + r.getUnchanged() + ", deleted " + r.getDeleted()
                    + ", skipped " + r.getSkipped() + ", failed " + r.getFailed());
            for (KnowledgeSync.Row row : report.getRows()) {
                System.out.println("  " + row.getResult() + "  " + row.getTitle());
            }
        }
        System.out.println(outcome);
    }
}
