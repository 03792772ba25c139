package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The cleaning rules every file goes through before it is compared or sent.
 */
class KnowledgeSyncTest {

    @Test
    void cleanStripsByteOrderMarkFrontMatterAndLineEndings() {
        assertEquals("Body", KnowledgeSync.clean("\uFEFF  Body \n"));
        assertEquals("Body\ntext", KnowledgeSync.clean("---\r\ntitle: x\r\n---\r\nBody\r\ntext"));
        assertEquals("a\nb", KnowledgeSync.clean("a\rb"));
        // A closing fence on the last line leaves nothing; no closing fence keeps the text.
        assertEquals("", KnowledgeSync.clean("---\ntitle: x\n---"));
        assertEquals("---\ntitle: x\nBody", KnowledgeSync.clean("---\ntitle: x\nBody"));
    }

    @Test
    void htmlIsReducedToText() {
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
        assertEquals("bold", KnowledgeSync.prepare("a.HTM", "<b>bold</b>"));
    }
}
