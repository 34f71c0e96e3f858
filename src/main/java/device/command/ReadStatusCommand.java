/*
 * Requests the card status and reports it through ReadStatusCallback. A reply whose third byte is
 * 32 is parsed normally. A reply whose third byte is 16 is treated as an error, except when byte 5
 * is 0x21: then it holds the same status layout one byte later and is reported with its error flag
 * set. hasData guards each parse by checking a length byte and the bytes it counts. toError sets
 * the success field that handleError then passes on, so the two must run in that order.
 */
package device.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import mifare.reader.ErrorCode;
import mifare.reader.ExceptionFactory;
import mifare.reader.HexUtils;

import device.errors.MessageParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.enrollment.DataListener;

public class ReadStatusCommand implements DeviceCommand {
    private static final String TAG = "j";

    DataListener connection;
    ReadStatusCallback callback;
    /**
     * Starts true and is set by toError just before each onError call that reports a device error.
     */
    private boolean success = true;


    public ReadStatusCommand(DataListener connection, ReadStatusCallback callback) {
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
                if (buffer.length <= 5) {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                // error code 0x21 still carries the status data, shifted by one byte
                } else if (buffer[5] == 0x21) {
                    // The length byte sits at 17 here, against 16 in the success reply. For
                    // example, buffer[17] equal to 3 needs a reply of at least 21 bytes, with the
                    // data in bytes 18 to 20, and every other field lies before byte 17.
                    if (!hasData(buffer, 12 + 5)) {
                        new Handler(Looper.getMainLooper()).post(this::handleParseError);
                        break;
                    }
                    callback.onData(
                            Arrays.copyOfRange(buffer, 5 + 5, 5 + 9),
                            Arrays.copyOfRange(buffer, 13 + 5, 13 + 5 + buffer[12 + 5]),
                            Arrays.copyOfRange(buffer, 9 + 5, 9 + 7),
                            buffer[11 + 5], Arrays.copyOfRange(buffer, 5 + 1, 5 + 5),
                            true
                    );
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> handleError(buffer));
                }
                break;
            case 32:
                // Requires a length byte at 16 and that many bytes after it; the other fields all
                // lie before byte 16, so they fit too.
                if (!hasData(buffer, 12 + 4)) {
                    new Handler(Looper.getMainLooper()).post(this::handleParseError);
                    break;
                }
                callback.onData(
                        Arrays.copyOfRange(buffer, 5 + 4, 5 + 8),
                        Arrays.copyOfRange(buffer, 13 + 4, 13 + 4 + buffer[12 + 4]),
                        Arrays.copyOfRange(buffer, 9 + 4, 9 + 6),
                        buffer[11 + 4], Arrays.copyOfRange(buffer, 5, 9),
                        false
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
            readRequest.write(HexUtils.fromHex("26"));
            readRequest.write(HexUtils.fromHex("00"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.onData(readRequest.toByteArray());
    }
    
    /**
     * Sets success to false for the six listed ErrorCode values. Every other code, including one
     * that ErrorCode does not know, leaves success true. The returned exception always comes from
     * ExceptionFactory.
     */
    private Exception toError(byte code) {
        ErrorCode error = ErrorCode.fromCode(code);
        if (error != null) {
            switch (error) {
                case ERR_READ_UUID:
                case ERR_ENROLLED_TO_OTHER_ORG:
                case ERR_NOT_MIF_CLASSIC:
                case ERR_UNENROLLED:
                case ERR_WRITE_PROTECTED:
                case ERR_ALREADY_ENROLLED:
                    success = false;
                    break;
                default:
                    success = true;
            }
        } else {
            success = true;
        }

        return ExceptionFactory.create(code);
    }

    /**
     * Checks that the signed length byte at lengthIndex is present and not negative, and that
     * lengthIndex + 1 + length does not pass the end. With lengthIndex 16 and a length of 4, the
     * buffer needs at least 21 bytes.
     */
    private static boolean hasData(byte[] buffer, int lengthIndex) {
        return lengthIndex < buffer.length
                && buffer[lengthIndex] >= 0
                && lengthIndex + 1 + buffer[lengthIndex] <= buffer.length;
    }

    private void handleError(byte[] buffer) {
        // Java evaluates arguments left to right, so toError updates success before its value is
        // read here.
        callback.onError(toError(buffer[5]), success);
    }

    private void handleParseError() {
        // A parse failure always reports success as true, whatever the field holds.
        callback.onError(new MessageParseException("Unable to parse message from device"), true);
    }

    public interface ReadStatusCallback {
        void onData(byte[] cardSerial, byte[] data, byte[] devSerial, byte cardStatus, byte[] info, boolean error);
        void onError(Exception e, boolean success);
    }
}
