/*
 * Callback that adds a stored command to the AdUtils screen when an operation finishes, shows the
 * error if it fails, and does nothing on start.
 */
import javax.microedition.lcdui.Command;

final class AddCommandCallback implements CallbackListener {
  private final AdUtils adUtils;
  private final Command command;

  public AddCommandCallback(AdUtils adUtils, Command command) {
    this.adUtils = adUtils;
    this.command = command;
  }

  public final void onFinish() {
    adUtils.addCommand(command);
  }

  public final void onStart() {}

  public final void onError(Exception ex) {
    adUtils.showError(ex);
  }
}
