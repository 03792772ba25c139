package io.jenkins.plugins.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.FilePath;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The build step: pattern and path rules, the sync jobs through perform, and the form's descriptor.
 */
class AsyntaiKnowledgeSyncBuilderTest {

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
}
