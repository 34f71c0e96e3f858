/*
 * Runs one card enrollment session against a card reader and the access cloud, and reports
 * progress and the result to an EnrollmentListener2. start() installs the session callback and
 * asks the reader for card info. When reading is allowed and the card passes the type check, the
 * card data is read and its status and credential id pick one of three paths, each of which checks
 * or enrolls the card in the cloud. Without read permission the card UID alone becomes the
 * credential id. Both exits, complete and fail, clear the session callback, disconnect the reader
 * and notify the listener.
 */
package app.enrollment;

import device.command.GetInfoCommand.GetInfoCallback;
import device.command.ReadDataCommand.ReadDataCallback;
import device.command.SetKeyCommand.SetKeyCallback;
import device.command.WriteKeyCommand.WriteKeyCallback;
import exceptions.NotMifareStandardException;
import exceptions.UnknownErrorException;
import mifare.reader.HexUtils;
import mifare.reader.ResultCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class CardEnrollment extends SessionBase {
    /**
     * cardUid and keyVersion are package-visible because CardAssignmentCallback reads them when it
     * enrolls the card.
     */
    byte[] cardUid;
    byte keyVersion;
    private final CardReader cloudApi;
    final AccessApiClient cloud;
    /**
     * Holds the challenge bytes read from the card, or the newly issued credential bytes on the
     * cid 0 path. assignCard derives the credential id from it.
     */
    private byte[] challenge;
    private byte[] keyData;
    private byte[] sectorKey;
    /**
     * Set true on each authenticated read and cleared on the cid 0 path once the fetch is issued.
     * assignCard passes it to enrollCard.
     */
    private boolean enrolled;
    private final boolean readAllowed;
    private final EnrollmentListener2 listener;

    CardEnrollment(
        CardReader cardReader,
        AccessApiClient cloudApiClient,
        boolean readAllowed,
        EnrollmentListener2 listener
    ) {
        this.cloudApi = cardReader;
        this.cloud = cloudApiClient;
        this.readAllowed = readAllowed;
        this.listener = listener;
    }

    /**
     * This is the shared error exit for the reader and cloud callbacks. The session callback is
     * cleared before the reader disconnects, and only then does the listener get the exception.
     */
    final void fail(Exception e) {
        stop();
        cloudApi.disconnect();
        listener.onFailure(e);
    }
    
    private void onAuthenticated(byte[] challenge, byte status, byte[] secureBytes, byte[] sectorKey) {
        enrolled = true;
        this.challenge = challenge;
        this.sectorKey = sectorKey;
        // The card data becomes three ints through HexUtils.bytesToIntLE: the credential id from
        // challenge, and the two key ids from the stored keyData and the secure bytes.
        final int cid = HexUtils.bytesToIntLE(challenge);
        final int managedKeyId = HexUtils.bytesToIntLE(keyData);
        final int managedSectorKeyId = HexUtils.bytesToIntLE(secureBytes);
        // Status 2 disconnects the reader first and goes straight to the cloud check.
        // CardAssignmentCallback makes no further reader calls.
        if (status == 2) {
            cloudApi.disconnect();
            cloud.isCardEnrolled(cid, cardUid, managedKeyId, keyVersion, new CardAssignmentCallback(this,
                cid, managedKeyId, managedSectorKeyId
            ));
        } else if (cid == 0) {
            cloud.fetchNewCredentialId(cardUid, managedKeyId, keyVersion, new ResultCallback<Integer>() {
                @Override
                public void onError(Exception e) {
                    fail(e);
                }

                @Override
                public void onSuccess(Integer credentialId) {
                    // Four bytes, little-endian, e.g. 0x12345678 becomes 78 56 34 12.
                    byte[] credentialBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(credentialId).array();
                    CardEnrollment.this.challenge = credentialBytes;
                    writeSector(credentialBytes, status);
                }
            });
            enrolled = false;
        } else {
            // A nonzero id is assigned only when the cloud reports it as not yet enrolled. An
            // already enrolled id fails the session.
            cloud.isCardEnrolled(cid, cardUid, managedKeyId, keyVersion, new ResultCallback<Boolean>() {
                @Override
                public void onError(Exception e) {
                    fail(e);
                }

                @Override
                public void onSuccess(Boolean alreadyEnrolled) {
                    if (!alreadyEnrolled) {
                        assignCard();
                    } else {
                        fail(new UnknownErrorException("Cid from printed enrolled card was shown as not free in cloud"));
                    }
                }
            });
        }
    }
    
    /**
     * Stores the data from the info query before the transfer starts, because onAuthenticated and
     * assignCard rely on it. Here keyData is the ATR and keyVersion is the configuration byte.
     */
    private void onCardRead(byte[] uid, byte[] keyData, byte keyVersion) {
        cardUid = uid;
        this.keyData = keyData;
        this.keyVersion = keyVersion;
        listener.onStateChanged(EnrollmentState.CARD_PLACED);
        cloudApi.startDataTransfer(uid, new ReadDataCallback() {
            @Override
            public void onData(byte[] challenge, byte status, byte[] secureBytes, byte[] sectorKey) {
                onAuthenticated(challenge, status, secureBytes, sectorKey);
            }

            @Override
            public void onFailure(Exception e) {
                fail(e);
            }
        });
    }
    
    /**
     * Without read permission, the UID bytes converted with HexUtils.bytesToIntLE are the
     * credential id, and no cloud call is made.
     */
    private void onUidRead(byte[] uid) {
        complete(HexUtils.bytesToIntLE(uid));
    }
    
    final void complete(int credentialId) {
        stop();
        cloudApi.disconnect();
        listener.onComplete(credentialId);
    }
    
    /**
     * Reads the card again to get fresh secure bytes, then enrolls with the credential id held in
     * challenge. After the issue path, that id is the newly issued one. The session completes with
     * the same id.
     */
    private void assignCard() {
        cloudApi.startCardRead(cardUid, new WriteKeyCallback() {
            @Override
            public void onData(byte[] secureBytes) {
                final int cid = HexUtils.bytesToIntLE(challenge);
                final int managedKeyId = HexUtils.bytesToIntLE(keyData);
                final int managedSectorKeyId = HexUtils.bytesToIntLE(secureBytes);
                cloudApi.disconnect();
                cloud.enrollCard(
                    "card_assignment",
                    cid,
                    cardUid,
                    managedKeyId,
                    keyVersion,
                    managedSectorKeyId,
                    false, enrolled,
                    new ResultCallback<Void>() {
                        @Override
                        public void onError(Exception e) {
                            fail(e);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            complete(cid);
                        }
                    });
            }

            @Override
            public void onFailure(Exception e) {
                fail(e);
            }
        }, true);
    }
    
    /**
     * Writes the credential bytes to the card using the stored UID and sector key and the status
     * from the read. assignCard runs only after the write succeeds.
     */
    private void writeSector(byte[] challenge, byte status) {
        cloudApi.startCredentialWrite(challenge, cardUid, sectorKey, status, new SetKeyCallback() {
            @Override
            public void onFailure(Exception e) {
                fail(e);
            }

            @Override
            public void onSuccess() {
                assignCard();
            }
        });
    }

    @Override
    void start() {
        cloudApi.setSessionCallback(new CardReader.SessionCallback() {
            @Override
            public void onSessionReady() {
            }

            @Override
            public void onStatusByte(byte status) {
                if (status == 16) {
                    listener.onStateChanged(EnrollmentState.CONNECTED);
                }
            }

            @Override
            public void onDisconnected() {
                // A disconnect while this callback is installed ends the enrollment as a failure.
                fail(new IOException("Device disconnected unexpectedly"));
            }
        });
        cloudApi.startStatusQuery(new GetInfoCallback() {
            @Override
            public void onData(byte[] uid, byte[] atr, byte conf) {
                if (readAllowed) {
                    // The low four bits of the first ATR byte give the type. For example, 0x24
                    // masks to 4, which passes with configuration 8 if the second ATR byte is 0.
                    final byte type = (byte) (atr[0] & 0xF);
                    // only the accepted MIFARE card type / configuration pairs go on to enrollment
                    boolean isStandardCard = atr[1] == 0 && ((type == 4 &&
                        conf == 8) || (type == 2 &&
                        conf == 24));
                    if (isStandardCard) {
                        onCardRead(uid, atr, conf);
                    } else {
                        // A rejected card goes through this callback's onFailure, and therefore
                        // through fail.
                        onFailure(new NotMifareStandardException("The card you are trying to user is not of the MIFARE " +
                            "standard. Please user MIFARE card"));
                    }
                } else {
                    onUidRead(uid);
                }
            }

            @Override
            public void onFailure(Exception e) {
                fail(e);
            }
        });
    }

    @Override
    void stop() {
        cloudApi.setSessionCallback(null);
    }
}
