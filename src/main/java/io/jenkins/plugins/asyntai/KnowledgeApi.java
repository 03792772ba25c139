package io.jenkins.plugins.asyntai;

import java.util.List;

/**
 * The knowledge base calls that the sync makes.
 */
public interface KnowledgeApi {

    /** One stored entry, as the list returns it. */
    final class Entry {
        private final String id;
        private final String title;

        public Entry(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    List<Entry> list(String websiteId) throws ApiException;

    /** The stored text of an entry, or null when the reply holds none. */
    String getContent(String id) throws ApiException;

    void addText(String title, String content, String websiteId) throws ApiException;

    void delete(String id) throws ApiException;
}
