/*
 * Sends a read request carrying the caller's payload and turns the reply into a ReadDataCallback
 * call. The request is fixed header bytes, then the payload length as one byte, then the payload.
 * Replies are sorted by their third byte: 16 reports the error code at byte 5, 32 is parsed, and
 * anything else fails with MessageParseException. Failures go through the main looper, while
 * onData runs on the thread that delivered the reply.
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

public class ReadDataCommand implements DeviceCommand {
    private static final String TAG = "d";

    DataListener connection;
    ReadDataCallback callback;

    byte[] payload;

    public ReadDataCommand(DataListener connection, ReadDataCallback callback, byte[] payload) {
        this.connection = connection;
        this.callback = callback;
        this.payload = payload;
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
                // A success reply must reach byte 20 so that every copy below lies inside the
                // buffer.
                if (buffer.length < 21) {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                    break;
                }
                // Maps bytes 17 to 20 to data, byte 9 to signature, bytes 5 to 8 to serial, and
                // bytes 10 to the end to checksum, so the checksum slice also contains the data
                // bytes.
                callback.onData(
                        Arrays.copyOfRange(buffer, 17, 21),
                        buffer[9],
                        Arrays.copyOfRange(buffer, 5, 9),
                        Arrays.copyOfRange(buffer, 10, buffer.length)
                );

                break;
            default:
                new Handler(Looper.getMainLooper()).post(this::handleParseError);
        }
    }

    @Override
    public void start() {
        ByteArrayOutputStream readRequest = new ByteArrayOutputStream();

        try {
            readRequest.write(HexUtils.fromHex("9519"));
            readRequest.write(HexUtils.fromHex("21"));
            readRequest.write(HexUtils.fromHex("00"));
            readRequest.write(HexUtils.fromHex("0100"));
            // write(int) keeps only the low eight bits, so the payload must be at most 255 bytes;
            // a 300-byte payload would be announced as 44.
            readRequest.write(payload.length);

            readRequest.write(payload);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "start: " + Arrays.toString(readRequest.toByteArray()));
        connection.onData(readRequest.toByteArray());
    }

    /**
     * Despite the parameter name, this is the whole reply; byte 5 is the code passed to
     * ExceptionFactory.
     */
    private void handleError(byte[] checksum) {
        callback.onFailure(ExceptionFactory.create(checksum[5]));
    }

    private void handleParseError() {
        callback.onFailure(new MessageParseException("Unable to parse message from device"));
    }

    public interface ReadDataCallback {
        void onData(byte[] data, byte signature, byte[] serial, byte[] checksum);
        void onFailure(Exception e);
    }
}
