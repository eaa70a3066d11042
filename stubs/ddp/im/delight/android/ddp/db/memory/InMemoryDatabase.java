// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp.db.memory;

import java.util.HashMap;
import java.util.Map;

import im.delight.android.ddp.db.Collection;
import im.delight.android.ddp.db.Database;

/** A {@link Database} kept in memory; collections are created empty on first use. */
public class InMemoryDatabase implements Database {

    private final Map<String, Collection> collections = new HashMap<>();

    @Override
    public Collection getCollection(String name) {
        Collection collection = collections.get(name);
        if (collection == null) {
            collection = new Collection();
            collections.put(name, collection);
        }
        return collection;
    }
}
