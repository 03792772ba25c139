/*
 * Provides a Jenkins build step, with its configuration descriptor, that pushes a workspace folder
 * of text files into the knowledge base through AsyntaiClient. Perform resolves a Secret text
 * credential and picks the root folder. It expands and splits the include and exclude patterns,
 * then reads every matched file as UTF-8 in relative-path order. It hands these files to
 * KnowledgeSync.run and attaches a KnowledgeSyncAction report to the build before it checks for
 * failures. The setters turn blank input into defaults, so perform can rely on non-null fields.
 * The descriptor fills the credential list, validates form fields and tests the connection, and
 * every one of these endpoints first checks the caller's permissions.
 */
package io.jenkins.plugins.asyntai;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Build step that walks a folder in the workspace and makes the Asyntai knowledge
 * base match it, and records a report on the build.
 */
public class AsyntaiKnowledgeSyncBuilder extends Builder implements SimpleBuildStep {

    /**
     * This Ant-style glob is used when the files field is blank, and again when the expanded
     * pattern list turns out empty.
     */
    static final String DEFAULT_FILES = "docs/**/*.md";

    /**
     * Null when the form value is blank; perform aborts the build in that case.
     */
    private final String credentialsId;
    private String files = DEFAULT_FILES;
    private String excludes = "";
    /**
     * Empty means the workspace itself is the root.
     */
    private String rootDirectory = "";
    /**
     * Kept untrimmed by its setter, so a value such as "Docs: " keeps its trailing space.
     */
    private String titlePrefix = "";
    private String websiteId = "";
    private boolean prune;
    private boolean dryRun;
    private String apiUrl = AsyntaiClient.DEFAULT_API_URL;

