import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Gets each part of the ad server's batch with its headers; the stream holds that part's body only.
 */
interface ContentReceiver {
    /**
     * contentLength is the body's byte count; the stream ends after that many bytes.
     */
    void receive(Hashtable headers, String contentType, long contentLength, InputStream inputStream) throws IOException;
}
