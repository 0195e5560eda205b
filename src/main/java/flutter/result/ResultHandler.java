package flutter.result;

/** Receives the answer to one call: a result or an error. */
public interface ResultHandler {
    void error(String errorCode, String errorMessage, Object errorDetails);

    void success(Object result);
}
