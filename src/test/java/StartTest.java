/*
 * Starts the app, waits for the ad form to get a command, checks that it holds one image for the
 * first start ad, then dismisses it to reach the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class StartTest {
    @Test
    public void theAdScreenLeadsToTheMenu() throws Exception {
        Phone.start(true);
        Phone.waitFor(() -> Phone.current() instanceof AdUtils && !Phone.commands(Phone.current()).isEmpty());
        Form ad = (Form) Phone.current();
        assertEquals(1, ad.size());
        // st-1 is the first TransactionID that StubServer gives the start ad.
        assertEquals("st-1", ((ImageItem) ad.get(0)).getAltText());
        Phone.command(ad);
        Phone.waitFor(() -> Phone.screenState() == 1);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.screenState());
    }
}
