// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A set of documents by id, in the order they were added; also a query matching all of them. */
public class Collection extends Query {

    private final Map<String, Document> documents = new LinkedHashMap<>();

    public Collection() {
        super(null, Collections.<Predicate<Document>>emptyList());
    }

    @Override
    Collection source() {
        return this;
    }

    /** A copy, so that a query stays valid while the collection changes. */
    List<Document> documents() {
        return new ArrayList<>(documents.values());
    }

    /** Returns the document with this id, or null. */
    public Document getDocument(String id) {
        return documents.get(id);
    }

    public int count() {
        return documents.size();
    }

    /** Puts a document, replacing any document with the same id. */
    public void addDocument(String id, Map<String, Object> fields) {
        documents.put(id, new Document(id, fields));
    }

    /** Merges the fields into the document and removes the cleared ones; creates it when absent. */
    public void updateDocument(String id, Map<String, Object> fields, List<String> cleared) {
        Document old = documents.get(id);
        Map<String, Object> merged = new LinkedHashMap<>();
        if (old != null) {
            merged.putAll(old.getFields());
        }
        if (fields != null) {
            merged.putAll(fields);
        }
        if (cleared != null) {
            for (String field : cleared) {
                merged.remove(field);
            }
        }
        documents.put(id, new Document(id, merged));
    }

    public void removeDocument(String id) {
        documents.remove(id);
    }
}
