// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp.db;

/** The client-side copy of the server's collections. */
public interface Database {

    /** Returns the named collection, never null. */
    Collection getCollection(String name);
}
