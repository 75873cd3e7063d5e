package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    private static String storeName = "sanguobuy";
    private static byte[] record = null;

    public static void loadRecord(int size) {
        record = new byte[size];

        try {
            // Opens the store without creating it; if it is missing, the exception is caught and
            // the zero-filled array of the given size is kept.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            record = store.getRecord(1);
            System.out.println(record.length);
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }
}
