/*
 * Records one throwable as suppressed on another, passing each with a label to f_2.f first.
 */
package app.exceptions;

import b9.f_2;

public class ThrowableSuppressor extends x8.a_2 {

    @Override
    public void a(Throwable cause, Throwable exception) {
        f_2.f(cause, "cause");
        f_2.f(exception, "exception");
        cause.addSuppressed(exception);
    }
}
