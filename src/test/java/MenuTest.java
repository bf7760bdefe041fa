/*
 * Starts with servers and writes a sign-in record before leaving the ad screen. It then checks the
 * six-entry main menu, which wraps from 0 to 5 and back on both the device's arrow codes and the
 * digit keys. It also checks that instructions have two pages and that Mobile Space opens the
 * portal with the stored sign-in.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu: the carousel, the instructions and Mobile Space. */
public class MenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.start(true);
        // the portal's sign-in, which the game reads and never writes
        RecordStore auth = RecordStore.openRecordStore("hovrauth", true);
        // The 12 bytes are the whole string, and the record must exist before pastAds leads to the
        // menu.
        auth.addRecord("id7, secret9".getBytes(), 0, 12);
        auth.closeRecordStore();
        Phone.pastAds(true);
    }

    @Test
    public void theCarouselWrapsBothWaysOnArrowsAndDigits() throws Exception {
        // Earlier tests can leave the menu anywhere, so DOWN is pressed until entry 0.
        while (GameCanvas.menuIndex != 0) {
            Phone.key(Phone.DOWN);
        }
        // getKeyCode gives the device's own codes for the UP and DOWN game actions. Phone.UP and
        // Phone.DOWN are the digit keys '2' (50) and '8' (56).
        int up = Phone.midlet.gameScreen.getKeyCode(Canvas.UP);
        int down = Phone.midlet.gameScreen.getKeyCode(Canvas.DOWN);
        Phone.key(up);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.key(down);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.key(Phone.UP);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void instructionsHaveTwoPages() throws Exception {
        // Entry 2 opens the instructions in state 3 on page 1, SOFT2 turns to page 2 and SOFT1
        // returns to the menu.
        Phone.select(2);
        assertEquals(3, Phone.screenState());
        assertEquals(1, Phone.field(GameCanvas.class, "instructionPage"));
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.field(GameCanvas.class, "instructionPage"));
        Phone.key(Phone.SOFT1);
        assertEquals(2, Phone.screenState());
    }

    @Test
    public void mobileSpaceOpensThePortalWithTheSignIn() throws Exception {
        Vector<String> requests = new Vector<>();
        // The listener records the text of every emulator message. The test passes once one of
        // them ends with the portal address carrying both parts of the sign-in.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        Phone.select(4);
        Phone.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith("index.asp?sub_id=id7&hash=secret9")));
    }
}
