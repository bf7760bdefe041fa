/*
 * Runs a single-player blackjack table on a MIDP canvas. keyPressed turns key presses into bets,
 * table actions and pause-menu choices. paint composes each frame in the shared offscreen buffer
 * and also moves the round forward: it stops moving card sprites at their slots, turns faces up,
 * chains the opening deal, runs the dealer's turn, performs split steps and settles bets. Nearly
 * all round state sits in static fields shared by the two methods, so a key press mostly sets
 * flags such as splitPending, checkRound or checkAfterDouble, and the following paint acts on
 * them. loadAssets must run before the first paint or deal, because it allocates the card arrays
 * and calls resetTable, which settles money and prepares the next bet; run submits the stored
 * score on its own thread.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlackjackCanvas extends Canvas implements Runnable {
    /**
     * Period in milliseconds handed to Timer.schedule together with a GameTickTask when the first
     * hand is dealt.
     */
    private int timerPeriod = 83;
    public Timer timer;
    public static Thread gameThread;
    public MainMidlet midlet;
    public static SpriteListPanel table;
    /**
     * Money not on the table. Winnings are added here directly while the stake stays in bets, and
     * resetTable folds bets back into cash, so a won hand returns the stake plus the winnings.
     */
    public static int cash;
    public static int hiScore;
    /**
     * Highlighted action button in the order of buttonLabels: 0 QUIT, 1 SPLIT, 2 DOUBLE, 3 STAND,
     * 4 HIT, 5 DEAL.
     */
    private static int actionIndex;
    /**
     * paint shows result text only while this is above 25, and the pause keys work only while it
     * is above 50; this class sets it to 5, 10, 15, 20 or 51.
     */
    public static int resultTimer;
    private static int menuIndex;
    /**
     * Stake per hand; bets[1] is filled only by a split, where it copies bets[0].
     */
    public static int[] bets;
    private String[][] buttonLabels;
    public String[] menuItems;
    public static boolean gameOver;
    /**
     * Values used here: 0 betting, 1 playing a hand, 3 pause menu, 5 leaving to the credits, 6
     * result of a single hand, 7 results during a split, -1 after the money has run out.
     */
    public static int state;
    private static int previousState = 0;
    /**
     * Index of the last filled slot in each row of hands, not a card count: 1 means slots 0 and 1
     * hold cards, and a five-card hand has 4.
     */
    private static int[] cardCounts;
    /**
     * Same convention as cardCounts for dealerCards, so 1 after the two opening dealer cards.
     */
    private static int dealerCardCount = 1;
    /**
     * Running total per hand, with aces counted as 11 until a total passes 21 and dealCard lowers
     * them.
     */
    private static int[] handTotals;
    private static int dealerTotal;
    private static MovingSprite[][] hands;
    private static MovingSprite[] dealerCards;
    private Random random;
    private static int cardIdSeed;
    private static int dealerCardIdSeed;
    private String[] resultTexts;
    private String[] resultWords;
    /**
     * Entries 0 and 1 hold each hand's result during a split and entry 2 the single-hand result;
     * -1 means none. A code indexes resultTexts directly, and doubled it indexes the word pair in
     * resultWords.
     */
    public static int[] resultCodes;
    /**
     * Index in resultWords of the first word shown under each split hand, refreshed by paint while
     * handResolved is set.
     */
    private static int[] resultWordOffsets;
    private static boolean startAfterDeal = false;
    /**
     * Card indices handed out in the current round, kept from slot 1 up to dealtCount so
     * nextCardIndex can refuse repeats.
     */
    private int[] dealtCards;
    private static int dealtCount;
    /**
     * Set while a freshly drawn dealer card is still travelling; paint turns it face up on arrival
     * and then asks for another dealer check.
     */
    private static boolean showingNewCard = false;
    /**
     * When set, the next paint turns over the dealer's hidden card if needed and either draws
     * another dealer card or settles the round.
     */
    public static boolean checkRound = false;
    /**
     * Asks the next paint either to separate the first two cards into two hands (activeHand 0) or
     * to deal the second card of hand 1 (activeHand 1).
     */
    private static boolean splitPending = false;
    public static int activeHand;
    /**
     * True from the first split step until resetTable; switches paint to the two-hand layout and
     * per-hand results.
     */
    private static boolean splitRound = false;
    /**
     * Hands still to be compared with the dealer; a bust or a blackjack turns a hand off.
     */
    private static boolean[] handActive;
    private static boolean checkAfterDouble = false;
    private static boolean checkAfterFifthCard = false;
    private static boolean canSplit = false;
    private static boolean canDouble = false;
    /**
     * Written by paint for each of the six buttons and read by keyPressed when moving the
     * highlight, so navigation follows the last painted frame.
     */
    private static boolean[] buttonEnabled;
    /**
     * When set, the next paint clears the whole screen including the top 30-pixel header and
     * redraws cash and bet; otherwise the header is left as it was.
     */
    private static boolean redrawBackground;
    private static boolean playResultSound = false;
    private static boolean gameOverPending = false;
    /**
     * Marks a split hand whose result code has not yet been turned into an entry of
     * resultWordOffsets.
     */
    private static boolean[] handResolved;
    /**
     * Set by the first hit outside a split so SPLIT is no longer offered for that hand.
     */
    private static boolean hitTaken = false;
    /**
     * Set when a doubled hand busts; the next paint zeroes bets[0] so resetTable does not return
     * the lost stake.
     */
    private static boolean clearBetFlag = false;
    public static String authId;
    public static String authSecret;
    public ScoreSubmitter scoreClient;
    /**
     * Reply rows from submitScore; run reads row 0, column 0 as the status and column 1 as the
     * error text.
     */
    public static String[][] serverResponse;
    public static boolean scoreFailed = false;
    public static String errorMessage = "";

    /**
     * Prepares storage, the score client, the offscreen buffer and the fixed-size state arrays.
     * hands, dealerCards and table are not created here, so loadAssets has to be called before the
     * canvas is painted or a key is handled.
     */
    public BlackjackCanvas(MainMidlet midlet) {
        this.midlet = midlet;

        // A second attempt is made if the first throws; a failure there propagates out of the
        // constructor.
        try {
            MainMidlet.stateStore = new HighScore();
        } catch (Exception e) {
            MainMidlet.stateStore = new HighScore();
        }

        // Any failure here is ignored and leaves authId and authSecret as they were.
        try {
            authId = HighScore.getAuthId();
            authSecret = HighScore.getAuthSecret();
            HighScore.getStoredUser();
        } catch (Exception e) {
        }

        this.scoreClient = new ScoreSubmitter(midlet);
        // The buffer lives in MainMidlet's static fields, so a later canvas reuses it instead of
        // allocating another.
        if (MainMidlet.offscreenGraphics == null) {
            MainMidlet.bufferImage = Image.createImage(MainMidlet.screenWidth, MainMidlet.screenHeight);
            MainMidlet.offscreenGraphics = MainMidlet.bufferImage.getGraphics();
        }

        this.setFullScreenMode(true);
        this.random = new Random();
        // Fifteen entries; nextCardIndex never writes slot 0, so a round can hold at most 14 dealt
        // cards.
        this.dealtCards = new int[15];
        cardCounts = new int[2];
        handTotals = new int[2];
        handActive = new boolean[2];
        resultCodes = new int[3];
        buttonEnabled = new boolean[6];
        bets = new int[2];
        state = 0;
        actionIndex = 5;
        handResolved = new boolean[2];
        resultWordOffsets = new int[2];
        // One string per letter because paint stacks the letters vertically on each 21-pixel-wide
        // button; positions 0 to 5 match actionIndex.
        this.buttonLabels = new String[][]{{"Q", "U", "I", "T"}, {"S", "P", "L", "I", "T"}, {"D", "O", "U", "B", "L", "E"}, {"S", "T", "A", "N", "D"}, {"H", "I", "T"}, {"D", "E", "A", "L"}, {""}};
        this.menuItems = new String[]{"NEW GAME", "MAIN MENU", "SOUND OFF", "EXIT GAME"};
        // Indexed by resultCodes[2]: 0 player wins, 1 dealer wins, 2 player busted, 3 dealer
        // busted, 4 draw, 5 blackjack.
        this.resultTexts = new String[]{"Player Wins", "Dealer Wins", "Player Busted", "Dealer Busted", "Draw Game", "BlackJack", "Game Over"};
        // Two words per result code, at 2*code and 2*code+1, for the narrow columns of split
        // results; code 5 pairs "BlackJack" with an empty second word.
        this.resultWords = new String[]{"Player", "Wins", "Dealer", "Wins", "Player", "Busted", "Dealer", "Busted", "Draw", "Game", "BlackJack", ""};
    }

    /**
     * Builds a whole frame in the offscreen buffer and copies it to the screen at the end. It also
     * carries out game steps: stopping cards that reach their slots, revealing faces, releasing
     * the next opening card, the dealer's turn, split steps and payouts. State therefore changes
     * on repaints as well as on key presses, and the order of the blocks below matters.
     */
    public final void paint(Graphics g) {
        // The top 30 pixels hold the HI, CASH and BET header; they are cleared only when
        // redrawBackground is set, so header text drawn on an earlier frame stays visible.
        if (!redrawBackground) {
            MainMidlet.offscreenGraphics.setClip(0, 30, MainMidlet.screenWidth, MainMidlet.screenHeight - 30);
            MainMidlet.offscreenGraphics.setColor(0, 0, 0);
            MainMidlet.offscreenGraphics.fillRect(0, 30, MainMidlet.screenWidth, MainMidlet.screenHeight - 30);
        } else {
            MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            MainMidlet.offscreenGraphics.setColor(0, 0, 0);
            MainMidlet.offscreenGraphics.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
        }

        if (MainMidlet.upperPartImage != null) {
            MainMidlet.offscreenGraphics.drawImage(MainMidlet.upperPartImage, MainMidlet.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // Cash and total bet are written only on frames where redrawBackground is set, and the
        // flag is cleared here, so a later money change shows once something sets it again.
        if (redrawBackground) {
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "CASH", MainMidlet.screenWidth - 27, 2, 2, 2);
            BitmapFont.drawText(MainMidlet.offscreenGraphics, String.valueOf(cash), MainMidlet.screenWidth - 5, 2, 2, 2);
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "BET", MainMidlet.screenWidth - 27, 9, 2, 2);
            BitmapFont.drawText(MainMidlet.offscreenGraphics, String.valueOf(bets[0] + bets[1]), MainMidlet.screenWidth - 5, 9, 2, 2);
            redrawBackground = false;
        }

        // Redraws the left half of the header and of the play area from upperPartImage on every
        // frame, under the HI text that follows.
        MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth / 2, 30);
        if (MainMidlet.upperPartImage != null) {
            MainMidlet.offscreenGraphics.drawImage(MainMidlet.upperPartImage, MainMidlet.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        MainMidlet.offscreenGraphics.setClip(0, 30, MainMidlet.screenWidth / 2, MainMidlet.screenHeight - 30);
        if (MainMidlet.upperPartImage != null) {
            MainMidlet.offscreenGraphics.drawImage(MainMidlet.upperPartImage, MainMidlet.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        BitmapFont.drawText(MainMidlet.offscreenGraphics, "HI", 5, 2, 2, 0);
        BitmapFont.drawText(MainMidlet.offscreenGraphics, String.valueOf(hiScore), 30, 2, 2, 1);
        if (state == 0 && !gameOver) {
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "Press up down to place bet", MainMidlet.screenWidth / 2, MainMidlet.screenHeight - 62, 1, 1);
        }

        // Action buttons are live once a hand is dealt, the dealer's second card has arrived or
        // does not exist, and the game is neither paused nor over; otherwise the else branch
        // offers only DEAL.
        if (state != 0 && (dealerCards[1] == null || dealerCards[1].posX >= 56) && state != 3 && state != -1) {
            if (state == 1 || dealerCards[1] != null && dealerCards[1].posX > 55) {
                // Decides whether the first two player cards can be split: two cards of the same
                // rank, or two ten-value cards.
                if (hands[0][0].value < 10 || hands[0][0].value == 11 ? hands[0][0].cardIndex % 13 == hands[0][1].cardIndex % 13 : hands[0][1].value == hands[0][0].value) {
                    canSplit = true;
                }

                // A split needs enough cash for a second stake equal to bets[0] and is refused
                // during a split round or after a hit; a highlight left on SPLIT moves to HIT.
                if (splitRound || cash < bets[0] || hitTaken) {
                    canSplit = false;
                    if (actionIndex == 1) {
                        actionIndex = 4;
                    }
                }

                // DOUBLE needs cash equal to the current stake and is not offered once the hand
                // has been split.
                canDouble = cash >= bets[0] && !splitRound;

                // Each button shows one 21-pixel column of buttonImage through its clip: drawing
                // the image 42 pixels left of the clip shows the highlighted column, 21 left the
                // column used for disabled buttons, and 0 the normal column. Example: button 2
                // clips from x 43, so when disabled the image is drawn at x 22.
                for (int button = 0; button <= 5; ++button) {
                    if (button == actionIndex) {
                        MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                        if (MainMidlet.buttonImage != null) {
                            MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21 - 42, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                        }

                        buttonEnabled[button] = true;
                    } else if (button != 0 && button != 3 && button != 4) {
                        if (canSplit && button == 1 || canDouble && button == 2) {
                            MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                            if (MainMidlet.buttonImage != null) {
                                MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                            }

                            buttonEnabled[button] = true;
                        } else {
                            MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                            if (MainMidlet.buttonImage != null) {
                                MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21 - 21, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                            }

                            buttonEnabled[button] = false;
                        }
                    } else {
                        MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                        if (MainMidlet.buttonImage != null) {
                            MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                        }

                        buttonEnabled[button] = true;
                    }
                }
            }
        } else {
            // Outside play every button takes the disabled column except DEAL, which takes the
            // highlighted one.
            for (int button = 0; button <= 5; ++button) {
                MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                if (MainMidlet.buttonImage != null) {
                    MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21 - 21, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                }

                buttonEnabled[button] = false;
                if (button == 5) {
                    MainMidlet.offscreenGraphics.setClip(1 + button * 21, MainMidlet.screenHeight - 55, 21, 47);
                    if (MainMidlet.buttonImage != null) {
                        MainMidlet.offscreenGraphics.drawImage(MainMidlet.buttonImage, 1 + button * 21 - 42, MainMidlet.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
                    }

                    buttonEnabled[button] = true;
                }
            }
        }

        // Letters are stacked 7 pixels apart and shorter words start lower: offset is (6 - length)
        // * 4, so DOUBLE starts at 0, SPLIT and STAND at 4, QUIT and DEAL at 8, and HIT uses 11
        // instead of 12.
        for (int button = 0; button <= 5; ++button) {
            int length = this.buttonLabels[button].length;
            int offset = 6 - length << 2;
            if (length == 3) {
                offset = 11;
            }

            for (int letter = 0; letter < length; ++letter) {
                if (this.buttonLabels[button][letter] != null) {
                    BitmapFont.drawText(MainMidlet.offscreenGraphics, this.buttonLabels[button][letter], 12 + button * 21, MainMidlet.screenHeight - 53 + offset + letter * 7, 2, 1);
                }
            }
        }

        // The zeroing happens after the header text, so the frame that follows a losing double
        // still shows the doubled bet.
        if (clearBetFlag) {
            bets[0] = 0;
            clearBetFlag = false;
        }

        // Two small white bars in the bottom-left corner are drawn while the game is running and
        // not paused.
        if (state != 3 && !gameOver) {
            MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            MainMidlet.offscreenGraphics.setColor(255, 255, 255);
            MainMidlet.offscreenGraphics.fillRect(3, MainMidlet.screenHeight - 9, 2, 6);
            MainMidlet.offscreenGraphics.fillRect(7, MainMidlet.screenHeight - 9, 2, 6);
        }

        // A player card that has moved past (56, 38) is stopped there and turned face up. Landings
        // also release the next sprite of the opening deal: player card 0 brings in dealer card 0
        // and player card 1 brings in dealer card 1, while the dealer loop below brings in player
        // card 1.
        if (!splitRound) {
            for (int card = 0; card <= 4; ++card) {
                if (hands[activeHand][card] != null && hands[activeHand][card].posX > 56 && hands[activeHand][card].posY > 38) {
                    hands[activeHand][card].setVelocity(0, 0);
                    hands[activeHand][card].setPosition(56, 38);
                    drawCardSprite(hands[activeHand][card]);

                    // For the first three cards every earlier card slides 8 pixels left, so three
                    // cards end at x 40, 48 and 56; a fourth or fifth card instead moves right by
                    // card*8-16, to 64 or 72.
                    for (int shifted = 1; shifted <= card; ++shifted) {
                        if (card < 3) {
                            hands[activeHand][shifted - 1].setPosition(hands[activeHand][shifted - 1].posX - 8, hands[activeHand][shifted - 1].posY);
                        } else if (shifted == card) {
                            hands[activeHand][shifted].setPosition(hands[activeHand][shifted].posX + ((shifted << 3) - 16), hands[activeHand][shifted].posY);
                        }
                    }

                    if (card == 0) {
                        table.addSprite(dealerCards[0]);
                    } else if (card == 1) {
                        table.addSprite(dealerCards[1]);
                        // A total of 21 on the first two cards ends the round at once. cash grows
                        // by the stake plus half of it (30 for a bet of 20) and bets[0] stays in
                        // place, so resetTable later adds the 20 as well.
                        if (handTotals[activeHand] == 21 && cardCounts[activeHand] == 1) {
                            resultCodes[2] = 5;
                            resultTimer = 5;
                            state = 6;
                            cash = cash + bets[0] + bets[0] / 2;
                            playResultSound = true;
                        }
                    }

                    // After a double or a fifth card, the dealer starts only once that card has
                    // landed, so its face is shown before settling.
                    if (checkAfterDouble) {
                        checkRound = true;
                        checkAfterDouble = false;
                    }

                    if (checkAfterFifthCard) {
                        checkRound = true;
                        checkAfterFifthCard = false;
                    }
                }
            }
        } else {
            // Split layout: cards stop at x 8 and then shift to 8 + card*8 for hand 0 and 76 +
            // card*8 for hand 1. The second card of hand 1 stays face down unless hand 0 already
            // has a blackjack.
            for (int hand = 0; hand <= 1; ++hand) {
                for (int card = 0; card <= 4; ++card) {
                    if (hands[hand][card] != null && hands[hand][card].posX > 56 && hands[hand][card].posY > 38) {
                        hands[hand][card].setVelocity(0, 0);
                        hands[hand][card].setPosition(8, 38);
                        if (hand != 1 || card != 1 || resultCodes[0] == 5) {
                            drawCardSprite(hands[hand][card]);
                        }

                        hands[hand][card].setPosition(hands[hand][card].posX + (card << 3) + hand * 68, hands[hand][card].posY);
                        // Once hand 0 receives its card, the splitPending step of this same paint
                        // deals the second card of hand 1 with activeHand 1.
                        if (activeHand == 0 && startAfterDeal) {
                            activeHand = 1;
                            splitPending = true;
                        }

                        if (card == 0) {
                            table.addSprite(dealerCards[0]);
                        }

                        // A blackjack on split hand 0 is paid like a normal one and taken out of
                        // the dealer comparison.
                        if (hand == 0 && handTotals[hand] == 21 && cardCounts[0] == 1) {
                            resultCodes[0] = 5;
                            handResolved[0] = true;
                            resultTimer = 5;
                            state = 7;
                            cash = cash + bets[0] + bets[0] / 2;
                            handActive[0] = false;
                            playResultSound = true;
                        }

                        // Hand 1's blackjack is paid here only when hand 0 also has one; otherwise
                        // it is checked when play moves to hand 1 through STAND or HIT.
                        if (hand == 1 && handTotals[1] == 21 && cardCounts[1] == 1 && resultCodes[0] == 5) {
                            activeHand = 1;
                            resultCodes[1] = 5;
                            handResolved[1] = true;
                            resultTimer = 5;
                            state = 7;
                            cash = cash + bets[1] + bets[1] / 2;
                            handActive[1] = false;
                            playResultSound = true;
                        }
                    }
                }
            }
        }

        // The dealer's opening cards stop at (56, 14). Dealer card 0 shows its face and releases
        // player card 1; dealer card 1 keeps frame 13 and pushes card 0 left by 8, to x 48.
        for (int slot = 0; slot <= 1; ++slot) {
            if (dealerCards[slot] != null && dealerCards[slot].posX > 56 && dealerCards[slot].posY > 14) {
                dealerCards[slot].setVelocity(0, 0);
                dealerCards[slot].setPosition(56, 14);
                if (slot == 0) {
                    table.addSprite(hands[activeHand][1]);
                    drawCardSprite(dealerCards[slot]);
                }

                for (int shifted = 1; shifted <= slot; ++shifted) {
                    if (slot < 2) {
                        dealerCards[slot - 1].setPosition(dealerCards[slot - 1].posX - 8, dealerCards[slot - 1].posY);
                    }
                }
            }
        }

        if (checkRound) {
            // The first dealer check happens while the second dealer card still shows frame 13, so
            // it is turned over here; later checks have dealerCardCount above 1.
            if (dealerCardCount == 1) {
                drawCardSprite(dealerCards[1]);
            }

            // Example: a dealer 15 on two cards (dealerCardCount 1) draws; a 17 stops; a 22 made of two
            // aces draws once more.
            if ((dealerTotal >= 16 || dealerCardCount >= 4) && (dealerCardCount != 1 || dealerTotal != 22)) {
                // A dealer blackjack zeroes both stakes and shows code 5 as the single-hand
                // result.
                if (dealerTotal == 21 && dealerCardCount == 1) {
                    resultCodes[2] = 5;
                    resultTimer = 20;
                    bets[0] = 0;
                    bets[1] = 0;
                    state = 6;
                } else if (dealerTotal > 21) {
                    resultCodes[2] = 3;
                    resultTimer = 20;
                    cash = cash + bets[0] + bets[1];
                    state = 6;
                } else {
                    // Each active hand is compared with the dealer: a higher total adds its stake
                    // as winnings, a lower one loses it, and a tie leaves it for resetTable to
                    // return. Example: dealer 18 against a hand of 20 adds bets[hand] to cash.
                    for (int hand = 0; hand <= 1; ++hand) {
                        if (handActive[hand]) {
                            int outcome;
                            if (dealerTotal < handTotals[hand]) {
                                outcome = 0;
                                resultTimer = 20;
                                cash += bets[hand];
                            } else if (dealerTotal > handTotals[hand]) {
                                outcome = 1;
                                resultTimer = 20;
                                bets[hand] = 0;
                            } else {
                                outcome = 4;
                                resultTimer = 20;
                            }

                            // In a split each hand keeps its own code for the two-column text;
                            // otherwise the code goes to resultCodes[2] for the centred text.
                            if (splitRound) {
                                state = 7;
                                resultCodes[hand] = outcome;
                                handResolved[hand] = true;
                            } else {
                                state = 6;
                                resultCodes[2] = outcome;
                            }
                        }
                    }
                }
            } else {
                ++dealerCardCount;
                // dealerCardCount is the highest filled dealer slot, so the new card goes one past it.
                // Six slots allow up to five draws before the dealerCardCount >= 4 limit stops it.
                dealerCards[dealerCardCount] = new MovingSprite(0, 0, 11, 3, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++dealerCardIdSeed, 2);
                dealerCards[dealerCardCount].cardIndex = this.nextCardIndex();
                dealerCards[dealerCardCount].value = cardValue(dealerCards[dealerCardCount].cardIndex);
                dealerTotal = dealerTotal + dealerCards[dealerCardCount].value;
                if (dealerTotal > 21) {
                    // Aces drop from 11 to 1 until the total is back to 21 or below
                    for (int slot = 0; slot <= dealerCardCount && dealerTotal > 21; ++slot) {
                        if (dealerCards[slot].value == 11) {
                            dealerCards[slot].value = 1;
                            dealerTotal = dealerTotal - 10;
                        }
                    }
                }

                // The new card stays face down until it lands; the dealer check resumes only after
                // the showingNewCard block has placed it.
                dealerCards[dealerCardCount].frameIndex = 13;
                showingNewCard = true;
            }

            // Cleared after either branch, so the dealer is not checked again until a landing sets
            // the flag.
            checkRound = false;
        }

        // When the third dealer card lands, the two earlier ones slide 8 pixels left to x 40 and
        // 48; later cards move right by count*8-16, to 64, 72 and 80.
        if (showingNewCard) {
            table.addSprite(dealerCards[dealerCardCount]);
            if (dealerCards[dealerCardCount].posX > 56 && dealerCards[dealerCardCount].posY > 14) {
                dealerCards[dealerCardCount].setVelocity(0, 0);
                dealerCards[dealerCardCount].setPosition(56, 14);
                drawCardSprite(dealerCards[dealerCardCount]);

                for (int shifted = 1; shifted <= dealerCardCount; ++shifted) {
                    if (dealerCardCount < 3 && shifted < 3) {
                        dealerCards[shifted - 1].setPosition(dealerCards[shifted - 1].posX - 8, dealerCards[shifted - 1].posY);
                    } else if (shifted == dealerCardCount) {
                        dealerCards[shifted].setPosition(dealerCards[shifted].posX + ((shifted << 3) - 16), dealerCards[shifted].posY);
                    }
                }

                checkRound = true;
                showingNewCard = false;
            }
        }

        if (splitPending) {
            if (activeHand == 0) {
                // The original pair moves apart, card 0 by 40 pixels left and card 1 by 20 right,
                // and card 1 becomes the first card of hand 1. cardCounts[0] drops to 0 so
                // dealCard refills slot 1 of hand 0 with a new card.
                hands[0][0].setPosition(hands[0][0].posX - 40, hands[0][0].posY);
                hands[0][1].setPosition(hands[0][1].posX + 20, hands[0][1].posY);
                hands[1][0] = hands[0][1];
                // Each total restarts from the single card its hand now holds, before dealCard
                // adds the new card to hand 0.
                handTotals[0] = hands[activeHand][0].value;
                handTotals[1] = hands[activeHand][1].value;
                --cardCounts[0];
                handTotals[0] = this.dealCard();
                startAfterDeal = true;
            } else if (activeHand == 1) {
                handTotals[1] = this.dealCard();
                startAfterDeal = false;
            }

            // Both passes end with play on hand 0 and the split layout turned on.
            handActive[1] = true;
            activeHand = 0;
            splitRound = true;
            splitPending = false;
        }

        // The pause menu is a white rounded panel; the selected item is drawn with setting 3
        // instead of 2 and raised 2 pixels, and each item is indented 5 pixels more than the one
        // above.
        if (state == 3) {
            MainMidlet.offscreenGraphics.setClip(8, 8, MainMidlet.screenWidth - 15, MainMidlet.screenHeight - 15);
            MainMidlet.offscreenGraphics.setColor(255, 255, 255);
            MainMidlet.offscreenGraphics.fillRoundRect(9, 9, MainMidlet.screenWidth - 20, MainMidlet.screenHeight - 20, 30, 20);
            MainMidlet.offscreenGraphics.setColor(0, 0, 0);
            MainMidlet.offscreenGraphics.drawRoundRect(9, 9, MainMidlet.screenWidth - 20, MainMidlet.screenHeight - 20, 30, 20);
            MainMidlet.offscreenGraphics.setClip(12, 12, 9, 20);
            if (MainMidlet.pauseImage != null) {
                MainMidlet.offscreenGraphics.drawImage(MainMidlet.pauseImage, 12, 12, Graphics.TOP | Graphics.LEFT);
            }

            MainMidlet.offscreenGraphics.setClip(103, 83, 9, 20);
            if (MainMidlet.pauseImage != null) {
                MainMidlet.offscreenGraphics.drawImage(MainMidlet.pauseImage, 94, 83, Graphics.TOP | Graphics.LEFT);
            }

            for (int item = 0; item <= 3; ++item) {
                if (menuIndex == item) {
                    BitmapFont.drawText(MainMidlet.offscreenGraphics, this.menuItems[item], 55 + item * 5, 36 + item * 12 - 2, 3, 1);
                } else {
                    BitmapFont.drawText(MainMidlet.offscreenGraphics, this.menuItems[item], 55 + item * 5, 36 + item * 12, 2, 1);
                }
            }

            MainMidlet.offscreenGraphics.setColor(255, 255, 255);
            MainMidlet.offscreenGraphics.fillRect(8, MainMidlet.screenHeight - 10, 10, 10);
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "Select", 14, MainMidlet.screenHeight - 8, 1, 1);
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "Back", MainMidlet.screenWidth - 10, MainMidlet.screenHeight - 8, 1, 1);
        } else if (state == 5) {
            this.midlet.gameScreen.showCredits();
        } else if (state == 6) {
            table.paint(MainMidlet.offscreenGraphics);
            // The result text and its sound appear only once resultTimer passes 25; codes 0, 3, 4
            // and 5 play winSound, codes 1 and 2 loseSound, and clearing playResultSound keeps it
            // to one play.
            if (resultTimer > 25) {
                BitmapFont.drawText(MainMidlet.offscreenGraphics, this.resultTexts[resultCodes[2]], MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2 - 26, 3, 1);
                if (playResultSound) {
                    if (resultCodes[2] != 0 && resultCodes[2] != 3 && resultCodes[2] != 4) {
                        if (resultCodes[2] == 1 || resultCodes[2] == 2) {
                            MainMidlet.loseSound.play();
                        } else if (resultCodes[2] == 5) {
                            MainMidlet.winSound.play();
                        }
                    } else {
                        MainMidlet.winSound.play();
                    }

                    playResultSound = false;
                }
            }
        } else if (state == 7) {
            table.paint(MainMidlet.offscreenGraphics);
        }

        if (state == 1) {
            table.paint(MainMidlet.offscreenGraphics);
        }

        // Split results are written as two words under each hand, at a quarter and three quarters
        // of the screen width.
        if (resultTimer > 25 && (resultCodes[0] != -1 || resultCodes[1] != -1)) {
            for (int hand = 0; hand <= 1; ++hand) {
                if (resultCodes[hand] != -1 && handResolved[hand]) {
                    // Example: code 2 gives offset 4, so "Player" is drawn above "Busted".
                    resultWordOffsets[hand] = resultCodes[hand] << 1;
                    handResolved[hand] = false;
                }
            }

            if (resultCodes[0] != -1) {
                BitmapFont.drawText(MainMidlet.offscreenGraphics, this.resultWords[resultWordOffsets[0]], MainMidlet.screenWidth / 4, MainMidlet.screenHeight / 2 - 16, 2, 1);
                BitmapFont.drawText(MainMidlet.offscreenGraphics, this.resultWords[resultWordOffsets[0] + 1], MainMidlet.screenWidth / 4, MainMidlet.screenHeight / 2 - 8, 2, 1);
            }

            if (resultCodes[1] != -1) {
                BitmapFont.drawText(MainMidlet.offscreenGraphics, this.resultWords[resultWordOffsets[1]], MainMidlet.screenWidth / 4 * 3, MainMidlet.screenHeight / 2 - 16, 2, 1);
                BitmapFont.drawText(MainMidlet.offscreenGraphics, this.resultWords[resultWordOffsets[1] + 1], MainMidlet.screenWidth / 4 * 3, MainMidlet.screenHeight / 2 - 8, 2, 1);
            }

            // The sound follows the result of the hand currently in play.
            if (playResultSound) {
                if (resultCodes[activeHand] != 0 && resultCodes[activeHand] != 3 && resultCodes[activeHand] != 4) {
                    if (resultCodes[activeHand] == 1 || resultCodes[activeHand] == 2) {
                        MainMidlet.loseSound.play();
                    } else if (resultCodes[activeHand] == 5) {
                        MainMidlet.winSound.play();
                    }
                } else {
                    MainMidlet.winSound.play();
                }

                playResultSound = false;
            }
        }

        if (gameOver) {
            BitmapFont.drawText(MainMidlet.offscreenGraphics, "Game Over", MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2 - 20, 3, 1);
            if (gameOverPending) {
                gameOverPending = false;
            }
        }

        MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
        // The buffer is copied only after every step above, so the screen never shows a half-built
        // frame.
        g.drawImage(MainMidlet.bufferImage, 0, 0, 0);
    }

    public final void showNotify() {
        this.repaint();
    }

    /**
     * Marks the header for a full redraw so the next paint rebuilds it after the canvas was
     * hidden.
     */
    public final void hideNotify() {
        redrawBackground = true;
        this.repaint();
    }

    /**
     * Acts on the state at the time of the key: opening or closing the pause menu, choosing menu
     * items, changing the bet and dealing, or moving the highlight and triggering table actions.
     * Work that needs card positions is left to the repaint at the end.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // Pause opens on key codes -6, 21, -21, 23 or -23 when not already paused, not over, not
        // leaving and with resultTimer above 50. The current state is kept for resuming, and the
        // pause image is loaded only while the menu is open.
        if (state != 3 && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == 23 || keyCode == -23) && !gameOver && resultTimer > 50 && state != 5) {
            try {
                MainMidlet.pauseImage = Image.createImage("/Pause.png");
            } catch (Exception e) {
            }

            previousState = state;
            state = 3;
            menuIndex = 0;
            MainMidlet.offscreenGraphics.setColor(255, 255, 255);
            MainMidlet.offscreenGraphics.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            redrawBackground = true;
        } else if (state == 3 && (keyCode == 22 || keyCode == -22)) {
            MainMidlet.pauseImage = null;
            state = previousState;
            MainMidlet.offscreenGraphics.setColor(255, 255, 255);
            MainMidlet.offscreenGraphics.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            redrawBackground = true;
        } else if (state == 3) {
            // Up and down move through the four items, wrapping from first to last and back.
            if (gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                if (gameAction != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == 21 || keyCode == -21 || keyCode == 23 || keyCode == -23) {
                        // New game: suit images are released and then loaded again by loadAssets;
                        // saveScore is given 0 and the high score.
                        if (menuIndex == 0) {
                            redrawBackground = true;
                            MovingSprite.spadeImage = null;
                            MovingSprite.diamondImage = null;
                            MovingSprite.heartImage = null;
                            MovingSprite.clubImage = null;
                            MainMidlet.stateStore.saveScore(0, hiScore);
                            this.resetTable();
                            this.loadAssets();
                        } else if (menuIndex == 1) {
                            // Main menu: cash plus bets[0] is saved unless cash is 0, then the
                            // table is reset and the game screen takes over.
                            if (cash != 0) {
                                MainMidlet.stateStore.saveScore(cash + bets[0], hiScore);
                            }

                            state = 0;
                            MovingSprite.spadeImage = null;
                            MovingSprite.diamondImage = null;
                            MovingSprite.heartImage = null;
                            MovingSprite.clubImage = null;
                            this.resetTable();
                            GameCanvas.prepareResources();
                            this.midlet.display.setCurrent(this.midlet.gameScreen);
                        } else if (menuIndex == 2) {
                            // Labels are set before the toggle, so when sound was on it turns off
                            // and the labels read "Sound On".
                            if (MainMidlet.introSound.enabled) {
                                this.midlet.gameScreen.mainMenuItems[1] = "Sound On";
                                this.midlet.gameScreen.continueMenuItems[2] = "Sound On";
                                this.midlet.gameCanvas.menuItems[2] = "Sound On";
                            } else {
                                this.midlet.gameScreen.mainMenuItems[1] = "Sound Off";
                                this.midlet.gameScreen.continueMenuItems[2] = "Sound Off";
                                this.midlet.gameCanvas.menuItems[2] = "Sound Off";
                            }

                            MainMidlet.introSound.toggleEnabled();
                            MainMidlet.loseSound.toggleEnabled();
                            MainMidlet.winSound.toggleEnabled();
                        } else if (menuIndex == 3) {
                            MovingSprite.spadeImage = null;
                            MovingSprite.diamondImage = null;
                            MovingSprite.heartImage = null;
                            MovingSprite.clubImage = null;
                            state = 5;
                            this.resetTable();
                        }
                    }
                } else {
                    ++menuIndex;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                }
            } else {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
            }
        } else if (state == 0) {
            // Every key in betting marks the header for redrawing so cash and bet changes appear.
            redrawBackground = true;
            if (gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                if (gameAction != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        // Only player card 0 joins the table now; paint adds the other three one
                        // at a time as each lands. Card indices are drawn for dealer 0, dealer 1,
                        // player 0 and player 1, in that order.
                        hands[activeHand][0] = new MovingSprite(0, 0, 11, 8, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++cardIdSeed, 2);
                        hands[activeHand][0].frameIndex = 13;
                        hands[activeHand][0].setPosition(0, 0);
                        table.addSprite(hands[activeHand][0]);
                        hands[activeHand][1] = new MovingSprite(0, 0, 11, 8, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++cardIdSeed, 2);
                        hands[activeHand][1].frameIndex = 13;
                        hands[activeHand][1].setPosition(0, 0);
                        dealerCards[0] = new MovingSprite(0, 0, 11, 3, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++dealerCardIdSeed, 2);
                        dealerCards[0].frameIndex = 13;
                        dealerCards[1] = new MovingSprite(0, 0, 11, 3, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++dealerCardIdSeed, 2);
                        dealerCards[1].frameIndex = 13;
                        dealerCards[0].cardIndex = this.nextCardIndex();
                        dealerCards[1].cardIndex = this.nextCardIndex();
                        hands[activeHand][0].cardIndex = this.nextCardIndex();
                        hands[activeHand][1].cardIndex = this.nextCardIndex();
                        hands[activeHand][0].value = cardValue(hands[activeHand][0].cardIndex);
                        hands[activeHand][1].value = cardValue(hands[activeHand][1].cardIndex);
                        dealerCards[0].value = cardValue(dealerCards[0].cardIndex);
                        dealerCards[1].value = cardValue(dealerCards[1].cardIndex);
                        // Two aces give 22 here; STAND lowers that case, and dealCard or the
                        // dealer loop lower aces when a card is added.
                        handTotals[activeHand] = hands[activeHand][0].value + hands[activeHand][1].value;
                        dealerTotal = dealerCards[0].value + dealerCards[1].value;
                        // The timer is created on the first deal only and keeps running for later
                        // rounds.
                        if (this.timer == null) {
                            this.timer = new Timer();
                            this.timer.schedule(new GameTickTask(this), 0L, this.timerPeriod);
                        }

                        state = 1;
                        actionIndex = 4;
                    }
                } else if (bets[0] > 10) {
                    bets[0] -= 10;
                    cash += 10;
                }
            } else if (bets[0] <= 90 && cash >= 10) {
                bets[0] += 10;
                cash -= 10;
            } else if (bets[0] + cash <= 100) {
                bets[0] += cash;
                cash = 0;
            }
        } else if (state == 1) {
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                if (actionIndex == 0) {
                    actionIndex = 5;
                }

                // Steps left past disabled buttons. Example: from STAND (3) with SPLIT and DOUBLE
                // disabled and QUIT enabled, the loop passes 2 and 1 and stops on 0.
                while(true) {
                    --actionIndex;
                    if (buttonEnabled[actionIndex]) {
                        this.repaint();
                        this.serviceRepaints();
                        return;
                    }

                    // Reaching QUIT without an enabled button resets the highlight to 5 and falls
                    // through to the repaint below.
                    if (actionIndex == 0) {
                        actionIndex = 5;
                        break;
                    }
                }
            } else if (gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    switch(actionIndex) {
                    // QUIT forfeits half the stake by integer division before resetTable returns
                    // the rest; a bet of 25 gives 12 back.
                    case 0:
                        bets[0] /= 2;
                        state = 0;
                        this.resetTable();
                        break;
                    // A second stake equal to the first is taken from cash now; the cards are
                    // separated on the next paint.
                    case 1:
                        splitPending = true;
                        cash -= bets[0];
                        bets[1] = bets[0];
                        redrawBackground = true;
                        break;
                    // DOUBLE takes a second stake from cash and deals exactly one card. A bust
                    // ends the round with code 2; otherwise checkAfterDouble starts the dealer
                    // once the card lands.
                    case 2:
                        cash -= bets[0];
                        bets[0] = bets[0] << 1;
                        redrawBackground = true;
                        handTotals[activeHand] = this.dealCard();
                        if (handTotals[activeHand] > 21) {
                            resultCodes[2] = 2;
                            resultTimer = 10;
                            clearBetFlag = true;
                            state = 6;
                        } else {
                            checkAfterDouble = true;
                        }
                        break;
                    case 3:
                        // Two aces still counted as 22 on two cards become 12 by lowering the
                        // first ace. In a split, standing on hand 0 moves to hand 1 and turns its
                        // second card over, paying a blackjack there at once; otherwise standing
                        // starts the dealer's turn.
                        if (cardCounts[activeHand] == 1 && handTotals[activeHand] == 22) {
                            hands[activeHand][0].value = 1;
                            handTotals[activeHand] -= 10;
                        }

                        if (splitRound && activeHand == 0) {
                            activeHand = 1;
                            drawCardSprite(hands[1][1]);
                            if (handTotals[1] == 21 && cardCounts[1] == 1) {
                                resultCodes[1] = 5;
                                handResolved[1] = true;
                                resultTimer = 5;
                                state = 7;
                                cash = cash + bets[1] + bets[1] / 2;
                                handActive[1] = false;
                                checkRound = true;
                            }
                        } else {
                            checkRound = true;
                        }
                        break;
                    case 4:
                        if (!splitRound) {
                            canSplit = false;
                            hitTaken = true;
                        }

                        // Hitting waits until the opening deal has settled: the dealer's second
                        // card and last dealer card must both be in place.
                        if (dealerCards[1].posX >= 56 && dealerCards[dealerCardCount].posY >= 14) {
                            handTotals[activeHand] = this.dealCard();
                            // A bust loses that hand's stake and removes it from the dealer
                            // comparison; outside a split it ends the round with code 2.
                            if (handTotals[activeHand] > 21) {
                                bets[activeHand] = 0;
                                resultTimer = 10;
                                handActive[activeHand] = false;
                                if (splitRound && activeHand == 0) {
                                    state = 7;
                                    resultTimer = 20;
                                    resultCodes[activeHand] = 2;
                                    handResolved[activeHand] = true;
                                    drawCardSprite(hands[1][1]);
                                    if (handTotals[1] == 21 && cardCounts[1] == 1) {
                                        resultCodes[1] = 5;
                                        handResolved[1] = true;
                                        resultTimer = 20;
                                        state = 7;
                                        handActive[1] = false;
                                        cash = cash + bets[1] + bets[1] / 2;
                                    }
                                } else if (splitRound && activeHand == 1) {
                                    resultCodes[activeHand] = 2;
                                    handResolved[activeHand] = true;
                                    state = 7;
                                } else {
                                    state = 6;
                                    resultCodes[2] = 2;
                                }
                            } else if (cardCounts[0] == 4 && splitRound) {
                                activeHand = 1;
                                drawCardSprite(hands[1][1]);
                                if (handTotals[1] == 21 && cardCounts[1] == 1) {
                                    resultCodes[1] = 5;
                                    handResolved[1] = true;
                                    resultTimer = 5;
                                    state = 7;
                                    handActive[1] = false;
                                    cash = cash + bets[1] + bets[1] / 2;
                                }
                            } else if (cardCounts[0] == 4 && !splitRound) {
                                checkAfterFifthCard = true;
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    // Set after every action, but consumed only where a result text is drawn, so
                    // the sound plays with the next result shown.
                    playResultSound = true;
                }
            } else if (actionIndex == 4) {
                actionIndex = 0;
            } else {
                // Steps right to the next enabled button; a highlight on DEAL stays where it is.
                if (actionIndex != 5) {
                    while(true) {
                        ++actionIndex;
                        if (buttonEnabled[actionIndex]) {
                            break;
                        }
                    }
                }

            }
        }

        // serviceRepaints waits for paint to finish, so flags set above are acted on before the
        // next key is handled.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Puts a new card in the next slot of the active hand, adds it to the table and returns the
     * updated total. The row has six slots, so callers stop a hand at five cards.
     */
    private int dealCard() {
        hands[activeHand][++cardCounts[activeHand]] = new MovingSprite(0, 0, 11, 8, MainMidlet.screenWidth, MainMidlet.screenHeight, 14, ++cardIdSeed, 2);
        hands[activeHand][cardCounts[activeHand]].cardIndex = this.nextCardIndex();
        hands[activeHand][cardCounts[activeHand]].value = cardValue(hands[activeHand][cardCounts[activeHand]].cardIndex);
        handTotals[activeHand] = handTotals[activeHand] + hands[activeHand][cardCounts[activeHand]].value;
        // Aces are stored as 11 in value; lowering one to 1 takes 10 off the total. Example:
        // A(11)+9 = 20, drawing a 5 gives 25, and the ace drops to 1 for a total of 15.
        if (handTotals[activeHand] > 21) {
            // Aces drop from 11 to 1 until the total is back to 21 or below
            for (int card = 0; card <= cardCounts[activeHand] && handTotals[activeHand] > 21; ++card) {
                if (hands[activeHand][card].value == 11) {
                    hands[activeHand][card].value = 1;
                    handTotals[activeHand] -= 10;
                }
            }
        }

        // New cards travel face down; paint turns them up when they land.
        hands[activeHand][cardCounts[activeHand]].frameIndex = 13;
        table.addSprite(hands[activeHand][cardCounts[activeHand]]);
        // Hand 1 reaching five cards in a split starts the dealer check straight away.
        if (cardCounts[1] == 4 && splitRound) {
            checkRound = true;
        }

        return handTotals[activeHand];
    }

    /**
     * Picks the suit sheet from the card index in blocks of 13 and the frame from the rank.
     * Example: index 30 uses heartImage with frame 4.
     */
    private static void drawCardSprite(MovingSprite card) {
        if (card.cardIndex <= 12) {
            card.setImage(MovingSprite.spadeImage);
            card.frameIndex = card.cardIndex;
        } else if (card.cardIndex <= 25) {
            card.setImage(MovingSprite.diamondImage);
            card.frameIndex = card.cardIndex % 13;
        } else if (card.cardIndex <= 38) {
            card.setImage(MovingSprite.heartImage);
            card.frameIndex = card.cardIndex % 13;
        } else {
            card.setImage(MovingSprite.clubImage);
            card.frameIndex = card.cardIndex % 13;
        }

    }

    /**
     * Image loads that fail leave their fields null. The card arrays are allocated only here, so
     * this must run before paint or resetTable touches them.
     */
    public final void loadAssets() {
        try {
            MainMidlet.upperPartImage = Image.createImage("/UpperPart.png");
        } catch (Exception e) {
        }

        try {
            MainMidlet.buttonImage = Image.createImage("/LowerPart.png");
        } catch (Exception e) {
        }

        try {
            MovingSprite.spadeImage = Image.createImage("/Spade.png");
            MovingSprite.diamondImage = Image.createImage("/Diamond.png");
            MovingSprite.heartImage = Image.createImage("/Love.png");
            MovingSprite.clubImage = Image.createImage("/Plum.png");
        } catch (IOException e) {
        }

        menuIndex = 0;
        GameCanvas.menuIndex = 0;
        // A fresh game starts with 110 in cash and the stored high score; the lines below move 10
        // of it into the bet, leaving 100 and 10.
        if (!GameCanvas.gameStarted) {
            cash = 110;
            bets[0] = 0;
            hiScore = MainMidlet.stateStore.hiScore;
        }

        GameCanvas.gameStarted = false;
        // The 10 stake is taken from cash whether the game is fresh or continued.
        cash -= 10;
        bets[0] = 10;
        bets[1] = 0;
        hands = new MovingSprite[2][6];
        dealerCards = new MovingSprite[6];
        // 51 is just above the threshold of 50 that the pause keys require.
        resultTimer = 51;
        dealtCount = 0;
        state = 0;
        startAfterDeal = false;
        MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
        gameOver = false;
        cardIdSeed = 0;
        this.resetTable();
    }

    /**
     * Ends a round: clears the cards and flags, refreshes the high score, and either ends the
     * game, returns all stakes when leaving, or takes the next stake.
     */
    public final void resetTable() {
        for (int slot = 0; slot <= dealerCardCount; ++slot) {
            dealerCards[slot] = null;
        }

        // The second row is cleared only in a split round; otherwise the loop stops after row 0.
        for (int hand = 0; hand <= 1; ++hand) {
            for (int card = 0; card <= cardCounts[hand]; ++card) {
                hands[hand][card] = null;
            }

            if (!splitRound) {
                break;
            }
        }

        // A new panel drops every sprite of the finished round.
        table = new SpriteListPanel(new Point(MainMidlet.screenWidth, MainMidlet.screenHeight));
        // The opening deal fills slots 0 and 1 directly without dealCard, so hand 0 starts at 1
        // and the unused second hand at 0.
        cardCounts[0] = 1;
        cardCounts[1] = 0;
        handActive[0] = true;
        handActive[1] = false;
        dealerCardCount = 1;
        handTotals[activeHand] = 0;
        dealerTotal = 0;
        splitRound = false;
        splitPending = false;
        canSplit = false;
        canDouble = false;
        checkAfterDouble = false;
        checkAfterFifthCard = false;
        // -1 marks that no result is shown yet.
        resultCodes[0] = -1;
        resultCodes[1] = -1;
        resultCodes[2] = -1;
        cardIdSeed = 0;
        dealerCardIdSeed = 0;
        actionIndex = 5;
        activeHand = 0;
        handResolved[0] = false;
        handResolved[1] = false;
        redrawBackground = true;
        hitTaken = false;
        startAfterDeal = false;
        MainMidlet.offscreenGraphics.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
        MainMidlet.offscreenGraphics.setColor(255, 255, 255);
        MainMidlet.offscreenGraphics.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);

        // Clearing the dealt indices lets every card be dealt again next round.
        for (int i = 0; i <= dealtCount; ++i) {
            this.dealtCards[i] = -1;
        }

        // The high score is the player's total money, cash plus both stakes.
        if (cash + bets[0] + bets[1] > hiScore) {
            hiScore = cash + bets[0] + bets[1];
        }

        dealtCount = 0;
        // With no money left the game ends in state -1 and the score is saved.
        if (cash + bets[0] + bets[1] == 0) {
            gameOver = true;
            gameOverPending = true;
            resultTimer = 15;
            state = -1;
            MainMidlet.stateStore.saveScore(0, hiScore);
        } else if (state == 5) {
            cash = cash + bets[0] + bets[1];
            bets[0] = 0;
            bets[1] = 0;
        } else {
            // The next stake is 10, or everything left if that is less; e.g. cash 3 with no bets
            // gives a bet of 3 and cash 0.
            if (cash + bets[0] + bets[1] >= 10) {
                cash = cash + bets[0] + bets[1] - 10;
                bets[0] = 10;
                bets[1] = 0;
            } else {
                bets[0] = cash + bets[0] + bets[1];
                cash = 0;
            }

            state = 0;
        }

        System.gc();
    }

    /**
     * Returns a card index from 0 to 51 that has not been dealt this round and records it in
     * dealtCards.
     */
    private int nextCardIndex() {
        // The remainder lies between -51 and 51, so Math.abs gives 0 to 51.
        this.dealtCards[++dealtCount] = Math.abs(this.random.nextInt() % 52);

        for (int i = 0; i < dealtCount; ++i) {
            if (this.dealtCards[dealtCount] == this.dealtCards[i] && dealtCount != i) {
                this.dealtCards[dealtCount] = Math.abs(this.random.nextInt() % 52);
                // On a repeat a new card is drawn and the scan restarts; the loop increment makes
                // it resume at 1, where dealt cards begin.
                i = 0;
            }
        }

        return this.dealtCards[dealtCount];
    }

    /**
     * Maps a card index to its blackjack value: rank 1 is an ace worth 11, ranks 10 to 13 are
     * worth 10. Example: index 24 has rank 12 and is worth 10; index 13 is an ace.
     */
    private static int cardValue(int card) {
        int rank = card % 13 + 1;
        if (rank == 1) {
            return 11;
        } else {
            return rank != 10 && rank != 11 && rank != 12 && rank != 13 ? rank : 10;
        }
    }

    /**
     * Runs on a separate thread to send the stored score. On a "true" reply scoreFailed becomes
     * false; other replies, or any exception, set it to true together with an error text.
     */
    public final void run() {
        try {
            serverResponse = this.scoreClient.submitScore(MainMidlet.stateStore.score);
            // A null or too short reply throws and ends up in the catch block as a connection
            // error.
            if (serverResponse[0][0].equals("true")) {
                scoreFailed = false;
            } else {
                scoreFailed = true;
                errorMessage = serverResponse[0][1];
            }
        } catch (Exception e) {
            scoreFailed = true;
            errorMessage = "Connection error...";
        }

        // Whatever the outcome, the connecting flag is cleared and the game screen repainted so it
        // can show the new state.
        GameCanvas.connecting = false;
        this.midlet.gameScreen.repaint();
        System.gc();
    }
}
