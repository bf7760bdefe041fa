/*
 * Works on the High Score screen (state 4), reached from the menu with no servers started. With
 * nothing on the port, an update shows the fixed connection error. With a local server, the text
 * it sends for /top is shown instead. If the server holds the request, SOFT2 goes back at once and
 * the request ends as cancelled.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Update on the High Score screen when the high-score server fails, answers a message, or is slow. */
public class HighScoreErrorTest {
    /**
     * This flag is set on the HTTP server's handler thread and polled by waitFor on the test
     * thread, so it is volatile for the change to be seen.
     */
    private static volatile boolean requested;

    @BeforeClass
    public static void toHighScore() throws Exception {
        // Three DOWNs then FIRE must land on screen state 4. @BeforeClass runs this once, and both
        // tests start from that screen.
        Phone.toMenu(false);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.screenState());
    }

    /** A high-score server on the JAD's port whose answers wait for the given time. */
    private static HttpServer server(String topAnswer, long delay) throws Exception {
        requested = false;
        // This is the port that Phone.start gives StubServer, on loopback only. Each test stops
        // its server in finally so the next one can bind the port again.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        server.createContext("/", exchange -> {
            requested = true;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            // Only the /top path gets the given answer, and every other path gets "OK". With delay
            // 5000 the reply comes long after the cancel.
            byte[] body = (exchange.getRequestURI().getPath().equals("/top") ? topAnswer : "OK").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String update() throws Exception {
        // SOFT1 starts the update. The wait ends when the request is over, and failure is checked
        // before SOFT2 returns to state 4.
        Phone.key(Phone.SOFT1);
        Phone.waitFor(() -> !GameCanvas.connecting);
        assertTrue(BlackjackCanvas.scoreFailed);
        Phone.key(Phone.SOFT2);
        assertEquals(4, Phone.screenState());
        return BlackjackCanvas.errorMessage;
    }

    @Test
    public void showsTheConnectionErrorOrTheServersMessage() throws Exception {
        // No server is started here yet, so the request fails to connect.
        assertEquals("Connection error. Please try again", update());
        HttpServer server = server("Scores are closed today.", 0);
        try {
            assertEquals("Scores are closed today.", update());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelEndsTheWaitingRequest() throws Exception {
        HttpServer server = server("", 5000);
        try {
            Phone.key(Phone.SOFT1);
            // "Connecting..." while the server holds the request
            Phone.waitFor(() -> requested);
            // SOFT2 is pressed while the server is sleeping. The screen goes back to 4 at once,
            // and only then does the request end with the cancel message.
            Phone.key(Phone.SOFT2);
            assertEquals(4, Phone.screenState());
            Phone.waitFor(() -> !GameCanvas.connecting);
            assertEquals("Connection Cancel...", BlackjackCanvas.errorMessage);
        } finally {
            server.stop(0);
        }
    }
}
