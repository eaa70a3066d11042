// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp;

/** Receives connection events and data changes from a {@link Meteor}, always on the main thread. */
public interface MeteorCallback {

    void onConnect(boolean signedInAutomatically);

    void onDisconnect();

    void onException(Exception e);

    void onDataAdded(String collectionName, String documentID, String newValuesJson);

    void onDataChanged(String collectionName, String documentID, String updatedValuesJson, String removedValuesJson);

    void onDataRemoved(String collectionName, String documentID);
}
