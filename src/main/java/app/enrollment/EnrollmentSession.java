package app.enrollment;

import device.command.ReadStatusCommand;

import java.io.IOException;

import mifare.reader.HexUtils;
import mifare.reader.ResultCallback;

/**
 * Reads one card from the selected reader and enrolls it through the API. Progress and the
 * resulting credential id go to the listener.
 */
final class EnrollmentSession extends SessionBase {
    private final CardReader reader;
    private final AccessApiClient api;
    private final EnrollmentListener listener;

    EnrollmentSession(CardReader reader, AccessApiClient api, EnrollmentListener listener) {
        this.reader = reader;
        this.api = api;
        this.listener = listener;
    }

    /**
     * The session callback is detached and the link dropped before the listener is told. Because
     * of that order, the disconnect caused by this teardown cannot report a second error.
     */
    private void fail(Exception exception, boolean connected) {
        stop();
        reader.disconnect();
        listener.onError(exception, connected);
    }

    @Override
    void start() {
        reader.setSessionCallback(new CardReader.SessionCallback() {
            @Override
            public void onStatusByte(byte status) {
                // Only status byte 0x26 is reported as CONNECTED; other values are ignored.
                if (status == 0x26) {
                    listener.onStateChanged(EnrollmentState.CONNECTED);
                }
            }

            @Override
            public void onDisconnected() {
                fail(new IOException("Device disconnected unexpectedly"), false);
            }

            @Override
            public void onSessionReady() {

            }
        });
        reader.startEnrollmentSession(new ReadStatusCommand.ReadStatusCallback() {
            @Override
            public void onError(Exception exception, boolean disconnected) {
                fail(exception, disconnected);
            }

            @Override
            public void onData(byte[] credentialIdData, byte[] uidData, byte[] atqData, byte sel, byte[] eventTimeData, boolean credentialActive) {
                // All three fields are decoded as little-endian integers.
                int credentialId = HexUtils.bytesToIntLE(credentialIdData);
                int atq = HexUtils.bytesToIntLE(atqData);
                int eventTime = HexUtils.bytesToIntLE(eventTimeData);
                listener.onStateChanged(EnrollmentState.CARD_PLACED);
                // An active credential is checked first, so a card the server already has is
                // rejected. An inactive one is enrolled directly with the flag false.
                if (credentialActive) {
                    api.isCardEnrolled(credentialId, uidData, atq, sel, new ResultCallback<Boolean>() {
                        @Override
                        public void onError(Exception exception) {
                            fail(exception, false);
                        }

                        @Override
                        public void onSuccess(Boolean data) {
                            if (data) {
                                fail(new Exception("Card is already enrolled"), false);
                            } else {
                                api.enrollCard("bulk_card_enrollment", credentialId, uidData, atq, sel, eventTime, true, true, new ResultCallback<Void>() {
                                    @Override
                                    public void onError(Exception exception) {
                                        fail(exception, false);
                                    }

                                    @Override
                                    public void onSuccess(Void result) {
                                        listener.onCredentialId(credentialId);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    api.enrollCard("bulk_card_enrollment", credentialId, uidData, atq, sel, eventTime, false, true, new ResultCallback<Void>() {
                        @Override
                        public void onError(Exception exception) {
                            fail(exception, false);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            listener.onCredentialId(credentialId);
                        }
                    });
                }
            }
        });
    }

    @Override
    void stop() {
        reader.setSessionCallback(null);
    }
}
