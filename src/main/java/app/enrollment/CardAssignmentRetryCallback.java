/*
 * Finishes the enroll request started by CardAssignmentCallback: success completes that callback's
 * enrollment with its card id, and an error fails it.
 */
package app.enrollment;

import mifare.reader.ResultCallback;

class CardAssignmentRetryCallback implements ResultCallback<Void> {
    final CardAssignmentCallback callback;

    CardAssignmentRetryCallback(CardAssignmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Exception e) {
        callback.cardEnrollment.fail(e);
    }

    @Override
    public void onSuccess(Void result) {
        callback.cardEnrollment.complete(callback.cardId);
    }
}
