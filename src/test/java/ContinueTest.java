/*
 * Checks the main menu's Continue and New Game after a won round that left a stake of 120.
 * Continue goes back to the table with that stake and the high score. New Game first opens a
 * dialog: DOWN then FIRE closes it, stays on the menu and keeps the saved score, while FIRE alone
 * starts over at 110.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    /**
     * -6 opens the pause menu, and DOWN then FIRE picks MAIN MENU. Waiting for the game screen and
     * then menuType 2 makes sure the next select acts on the right menu.
     */
    private static void toMainMenu() throws Exception {
        Phone.key(-6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        // the menu that starts with Continue
        Phone.waitFor(() -> (Integer) Phone.field(Phone.midlet.gameScreen, "menuType") == 2);
    }

    @Test
    public void continueRestoresTheSavedGameAndNewGameAsksFirst() throws Exception {
        Phone.toTable();
        // a round won: a stake of 120
        Phone.deal(9, 6, 22, 8);
        Phone.stand();
        Phone.roundOver();
        toMainMenu();
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameCanvas);
        assertEquals(120, Phone.stake());
        assertEquals(120, BlackjackCanvas.hiScore);

        toMainMenu();
        Phone.select(1);
        // The dialog state is a static field, so it is read from the class.
        assertTrue((Boolean) Phone.field(GameCanvas.class, "dialogVisible"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.field(GameCanvas.class, "dialogVisible"));
        assertEquals(2, Phone.screenState());
        assertEquals(120, new HighScore().score);

        Phone.select(1);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameCanvas);
        assertEquals(110, Phone.stake());
    }
}
