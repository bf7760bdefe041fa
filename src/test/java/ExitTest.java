/*
 * Plays a won round and then leaves through the pause menu's EXIT GAME. It checks that the stake
 * of 120 is saved and that the end-of-session ad with alternative text "en-1" is shown. Its
 * command ends the MIDlet, and the emulator's launcher starts it again in the same JVM. The second
 * start must read back the score, and the upload store must still hold one record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitSavesTheStakeShowsTheEndAdAndTheNextStartReadsItBack() throws Exception {
        Phone.toTable();
        // a round won: a stake of 120
        Phone.deal(9, 6, 22, 8);
        Phone.stand();
        Phone.roundOver();
        // pause, EXIT GAME: the thank-you screen, then the end-of-session ad
        Phone.key(-6);
        // From the pause menu's first entry, three DOWNs reach EXIT GAME.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        // State 5 is set at once on FIRE, before the ad screen appears.
        assertEquals(5, BlackjackCanvas.state);
        Phone.waitFor(() -> Phone.current() instanceof AdUtils);
        AdUtils ad = (AdUtils) Phone.current();
        assertEquals("en-1", ((ImageItem) ad.get(0)).getAltText());
        assertEquals(120, new HighScore().score);
        // The ad's single command is the exit command, so the MIDlet ends and the emulator's
        // current MIDlet becomes its launcher.
        Phone.display().commandAction((Command) Phone.commands(ad).elementAt(0), ad);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        // start it again, as the emulator's launcher does
        ((CommonInterface) Phone.field(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        // These are the same waits as in Phone.start, so the new WRAPPER builds its own Display
        // before the test touches it.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
        Phone.midlet = (WRAPPER) MIDletBridge.getCurrentMIDlet();
        Phone.waitFor(() -> MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess() != null);
        Phone.pastAds(true);
        assertEquals(120, MainMidlet.stateStore.score);
        // the upload's store keeps the one record that the first start wrote
        RecordStore upload = RecordStore.openRecordStore("1UploadScore", false);
        assertEquals(1, upload.getNumRecords());
        Phone.waitFor(() -> (Integer) Phone.field(Phone.midlet.gameScreen, "menuType") == 2);
    }
}
