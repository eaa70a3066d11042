// Stand-in written for this project: replaces the Android-DDP library (im.delight.android.ddp),
// which no registry serves.
package im.delight.android.ddp;

/** The answer to one method call, delivered on the main thread. */
public interface ResultListener {

    /** @param result the JSON of the method's result, or null when the server sent none */
    void onSuccess(String result);

    void onError(String error, String reason, String details);
}
