package exceptions;

/**
 * A location fix came from a mock provider where a real one was required.
 */
public class MockLocationException extends Exception {
    public MockLocationException() {
        super("Mock location detected");
    }
}
