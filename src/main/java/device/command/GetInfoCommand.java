/*
 * Sends a fixed request through the DataListener and parses the device reply into a
 * GetInfoCallback call. onResponse branches on the reply's third byte: 16 reports the error code
 * in byte 5, and 32 carries the data. Any other value, or a reply shorter than three bytes, is a
 * parse error. Failures are posted to the main looper, while onData is called on whichever thread
 * delivered the reply.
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

public class GetInfoCommand implements DeviceCommand {
    private static final String TAG = "g";

    DataListener connection;
    GetInfoCallback callback;

    public GetInfoCommand(DataListener connection, GetInfoCallback callback) {
        this.connection = connection;
        this.callback = callback;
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
                // Byte 12 holds the length of the id that starts at byte 13. Bytes are signed, so
                // a value of 0x80 or above reads as negative and is rejected. With byte 12 equal
                // to 4, the reply needs at least 17 bytes and the id is bytes 13 to 16.
                if (buffer.length < 13 || buffer[12] < 0 || buffer[12] + 13 > buffer.length) {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                    break;
                }
                // Passes the id slice, bytes 9 and 10 as the firmware version, and byte 11 as the
                // status.
                callback.onData(Arrays.copyOfRange(buffer, 13,buffer[12] + 13), Arrays.copyOfRange(buffer, 9, 11), buffer[11]);
                break;
            default:
                new Handler(Looper.getMainLooper()).post(this::handleParseError);
        }
    }

    @Override
    public void start() {
        ByteArrayOutputStream infoRequest = new ByteArrayOutputStream();

        try {
            infoRequest.write(HexUtils.fromHex("9519"));
            infoRequest.write(HexUtils.fromHex("10"));
            infoRequest.write(HexUtils.fromHex("00"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.onData(infoRequest.toByteArray());
    }

    /**
     * Byte 5 of the reply carries the code handed to ExceptionFactory; callers first check that
     * the reply is longer than five bytes.
     */
    private void handleError(byte[] buffer) {
        callback.onFailure(ExceptionFactory.create(buffer[5]));
    }

    private void handleParseError() {
        callback.onFailure(new MessageParseException("Unable to parse message from device"));
    }

    public interface GetInfoCallback {
        void onData(byte[] devId, byte[] firmwareVersion, byte status);
        void onFailure(Exception e);
    }
}
