package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * A small SNTP client: initialize asks the host once for the time and keeps the offset to the
 * phone's clock; now() is the phone's clock corrected by it. The SDK's host setting
 * ("hostOverride" in its hostSettings prefs) replaces the host when set.
 */
public final class NtpClock {
    private static final NtpClock INSTANCE = new NtpClock();
    private static volatile Long offsetMs;

    private Context context;
    private String host;
    private boolean logging;
    private int timeoutMs = 30000;

    public static NtpClock getInstance() {
        return INSTANCE;
    }

    public NtpClock withContext(Context context) {
        this.context = context;
        return this;
    }

    public NtpClock withHost(String host) {
        this.host = host;
        return this;
    }

    public NtpClock withLogging(boolean logging) {
        this.logging = logging;
        return this;
    }

    public NtpClock withTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public void initialize() throws IOException {
        String server = host;
        String override = context == null ? null : context.getSharedPreferences(
                "com.pelnetro.smartaccesssdk.hostSettings", Context.MODE_PRIVATE).getString("hostOverride", null);
        if (override != null) {
            server = Uri.parse(override).getHost();
        }
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // version 3, client mode
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            socket.connect(InetAddress.getByName(server), 123);
            long sent = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            long received = System.currentTimeMillis();
            long serverReceive = readTimestamp(buffer, 32);
            long serverTransmit = readTimestamp(buffer, 40);
            offsetMs = ((serverReceive - sent) + (serverTransmit - received)) / 2;
            if (logging) {
                Log.d("NtpClock", "offset " + offsetMs + " ms from " + server);
            }
        }
    }

    /** NTP timestamp (seconds since 1900 and a 32-bit fraction) in epoch milliseconds. */
    private static long readTimestamp(byte[] b, int at) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (b[at + i] & 0xFF);
            fraction = (fraction << 8) | (b[at + 4 + i] & 0xFF);
        }
        return (seconds - 2208988800L) * 1000L + (fraction * 1000L >>> 32);
    }

    public static boolean isInitialized() {
        return offsetMs != null;
    }

    public static Date now() {
        return new Date(System.currentTimeMillis() + offsetMs);
    }
}
