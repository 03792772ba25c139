package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import knowledgeapi.KnowledgeApiServer;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build step: pattern and path rules, and the sync jobs through perform against the
 * knowledge API stand-in.
 */
class AsyntaiKnowledgeSyncBuilderTest {

    static final String KEY = "test-key";

    @TempDir
    Path workspace;
    KnowledgeApiServer server;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void registerCredentials() {
        CredentialsProvider.register(new StringCredentialsImpl("key", Secret.fromString(" " + KEY + " ")));
        CredentialsProvider.register(new StringCredentialsImpl("wrong", Secret.fromString("not-the-key")));
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void splitPatternsTakesLinesAndCommas() {
        assertEquals(List.of("docs/**/*.md", "*.html", "b"),
                AsyntaiKnowledgeSyncBuilder.splitPatterns(" docs/**/*.md ,\r\n*.html\n\n,, b "));
        assertEquals(List.of(), AsyntaiKnowledgeSyncBuilder.splitPatterns(null));
    }

    @Test
    void relativePathNeedsTheRootAsAWholeFolder() {
        FilePath root = new FilePath(new File("/ws/docs"));
        assertEquals("a/b.md", AsyntaiKnowledgeSyncBuilder.relativePath(root, new FilePath(new File("/ws/docs/a/b.md"))));
        assertEquals("x.md", AsyntaiKnowledgeSyncBuilder.relativePath(root, new FilePath(new File("/ws/docs2/x.md"))));
    }

    @Test
    void syncAddsThenUpdatesKeepsAndPrunes() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "---\ntitle: A\n---\nAlpha document text.");
        write("docs/b.html", "<html><body><nav>menu</nav><p>Beta <b>page</b> text.</p></body></html>");
        write("docs/c.md", "short");
        write("docs/d.md", "Delta document text.");
        write("docs/notes.txt", "Not matched by the patterns.");
        Run<?, ?> first = perform(step("rootDirectory=${DOCS}", "files=**/*.md\n**/*.html", "titlePrefix=kb/"));
        assertEquals(List.of("added kb/a.md", "added kb/b.html", "skipped kb/c.md", "added kb/d.md"), rows(first));
        AsyntaiClient client = new AsyntaiClient(server.getUrl(), KEY);
        assertEquals(List.of("Alpha document text.", "Beta page text.", "Delta document text."),
                contents(client));

