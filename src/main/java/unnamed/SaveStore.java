/*
 * Keeps one saved byte record in a named MIDP record store. saveRecord writes it and loadRecord
 * reads it back as record 1 and hands the bytes to Empire.recordBuffer.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    private static String storeName = "sanguobuy";
    private static byte[] record = null;

    /**
     * On a RecordStoreException, such as a missing store, the zero-filled buffer of length size is
     * kept and still passed to Empire.
     */
    public static void loadRecord(int size) {
        record = new byte[size];

        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            System.out.println(record.length);
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
        Empire.recordBuffer = record;
    }

    /**
     * Writes data as record 1, creating the store when it is missing.
     */
    public static void saveRecord(byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        // In a newly created store the added record gets id 1, which matches the id loadRecord
        // reads and later saves overwrite.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
