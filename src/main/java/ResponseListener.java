import java.io.InputStream;

/**
 * Gets the status, content type and body of one HTTP response.
 */
interface ResponseListener {
    /**
     * The input is closed as soon as this returns, so the body must be read before then.
     */
    void onResponse(int statusCode, String statusMessage, String data, InputStream input);
}
