/*
 * Handles the cloud's answer to whether a card is already enrolled. A yes completes the enrollment
 * with the stored card id. A no asks the cloud to enroll the card, and CardAssignmentRetryCallback
 * reports that result. Any error ends the enrollment through fail.
 */
package app.enrollment;

import mifare.reader.ResultCallback;

class CardAssignmentCallback implements ResultCallback<Boolean> {
    /**
     * These fields are package-visible because CardAssignmentRetryCallback reads cardEnrollment
     * and cardId to finish the same session.
     */
    final CardEnrollment cardEnrollment;
    final int cardId;
    final int keyDataId;
    final int sectorKeyId;

    CardAssignmentCallback(CardEnrollment cardEnrollment, int cardId, int keyDataId, int sectorKeyId) {
        this.cardEnrollment = cardEnrollment;
        this.cardId = cardId;
        this.keyDataId = keyDataId;
        this.sectorKeyId = sectorKeyId;
    }

    @Override
    public void onError(Exception e) {
        cardEnrollment.fail(e);
    }

    @Override
    public void onSuccess(Boolean alreadyEnrolled) {
        if (alreadyEnrolled) {
            cardEnrollment.complete(cardId);
        } else {
            cardEnrollment.cloud.enrollCard(
                "card_assignment",
                cardId,
                cardEnrollment.cardUid,
                keyDataId,
                cardEnrollment.keyVersion,
                sectorKeyId,
                false, true,
                new CardAssignmentRetryCallback(this));
        }
    }
}
