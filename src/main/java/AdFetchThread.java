import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * Writes one received ad to its record store AdCache<n>: 1 base URL, 2 transaction ids,
 * 3 placement, 4 uses left, 5 expiry time, 6 time received, 7 the serialized ad. Until then the
 * fields stand in for the store.
 */
final class AdFetchThread extends Thread {
    private final String storeName;
    private final String baseUrl;
    String idList;
    String placement;
    String useCount;
    String expiresAt;
    /**
     * The time received is taken when the thread is made, not when run writes it.
     */
    String timestamp = Long.toString(new Date().getTime());
    byte[] payload;
    private Throwable error;

    /**
     * The content type is not stored apart: the serialized ad holds it.
     */
    AdFetchThread(String storeName, String baseUrl, String idList, String placement, String useCount, String expiresAt, String contentType, byte[] payload) {
        this.storeName = storeName;
        this.baseUrl = baseUrl;
        this.idList = idList;
        this.placement = placement;
        this.useCount = useCount;
        this.expiresAt = expiresAt;
        this.payload = payload;
    }

    public final void run() {
        RecordStore recordStore = null;
        try {
            // The store is created on first use. Each value goes to a fixed record index, so these
            // indexes are the layout the class comment lists.
            recordStore = RecordStore.openRecordStore(storeName, true);
            AdCache.writeRecordString(recordStore, 1, baseUrl);
            AdCache.writeRecordString(recordStore, 2, idList);
            AdCache.writeRecordString(recordStore, 3, placement);
            AdCache.writeRecordString(recordStore, 4, useCount);
            AdCache.writeRecordString(recordStore, 5, expiresAt);
            AdCache.writeRecordString(recordStore, 6, timestamp);
            AdCache.writeRecord(recordStore, 7, payload);
        } catch (Throwable t) {
            // A thread's run cannot pass an error to its starter, so it is kept for getError once
            // the thread has ended.
            error = t;
        } finally {
            // Closes even after a failed write; closeStore ignores a null store.
            AdUtils.closeStore(recordStore);
        }
    }

    final Throwable getError() {
        return error;
    }
}
