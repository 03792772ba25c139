/*
 * Drives the sync build step end to end. Each test writes files into a temporary workspace and
 * starts a local knowledge API server that accepts KEY. It runs perform through helpers that
 * configure the step the way a form would, then reads the outcome from the KnowledgeSyncAction
 * report rows and from the entries stored on the server. Other tests call the descriptor's form
 * methods with items that grant chosen permissions, and check that the Jelly views name only bound
 * fields and existing bean properties. The state shared within a test is the workspace, the server
 * (stopped after each test) and one log buffer.
 */
package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import knowledgeapi.KnowledgeApiServer;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.DataBoundSetter;
import org.xml.sax.SAXException;

/**
 * The build step: pattern and path rules, the sync jobs through perform against the knowledge
 * API stand-in, and the form's descriptor and views.
 */
class AsyntaiKnowledgeSyncBuilderTest {

    /**
     * The key the server accepts; the "key" credential stores it with spaces around it, so the
     * step must trim the secret before it can connect.
     */
    static final String KEY = "test-key";

    /**
     * JUnit gives each test a fresh empty folder.
     */
    @TempDir
    Path workspace;
    KnowledgeApiServer server;
    /**
     * Every perform in a test appends to this one buffer, so a log check sees the output of all
     * the test's runs together.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void registerCredentials() {
        // Registered once for the class in a static store, so these two credentials stay for every
        // test and are listed in this order: "key", then "wrong".
        CredentialsProvider.register(new StringCredentialsImpl("key", Secret.fromString(" " + KEY + " ")));
        CredentialsProvider.register(new StringCredentialsImpl("wrong", Secret.fromString("not-the-key")));
    }

    @AfterEach
    void stopServer() {
        // Null when a test never starts a server, as in the pattern and form tests.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void splitPatternsTakesLinesAndCommas() {
        assertEquals(List.of("docs/**/*.md", "*.html", "b"),
                AsyntaiKnowledgeSyncBuilder.splitPatterns(" docs/**/*.md ,\r\n*.html\n\n,, b "));
        // Null input gives an empty list rather than an exception.
        assertEquals(List.of(), AsyntaiKnowledgeSyncBuilder.splitPatterns(null));
    }

    @Test
    void relativePathNeedsTheRootAsAWholeFolder() {
        FilePath root = new FilePath(new File("/ws/docs"));
        assertEquals("a/b.md", AsyntaiKnowledgeSyncBuilder.relativePath(root, new FilePath(new File("/ws/docs/a/b.md"))));
        // "/ws/docs2" begins with "/ws/docs" as text but is not inside that folder, so the result
        // must not be "2/x.md"; only the file name is expected.
        assertEquals("x.md", AsyntaiKnowledgeSyncBuilder.relativePath(root, new FilePath(new File("/ws/docs2/x.md"))));
    }

    @Test
    void syncAddsThenUpdatesKeepsAndPrunes() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        // The front matter is expected to be stripped, leaving "Alpha document text." as the
        // stored content.
        write("docs/a.md", "---\ntitle: A\n---\nAlpha document text.");
        // HTML is reduced to its text with the nav dropped, giving "Beta page text."
        write("docs/b.html", "<html><body><nav>menu</nav><p>Beta <b>page</b> text.</p></body></html>");
        write("docs/c.md", "short");
        write("docs/d.md", "Delta document text.");
        // Not matched by either pattern, so it gets no row at all.
        write("docs/notes.txt", "Not matched by the patterns.");
        // ${DOCS} expands to "docs" through the EnvVars that perform passes, so titles are
        // relative to docs/ and carry the "kb/" prefix.
        Run<?, ?> first = perform(step("rootDirectory=${DOCS}", "files=**/*.md\n**/*.html", "titlePrefix=kb/"));
        assertEquals(List.of("added kb/a.md", "added kb/b.html", "skipped kb/c.md", "added kb/d.md"), rows(first));
        AsyntaiClient client = new AsyntaiClient(server.getUrl(), KEY);
        assertEquals(List.of("Alpha document text.", "Beta page text.", "Delta document text."),
                contents(client));

        // The new text differs from the stored text after cleaning, so the next run must report an
        // update.
        write("docs/a.md", "Alpha document text, edited.");
        Files.delete(workspace.resolve("docs/d.md"));
        // With prune and a prefix, the stored kb/d.md no longer has a file, so it is deleted.
        Run<?, ?> second = perform(step("rootDirectory=${DOCS}", "files=**/*.md\n**/*.html", "titlePrefix=kb/", "prune"));
        assertEquals(List.of("updated kb/a.md", "unchanged kb/b.html", "skipped kb/c.md", "deleted kb/d.md"), rows(second));
        // The edited a.md now comes after b.html in the list, so an update is expected to store a
        // new entry at the end rather than change the old one in place.
        assertEquals(List.of("Beta page text.", "Alpha document text, edited."), contents(client));
    }

    @Test
    void dryRunReportsAndWritesNothing() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        write("docs/d.md", "Delta document text.");
        // With no root directory set, titles are taken from the workspace, hence "kb/docs/a.md"
        // below.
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
        // A dry run still counts what it would do: one of each.
        assertEquals(List.of(1, 1, 1), List.of(report.getResult().getAdded(), report.getResult().getUpdated(),
                report.getResult().getDeleted()));
        // The server holds exactly what it held before the dry run.
        assertEquals(before, contents(client));
    }

    @Test
    void credentialProblemsAbortWithoutAReport() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        // The same run is used for both failures, so the final check covers both.
        Run<?, ?> run = new Run<>();
        AbortException missing = assertThrows(AbortException.class,
                () -> perform(new AsyntaiKnowledgeSyncBuilder("absent"), run));
        assertTrue(missing.getMessage().contains("No Secret text credential with the ID 'absent'"));
        AsyntaiKnowledgeSyncBuilder wrongKey = new AsyntaiKnowledgeSyncBuilder("wrong");
        // "wrong" exists, but the server refuses its secret with "Invalid API key.", which aborts
        // the step while it reads the knowledge base.
        wrongKey.setApiUrl(server.getUrl());
        AbortException rejected = assertThrows(AbortException.class, () -> perform(wrongKey, run));
        assertEquals("[Asyntai] Could not read the knowledge base: Invalid API key.", rejected.getMessage());
        // Neither abort attaches a report to the run.
        assertNull(run.getAction(KnowledgeSyncAction.class));
    }

    @Test
    void accountRejectionStopsTheRunSkipsPruningAndFailsAfterTheReport() throws Exception {
        // With 2 here, the test expects the server to refuse a third entry with "The plan allows 2
        // entries."
        server = KnowledgeApiServer.start(0, KEY, 2);
        write("docs/old.md", "Old document text.");
        // The first run stores kb/docs/old.md, which uses one of the two allowed entries.
        perform(step("titlePrefix=kb/"));
        Files.delete(workspace.resolve("docs/old.md"));
        write("docs/a.md", "Alpha document text.");
        write("docs/b.md", "Beta document text.");
        write("docs/c.md", "Gamma document text.");
        Run<?, ?> run = new Run<>();
        // Traced: old.md plus a.md make two entries; b.md is refused as an account rejection, so
        // c.md is never tried and gets no row, and pruning is skipped, so old.md stays.
        AbortException failed = assertThrows(AbortException.class,
                () -> perform(step("titlePrefix=kb/", "prune"), run));
        // The step aborts only after the report is attached, with the count of failed files.
        assertEquals("[Asyntai] 1 file(s) failed.", failed.getMessage());
        assertEquals(List.of("added kb/docs/a.md", "FAILED kb/docs/b.md (The plan allows 2 entries.)"), rows(run));
        assertEquals(List.of("Old document text.", "Alpha document text."),
                contents(new AsyntaiClient(server.getUrl(), KEY)));
    }

    @Test
    void pruneWithoutPrefixOnlyWarns() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        write("docs/a.md", "Alpha document text.");
        // Without a prefix the title is just "docs/a.md".
        perform(step());
        Files.delete(workspace.resolve("docs/a.md"));
        write("docs/b.md", "Beta document text.");
        // Without a prefix, pruning would have no way to tell the step's entries apart, so it only
        // warns, and both a.md and b.md remain.
        perform(step("prune"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARNING: prune was ignored."));
        assertEquals(2, new AsyntaiClient(server.getUrl(), KEY).list("").size());
    }

    @Test
    void credentialListNeedsTheItemsPermissions() {
        AsyntaiKnowledgeSyncBuilder.DescriptorImpl form = new AsyntaiKnowledgeSyncBuilder.DescriptorImpl();
        // Each lambda answers the item's permission check, granting only the permissions it names.
        Item reader = permission -> permission == Item.EXTENDED_READ;
        // With EXTENDED_READ the list has the empty choice, both registered ids and the sent
        // value. Without any permission only the sent value is kept, so the form still shows it.
        assertEquals(List.of("", "key", "wrong", "sent"), values(form.doFillCredentialsIdItems(reader, "sent")));
        assertEquals(List.of("sent"), values(form.doFillCredentialsIdItems(permission -> false, "sent")));
    }

    @Test
    void fieldChecks() {
        AsyntaiKnowledgeSyncBuilder.DescriptorImpl form = new AsyntaiKnowledgeSyncBuilder.DescriptorImpl();
        Item reader = permission -> permission == CredentialsProvider.USE_ITEM;
        // A blank credential id is an error.
        assertEquals(FormValidation.Kind.ERROR, form.doCheckCredentialsId(reader, " ").kind);
        // Only http and https URLs pass.
        assertEquals(FormValidation.Kind.ERROR, form.doCheckApiUrl(reader, "ftp://example.org").kind);
        // Spaces around the URL are trimmed before it is checked.
        assertEquals(FormValidation.Kind.OK, form.doCheckApiUrl(reader, " http://127.0.0.1:8089 ").kind);
        // Pruning with an empty prefix warns, but a prefix of one space is accepted.
        assertEquals(FormValidation.Kind.WARNING, form.doCheckPrune(reader, true, "").kind);
        assertEquals(FormValidation.Kind.OK, form.doCheckPrune(reader, true, " ").kind);
        // Without permission nothing is examined.
        assertEquals(FormValidation.Kind.OK, form.doCheckApiUrl(permission -> false, "ftp://example.org").kind);
    }

    @Test
    void testConnectionCountsEntriesOrSaysWhyNot() throws Exception {
        server = KnowledgeApiServer.start(0, KEY, 0);
        // One entry is under website "site" and one under no website.
        new AsyntaiClient(server.getUrl(), KEY).addText("a", "Alpha document text.", "site");
        new AsyntaiClient(server.getUrl(), KEY).addText("b", "Beta document text.", "");
        AsyntaiKnowledgeSyncBuilder.DescriptorImpl form = new AsyntaiKnowledgeSyncBuilder.DescriptorImpl();
        Item configurer = permission -> permission == Item.CONFIGURE;
        // An empty website id counts both entries.
        assertEquals("Connected. The knowledge base holds 2 entries.",
                form.doTestConnection(configurer, "key", server.getUrl(), "").getMessage());
        assertEquals("Connected. The knowledge base holds 1 entries.",
                form.doTestConnection(null, "key", server.getUrl(), "site").getMessage());
        FormValidation wrong = form.doTestConnection(configurer, "wrong", server.getUrl(), "");
        assertEquals(FormValidation.Kind.ERROR, wrong.kind);
        assertEquals("Connection failed: Invalid API key.", wrong.getMessage());
        assertEquals("The credential 'absent' was not found.",
                form.doTestConnection(configurer, "absent", server.getUrl(), "").getMessage());
        // An item without CONFIGURE makes the method throw rather than return an error result.
        assertThrows(SecurityException.class,
                () -> form.doTestConnection(permission -> permission != Item.CONFIGURE, "key", server.getUrl(), ""));
    }

    @Test
    void viewsNameOnlyExistingFieldsAndGetters() throws Exception {
        String config = view("AsyntaiKnowledgeSyncBuilder/config.jelly");
        // Collects every field="..." attribute in the config view.
        List<String> fields = matches(config, "field=\"(\\w+)\"");
        // credentialsId is bound by the constructor rather than a setter, so it is added by hand.
        List<String> bound = new ArrayList<>(List.of("credentialsId"));
        for (Method m : AsyntaiKnowledgeSyncBuilder.class.getMethods()) {
            if (m.isAnnotationPresent(DataBoundSetter.class)) {
                // "setTitlePrefix" loses "set" and is decapitalized to "titlePrefix", the name the
                // view must use.
                bound.add(Introspector.decapitalize(m.getName().substring(3)));
            }
        }
        // Equal sets prove the view and the setters name the same fields.
        assertEquals(new HashSet<>(bound), new HashSet<>(fields));
        // Equal sizes also catch a field that the view names twice.
        assertEquals(bound.size(), fields.size());
        Map<String, Class<?>> scopes = Map.of("it", KnowledgeSyncAction.class, "row", KnowledgeSync.Row.class,
                "descriptor", AsyntaiKnowledgeSyncBuilder.DescriptorImpl.class);
        // Each expression such as it.result.added is walked one property at a time, starting from
        // the class its first name stands for in the views.
        for (String expression : matches(config + view("KnowledgeSyncAction/summary.jelly"), "\\b((?:it|row|descriptor)(?:\\.\\w+)+)")) {
            String[] names = expression.split("\\.");
            Class<?> type = scopes.get(names[0]);
            for (int i = 1; i < names.length; i++) {
                String property = names[i];
                // The type of the property found becomes the type searched for the next name; a
                // missing name fails with the whole expression.
                type = Arrays.stream(Introspector.getBeanInfo(type).getPropertyDescriptors())
                        .filter(d -> d.getName().equals(property)).findFirst()
                        .orElseThrow(() -> new AssertionError("no property in ${" + expression + "}"))
                        .getPropertyType();
            }
        }
    }

    /** The step as a form or pipeline sets it: name=value settings, a bare name for a checked box. */
    private AsyntaiKnowledgeSyncBuilder step(String... settings) {
        // Every step built here uses the "key" credential and points at the test server.
        AsyntaiKnowledgeSyncBuilder step = new AsyntaiKnowledgeSyncBuilder("key");
        step.setApiUrl(server.getUrl());
        for (String setting : settings) {
            // The limit of 2 keeps any later "=" inside the value.
            String[] pair = setting.split("=", 2);
            switch (pair[0]) {
                case "files" -> step.setFiles(pair[1]);
                case "rootDirectory" -> step.setRootDirectory(pair[1]);
                case "titlePrefix" -> step.setTitlePrefix(pair[1]);
                case "prune" -> step.setPrune(true);
                case "dryRun" -> step.setDryRun(true);
                // An unknown setting fails the test at once, so a typo cannot silently leave an
                // option unset.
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
        // Autoflush, so the log buffer is complete as soon as perform returns or throws.
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        // The workspace is the temporary folder, DOCS is "docs" for ${DOCS}, and the last argument
        // is a lambda that returns the shared log stream.
        step.perform(run, new FilePath(workspace.toFile()), new EnvVars(Map.of("DOCS", "docs")), new Launcher(),
                () -> out);
    }

    private void write(String path, String text) throws IOException {
        // Creates the parent folders, such as docs/, on first use.
        Files.createDirectories(workspace.resolve(path).getParent());
        Files.writeString(workspace.resolve(path), text);
    }

    private static List<String> rows(Run<?, ?> run) {
        // Each row becomes "result title", such as "added kb/a.md", in the report's order.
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

    private static List<String> values(ListBoxModel model) {
        // Compares option values, not their display names.
        return model.stream().map(option -> option.value).collect(Collectors.toList());
    }

    private static String view(String name) throws IOException {
        // A relative name resolves under KnowledgeSyncAction's package, where the Jelly views sit.
        try (InputStream in = KnowledgeSyncAction.class.getResourceAsStream(name)) {
            byte[] bytes = in.readAllBytes();
            // Parsing proves the view is well-formed XML.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (ParserConfigurationException | SAXException malformed) {
            throw new AssertionError(name + " is not well-formed", malformed);
        }
    }

    private static List<String> matches(String text, String regex) {
        // Returns capture group 1 of each match, in order.
        return Pattern.compile(regex).matcher(text).results().map(m -> m.group(1)).collect(Collectors.toList());
    }
}
