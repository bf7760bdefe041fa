import static org.junit.Assert.*;

import org.junit.Test;

/** A game at the table with each of its buttons; the cards are stacked (see Phone.deck). */
public class TableTest {
    @Test
    public void eachButtonPlaysItsPartAndTheStakeIsBetAgain() throws Exception {
        Phone.toTable();
        assertEquals(100, BlackjackCanvas.cash);
        assertEquals(10, BlackjackCanvas.bets[0]);
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        assertEquals(20, BlackjackCanvas.bets[0]);
        // UP, DOWN, UP leaves one step up: a bet of 20 taken from 100.
        assertEquals(90, BlackjackCanvas.cash);

        // DOUBLE on 11 draws a 9; the dealer stands on 17: the doubled bet of 40 wins
        Phone.deal(9, 6, 4, 5, 8);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // Two LEFTs from the default button reach DOUBLE.
        Phone.key(Phone.FIRE);
        assertEquals(40, BlackjackCanvas.bets[0]);
        Phone.roundOver();
        // Doubling takes another 20 (90 down to 70); the win pays back 80 (150), and the next bet
        // of 10 leaves 140.
        assertEquals(140, BlackjackCanvas.cash);
        assertEquals(10, BlackjackCanvas.bets[0]);
        // 150 is the highest stake reached so far.
        assertEquals(150, BlackjackCanvas.hiScore);

        // SPLIT two eights, each gets a ten; STAND on both: both 18s beat the dealer's 17
        Phone.deal(9, 6, 7, 20, 22, 35);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // Three LEFTs reach SPLIT; the second hand gets its own bet of 10.
        Phone.key(Phone.FIRE);
        assertEquals(10, BlackjackCanvas.bets[1]);
        Phone.waitFor(() -> ((int[]) Phone.field(BlackjackCanvas.class, "handTotals"))[1] == 18);
        Phone.stand();
        Phone.key(Phone.FIRE);
        Phone.roundOver();
        // Both hands win 10 each: 150 becomes 170.
        assertEquals(170, Phone.stake());

        // HIT on 12 draws a queen: bust
        Phone.deal(9, 6, 48, 1, 11);
        Phone.key(Phone.FIRE);
        Phone.roundOver();
        assertEquals(160, Phone.stake());

        // QUIT gives back half the bet
        Phone.deal(9, 6, 48, 1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // Half of the bet of 10 is lost: 160 becomes 155, and the high score stays at the 170
        // reached earlier.
        assertEquals(155, Phone.stake());
        assertEquals(170, BlackjackCanvas.hiScore);
    }
}
