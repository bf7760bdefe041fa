import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the ad screen rests on, on the batch that the start fetched from the stand-in. */
public class AdCacheTest {
    /**
     * The store must exist: opening with false throws for a missing one. Record 4 holds the uses
     * left.
     */
    private static String uses(String store) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return AdCache.readRecordString(recordStore, 4, null);
        } finally {
            recordStore.closeRecordStore();
        }
    }

    /** The end of the session: the alternative text of the ad it shows. */
    private static String showAtExit() {
        // Each call is a new session end and uses up one of the end ad's uses.
        AdUtils ads = new AdUtils(Phone.midlet);
        ads.bindWrapper(Phone.midlet);
        ads.verify();
        return ((ImageItem) ads.get(0)).getAltText();
    }

    private static boolean anyAdAtExit() {
        AdUtils ads = new AdUtils(Phone.midlet);
        return ((AdCache) Phone.field(ads, "cache")).restoreAds(ads, false);
    }

    @Test
    public void adsShowInTheirSessionUntilUsedUpOrExpired() throws Exception {
        Phone.start(true);
        Phone.waitFor(() -> Phone.current() instanceof AdUtils && !Phone.commands(Phone.current()).isEmpty());
        // the start ad was shown once, the end ad not yet
        assertEquals("2", uses("AdCache1"));
        assertEquals("3", uses("AdCache2"));
        assertEquals("en-1", showAtExit());
        assertEquals("en-2", showAtExit());
        assertEquals("en-3", showAtExit());
        // the start ad has uses left, but not at the end of a session
        assertFalse(anyAdAtExit());

        // a new batch whose end ad has expired
        AdUtils ads = new AdUtils(Phone.midlet);
        AdCache cache = (AdCache) Phone.field(ads, "cache");
        cache.startCollecting();
        Hashtable toc = new Hashtable();
        toc.put("ConcurrentAds", "1");
        // The first part carries only the ConcurrentAds header and an empty body.
        cache.receive(toc, "application/vnd.hovr.menu+options", 0, new ByteArrayInputStream(new byte[0]));
        Hashtable ad = new Hashtable();
        ad.put("Count", "3");
        ad.put("TransactionIDs", "old");
        ad.put("GamePlacement", "en");
        // One second before now, so the ad has already expired.
        ad.put("ExpiryDate", Long.toString(System.currentTimeMillis() - 1000));
        // A one-byte body with uses left; only the expiry keeps it from showing.
        cache.receive(ad, "image/png", 1, new ByteArrayInputStream(new byte[1]));
        cache.flushAds();
        assertFalse(anyAdAtExit());
    }
}
