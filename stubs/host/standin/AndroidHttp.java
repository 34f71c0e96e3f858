/*
 * Stand-in for a platform feature: Android's HttpURLConnection (OkHttp's) sends the PATCH method
 * that Volley uses for ApiClient.putJson; the JDK's refuses it. install() lets the JDK's send it by
 * putting PATCH in place of TRACE (which nothing here sends) in the list of methods it accepts.
 * Needs --add-opens java.base/java.net (the pom's surefire argLine).
 */
package standin;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

public final class AndroidHttp {

    private AndroidHttp() {
    }

    public static synchronized void install() {
        try {
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            int trace = Arrays.asList(methods).indexOf("TRACE");
            if (trace >= 0) {
                methods[trace] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
