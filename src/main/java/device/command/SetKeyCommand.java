/*
 * Sends a key-setting request built from a key index, parts of a serial, the key and a challenge,
 * and reports only success or failure. The reply is sorted by its third byte: 16 reports the
 * device error code at byte 5, 32 calls onSuccess, and anything else fails with
 * MessageParseException. Failures are posted to the main looper, while onSuccess runs on the
 * thread that delivered the reply.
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

public class SetKeyCommand implements DeviceCommand  {
    private static final String TAG = "p";

    DataListener connection;
    SetKeyCallback callback;
    byte[] key;
    byte[] challenge;
    byte[] serial;
    byte keyIndex;

    public SetKeyCommand(DataListener connection, SetKeyCallback callback, byte[] challenge, byte[] key, byte[] serial, byte keyIndex) {
        this.connection = connection;
        this.callback = callback;
        this.challenge = challenge;
        this.key = key;
        this.serial = serial;
        this.keyIndex = keyIndex;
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
                // Any reply whose third byte is 32 counts as success, even one only three bytes
                // long.
                callback.onSuccess();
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
            writeRequest.write(HexUtils.fromHex("22"));
            writeRequest.write(HexUtils.fromHex("00"));
            writeRequest.write(HexUtils.fromHex("0100"));

            // keyIndex goes out as a single byte between the two fixed "0100" pairs.
            writeRequest.write(keyIndex);
            writeRequest.write(HexUtils.fromHex("0100"));

            // Takes serial bytes 2 to 6 here and, after the key, bytes 11 to 15, five bytes each.
            // The serial needs at least 11 bytes or copyOfRange throws, and positions past its end
            // come out as zeros.
            writeRequest.write(Arrays.copyOfRange(serial, 2, 7));
            writeRequest.write(key);
            writeRequest.write(Arrays.copyOfRange(serial, 11, 16));

            // Only the low eight bits of the length are written, so a challenge of 256 bytes or
            // more is announced with a wrapped length.
            writeRequest.write(challenge.length);

            writeRequest.write(challenge);
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.onData(writeRequest.toByteArray());
    }

    private void handleError(byte[] checksum) {
        callback.onFailure(ExceptionFactory.create(checksum[5]));
    }

    private void handleParseError() {
        callback.onFailure(new MessageParseException("Unable to parse message from device"));
    }

    public interface SetKeyCallback {
        void onFailure(Exception e);
        void onSuccess();
    }
}
