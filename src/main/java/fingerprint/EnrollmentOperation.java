/*
 * Runs a fingerprint enrollment on a Camabio or Suprema reader and reports progress, completion,
 * the enrolled template and errors to an EnrollmentCallback. start() registers the object as a
 * packet listener and sends the first command; onPacket then sends each incoming packet to a
 * device-specific parser that turns response codes into ScanState updates. For Camabio, a timed
 * write operation must report progress before the enroll command is sent, and a finished
 * enrollment starts a chain of read, data and write operations that ends in onTemplate. For
 * Suprema, a finished enrollment triggers one indexed template read, and bad-image errors restart
 * enrollment while a retry budget lasts. Every callback call is posted to the main looper, while
 * listener removal happens at once on the thread that handled the packet.
 */
package fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.fingerprint.sync.ScanState;
import device.errors.DeviceErrorMapper;
import device.errors.DeviceException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class EnrollmentOperation implements PacketListener {
    private DeviceType deviceType;
    private CommandSender transport;
    /**
     * Registry that feeds incoming packets to onPacket; the object stays registered until a
     * terminal response or a send failure removes it.
     */
    private ListenerRegistry queue;
    private EnrollmentCallback callback;
    /**
     * Camabio enroll opcode; it is both sent by sendEnrollStart and matched against the first
     * short of every Camabio response.
     */
    private final short enrollCommand = (short) 280;
    // Attempts left before a Suprema enrollment is aborted for bad image quality
    private int remainingAttempts = 4;

    EnrollmentOperation(
            DeviceType deviceType,
            CommandSender transport,
            ListenerRegistry queue
    ) {
        this.deviceType = deviceType;
        this.transport = transport;
        this.queue = queue;

        // No-op default, so events are silently dropped when setCallback is never called, instead
        // of failing on a null callback.
        callback = new EnrollmentCallback() {
            @Override public void onComplete() {}
            @Override public void onState(ScanState state) {}
            @Override public void onTemplate(byte[] bytes) {}
            @Override public void onError(Exception e) {}
        };
    }

    public EnrollmentOperation setCallback(EnrollmentCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Registers before sending so that responses to the first command reach onPacket; call
     * setCallback first, because callbacks are read only when they are posted.
     */
    public void start() {
        queue.addListener(this);

        switch (deviceType) {
            case CAMABIO:
                startTemplateWrite();
                break;
            case SUPREMA:
                sendSetupCommand();
                break;
        }
    }

    /**
     * Dispatches on the device type fixed at construction; a type other than CAMABIO or SUPREMA
     * ignores every packet.
     */
    @Override
    public void onPacket(Packet packet) {
        switch (deviceType) {
            case CAMABIO:
                handleCamabioResponse(packet);
                break;
            case SUPREMA:
                handleSupremaResponse(packet);
                break;
        }
    }

    /**
     * Only failures are handled here; a successful send produces no callback, and progress arrives
     * later through onPacket.
     */
    private void onStartSent(Packet packet, Exception e) {
        if (e != null) {
            Log.e(TAG, "sendEnrollRamStart: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postStartError(e));
            queue.removeListener(this);
        }
    }

    private void postStartError(Exception e) {
        callback.onError(e);
    }

    /**
     * Failure handler for the Suprema setup command sent by sendSetupCommand; same behaviour as
     * onStartSent.
     */
    private void onSecondSent(Packet packet, Exception e) {
        if (e != null) {
            Log.e(TAG, "sendEnrollRamStart: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postSecondError(e));
            queue.removeListener(this);
        }
    }

    private void postSecondError(Exception e) {
        callback.onError(e);
    }

    /**
     * Camabio pre-step: a TemplateWriteOperation with 19 seconds must report progress before the
     * enroll command is sent, and its failure ends the enrollment.
     */
    private void startTemplateWrite() {
        new TemplateWriteOperation(
                (short) 19,
                transport,
                queue
        ).setCallback(new ProgressCallback() {
            @Override
            public void onProgress(short i) {
                // The progress value is ignored; any successful response to the write command
                // moves on to the enroll command.
                sendEnrollStart();
            }

            @Override
            public void onError(Exception e) {
                (new Handler(Looper.getMainLooper()))
                        .post(() -> {
                            postError(e);
                        });
                // Unregisters the enclosing operation, because no enroll command will be sent
                // after this failure.
                queue.removeListener(EnrollmentOperation.this);
            }

            private void postError(Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    private void sendEnrollStart() {
        // Two-byte request holding only the opcode: 280 little-endian becomes bytes 0x18 0x01.
        ByteBuffer req = ByteBuffer.allocate(2);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.putShort(enrollCommand);

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e) -> {
            onStartSent(packet1, e);
        });
    }

    private void sendSetupCommand() {
        // Fixed eight-byte Suprema setup frame; the first four bytes match the first four bytes of
        // the response header in handleSupremaResponse.
        ByteBuffer req = ByteBuffer.allocate(8);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) -127);
        req.put((byte) 0x01);
        req.put((byte) 0x00);
        req.put((byte) 0x13);

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e) -> {
            onSecondSent(packet1, e);
        });
    }

    /**
     * Camabio response layout read here: opcode at offset 0, status at offset 4, and a parameter
     * or error code at offset 6, all little-endian shorts.
     */
    private void handleCamabioResponse(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        short opcode = buf.getShort(0);

        // Packets for other commands, such as the write command's response, pass through without
        // effect.
        if (opcode != enrollCommand) return;

        short status = buf.getShort(4);

        // Status 0 means progress: the parameter at offset 6 selects the next scan step, and any
        // value other than -15 to -12 counts as completion.
        if (status == 0) {
            switch (buf.getShort(6)) {
                case -15:
                    new Handler(Looper.getMainLooper())
                            .post(() -> notifyPlaceFirst());
                    break;
                case -14:
                    new Handler(Looper.getMainLooper())
                            .post(() -> notifyPlaceSecond());
                    break;
                case -13:
                    new Handler(Looper.getMainLooper())
                            .post(() -> notifyPlaceThird());
                    break;
                case -12:
                    new Handler(Looper.getMainLooper())
                            .post(() -> notifyLiftFinger());
                    break;
                default:
                    // Unregisters before the template read, so the read operation's responses are
                    // not also parsed here as enroll responses.
                    queue.removeListener(EnrollmentOperation.this);
                    new Handler(Looper.getMainLooper())
                            .post(() -> notifyComplete());
                    // onComplete is posted before the read begins, so the UI gets completion first
                    // and the template later, from the read chain.
                    readCamabioTemplate();
                    break;
            }
        } else {
            handleCamabioErrorCode(packet);
        }
    }

    /**
     * Camabio template retrieval: first read the enroll data header (createCamabio), then the
     * indexed entry at 3000, then pass both results through TemplateDataOperation steps before
     * delivering the header bytes through onTemplate.
     */
    private void readCamabioTemplate() {
        TemplateReadOperation.createCamabio(
                transport,
                queue
        ).setCallback(new DataCallback() {
            @Override
            public void onError(Exception e) {
                (new Handler(Looper.getMainLooper()))
                        .post(() -> {
                            postGetDataError(e);
                        });
            }

            @Override
            public void onData(byte[] data) {
                // Indexed Camabio read of entry 3000 with type 0; the header bytes from the outer
                // read are kept in data for later steps.
                TemplateReadOperation.createWithIndex(
                        DeviceType.CAMABIO,
                        3000,
                        (byte) 0,
                        transport,
                        queue
                ).setCallback(new DataCallback() {
                    @Override
                    public void onData(byte[] bytes) {
                        // First data step, given the header bytes from the first read.
                        new TemplateDataOperation(
                                DeviceType.CAMABIO,
                                3000,
                                0,
                                transport,
                                queue,
                                data
                        ).setCallback(new ReadStepCallback() {
                            @Override
                            public void onResult(int actualLength, int recvBytes, byte userId) {
                                // Second data step, given the bytes from the indexed read; the
                                // result values it reports are not used.
                                new TemplateDataOperation(
                                        DeviceType.CAMABIO,
                                        3000,
                                        0,
                                        transport,
                                        queue,
                                        bytes
                                ).setCallback(new ReadStepCallback() {
                                    @Override
                                    public void onError(Exception e) {
                                        (new Handler(Looper.getMainLooper()))
                                                .post(() -> {
                                                    postStartError(e);
                                                });
                                    }

                                    @Override
                                    public void onResult(int actualLength, int recvBytes, byte userId) {
                                        (new Handler(Looper.getMainLooper()))
                                                .post(() -> {
                                                    // Despite its name, postTmplError hands the header
                                                    // bytes to callback.onTemplate; it reports no error.
                                                    postTmplError(data);
                                                });
                                    }

                                    private void postTmplError(byte[] data) {
                                        callback.onTemplate(data);
                                    }

                                    private void postStartError(Exception e) {
                                        callback.onError(e);
                                    }
                                }).start();
                            }

                            @Override
                            public void onError(Exception e) {
                                (new Handler(Looper.getMainLooper()))
                                        .post(() -> {
                                            postError(e);
                                        });
                            }

                            private void postError(Exception e) {
                                callback.onError(e);
                            }
                        }).start();
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e instanceof DeviceException) {
                            // The indexed read failing with DeviceException code 0x1028 takes
                            // another path: a data step with the header bytes, then a
                            // TemplateWriter built from the length it reports. Any other error is
                            // passed on to onError.
                            if (((DeviceException) e).getErrorCode() == 0x1028) {
                                new TemplateDataOperation(
                                        DeviceType.CAMABIO,
                                        3000,
                                        0,
                                        transport,
                                        queue,
                                        data
                                ).setCallback(new ReadStepCallback() {
                                    @Override
                                    public void onError(Exception e) {
                                        (new Handler(Looper.getMainLooper()))
                                                .post(() -> {
                                                    postError(e);
                                                });
                                    }

                                    @Override
                                    public void onResult(int actualLength, int recvBytes, byte userId) {
                                        // The actualLength reported by the data step sizes the
                                        // writer; the template passed on at the end is still the
                                        // original header bytes.
                                        new TemplateWriter(
                                                DeviceType.CAMABIO,
                                                transport,
                                                queue,
                                                actualLength,
                                                (byte) 0
                                        ).setCallback(new CompletionCallback() {
                                            @Override
                                            public void onError(Exception e) {
                                                (new Handler(Looper.getMainLooper()))
                                                        .post(() -> {
                                                            postError(e);
                                                        });
                                            }

                                            @Override
                                            public void onSuccess() {
                                                (new Handler(Looper.getMainLooper()))
                                                        .post(() -> {
                                                            // Successful write ends this path the same way as
                                                            // the normal path: callback.onTemplate with the
                                                            // header bytes.
                                                            postTmplError(data);
                                                        });
                                            }

                                            private void postTmplError(byte[] data) {
                                                callback.onTemplate(data);
                                            }

                                            private void postError(Exception e) {
                                                callback.onError(e);
                                            }
                                        }).start();
                                    }

                                    private void postError(Exception e) {
                                        callback.onError(e);
                                    }
                                }).start();
                            } else {
                                (new Handler(Looper.getMainLooper()))
                                        .post(() -> {
                                            postError(e);
                                        });
                            }
                        } else {
                            (new Handler(Looper.getMainLooper()))
                                    .post(() -> {
                                        postError(e);
                                    });
                        }
                    }

                    private void postError(Exception e) {
                        callback.onError(e);
                    }
                }).start();
            }

            private void postGetDataError(Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    /**
     * Maps the code at offset 6 with the Camabio table; error code 0x1022 keeps the listener
     * registered, so enrollment responses after it are still handled, while every other error ends
     * the enrollment.
     */
    private void handleCamabioErrorCode(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        short status = buf.getShort(6);
        DeviceException errorCode = DeviceErrorMapper.toError(DeviceType.CAMABIO, status);

        if (0x1022 != errorCode.getErrorCode()) {
            queue.removeListener(this);
        }

        // The error is reported in both cases, so the callback sees a 0x1022 error even though
        // enrollment goes on.
        new Handler(Looper.getMainLooper()).post(() -> reportError(errorCode));
    }

    /**
     * Suprema event frames start with the six-byte header checked below; the event code is at
     * offset 8, and on completion the template id is an int at offset 10 and its type a byte at
     * offset 14.
     */
    private void handleSupremaResponse(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Frames shorter than six bytes or with a null payload are ignored rather than treated as
        // errors.
        if (packet.getData() != null && packet.getData().length >= 6) {
            byte[] reqHeader = {0x02, 0x01, 0x01, 0x01, 0x03, 0x01};
            byte[] buff = new byte[6];
            System.arraycopy(packet.getData(), 0, buff, 0, 6);

            // Frames with any other header, such as the template read's responses, are left to
            // other listeners.
            if (!Arrays.equals(reqHeader, buff)) return;

            byte evt = buf.get(8);

            if (evt == 0x09) {
                new Handler(Looper.getMainLooper())
                        .post(() -> notifyScanFirst());
            } else if (evt == 1) {
                new Handler(Looper.getMainLooper())
                        .post(() -> notifyScanSecond());
                // A successful second scan refills the bad-image retry budget, so the limit counts
                // only consecutive failures.
                remainingAttempts = 4;
            } else if (evt == 2) {
                // Unregistered before the template read starts, so the read's frames are not
                // parsed here as well.
                queue.removeListener(this);

                new Handler(Looper.getMainLooper())
                        .post(() -> notifyFinished());

                // The id and type from the completion event select the stored template that
                // readSupremaTemplate fetches and delivers through onTemplate.
                readSupremaTemplate(
                        buf.getInt(10),
                        buf.get(14)
                );
            } else {
                handleSupremaErrorResponse(packet);
            }
        }
    }

    private void readSupremaTemplate(int id, byte type) {
        TemplateReadOperation.createWithIndex(
                DeviceType.SUPREMA,
                id,
                type,
                transport,
                queue
        ).setCallback(new DataCallback() {
            @Override
            public void onData(byte[] data) {
                (new Handler(Looper.getMainLooper()))
                        .post(() -> {
                            postTmplData(data);
                        });
            }

            @Override
            public void onError(Exception e) {
                (new Handler(Looper.getMainLooper()))
                        .post(() -> {
                            postError(e);
                        });
            }

            private void postError(Exception e) {
                callback.onError(e);
            }

            private void postTmplData(byte[] data) {
                callback.onTemplate(data);
            }
        }).start();
    }

    /**
     * Any unrecognised Suprema event lands here: the byte at offset 8 is mapped with the Suprema
     * table, and the listener is always removed first.
     */
    private void handleSupremaErrorResponse(Packet packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte code = buffer.get(8);

        DeviceException errCode = DeviceErrorMapper.toError(DeviceType.SUPREMA, code);

        queue.removeListener(this);

        // Only mapped error code 4130 is retried; any other code ends enrollment with that error.
        if (4130 != errCode.getErrorCode()) {
            new Handler(Looper.getMainLooper())
                    .post(() -> {
                        reportEnrollError(errCode);
                    });
        } else {
            // Pre-decrement from the starting 4: the first three consecutive 4130 errors leave 3,
            // 2 and 1 and retry, and the fourth reaches 0 and stops.
            if (--remainingAttempts > 0) {
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            reportRetryError(errCode);
                        });

                // Restarting re-adds the listener removed above and resends the setup command; the
                // retry error is reported to the callback before that restart.
                start();
            } else {
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            reportTooManyBadImages(errCode);
                        });
            }
        }
    }

    private void reportTooManyBadImages(DeviceException errCode) {
        // Wraps the last error in a new DeviceException with code 4144, keeping the original code
        // as its second argument.
        callback.onError(new DeviceException(4144, errCode.getErrorCode(), "Enrollment stopped due to too many bad quality images"));
    }

    private void reportRetryError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void reportEnrollError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void notifyScanFirst() {
        callback.onState(ScanState.SCANNING_FIRST_TIME);
    }

    private void notifyFinished() {
        callback.onComplete();
    }

    private void notifyScanSecond() {
        callback.onState(ScanState.SCANNING_SECOND_TIME);
    }

    private void notifyComplete() {
        callback.onComplete();
    }

    private void notifyLiftFinger() {
        callback.onState(ScanState.WAITING_LIFT_FINGER);
    }

    private void notifyPlaceThird() {
        callback.onState(ScanState.WAITING_INPUT_THIRD_TIME);
    }

    private void notifyPlaceSecond() {
        callback.onState(ScanState.WAITING_INPUT_SECOND_TIME);
    }

    private void notifyPlaceFirst() {
        callback.onState(ScanState.WAITING_INPUT_FIRST_TIME);
    }

    private static final String TAG = "EnrollmentOperation";

    private void reportError(DeviceException e) {
        callback.onError(e);
    }
}
