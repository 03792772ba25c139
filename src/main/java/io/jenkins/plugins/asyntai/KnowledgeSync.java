package io.jenkins.plugins.asyntai;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sync itself: make the knowledge base under a title prefix match a set of source files.
 *
 * <p>Each output is compared against the content already stored under the same title, so a
 * re-run adds what is new, replaces what changed, and leaves what is unchanged untouched.
 * Deleting is opt-in ({@code prune}) and is scoped to entries carrying the same prefix.
 */
public final class KnowledgeSync {

    private KnowledgeSync() {}

    /** One source file: a path and its text. */
    public static final class SourceFile {
        private final String path;
        private final String text;

        public SourceFile(String path, String text) {
            this.path = path;
            this.text = text;
        }

        public String getPath() {
            return path;
        }

        public String getText() {
            return text;
        }
    }

    /** Tunables for one run. */
    public static final class Options {
        String titlePrefix = "";
        String websiteId = "";
        boolean prune;
        boolean dryRun;

        public Options titlePrefix(String v) {
            // The prefix is kept exactly as given; only null becomes empty.
            this.titlePrefix = v == null ? "" : v;
            return this;
        }

        public Options websiteId(String v) {
            // The website id is trimmed; null becomes empty.
            this.websiteId = v == null ? "" : v.trim();
            return this;
        }

        public Options prune(boolean v) {
            this.prune = v;
            return this;
        }

        public Options dryRun(boolean v) {
            this.dryRun = v;
            return this;
        }
    }

    /** One line of the report: what happened to one title. */
    public static final class Row implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String result;
        private final String title;

        public Row(String result, String title) {
            this.result = result;
            this.title = title;
        }

        public String getResult() {
            return result;
        }

