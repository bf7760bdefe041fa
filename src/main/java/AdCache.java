/*
 * Downloads ads into device record stores and later picks and loads them for display. During
 * collection, receive turns each ad response into a payload and either starts a background thread
 * for it or, for "mx" and "st" placements, holds it in memory. flushAds then writes the shared
 * "AdCacheTOC" store with the ad numbers, server settings and menu-options body. restoreAds and
 * selectEntries choose ads that still have uses, have not expired and suit the session, and
 * loadAdEntry spends one use of an ad and returns its data. startCollecting must run before
 * receive and flushAds, and flushAds clears the collected state again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements ContentReceiver, CallbackListener {
    private final AdUtils adUtils;
    /**
     * Numbers each received ad, and the store name is "AdCache" plus this value, so the first ad
     * of an instance is "AdCache1"; as a byte it wraps to -128 after 127.
     */
    private byte adCounter;
    /**
     * Set from the ShowAdsImmediately header at flush time, defaulting to true, and read by
     * onFinish.
     */
    private boolean showAdsImmediately;
    /**
     * Ad numbers received since startCollecting; it is null before that and after flushAds, so
     * receive needs startCollecting first.
     */
    private Vector adIndices;
    /**
     * The single fetch thread allowed to run; waitForFetch joins it before another one starts.
     */
    private AdFetchThread adFetchThread;
    /**
     * Held ads keyed by store name; selectEntries and loadAdEntry read these before falling back
     * to the record store.
     */
    private Hashtable cachedAds = new Hashtable();
    /**
     * Headers and body of the menu-options response, kept until flushAds stores them.
     */
    private Hashtable headerData;
    private byte[] tocData;

    /**
     * Appends key=data@millis to record 5 of the table store, space separated: an existing
     * "a=0@100" plus ('a', "0") at time 200 gives "a=0@100 a=0@200". The store is opened without
     * creation, so if it does not exist the exception is swallowed and nothing is written.
     */
    public static void appendTocEntry(char adIndex, String data) {
        if (data == null) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer buffer = new StringBuffer(readRecordString(recordStore, 5, ""));
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(adIndex).append('=').append(data).append('@').append(new Date().getTime());
            writeRecordString(recordStore, 5, buffer.toString());
        } catch (RecordStoreException e) {
        } finally {
            AdUtils.closeStore(recordStore);
        }
    }

    /**
     * True only when records 1, 2 and 3 are all present.
     */
    public static boolean hasCachedAds() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);
            // Padding records written by writeRecord read back as empty strings, not null, so they
            // count as present here.
            return readRecordString(recordStore, 1, null) != null
                    && readRecordString(recordStore, 2, null) != null
                    && readRecordString(recordStore, 3, null) != null;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            AdUtils.closeStore(recordStore);
        }
    }

    /**
     * Returns records 1 to 3 in order, each null when unreadable, or null when the store itself
     * cannot be opened.
     */
    public static String[] readTocStrings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[] {
                    readRecordString(recordStore, 1, null),
                    readRecordString(recordStore, 2, null),
                    readRecordString(recordStore, 3, null)
            };
        } catch (RecordStoreException e) {
            return null;
        } finally {
            AdUtils.closeStore(recordStore);
        }
    }

    /**
     * Wraps record 11, the menu-options body saved by flushAds, in a stream; returns null when the
     * store or the record is missing.
     */
    public static DataInputStream readTocStream() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] data = readRecordBytes(recordStore, 11, null);
            if (data == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            AdUtils.closeStore(recordStore);
        }
    }

    /**
     * Hands the chosen ad numbers to sourceAdUtils.loadEntries and returns true. Record 4 lists
     * every saved ad and record 8 (ConcurrentAds) caps how many are picked. If none qualify, each
     * listed ad store is deleted and false is returned. A missing store returns false quietly;
     * other store errors are shown first.
     */
    public final boolean restoreAds(AdUtils sourceAdUtils, boolean isNewSession) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", false);
            // A missing or non-numeric count reads as 1.
            int adCount = readRecordInt(recordStore, 8, 1);
            byte[] cachedAdIndices = readRecordBytes(recordStore, 4, null);
            byte[] selectedIndices = selectEntries(cachedAdIndices, adCount, isNewSession);
            if (selectedIndices.length == 0) {
                if (cachedAdIndices != null) {
                    for (int i = 0; i < cachedAdIndices.length; ++i) {
                        RecordStore.deleteRecordStore("AdCache" + cachedAdIndices[i]);
                    }
                }
                return false;
            }
            sourceAdUtils.loadEntries(selectedIndices, isNewSession);
            return true;
        } catch (RecordStoreFullException e) {
            sourceAdUtils.showError(e);
            return false;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            sourceAdUtils.showError(e);
            return false;
        } finally {
            AdUtils.closeStore(recordStore);
        }
    }

    /**
     * Spends one use of the named ad and returns {record 6 string, record 7 bytes}, or returns
     * null after showing an error when the ad's store cannot be read. For an ad held in memory,
     * the held object is updated instead of the store.
     */
    public final Object[] loadAdEntry(AdUtils adUtils, String adStoreName) {
        AdFetchThread fetchThread = (AdFetchThread) cachedAds.get(adStoreName);
        String idList = null;
        String timestamp = null;
        byte[] imageData = null;
        int usesLeft = 0;
        if (fetchThread == null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(adStoreName, false);
                // The decrement is written back at once; a missing count reads as 1, which leaves
                // 0 uses.
                usesLeft = readRecordInt(recordStore, 4, 1) - 1;
                writeRecordInt(recordStore, 4, usesLeft);
                idList = readRecordString(recordStore, 2, null);
                timestamp = readRecordString(recordStore, 6, null);
                imageData = readRecordBytes(recordStore, 7, null);
            } catch (RecordStoreException e) {
                adUtils.showError(e);
                return null;
            } finally {
                AdUtils.closeStore(recordStore);
            }
        } else {
            usesLeft = parseIntOr(fetchThread.useCount, 1) - 1;
            fetchThread.useCount = Integer.toString(usesLeft);
            idList = fetchThread.idList;
            timestamp = fetchThread.timestamp;
            imageData = fetchThread.payload;
        }
        if (idList != null) {
            // split the comma-separated list
            Vector parsedParts = new Vector();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < idList.length(); i++) {
                char ch = idList.charAt(i);
                if (ch == ',') {
                    parsedParts.addElement(buffer.toString());
                    buffer.setLength(0);
                } else {
                    buffer.append(ch);
                }
            }
            parsedParts.addElement(buffer.toString());
            // Picks the id matching the uses spent so far: with "a,b,c" and 3 uses before the
            // call, usesLeft is 2 and part 0 is used, then part 1, then part 2. Any index outside
            // the list falls back to part 0.
            int partIndex = parsedParts.size() - usesLeft - 1;
            if (partIndex >= parsedParts.size() || partIndex < 0) {
                partIndex = 0;
            }
            // Surrounding spaces are trimmed, so "a, b" gives "b" as the second id.
            adUtils.setID(((String) parsedParts.elementAt(partIndex)).trim());
        }
        return new Object[] {timestamp, imageData};
    }

    /**
     * Keeps the ads that have uses left, an unpassed expiry and a placement that fits the session:
     * "st" only in a new session, "en" only outside one, and any other placement in both. If
     * randomCount covers them all, they come back in stored order; otherwise randomCount distinct
     * ones are chosen at random.
     */
    private byte[] selectEntries(byte[] cachedIndices, int randomCount, boolean isNewSession) {
        if (cachedIndices == null) {
            return new byte[0];
        }
        long currentTime = new Date().getTime();
        RecordStore recordStore = null;
        Vector availableAds = new Vector();
        for (int i = 0; i < cachedIndices.length; ++i) {
            byte adIndex = cachedIndices[i];
            String adStoreName = "AdCache" + adIndex;
            AdFetchThread fetchThread = (AdFetchThread) cachedAds.get(adStoreName);
            String placement = null;
            int remainingUses = 0;
            long expiryTime = 0L;
            if (fetchThread == null) {
                try {
                    recordStore = RecordStore.openRecordStore("AdCache" + adIndex, false);
                    remainingUses = readRecordInt(recordStore, 4, 1);
                    placement = readRecordString(recordStore, 3, null);
                    // A missing expiry reads as Long.MAX_VALUE, so that ad never expires.
                    expiryTime = readRecordLong(recordStore, 5, Long.MAX_VALUE);
                } catch (RecordStoreException e) {
                } finally {
                    AdUtils.closeStore(recordStore);
                }
            } else {
                remainingUses = parseIntOr(fetchThread.useCount, 1);
                expiryTime = parseLongOr(fetchThread.expiresAt, Long.MAX_VALUE);
                placement = fetchThread.placement;
            }
            // An ad whose store could not be opened keeps 0 uses and is skipped here.
            if (remainingUses <= 0 || expiryTime < currentTime) {
                continue;
            }
            if ("st".equals(placement) && !isNewSession) {
                continue;
            }
            if ("en".equals(placement) && isNewSession) {
                continue;
            }
            availableAds.addElement(new Byte(adIndex));
        }
        if (randomCount >= availableAds.size()) {
            return toByteArray(availableAds);
        }
        Vector selectedAds = new Vector();
        Random random = new Random();
        // A repeated pick is redrawn until a new ad comes up, which ends because randomCount is
        // below the number available; for example, choosing 2 of 5 ads takes two distinct picks.
        for (int i = 0; i < randomCount; ++i) {
            Byte selected;
            do {
                selected = (Byte) availableAds.elementAt(AdUtils.randomIndex(random, availableAds.size()));
            } while (selectedAds.contains(selected));
            selectedAds.addElement(selected);
        }
        return toByteArray(selectedAds);
    }

    /**
     * Any failure, including a missing record, yields null.
     */
    private static byte[] readRecordBytes(RecordStore recordStore, int recordId, byte[] defaultValue) {
        try {
            return recordStore.getRecord(recordId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An unreadable or non-numeric record yields 1.
     */
    private static int readRecordInt(RecordStore recordStore, int recordId, int defaultValue) {
        return parseIntOr(readRecordString(recordStore, recordId, null), 1);
    }

    /**
     * Null, empty or non-numeric input yields defaultValue, because parse failures are caught.
     */
    private static int parseIntOr(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long readRecordLong(RecordStore recordStore, int recordId, long defaultValue) {
        return parseLongOr(readRecordString(recordStore, recordId, null), defaultValue);
    }

    private static long parseLongOr(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Decodes with the platform default charset; a missing record yields defaultValue, while an
     * empty record yields "".
     */
    public static String readRecordString(RecordStore recordStore, int recordId, String defaultValue) {
        try {
            return new String(recordStore.getRecord(recordId));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Writes data1 to record 1, data2 to record 2 and data3 to record 3, creating the store if
     * needed; data3 is the second parameter. If any value is null, it returns false without
     * writing, and store errors propagate.
     */
    public static boolean storeToc(String data1, String data3, String data2) throws RecordStoreException {
        if (data1 == null || data3 == null || data2 == null) {
            return false;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecordString(recordStore, 1, data1);
            writeRecordString(recordStore, 2, data2);
            writeRecordString(recordStore, 3, data3);
        } finally {
            AdUtils.closeStore(recordStore);
        }
        return true;
    }

    /**
     * Record ids are handed out in sequence, so an id below getNextRecordID is overwritten in
     * place, and a higher id is reached by first adding empty records. In a fresh store whose next
     * id is 1, writing record 5 adds empty records 1 to 4 and then the data as 5. Null data is
     * stored as an empty record.
     */
    public static void writeRecord(RecordStore recordStore, int recordId, byte[] data) throws RecordStoreException {
        if (data == null) {
            data = new byte[0];
        }
        if (recordStore.getNextRecordID() > recordId) {
            recordStore.setRecord(recordId, data, 0, data.length);
            return;
        }
        // pad with empty records so the data lands on the requested record id
        while (recordStore.getNextRecordID() < recordId) {
            try {
                recordStore.addRecord(new byte[0], 0, 0);
            } catch (RecordStoreException e) {
                throw new RecordStoreException("Failed at addRecord part 1.\n\n" + e);
            }
        }
        try {
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new RecordStoreException("Failed at addRecord part 2.\n\n" + e);
        }
    }

    private static void writeRecordInt(RecordStore recordStore, int recordId, int value) throws RecordStoreException {
        writeRecordString(recordStore, recordId, Integer.toString(value));
    }

    public static void writeRecordString(RecordStore recordStore, int recordId, String value) throws RecordStoreException {
        byte[] bytes = null;
        if (value != null) {
            bytes = value.getBytes();
        }
        writeRecord(recordStore, recordId, bytes);
    }

    /**
     * Unboxes each element in order, so the vector must hold only Byte values.
     */
    private static byte[] toByteArray(Vector values) {
        byte[] data = new byte[values.size()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = ((Byte) values.elementAt(i)).byteValue();
        }
        return data;
    }

    public AdCache(AdUtils adUtils) {
        this.adUtils = adUtils;
    }

    /**
     * The menu-options body is kept whole for flushAds. Ad types (binary xhtml or any image) are
     * packed into one payload: the AdUtils.header bytes, each header as a UTF key and value, an
     * empty terminator, the content type and length, and then the body.
     */
    public final void receive(Hashtable headers, String contentType, long contentLength, InputStream inputStream) throws IOException {
        if (contentType.equals("application/vnd.hovr.menu+options")) {
            this.headerData = headers;
            this.tocData = new byte[(int) contentLength];
            AdUtils.readFully(inputStream, 0, this.tocData);
            return;
        }
        if (contentType.equals("application/vnd.hovr.binary+xhtml") || contentType.startsWith("image")) {
            String adCount = (String) headers.get("Count");
            String downloadIds = (String) headers.get("TransactionIDs");
            String placement = (String) headers.get("GamePlacement");
            String expiresAt = (String) headers.get("ExpiryDate");
            // Sized at 30 bytes per header as a starting guess.
            ExposedByteArrayStream baos = new ExposedByteArrayStream(headers.size() * 30);
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < AdUtils.header.length; ++i) {
                dos.writeByte(AdUtils.header[i]);
            }
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) headers.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
            // The empty string ends the key/value pairs, so a reader can tell where the content
            // type begins.
            dos.writeUTF("");
            dos.writeUTF(contentType);
            dos.writeLong(contentLength);
            // Leaves room for the packed headers, the body and 64 spare bytes; the body is read in
            // right after the headers.
            byte[] payload = new byte[baos.count() + (int) contentLength + 64];
            System.arraycopy(baos.array(), 0, payload, 0, baos.count());
            AdUtils.readFully(inputStream, baos.count(), payload);
            ++this.adCounter;
            this.adIndices.addElement(new Byte(this.adCounter));
            AdFetchThread fetchThread = new AdFetchThread("AdCache" + this.adCounter, adUtils.getBaseUrl(), downloadIds, placement, adCount, expiresAt, contentType, payload);
            // "mx" and "st" ads are held in cachedAds instead of being started, and are later read
            // from memory or run by runAllCached.
            if ("mx".equals(placement) || "st".equals(placement)) {
                this.cachedAds.put("AdCache" + this.adCounter, fetchThread);
                return;
            }
            // The previous thread is joined, and its error rethrown if there is one, before the
            // new thread starts.
            this.waitForFetch();
            this.adFetchThread = fetchThread;
            this.adFetchThread.start();
        }
    }

    /**
     * Waits for the last fetch thread and then writes the table store: record 4 the ad numbers, 5
     * an empty log, 6 the current time, 7 to 9 the Interval, ConcurrentAds and MaxReports headers,
     * 10 a zero, 11 the menu-options body. headerData must have been set by a menu-options
     * response. Any failure becomes a RuntimeException, and the collected fields are cleared
     * either way.
     */
    public final void flushAds() {
        this.waitForFetch();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecord(recordStore, 4, toByteArray(this.adIndices));
            writeRecordString(recordStore, 5, "");
            writeRecordString(recordStore, 6, Long.toString(new Date().getTime()));
            writeRecordString(recordStore, 7, (String) this.headerData.get("Interval"));
            writeRecordString(recordStore, 8, (String) this.headerData.get("ConcurrentAds"));
            writeRecordString(recordStore, 9, (String) this.headerData.get("MaxReports"));
            writeRecordInt(recordStore, 10, 0);
            writeRecord(recordStore, 11, this.tocData);
            this.showAdsImmediately = AdUtils.parseFlag((String) this.headerData.get("ShowAdsImmediately"), true);
        } catch (RecordStoreException e) {
            throw new RuntimeException("Failed to create record store.\n\n" + e.toString());
        } catch (Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
        } finally {
            this.tocData = null;
            this.headerData = null;
            this.adIndices = null;
            AdUtils.closeStore(recordStore);
        }
    }

    public final void startCollecting() {
        this.adIndices = new Vector();
    }

    /**
     * Shows ads when they should appear now and restoreAds finds some; otherwise it logs an 'a=0'
     * entry and restarts the app.
     */
    public final void onFinish() {
        if (!showAdsImmediately || !restoreAds(adUtils, true)) {
            appendTocEntry('a', "0");
            adUtils.getHandler().restartApp();
        }
    }

    /**
     * A SecurityException exits; any other error is logged as 'a=0', shown, and the screen is
     * rebuilt with the fallback text and command.
     */
    public final void onError(Exception exception) {
        if (exception instanceof SecurityException) {
            adUtils.exit();
            return;
        }
        appendTocEntry('a', "0");
        adUtils.showError(exception);
        adUtils.deleteAll();
        adUtils.setTitle(UiText.title);
        adUtils.append(UiText.message);
        adUtils.addCommand(adUtils.fallbackCommand);
    }

    public final void onStart() {
    }

    private void waitForFetch() {
        if (adFetchThread != null) {
            if (adFetchThread.isAlive()) {
                try {
                    adFetchThread.join();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex.toString());
                }
            }
            Throwable error = adFetchThread.getError();
            if (error != null) {
                throw new RuntimeException(error.toString());
            }
            // Clearing the field after a clean join lets later calls pass straight through.
            adFetchThread = null;
        }
    }

    /**
     * Calls run rather than start, so each held ad is processed in turn on the calling thread.
     */
    public final void runAllCached() {
        Enumeration e = this.cachedAds.elements();
        while (e.hasMoreElements()) {
            AdFetchThread fetchThread = (AdFetchThread) e.nextElement();
            fetchThread.run();
        }
    }
}
