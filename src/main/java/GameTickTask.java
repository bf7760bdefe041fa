/*
 * Timer task that drives the blackjack table: each tick advances a shared result timer, acts once
 * when the timer reaches 50, drops finished sprites and repaints. The state it reads and changes
 * is static on BlackjackCanvas.
 */
import java.util.TimerTask;
import java.util.Vector;

public final class GameTickTask extends TimerTask {
    private final BlackjackCanvas canvas;

    public GameTickTask(BlackjackCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        ++BlackjackCanvas.resultTimer;
        // At 50: state 6 resets the table; state 7 on hand 0 moves to hand 1 in state 1; state 7
        // on hand 1 sets checkRound when result code 1 is 2 or 5 and code 0 is -1, and resets the
        // table otherwise; failing all those, a finished game returns to the game screen.
        if (BlackjackCanvas.resultTimer == 50) {
            if (BlackjackCanvas.state == 6) {
                canvas.resetTable();
            } else if (BlackjackCanvas.state == 7 && BlackjackCanvas.activeHand == 0) {
                BlackjackCanvas.state = 1;
                BlackjackCanvas.activeHand = 1;
            } else if (BlackjackCanvas.state == 7 && BlackjackCanvas.activeHand == 1) {
                if ((BlackjackCanvas.resultCodes[1] == 2 || BlackjackCanvas.resultCodes[1] == 5)
                        && BlackjackCanvas.resultCodes[0] == -1) {
                    BlackjackCanvas.checkRound = true;
                } else {
                    canvas.resetTable();
                }
            } else if (BlackjackCanvas.gameOver) {
                GameCanvas.prepareResources();
                canvas.midlet.display.setCurrent(canvas.midlet.gameScreen);
                canvas.midlet.gameScreen.serviceRepaints();
            }
        }
        // Keeps the count bounded; resetting to 100 stays past 50, so the action above does not
        // fire again.
        if (BlackjackCanvas.resultTimer > 10000) {
            BlackjackCanvas.resultTimer = 100;
        }
        Vector spriteList = BlackjackCanvas.table;
        if (spriteList.size() > 0) {
            int i = 0;

            // drop sprites whose update reports them as finished
            while (i < spriteList.size()) {
                boolean flag = false;
                try {
                    AnimatedSprite sprite = (AnimatedSprite) spriteList.elementAt(i);
                    flag = (sprite.update() & 1) == 1;
                } catch (Exception ex) {
                }
                // The index advances only when nothing was removed, because removal shifts the
                // next sprite into slot i; a sprite whose update throws is kept.
                if (flag) {
                    spriteList.removeElementAt(i);
                } else {
                    i++;
                }
            }
        }

        canvas.repaint();
        // Forces the pending paint to finish before the tick returns.
        canvas.serviceRepaints();
    }
}
