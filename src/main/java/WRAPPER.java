/*
 * Runs an ad flow around the game midlet. The first startApp builds an AdUtils with the app key
 * and launches it, and while adActive is set, later startApp calls return at once. restartApp
 * clears the flag, initializes the game and calls startApp; once the first startApp has run, that
 * call reaches MainMidlet.startApp.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends MainMidlet {
  private boolean started;
  // true while an ad screen is being shown instead of the game
  private static boolean adActive;

  public static void verifyLicense(MIDlet midlet) {
    // Called from destroyApp: a WRAPPER runs the AdUtils verify step, and any other midlet exits.
    if (midlet instanceof WRAPPER) {
      adActive = true;
      AdUtils adUtils;
      (adUtils = new AdUtils(midlet)).setKey("YOUR_APP_ID");
      adUtils.bindWrapper((WRAPPER)midlet);
      adUtils.verify();
    } else {
      midlet.notifyDestroyed();
    }
  }

  public final void exitOnFailure() {
    adActive = false;
    this.notifyDestroyed();
  }

  public void startApp() {
    if (this.started) {
      if (adActive) {
        return;
      }

      try {
        super.startApp();
        return;
      } catch (Exception ex) {
        return;
      }
    }

    adActive = true;
    this.started = true;
    AdUtils adUtils;
    (adUtils = new AdUtils(this)).setKey("YOUR_APP_ID");
    adUtils.bindWrapper(this);
    adUtils.launch();
  }

  public final void restartApp() {
    adActive = false;

    try {
      initialize();
    } catch (Exception e) {
      throw new Error(e.toString());
    }

    try {
      startApp();
      return;
    } catch (Exception e) {
      throw new Error(e.getMessage());
    }
  }
}
