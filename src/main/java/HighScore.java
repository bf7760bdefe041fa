/*
 * Keeps a score and a high score in a device record store. The constructor loads them and leaves
 * usingDefaults true, with both fields at 0, if the store or its record can't be read. saveScore
 * replaces the stored record with a new one. Three static helpers each read record 1 of another
 * store as text, returning null when that store is missing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScore {

    /**
     * Cleared by a successful load and by every saveScore call, even when the write that follows
     * fails.
     */
    public boolean usingDefaults = true;
    public int score;
    public int hiScore;

    public HighScore() {
        try {
            // With false the store is not created, so a missing store throws and the catch keeps
            // the defaults.
            RecordStore recordstore = RecordStore.openRecordStore("BlackJack Score", false);
            // Only the first enumerated record is read, as two ints: score, then high score.
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
            // An empty store makes nextRecordId throw, which also ends in the defaults.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(recordenumeration.nextRecordId()));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            this.score = datainputstream.readInt();
            this.hiScore = datainputstream.readInt();
            recordstore.closeRecordStore();

            usingDefaults = false;
        } catch (Exception exception) {
            usingDefaults = true;
        }
    }

    /**
     * Keeps a single record by deleting the old one before adding the new one. Any failure in the
     * write is silently ignored.
     */
    public final void saveScore(int score, int hiScore) {
        RecordStore recordstore = null;
        int recordId = 0;
        try {
            // Opens with true so the store is created if needed; recordId stays 0 when there is no
            // record, and record IDs start at 1.
            recordId = (recordstore = RecordStore.openRecordStore("BlackJack Score", true)).enumerateRecords(null, null, true).nextRecordId();
        } catch (Exception exception) {
        }
        // The fields are updated before writing, so they hold the new values even if the store
        // can't be written.
        this.score = score;
        this.hiScore = hiScore;
        usingDefaults = false;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            if (recordId != 0) {
                recordstore.deleteRecord(recordId);
            }
            dataoutputstream.writeInt(this.score);
            dataoutputstream.writeInt(this.hiScore);
            byte data[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Returns the text before the first comma of record 1, or null when the store is missing or
     * the text has no comma.
     */
    public static String getAuthId() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hovrauth", false);
            if (rs == null) {
                return null;
            }
            byte[] data = rs.getRecord(1);
            // Decoded with the platform default charset.
            String s = new String(data);
            int commaIndex = s.indexOf(',');
            if (commaIndex < 0) {
                return null;
            }
            return s.substring(0, commaIndex);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    public static String getAuthSecret() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hovrauth", false);
            if (rs == null) {
                return null;
            }
            byte[] data = rs.getRecord(1);
            String s = new String(data);
            int commaIndex = s.indexOf(',');
            if (commaIndex < 0) {
                return null;
            }
            // Skips the comma and one more character; e.g. "abc, xyz" gives "xyz".
            return s.substring(commaIndex + 2, s.length());
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Returns all of record 1 as text, or null if the store can't be opened or read.
     */
    public static String getStoredUser() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hovruser", false);
            if (rs == null) {
                return null;
            }
            byte[] data = rs.getRecord(1);
            return new String(data);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }
}
