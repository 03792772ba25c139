/*
 * Checks KnowledgeSync's static cleaning steps on small inputs against exact expected text. Line
 * endings, byte order mark, front matter and HTML are each covered, and prepare is shown to reduce
 * only HTML files. With an in-memory KnowledgeApi, it also checks that run stops pruning at the
 * first refused delete.
 */
package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The cleaning rules every file goes through before it is compared or sent, and how a run stops.
 */
class KnowledgeSyncTest {

    @Test
    void cleanStripsByteOrderMarkFrontMatterAndLineEndings() {
        // The byte order mark is removed and the result trimmed.
        assertEquals("Body", KnowledgeSync.clean("\uFEFF  Body \n"));
        // CRLF becomes LF, and the front matter between the two --- lines is removed.
        assertEquals("Body\ntext", KnowledgeSync.clean("---\r\ntitle: x\r\n---\r\nBody\r\ntext"));
        // A lone CR also becomes LF.
        assertEquals("a\nb", KnowledgeSync.clean("a\rb"));
        // A closing fence on the last line leaves nothing; no closing fence keeps the text.
        assertEquals("", KnowledgeSync.clean("---\ntitle: x\n---"));
        // Without a closing ---, the text is kept whole, opening fence included.
        assertEquals("---\ntitle: x\nBody", KnowledgeSync.clean("---\ntitle: x\nBody"));
    }

    @Test
    void htmlIsReducedToText() {
        // Expected: head, nav, script and the comment are dropped; tags are removed; four line
        // breaks collapse to one blank line; known named and numeric entities are decoded; the
        // unknown entity and the out-of-range code point are left as written.
        String html = "<html><head><title>T</title></head><body><nav>menu</nav>"
                + "<script>var x = 1;</script><!-- note -->"
                + "<p>Read <a href=\"x\">the guide</a>.</p>\n\n\n\n"
                + "<p>Fish &amp; chips &#233; &#x41; &bogus; &#99999999999;</p></body></html>";
        assertEquals("Read the guide.\n\nFish & chips \u00e9 A &bogus; &#99999999999;",
                KnowledgeSync.htmlToText(html));
    }

    @Test
    void prepareConvertsOnlyHtmlFiles() {
        assertEquals("<b>kept</b>", KnowledgeSync.prepare("a.md", "<b>kept</b>"));
        // The extension check ignores case and also takes .htm.
        assertEquals("bold", KnowledgeSync.prepare("a.HTM", "<b>bold</b>"));
    }

    @Test
    void rejectedPruneDeleteStopsTheRun() throws Exception {
        List<String> deletes = new ArrayList<>();
        KnowledgeApi api = new KnowledgeApi() {
            @Override
            public List<Entry> list(String websiteId) {
                // Two stored entries under the prefix and no local files, so both are candidates
                // for pruning.
                return List.of(new Entry("1", "kb/old1.md"), new Entry("2", "kb/old2.md"));
            }

            @Override
            public String getContent(String id) {
                return null;
            }

            @Override
            public void addText(String title, String content, String websiteId) {}

            @Override
            public void delete(String id) throws ApiException {
                deletes.add(id);
                // 403 counts as an account rejection.
                throw new ApiException("Over the plan.", 403);
            }
        };
        KnowledgeSync.Result result = KnowledgeSync.run(List.of(), api, new KnowledgeSync.Options()
                .titlePrefix("kb/").prune(true), new PrintStream(OutputStream.nullOutputStream()));
        // Only "1" was tried, so the rejection stopped the run before the second delete.
        assertEquals(List.of("1"), deletes);
        // The refused delete counts as one failure.
        assertEquals(1, result.getFailed());
    }
}
