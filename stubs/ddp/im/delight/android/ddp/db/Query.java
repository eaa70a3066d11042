// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** A filter over one collection; each where... call returns a new, narrower query. */
public class Query {

    private final Collection source;
    private final List<Predicate<Document>> conditions;

    Query(Collection source, List<Predicate<Document>> conditions) {
        this.source = source;
        this.conditions = conditions;
    }

    /** The collection this query reads; a Collection is its own source. */
    Collection source() {
        return source;
    }

    public Query whereEqual(final String field, final Object value) {
        return where(d -> Objects.equals(d.getField(field), value));
    }

    public Query whereNotNull(final String field) {
        return where(d -> d.getField(field) != null);
    }

    /** Returns the first matching document, or null when none matches. */
    public Document findOne() {
        Document[] found = find();
        return found.length > 0 ? found[0] : null;
    }

    public Document[] find() {
        List<Document> found = new ArrayList<>();
        for (Document document : source().documents()) {
            if (conditions.stream().allMatch(c -> c.test(document))) {
                found.add(document);
            }
        }
        return found.toArray(new Document[0]);
    }

    private Query where(Predicate<Document> condition) {
        List<Predicate<Document>> more = new ArrayList<>(conditions);
        more.add(condition);
        return new Query(source(), more);
    }
}
