/*
 * On a dealt round, -6 pauses (state 3) and SOFT2 returns to it (state 1). SOFT1 then FIRE starts
 * a new game at 110 with no saved score. Pausing again and picking MAIN MENU saves 110.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuGoesBackStartsOverOrSavesForTheMainMenu() throws Exception {
        Phone.toTable();
        Phone.deal(9, 6, 22, 8);
        Phone.key(-6);
        assertEquals(3, BlackjackCanvas.state);
        Phone.key(Phone.SOFT2);
        assertEquals(1, BlackjackCanvas.state);

        // NEW GAME: a stake of 110 again, and no saved score
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.FIRE);
        assertEquals(0, BlackjackCanvas.state);
        assertEquals(110, Phone.stake());
        assertEquals(0, new HighScore().score);

        // MAIN MENU saves the stake, bet included
        Phone.key(Phone.UP);
        Phone.key(-6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        assertEquals(2, Phone.screenState());
        assertEquals(110, new HighScore().score);
    }
}
