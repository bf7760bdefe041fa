/**
 * One network step of the ad screen; AdUtils runs it on a thread of its own.
 */
abstract class FetchTask {
    protected final AdUtils adUtils;

    protected FetchTask(AdUtils adUtils) {
        this.adUtils = adUtils;
    }

    /**
     * Whatever fetch throws reaches the listener's onError; network errors arrive as
     * RuntimeException.
     */
    protected abstract void fetch();
}
