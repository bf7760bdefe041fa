/*
 * Plays rule cases against BlackjackCanvas through the Phone helpers, reading its static fields
 * and, by reflection, its private totals. Before each test, newGame starts a fresh game and checks
 * that the stake is 110, so every case's stake arithmetic starts from there. Cards are set with
 * Phone.deal or Phone.deck, and roundOver runs between rounds so that the stake is read only after
 * settlement and the next bet.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The table's rules, on stacked cards (see Phone.deck), each case from a new game of 110. */
public class RulesTest {
    @BeforeClass
    public static void toTable() throws Exception {
        Phone.toTable();
    }

    /** Pause, NEW GAME. */
    @Before
    public void newGame() throws Exception {
        Phone.roundOver();
        Phone.key(-6);
        Phone.key(Phone.FIRE);
        assertEquals(110, Phone.stake());
    }

    private static int playerTotal() {
        // Index 0 is the player's first hand.
        return ((int[]) Phone.field(BlackjackCanvas.class, "handTotals"))[0];
    }

    /** STAND, then the stake once the round is settled and the next bet taken. */
    private static int stand() throws Exception {
        Phone.stand();
        // Waiting for the round to end first means the returned stake includes this round's win or
        // loss.
        Phone.roundOver();
        return Phone.stake();
    }

    @Test
    public void cardsCountTheirRankTensTenAndAcesElevenOrOne() throws Exception {
        Phone.deal(9, 19, 0, 8);
        assertEquals(20, playerTotal());
        Phone.deck(4);
        Phone.key(Phone.FIRE);
        // A fall from 20 to 15 after one more card can only come from an ace dropping from eleven
        // to one.
        assertEquals(15, playerTotal());
        Phone.deck(12);
        Phone.key(Phone.FIRE);
        assertEquals(25, playerTotal());
        assertEquals(2, BlackjackCanvas.resultCodes[2]);
        Phone.roundOver();

        // two aces stand on 12
        Phone.deal(9, 19, 0, 13);
        assertEquals(22, playerTotal());
        Phone.stand();
        assertEquals(12, playerTotal());
    }

    @Test
    public void theBetGoesUpAndDownInTensFromTenToAHundred() throws Exception {
        // The bet starts at 10 with 100 in cash; nine presses reach 100, so the tenth shows the
        // bet is capped there and cash stays at 10.
        for (int i = 0; i < 10; i++) {
            Phone.key(Phone.UP);
        }
        assertEquals(100, BlackjackCanvas.bets[0]);
        assertEquals(10, BlackjackCanvas.cash);
        // Nine presses bring the bet back to 10, and the tenth is held at that floor.
        for (int i = 0; i < 10; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(10, BlackjackCanvas.bets[0]);
        assertEquals(100, BlackjackCanvas.cash);
    }

    /** STAND; the dealer's total and cards once the dealer has drawn. */
    private static String dealerAfterStand() throws Exception {
        Phone.stand();
        Phone.waitFor(() -> BlackjackCanvas.state == 6);
        // The dealer card count field plus one is reported, so "12 on 5" means the field holds 4.
        return Phone.field(BlackjackCanvas.class, "dealerTotal") + " on " + ((Integer) Phone.field(BlackjackCanvas.class, "dealerCardCount") + 1);
    }

    @Test
    public void theDealerDrawsBelowSixteenUpToFiveCards() throws Exception {
        Phone.deal(1, 2, 9, 22, 14, 15, 27);
        // Still under sixteen on 12, the dealer stops because five cards are down; the next case
        // stands on 16 with two.
        assertEquals("12 on 5", dealerAfterStand());
        Phone.roundOver();
        Phone.deal(9, 5, 22, 8, 1);
        assertEquals("16 on 2", dealerAfterStand());
    }

    @Test
    public void winLossTieDealerBustAndBlackjackSettle() throws Exception {
        Phone.deal(9, 6, 22, 8);
        // Each result moves the stake by the bet of 10: 120 after the win, 110 after the loss,
        // unchanged on the tie, and 120 again when the dealer busts.
        assertEquals("win", 120, stand());
        Phone.deal(9, 8, 22, 6);
        assertEquals("loss", 110, stand());
        Phone.deal(9, 7, 22, 20);
        assertEquals("tie", 110, stand());
        Phone.deal(9, 4, 22, 6, 35);
        assertEquals("dealer bust", 120, stand());

        // blackjack pays 3:2 as the second card lands
        Phone.deck(9, 6, 0, 22);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> BlackjackCanvas.state == 6);
        assertEquals(5, BlackjackCanvas.resultCodes[2]);
        Phone.roundOver();
        // 3:2 on the bet of 10 pays 15, so 120 becomes 135.
        assertEquals(135, Phone.stake());
    }

    @Test
    public void aStakeUnderTenIsBetWholeAndNoneEndsTheGame() throws Exception {
        // Nine presses bet 100 of the 110, so the loss below leaves a stake of 10.
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.UP);
        }
        Phone.deal(9, 8, 22, 6);
        assertEquals(10, stand());
        // QUIT leaves 5: all of it is the next bet
        Phone.deal(9, 8, 22, 6);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // Half of the 10 bet comes back, and with under ten left the whole 5 is bet, leaving no
        // cash.
        assertEquals(5, BlackjackCanvas.bets[0]);
        assertEquals(0, BlackjackCanvas.cash);

        Phone.deal(9, 8, 22, 6);
        Phone.stand();
        // Losing the last 5 ends the game; the test waits for the flag and then for the menu
        // screen.
        Phone.waitFor(() -> BlackjackCanvas.gameOver);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameScreen);
        assertEquals(2, Phone.screenState());
        assertEquals(0, new HighScore().score);
        // back to the table for the other cases
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.gameCanvas);
    }
}
