package app.util2;

import app.exceptions.ExceptionUtils;

import java.io.Closeable;

/**
 * Utility functions for {@link Closeable}.
 */
public final class CloseUtils {

    /**
     * Closes {@code closeable} if it is not null. When {@code throwable} is null, any exception
     * thrown by {@link Closeable#close()} is rethrown; otherwise it is added to {@code throwable}
     * as a suppressed exception.
     */
    public static final void closeSuppressing(Closeable closeable, Throwable throwable) {
        try {
            if (closeable != null) {
                if (throwable == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable th) {
                    // The original throwable stays primary. The close failure is only attached to
                    // it.
                    ExceptionUtils.addSuppressed(throwable, th);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }


    /**
     * T is inferred as RuntimeException, so checked exceptions are rethrown unwrapped. The return
     * type lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
