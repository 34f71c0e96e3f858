/*
 * Receives identify outcomes: no templates, an identification, or an error.
 */
package app.fingerprint.sync;

public interface IdentifyCallback {
    void onEmpty();
    void onIdentified(int id, int result);
    void onError(Throwable err);
}
