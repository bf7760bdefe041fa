/**
 * Wraps an optional next listener with a loading indicator that is shown on start and hidden on
 * finish or error, with each event then forwarded. Without a next listener, errors go to
 * reportError.
 */
final class ChainedCallback implements CallbackListener {
  private final AdUtils adUtils;
  private final CallbackListener next;

  public ChainedCallback(AdUtils adUtils, CallbackListener next) {
    this.adUtils = adUtils;
    this.next = next;
  }

  public final void onFinish() {
    adUtils.hideLoading();
    if (this.next != null) {
      this.next.onFinish();
    }
  }

  public final void onError(Exception ex) {
    adUtils.hideLoading();
    if (this.next != null) {
      this.next.onError(ex);
      return;
    }
    adUtils.reportError(ex);
  }

  public final void onStart() {
    adUtils.showLoading();
    if (this.next != null) {
      this.next.onStart();
    }
  }
}
