package mifare.reader;

/**
 * Receives the result of a TokenRequester request: success, status code and JSON body.
 */
public interface AccessLogicRunnable {
    void run(ResponseHolder response);
}
