/*
 * With no server on the port, the ad screen turns into the fallback page with the UiText title and
 * message, and its command leads on to screen state 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FallbackTest {
    @Test
    public void withoutTheAdServerTheFallbackLeadsToTheGame() throws Exception {
        Phone.start(false);
        Phone.waitFor(() -> Phone.current() instanceof AdUtils && UiText.title.equals(Phone.current().getTitle()));
        Form fallback = (Form) Phone.current();
        assertEquals(UiText.message, ((javax.microedition.lcdui.StringItem) fallback.get(0)).getText());
        Phone.command(fallback);
        Phone.waitFor(() -> Phone.screenState() == 1);
    }
}
