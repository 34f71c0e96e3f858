/*
 * Sends a write request for the caller's payload in one of two modes and returns four reply bytes
 * through WriteKeyCallback. start writes fixed header bytes, a mode byte chosen by secure, a
 * one-byte payload length and then the payload. onResponse branches on the third reply byte: 16
 * reports the error code in byte 5, 32 hands bytes 5 to 8 to onData, and anything else fails with
 * MessageParseException. Failures are posted to the main looper, while onData runs on the thread
 * that delivered the reply.
 */
package device.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import mifare.reader.ExceptionFactory;
import mifare.reader.HexUtils;

import device.errors.MessageParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.enrollment.DataListener;

public class WriteKeyCommand implements DeviceCommand {
    private static final String TAG = "m";

    private final DataListener connection;
    private final WriteKeyCallback callback;
    private final byte[] payload;
    private final boolean secure;

    public WriteKeyCommand(DataListener connection, WriteKeyCallback callback, byte[] payload, boolean secure) {
        this.connection = connection;
        this.callback = callback;
        this.payload = payload;
        this.secure = secure;
    }

    @Override
    public void onResponse(byte[] buffer) {
        Log.d(TAG, "onMessageReceived: " + Arrays.toString(buffer));
        if (buffer.length < 3) {
            new Handler(Looper.getMainLooper()).post(this::handleParseError);
            return;
        }
        switch (buffer[2]) {
            case 16:
                if (buffer.length > 5) {
                    new Handler(Looper.getMainLooper()).post(() -> handleError(buffer));
                } else {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                }
                break;
            case 32:
                // A success reply must reach byte 8 so that the four-byte slice handed to onData
                // lies inside the buffer.
                if (buffer.length < 9) {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                    break;
                }
                callback.onData(Arrays.copyOfRange(buffer, 5, 9));
                break;
            default:
                new Handler(Looper.getMainLooper()).post(this::handleParseError);
        }
    }

    @Override
    public void start() {
        ByteArrayOutputStream writeRequest = new ByteArrayOutputStream();

        try {
            writeRequest.write(HexUtils.fromHex("9519"));
            writeRequest.write(HexUtils.fromHex("23"));
            writeRequest.write(HexUtils.fromHex("00"));
            writeRequest.write(HexUtils.fromHex("01"));
            // secure true sends 01 and false sends 02; the rest of the request is the same either
            // way.
            writeRequest.write(HexUtils.fromHex(secure ? "01" : "02"));
            // Written as one byte through write(int), so a payload longer than 255 bytes gets a
            // wrapped length.
            writeRequest.write(payload.length);

            writeRequest.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.onData(writeRequest.toByteArray());
    }

    /**
     * Receives the whole reply; callers check that it is longer than five bytes before byte 5 is
     * read.
     */
    private void handleError(byte[] checksum) {
        callback.onFailure(ExceptionFactory.create(checksum[5]));
    }

    private void handleParseError() {
        callback.onFailure(new MessageParseException("Unable to parse message from device"));
    }

    public interface WriteKeyCallback {
        void onData(byte[] checksum);

        void onFailure(Exception e);
    }
}
