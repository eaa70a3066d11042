// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp.db;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One document of a collection. Field values are as parsed from JSON: String, Integer (Long, Double),
 * Boolean, LinkedHashMap or ArrayList. A document is a snapshot: changes make a new one.
 */
public class Document {

    private final String id;
    private final Map<String, Object> fields;

    Document(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    /** Returns the field's value, or null when the document has no such field. */
    public Object getField(String name) {
        return fields.get(name);
    }

    Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "Document{id=" + id + ", fields=" + fields + "}";
    }
}
