/*
 * Saves the stake of 110 through the pause menu's MAIN MENU, then opens High Score with four
 * DOWNs. SOFT1 moves to state 6 and uploads. Row 1 of the answer holds "null" and "110". DOWN and
 * UP switch scoreTab between 2 and 1, and two SOFT2 presses lead back to the menu (state 2).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void updateUploadsTheScoreAndShowsTheHallOfFame() throws Exception {
        Phone.toTable();
        // pause, MAIN MENU: the stake of 110 is saved
        Phone.key(-6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.screenState());
        Phone.key(Phone.SOFT1);
        assertEquals(6, Phone.screenState());
        Phone.waitFor(() -> !GameCanvas.connecting);
        assertFalse(BlackjackCanvas.scoreFailed);
        assertArrayEquals(new String[] {"null", "110"}, BlackjackCanvas.serverResponse[1]);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.field(Phone.midlet.gameScreen, "scoreTab"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.field(Phone.midlet.gameScreen, "scoreTab"));
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screenState());
    }
}
