import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test's JVM (one MIDlet a JVM) and plays it through
 * the emulator's own key and command events.
 */
final class Phone {
    /**
     * UP, DOWN, LEFT, RIGHT and FIRE are the codes of the digits 2, 8, 4, 6 and 5. The soft key
     * codes are the emulator device's.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT1 = -21, SOFT2 = -22;
    static WRAPPER midlet;

    /** Starts the MIDlet as the phone does; with servers, the stand-in servers first. */
    static void start(boolean servers) throws Exception {
        if (servers) {
            // Started before the MIDlet, so the ad fetch at start finds it.
            StubServer.start(8642);
        }
        // Memory record stores start empty in each JVM. The system class loader lets the test read
        // the same static fields the game sets.
        Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "BlackJack.jad", "WRAPPER"}));
        // A daemon thread, so the emulator does not keep the JVM alive.
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
        midlet = (WRAPPER) MIDletBridge.getCurrentMIDlet();
        // the MIDlet makes its Display; one made here first would be a second one
        waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null);
    }

    /** Starts, with the stand-in servers or without, then goes on to the main menu. */
    static void toMenu(boolean servers) throws Exception {
        start(servers);
        pastAds(servers);
    }

    /** Goes past the ad or fallback screen, the loading screen and "Press Any Key" to the main menu. */
    static void pastAds(boolean servers) throws Exception {
        // With servers, any ad screen with a command will do; without them, only the fallback
        // page.
        waitFor(() -> current() instanceof AdUtils && !commands(current()).isEmpty()
                && (servers || UiText.title.equals(current().getTitle())));
        command(current());
        waitFor(() -> screenState() == 1);
        key(FIRE);
        waitFor(() -> screenState() == 2);
    }

    /** Moves the main menu to the entry and selects it. */
    static void select(int index) throws Exception {
        // Seven presses are enough to go once round the six entries. If the entry is never
        // reached, FIRE selects whatever entry is current.
        for (int i = 0; i < 7 && GameCanvas.menuIndex != index; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: New Game, on the table with the opening bet placed. */
    static void toTable() throws Exception {
        toMenu(true);
        key(FIRE);
        waitFor(() -> current() == midlet.gameCanvas && BlackjackCanvas.state == 0);
    }

    /** Stacks the deck: the next cards drawn, as indexes 0..51 whose index % 13 is the rank
     *  (0 ace, 1 to 8 two to nine, 9 to 12 ten to king). On a deal: the dealer's two cards, then
     *  the player's two; then each card drawn after. */
    static void deck(int... cards) throws Exception {
        Field random = BlackjackCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        // Only nextInt() is replaced, so the game must draw its cards through it; other Random
        // methods stay random.
        random.set(midlet.gameCanvas, new Random() {
            int next;

            public int nextInt() {
                // Once the stacked cards run out, draws are random again.
                return next < cards.length ? cards[next++] : super.nextInt();
            }
        });
    }

    /** DEAL with a stacked deck; returns once the four cards have flown in and the buttons are on. */
    static void deal(int... cards) throws Exception {
        deck(cards);
        key(FIRE);
        // Button 3 is switched on once the deal has ended.
        waitFor(() -> ((boolean[]) field(BlackjackCanvas.class, "buttonEnabled"))[3]);
    }

    /** STAND: the cursor starts on HIT, STAND is left of it. */
    static void stand() throws Exception {
        key(LEFT);
        key(FIRE);
    }

    /** Waits until the round is settled and the next bet taken. */
    static void roundOver() {
        waitFor(() -> BlackjackCanvas.state == 0 && BlackjackCanvas.resultTimer > 50);
    }

    static int stake() {
        // Bets on the table still count toward the stake.
        return BlackjackCanvas.cash + BlackjackCanvas.bets[0] + BlackjackCanvas.bets[1];
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static int screenState() {
        // -1 until the game screen exists.
        return midlet.gameScreen == null ? -1 : (Integer) field(midlet.gameScreen, "screenState");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and returns once the game has handled it. */
    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        // Waits until the key's handling has run before the next step.
        settle();
    }

    /** Runs the first command of the screen, as its soft key does. */
    static void command(Displayable screen) throws Exception {
        display().commandAction((Command) commands(screen).elementAt(0), screen);
        settle();
    }

    static Vector commands(Displayable screen) {
        try {
            // getCommands is not public, so it is reached by reflection.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector) getCommands.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the events queued so far have run. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so when the latch opens those
        // events have run.
        Display.getDisplay(midlet).callSerially(done::countDown);
        // After 10 seconds the test goes on anyway; the result of await is ignored.
        done.await(10, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds and checks every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field of the game that it keeps private; a Class for a static field. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) type = type.getSuperclass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Passes null as the owner for a static field.
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
