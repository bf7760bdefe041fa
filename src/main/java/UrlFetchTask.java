/*
 * Fetch task that requests a stored URL with a stored content type through AdUtils.fetchInto,
 * registering itself as listener, and passes every response straight to adUtils.handleResponse.
 */
import java.io.InputStream;

final class UrlFetchTask extends FetchTask implements ResponseListener {
    private final String url;
    private final String contentType;

    public UrlFetchTask(AdUtils adUtils, String url, String contentType) {
        super(adUtils);
        this.url = url;
        this.contentType = contentType;
    }

    protected final void fetch() {
        AdUtils.fetchInto(adUtils, this, this.url, this.contentType);
    }

    public final void onResponse(int statusCode, String statusMessage, String data, InputStream input) {
        adUtils.handleResponse(statusCode, statusMessage, data, input);
    }
}
