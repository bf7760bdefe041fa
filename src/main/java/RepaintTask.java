/*
 * A timer tick that, before the midlet is initialized, counts the shared stage from 0 to 999 and
 * repaints the game screen every level-th tick in phase 1.
 */
import java.util.TimerTask;


public final class RepaintTask extends TimerTask {

    private final MainMidlet midlet;

    public RepaintTask(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        if (!midlet.initialized) {
            if (++MainMidlet.stage == 1000) {
                MainMidlet.stage = 0;
            }

            if (midlet.phase == 1 && MainMidlet.stage % MainMidlet.level == 0) {
                midlet.gameScreen.repaint();
                // Waits until the paint is done before the task returns.
                midlet.gameScreen.serviceRepaints();
            }
        }
    }
}
