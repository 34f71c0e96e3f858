package fingerprint;

/**
 * One template pushed to the reader; the callback gets (template number, template data id, sub index).
 */
public interface ReadCommand {
    ReadCommand withCallback(ReadStepCallback callback);

    void execute();
}
