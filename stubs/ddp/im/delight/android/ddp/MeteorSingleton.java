// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp;

import android.content.Context;

import im.delight.android.ddp.db.Database;

/** Holds the one {@link Meteor} of the process. */
public final class MeteorSingleton {

    private static Meteor instance;

    private MeteorSingleton() {
    }

    /** Always makes a new instance; a previous one is closed silently and never calls anyone again. */
    public static synchronized Meteor createInstance(Context context, String serverUri, Database database) {
        if (instance != null) {
            instance.closeSilently();
        }
        instance = new Meteor(context, serverUri, database);
        return instance;
    }

    public static synchronized Meteor getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MeteorSingleton.createInstance() has not been called");
        }
        return instance;
    }
}
