/*
 * Checks that the main menu and the pause menu each switch the intro, lose and win sounds together
 * and relabel their items to offer the opposite setting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    private static void assertSound(boolean on) {
        // Each item offers the change, so with sound on it reads "Sound Off".
        String label = on ? "Sound Off" : "Sound On";
        assertEquals(on, MainMidlet.introSound.enabled);
        assertEquals(on, MainMidlet.loseSound.enabled);
        assertEquals(on, MainMidlet.winSound.enabled);
        assertEquals(label, Phone.midlet.gameScreen.mainMenuItems[1]);
        assertEquals(label, Phone.midlet.gameScreen.continueMenuItems[2]);
        // the pause menu starts with "SOUND OFF"; the font draws either case alike
        assertTrue(label.equalsIgnoreCase(Phone.midlet.gameCanvas.menuItems[2]));
    }

    @Test
    public void theMenuAndThePauseMenuTurnAllSoundOffAndOn() throws Exception {
        Phone.toMenu(true);
        assertSound(true);
        Phone.select(1);
        assertSound(false);
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameCanvas);
        // Opens the pause menu and moves down twice to its sound item, which turns sound back on.
        Phone.key(-6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertSound(true);
    }
}