    @DataBoundConstructor
    public AsyntaiKnowledgeSyncBuilder(String credentialsId) {
        this.credentialsId = Util.fixEmptyAndTrim(credentialsId);
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    public String getFiles() {
        return files;
    }

    @DataBoundSetter
    public void setFiles(String files) {
        // Null or all-whitespace input falls back to the default; anything else is stored trimmed.
        this.files = Util.fixEmptyAndTrim(files) == null ? DEFAULT_FILES : files.trim();
    }

    public String getExcludes() {
        return excludes;
    }

    @DataBoundSetter
    public void setExcludes(String excludes) {
        this.excludes = Util.fixNull(excludes).trim();
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    @DataBoundSetter
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = Util.fixNull(rootDirectory).trim();
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    @DataBoundSetter
    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = Util.fixNull(titlePrefix);
    }

    public String getWebsiteId() {
        return websiteId;
    }

    @DataBoundSetter
    public void setWebsiteId(String websiteId) {
        this.websiteId = Util.fixNull(websiteId).trim();
    }

    public boolean isPrune() {
        return prune;
    }

    @DataBoundSetter
    public void setPrune(boolean prune) {
        this.prune = prune;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    @DataBoundSetter
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    @DataBoundSetter
    public void setApiUrl(String apiUrl) {
        // Follows the same rule as setFiles: blank input restores the default address, and other
        // input is stored trimmed.
        this.apiUrl = Util.fixEmptyAndTrim(apiUrl) == null ? AsyntaiClient.DEFAULT_API_URL : apiUrl.trim();
    }

    /** Splits a pattern list; patterns sit one per line or on a comma. */
    static List<String> splitPatterns(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split("[\\r\\n,]+"))
                .map(String::trim)
                .filter(p -> !p.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * The path of the file relative to the root, with forward slashes. Falls back
     * to the bare file name when the file does not sit under the root.
     */
    static String relativePath(FilePath root, FilePath file) {
        // Backslashes are normalized so Windows agent paths compare the same way as Unix ones. The
        // trailing slash stops root "/ws/docs" from matching "/ws/docs2/x". For example, root
        // "C:\ws" and file "C:\ws\docs\a.md" give "docs/a.md".
        String base = root.getRemote().replace('\\', '/');
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String path = file.getRemote().replace('\\', '/');
        return path.startsWith(base) ? path.substring(base.length()) : file.getName();
    }

    @Override
    public void perform(@NonNull Run<?, ?> run, @NonNull FilePath workspace, @NonNull EnvVars env,
                        @NonNull Launcher launcher, @NonNull TaskListener listener)
            throws InterruptedException, IOException {
        PrintStream log = listener.getLogger();
        log.println("[Asyntai] Knowledge Sync" + (dryRun ? " (dry run, nothing is sent)" : ""));

        if (credentialsId == null) {
            throw new AbortException("[Asyntai] Choose the credential that holds your Asyntai API key.");
        }
        // Looks up the credential in the context of this run, so the credentials available to the
        // job apply.
        StringCredentials credentials = CredentialsProvider.findCredentialById(
                credentialsId, StringCredentials.class, run);
        if (credentials == null) {
            throw new AbortException("[Asyntai] No Secret text credential with the ID '" + credentialsId
                    + "' was found. Add your Asyntai API key as a Secret text credential.");
        }
        // Trimming removes whitespace or a newline pasted together with the key. A key that is
        // only whitespace is rejected as empty.
        String apiKey = credentials.getSecret().getPlainText().trim();
        if (apiKey.isEmpty()) {
            throw new AbortException("[Asyntai] The credential '" + credentialsId + "' is empty.");
        }

        // Build variables in the root path are expanded, and the result is resolved under the
        // workspace.
        FilePath root = rootDirectory.isEmpty() ? workspace : workspace.child(env.expand(rootDirectory));
        if (!root.isDirectory()) {
            throw new AbortException("[Asyntai] The folder " + root.getRemote() + " does not exist.");
        }

        List<String> includePatterns = splitPatterns(env.expand(files));
        List<String> excludePatterns = splitPatterns(env.expand(excludes));
        // Covers an expanded value made only of separators, which splitPatterns turns into an
        // empty list.
        if (includePatterns.isEmpty()) {
            includePatterns = List.of(DEFAULT_FILES);
        }
        // FilePath.list takes comma-separated Ant patterns. A null exclude spec means nothing is
        // excluded.
        String includes = String.join(",", includePatterns);
        String excludeSpec = excludePatterns.isEmpty() ? null : String.join(",", excludePatterns);

        FilePath[] matched = root.list(includes, excludeSpec);

        List<KnowledgeSync.SourceFile> sources = new ArrayList<>();
        // Sorting by relative path gives a stable processing order and report, whatever order the
        // directory listing returns.
        Arrays.sort(matched, Comparator.comparing(f -> relativePath(root, f)));
        for (FilePath file : matched) {
            String path = relativePath(root, file);
            // Each file is read whole into memory and decoded as UTF-8, and malformed bytes become
            // replacement characters. An IOException from the read fails the build.
            try (InputStream in = file.read()) {
                sources.add(new KnowledgeSync.SourceFile(path,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }

        if (sources.isEmpty()) {
            // Nothing matched: warn in the log and record an empty report.
            log.println("[Asyntai] WARNING: no file matched " + includes + ". Nothing was sent.");
            // Still attaches a report, empty, so the build shows the step ran. The build is not
            // failed.
            run.addAction(new KnowledgeSyncAction(new KnowledgeSync.Result(), dryRun));
            return;
        }

        log.println("[Asyntai] " + sources.size() + " file(s) matched " + includes + ".");

        // The title prefix and website ID are expanded with build variables at run time, not when
        // the step is configured.
        KnowledgeSync.Options options = new KnowledgeSync.Options()
                .titlePrefix(env.expand(titlePrefix))
                .websiteId(env.expand(websiteId))
                .prune(prune)
                .dryRun(dryRun);

        KnowledgeSync.Result result;
        try {
            // An ApiException escaping run aborts the build with a message about reading the
            // knowledge base. Failures counted in the result are handled further below instead.
            result = KnowledgeSync.run(sources, new AsyntaiClient(env.expand(apiUrl), apiKey), options, log);
        } catch (ApiException failure) {
            throw new AbortException("[Asyntai] Could not read the knowledge base: " + failure.getMessage());
        }

        // The report is attached before the failure check, so a build that fails on file errors
        // still keeps its report.
        run.addAction(new KnowledgeSyncAction(result, dryRun));
        log.println("[Asyntai] Added " + result.getAdded() + ", updated " + result.getUpdated()
                + ", unchanged " + result.getUnchanged() + ", deleted " + result.getDeleted()
                + ", skipped " + result.getSkipped() + ".");

        // Any failed file marks the build as failed, even though the other files were processed
        // and reported.
        if (result.getFailed() > 0) {
            throw new AbortException("[Asyntai] " + result.getFailed() + " file(s) failed.");
        }
    }

    /**
     * The symbol is the step name used in Pipeline scripts.
     */
    @Symbol("asyntaiKnowledgeSync")
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @NonNull
        @Override
        public String getDisplayName() {
            return "Asyntai Knowledge Sync";
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // The step is offered for every project type.
            return true;
        }

        public String getDefaultFiles() {
            return DEFAULT_FILES;
        }

        public String getDefaultApiUrl() {
            return AsyntaiClient.DEFAULT_API_URL;
        }

        /**
         * True when the caller may neither read the item's configuration nor use its
         * credentials. Without an item, only administrators may configure.
         */
        private static boolean cannotConfigure(Item item) {
            // With no item, as when configuring at the global level, only administrators pass.
            // With an item, either EXTENDED_READ or USE_ITEM is enough to configure.
            if (item == null) {
                return !Jenkins.get().hasPermission(Jenkins.ADMINISTER);
            }
            return !item.hasPermission(Item.EXTENDED_READ) && !item.hasPermission(CredentialsProvider.USE_ITEM);
        }

        @POST
        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath Item item,
                                                     @QueryParameter String credentialsId) {
            StandardListBoxModel result = new StandardListBoxModel();
            if (cannotConfigure(item)) {
                // A restricted caller gets back only the value already saved, so the form keeps it
                // without listing any other credential IDs.
                return result.includeCurrentValue(credentialsId);
            }
            // Lists the Secret text credentials visible to the item, plus an empty choice so the
            // field can stay unset.
            return result.includeEmptyValue()
                    .includeAs(ACL.SYSTEM2, item, StringCredentials.class)
                    .includeCurrentValue(credentialsId);
        }

        @POST
        public FormValidation doCheckCredentialsId(@AncestorInPath Item item,
                                                   @QueryParameter String value) {
            if (cannotConfigure(item)) {
                // Restricted callers get ok without any check, so they learn nothing about the
                // field.
                return FormValidation.ok();
            }
            if (Util.fixEmptyAndTrim(value) == null) {
                return FormValidation.error("Choose the Secret text credential that holds your Asyntai API key.");
            }
            return FormValidation.ok();
        }

        @POST
        public FormValidation doCheckApiUrl(@AncestorInPath Item item,
                                            @QueryParameter String value) {
            if (cannotConfigure(item)) {
                return FormValidation.ok();
            }
            String url = Util.fixEmptyAndTrim(value);
            // Only non-blank values are checked, because setApiUrl turns a blank value into the
            // default address.
            if (url != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                return FormValidation.error("The address must start with https://");
            }
            return FormValidation.ok();
        }

        @POST
        public FormValidation doCheckPrune(@AncestorInPath Item item,
                                           @QueryParameter boolean value,
                                           @QueryParameter String titlePrefix) {
            if (cannotConfigure(item)) {
                return FormValidation.ok();
            }
            // Uses fixEmpty rather than fixEmptyAndTrim, so a prefix made only of spaces still
            // counts as set.
            if (value && Util.fixEmpty(titlePrefix) == null) {
                return FormValidation.warning("Set a title prefix as well. Without it, prune is ignored.");
            }
            return FormValidation.ok();
        }

        @POST
        public FormValidation doTestConnection(@AncestorInPath Item item,
                                               @QueryParameter String credentialsId,
                                               @QueryParameter String apiUrl,
                                               @QueryParameter String websiteId) {
            // This check is stricter than cannotConfigure: it requires CONFIGURE or ADMINISTER,
            // because the action reads the secret and makes a network call. Without that
            // permission, checkPermission throws instead of returning a form result.
            if (item == null) {
                Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            } else {
                item.checkPermission(Item.CONFIGURE);
            }
            if (Util.fixEmptyAndTrim(credentialsId) == null) {
                return FormValidation.error("Choose a credential first.");
            }
            // Searches the root group when there is no item and the item's context otherwise,
            // under SYSTEM2, and picks the credential whose ID matches.
            StringCredentials credentials = CredentialsMatchers.firstOrNull(
                    item == null
                            ? CredentialsProvider.lookupCredentialsInItemGroup(StringCredentials.class, Jenkins.get(), ACL.SYSTEM2, List.of())
                            : CredentialsProvider.lookupCredentialsInItem(StringCredentials.class, item, ACL.SYSTEM2, List.of()),
                    CredentialsMatchers.withId(credentialsId));
            if (credentials == null) {
                return FormValidation.error("The credential '" + credentialsId + "' was not found.");
            }
            try {
                // The raw apiUrl from the form is passed on; AsyntaiClient substitutes the default
                // when it is blank and trims it otherwise.
                List<KnowledgeApi.Entry> entries = new AsyntaiClient(apiUrl,
                        credentials.getSecret().getPlainText().trim()).list(websiteId);
                // The list asks for at most 100 entries, so a full page may hide more.
                String count = entries.size() >= 100 ? "100 or more" : String.valueOf(entries.size());
                return FormValidation.ok("Connected. The knowledge base holds " + count + " entries.");
            } catch (ApiException failure) {
                return FormValidation.error("Connection failed: " + failure.getMessage());
            }
        }
    }
}