        public String getTitle() {
            return title;
        }
    }

    /** What a run did, counted and listed. */
    public static final class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Counters are written directly by run.
         */
        int added;
        int updated;
        int unchanged;
        int deleted;
        int skipped;
        int failed;
        private final List<Row> rows = new ArrayList<>();

        public int getAdded() {
            return added;
        }

        public int getUpdated() {
            return updated;
        }

        public int getUnchanged() {
            return unchanged;
        }

        public int getDeleted() {
            return deleted;
        }

        public int getSkipped() {
            return skipped;
        }

        public int getFailed() {
            return failed;
        }

        public List<Row> getRows() {
            // Callers get a read-only view of the live list.
            return Collections.unmodifiableList(rows);
        }

        void row(String result, String title) {
            rows.add(new Row(result, title));
        }
    }

    /**
     * Cleaned content shorter than this many characters is skipped and never sent.
     */
    static final int MIN_CONTENT_LENGTH = 10;
    private static final char BYTE_ORDER_MARK = '\uFEFF';

    /**
     * Strip a leading byte order mark, any YAML front matter and surrounding whitespace.
     *
     * <p>Only a {@code ---} fence at the very start followed by a closing {@code ---} line counts
     * as front matter; line endings are normalized to {@code \n} first.
     */
    static String clean(String raw) {
        String text = raw == null ? "" : raw;
        if (!text.isEmpty() && text.charAt(0) == BYTE_ORDER_MARK) {
            text = text.substring(1);
        }
        // Normalizing first lets the fence search rely on "\n" alone.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (text.startsWith("---")) {
            // Any later line starting with three dashes closes the block, e.g. "---\ntitle:
            // x\n---\nBody" leaves "Body".
            int end = text.indexOf("\n---", 3);
            if (end != -1) {
                int afterFence = text.indexOf('\n', end + 1);
                // A closing fence on the last line means the whole text was front matter; without
                // a closing fence the text is kept as it is.
                text = afterFence == -1 ? "" : text.substring(afterFence + 1);
            }
        }
        return text.strip();
    }

    /** Whether a path should be treated as HTML rather than text. */
    static boolean isHtml(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm");
    }

    /**
     * Reduce HTML to indexable text.
     *
     * <p>Markup is dropped rather than preserved, and entities are decoded to the characters they
     * stand for.
     */
    static String htmlToText(String html) {
        String s = html == null ? "" : html;
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        // Drop whole elements whose content is not prose.
        s = HTML_DROP.matcher(s).replaceAll(" ");
        // Block-level boundaries become newlines so paragraphs survive.
        s = HTML_BREAK.matcher(s).replaceAll("\n");
        // Tags become spaces so adjacent words are not glued together.
        s = HTML_TAG.matcher(s).replaceAll(" ");
        // Decode entities last, and exactly once, so an escaped tag is not interpreted.
        Matcher m = HTML_ENTITY.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(decodeEntity(m.group(1))));
        }
        m.appendTail(out);
        StringBuilder collapsed = new StringBuilder();
        // The -1 limit keeps trailing empty lines so blank-line collapsing sees them.
        for (String line : out.toString().split("\n", -1)) {
            String t = SPACES.matcher(line).replaceAll(" ").strip();
            // Removes the gap a replaced tag leaves before punctuation, e.g. "see <a>link</a>."
            // gives "see link." rather than "see link .".
            t = SPACE_BEFORE_PUNCTUATION.matcher(t).replaceAll("$1");
            collapsed.append(t).append('\n');
        }
        // Runs of three or more newlines become one blank line; a single blank line is kept.
        return BLANK_LINES.matcher(collapsed.toString()).replaceAll("\n\n").strip();
    }

    private static String decodeEntity(String entity) {
        // Malformed or out-of-range numeric entities, including ones too large for an int, are
        // returned unchanged.
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            }
            if (entity.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            }
        } catch (IllegalArgumentException ignored) {
            return "&" + entity + ";";
        }
        return switch (entity) {
            case "amp" -> "&";
            case "lt" -> "<";
            case "gt" -> ">";
            case "quot" -> "\"";
            case "apos" -> "'";
            // A non-breaking space decodes to a plain space.
            case "nbsp" -> " ";
            case "mdash" -> "\u2014";
            case "ndash" -> "\u2013";
            case "hellip" -> "\u2026";
            case "copy" -> "\u00A9";
            case "rarr" -> "\u2192";
            default -> "&" + entity + ";";
        };
    }

    /** The content a file contributes: its cleaned text, converted from HTML where needed. */
    static String prepare(String path, String raw) {
        // HTML output is cleaned too, so whitespace is trimmed and front matter is stripped after
        // conversion as well.
        return isHtml(path) ? clean(htmlToText(raw)) : clean(raw);
    }

    /**
     * Run the sync.
     *
     * <p>Entries are matched by title. An unchanged document is a comparison, never an update.
     * A delete or add that the account rejects stops the run; any other failure fails only the
     * one document.
     *
     * @param api the knowledge base client
     * @param log where the per-title report is written
     */
    public static Result run(List<SourceFile> files, KnowledgeApi api, Options options, PrintStream log)
            throws ApiException {
        Result result = new Result();
        Map<String, KnowledgeApi.Entry> existing = new LinkedHashMap<>();
        for (KnowledgeApi.Entry entry : api.list(options.websiteId)) {
            // If the account lists the same title more than once, only the first entry is matched,
            // compared and pruned; later duplicates are never touched.
            existing.putIfAbsent(entry.getTitle(), entry);
        }
        Set<String> seen = new HashSet<>();
        boolean rejected = false;

        for (SourceFile file : files) {
            String title = options.titlePrefix + file.getPath();
            // A title is marked seen before the skip and rejection checks, so a file that is too
            // short or never reached still protects its stored entry from pruning.
            seen.add(title);
            if (rejected) {
                // After a rejection the remaining files are neither counted nor reported.
                continue;
            }
            String content = prepare(file.getPath(), file.getText());
            if (content.length() < MIN_CONTENT_LENGTH) {
                log.println("skipped: " + title + " (less than " + MIN_CONTENT_LENGTH + " characters of text)");
                result.skipped++;
                result.row("skipped", title);
                continue;
            }
            KnowledgeApi.Entry found = existing.get(title);
            if (found != null) {
                String stored;
                try {
                    stored = api.getContent(found.getId());
                } catch (ApiException err) {
                    // An unreadable stored copy is treated as changed, so the document is
                    // rewritten rather than reported unchanged.
                    stored = null;
                }
                // The stored text is cleaned the same way as the new content, so a copy differing
                // only in trailing whitespace or line endings counts as unchanged.
                if (stored != null && clean(stored).equals(content)) {
                    result.unchanged++;
                    result.row("unchanged", title);
                    continue;
                }
            }
            // Dry runs count would-be adds and updates in the normal counters but call nothing
            // that writes.
            if (options.dryRun) {
                String verb = found != null ? "would update" : "would add";
                log.println(verb + ": " + title);
                result.row(verb, title);
                if (found != null) {
                    result.updated++;
                } else {
                    result.added++;
                }
                continue;
            }
            try {
                if (found != null) {
                    // An update is a delete followed by a fresh add; if the add throws, the old
                    // entry is already removed and the title counts as failed.
                    api.delete(found.getId());
                }
                api.addText(title, content, options.websiteId);
                if (found != null) {
                    result.updated++;
                    result.row("updated", title);
                    log.println("updated: " + title);
                } else {
                    result.added++;
                    result.row("added", title);
                    log.println("added: " + title);
                }
            } catch (ApiException err) {
                result.failed++;
                result.row("FAILED", title + " (" + err.getMessage() + ")");
                log.println("FAILED: " + title + ": " + err.getMessage());
                // Only an account rejection stops the run; other errors fail just this title.
                if (err.isAccountRejection()) {
                    log.println("Stopping: the account rejected the request.");
                    rejected = true;
                }
            }
        }

        // An empty prefix would make every stored title a candidate, so pruning needs a prefix and
        // is skipped entirely after a rejection.
        if (options.prune && !options.titlePrefix.isEmpty() && !rejected) {
            for (Map.Entry<String, KnowledgeApi.Entry> leftover : existing.entrySet()) {
                String title = leftover.getKey();
                if (title.startsWith(options.titlePrefix) && !seen.contains(title)) {
                    if (options.dryRun) {
                        log.println("would delete: " + title);
                        result.deleted++;
                        result.row("would delete", title);
                        continue;
                    }
                    try {
                        api.delete(leftover.getValue().getId());
                        result.deleted++;
                        result.row("deleted", title);
                        log.println("deleted: " + title);
                    } catch (ApiException err) {
                        result.failed++;
                        result.row("FAILED", title + " (could not be deleted: " + err.getMessage() + ")");
                        log.println("FAILED: " + title + ": could not be deleted: " + err.getMessage());
                        if (err.isAccountRejection()) {
                            log.println("Stopping: the account rejected the request.");
                            break;
                        }
                    }
                }
            }
        } else if (options.prune && options.titlePrefix.isEmpty()) {
            log.println("WARNING: prune was ignored. Set a title prefix as well, so the step only removes entries it owns.");
        }
        return result;
    }

    private static final Pattern HTML_DROP = Pattern.compile(
            "<!--.*?-->|<(script|style|noscript|svg|template|head|nav|footer)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_BREAK = Pattern.compile(
            "<(br|/p|/div|/li|/ul|/ol|/tr|/td|/th|/dt|/dd|/h[1-6]|/header|/main|/section|/article|/aside|/pre|/blockquote|/table|/figcaption)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]+>");
    private static final Pattern HTML_ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Pattern SPACES = Pattern.compile("[ \\t\\u00A0]+");
    private static final Pattern BLANK_LINES = Pattern.compile("\\n\\s*\\n\\s*\\n+");
    private static final Pattern SPACE_BEFORE_PUNCTUATION = Pattern.compile(" +([.,;:!?)])");
}