        write("docs/a.md", "Alpha document text, edited.");
        Files.delete(workspace.resolve("docs/d.md"));
        Run<?, ?> second = perform(step("rootDirectory=${DOCS}", "files=**/*.md\n**/*.html", "titlePrefix=kb/", "prune"));
        assertEquals(List.of("updated kb/a.md", "unchanged kb/b.html", "skipped kb/c.md", "deleted kb/d.md"), rows(second));
        assertEquals(List.of("Beta page text.", "Alpha document text, edited."), contents(client));
    }

    @Test
    void dryRunReportsAndWritesNothing() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        write("docs/d.md", "Delta document text.");
        perform(step("titlePrefix=kb/"));
        AsyntaiClient client = new AsyntaiClient(server.getUrl(), KEY);
        List<String> before = contents(client);

        write("docs/a.md", "Alpha document text, edited.");
        write("docs/b.md", "Beta document text.");
        Files.delete(workspace.resolve("docs/d.md"));
        Run<?, ?> run = perform(step("titlePrefix=kb/", "prune", "dryRun"));
        KnowledgeSyncAction report = run.getAction(KnowledgeSyncAction.class);
        assertTrue(report.isDryRun());
        assertEquals(List.of("would update kb/docs/a.md", "would add kb/docs/b.md", "would delete kb/docs/d.md"), rows(run));
        assertEquals(List.of(1, 1, 1), List.of(report.getResult().getAdded(), report.getResult().getUpdated(),
                report.getResult().getDeleted()));
        assertEquals(before, contents(client));
    }

    @Test
    void credentialProblemsAbortWithoutAReport() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        Run<?, ?> run = new Run<>();
        AbortException missing = assertThrows(AbortException.class,
                () -> perform(new AsyntaiKnowledgeSyncBuilder("absent"), run));
        assertTrue(missing.getMessage().contains("No Secret text credential with the ID 'absent'"));
        AsyntaiKnowledgeSyncBuilder wrongKey = new AsyntaiKnowledgeSyncBuilder("wrong");
        wrongKey.setApiUrl(server.getUrl());
        AbortException rejected = assertThrows(AbortException.class, () -> perform(wrongKey, run));
        assertEquals("[Asyntai] Could not read the knowledge base: Invalid API key.", rejected.getMessage());
        assertNull(run.getAction(KnowledgeSyncAction.class));
    }

    @Test
    void accountRejectionStopsTheRunSkipsPruningAndFailsAfterTheReport() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 2);
        write("docs/old.md", "Old document text.");
        perform(step("titlePrefix=kb/"));
        Files.delete(workspace.resolve("docs/old.md"));
        write("docs/a.md", "Alpha document text.");
        write("docs/b.md", "Beta document text.");
        write("docs/c.md", "Gamma document text.");
        Run<?, ?> run = new Run<>();
        AbortException failed = assertThrows(AbortException.class,
                () -> perform(step("titlePrefix=kb/", "prune"), run));
        assertEquals("[Asyntai] 1 file(s) failed.", failed.getMessage());
        assertEquals(List.of("added kb/docs/a.md", "FAILED kb/docs/b.md (The plan allows 2 entries.)"), rows(run));
        assertEquals(List.of("Old document text.", "Alpha document text."),
                contents(new AsyntaiClient(server.getUrl(), KEY)));
    }

    @Test
    void pruneWithoutPrefixOnlyWarns() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        perform(step());
        Files.delete(workspace.resolve("docs/a.md"));
        write("docs/b.md", "Beta document text.");
        perform(step("prune"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARNING: prune was ignored."));
        assertEquals(2, new AsyntaiClient(server.getUrl(), KEY).list("").size());
    }

    /** The step as a form or pipeline sets it: name=value settings, a bare name for a checked box. */
    private AsyntaiKnowledgeSyncBuilder step(String... settings) {
        AsyntaiKnowledgeSyncBuilder step = new AsyntaiKnowledgeSyncBuilder("key");
        step.setApiUrl(server.getUrl());
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            switch (pair[0]) {
                case "files" -> step.setFiles(pair[1]);
                case "rootDirectory" -> step.setRootDirectory(pair[1]);
                case "titlePrefix" -> step.setTitlePrefix(pair[1]);
                case "prune" -> step.setPrune(true);
                case "dryRun" -> step.setDryRun(true);
                default -> throw new IllegalArgumentException(setting);
            }
        }
        return step;
    }

    private Run<?, ?> perform(AsyntaiKnowledgeSyncBuilder step) throws Exception {
        Run<?, ?> run = new Run<>();
        perform(step, run);
        return run;
    }

    private void perform(AsyntaiKnowledgeSyncBuilder step, Run<?, ?> run) throws Exception {
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        step.perform(run, new FilePath(workspace.toFile()), new EnvVars(Map.of("DOCS", "docs")), new Launcher(),
                () -> out);
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(workspace.resolve(path).getParent());
        Files.writeString(workspace.resolve(path), text);
    }

    private static List<String> rows(Run<?, ?> run) {
        return run.getAction(KnowledgeSyncAction.class).getRows().stream()
                .map(row -> row.getResult() + " " + row.getTitle()).collect(Collectors.toList());
    }

    private static List<String> contents(AsyntaiClient client) throws ApiException {
        List<String> contents = new ArrayList<>();
        for (KnowledgeApi.Entry entry : client.list("")) {
            contents.add(client.getContent(entry.getId()));
        }
        return contents;
    }
}
