/*
 * Keeps a list of SMS purchase items read from a packaged binary resource, and a record store of
 * the item ids already bought. load builds the item tables, and the private constructor reads the
 * stored ids. purchase sends an item's texts through the listener. It appends the id to the record
 * store only when sending succeeded and the purchase is marked finished, then reports the outcome
 * to the listener. hasSaved answers from the in-memory id array, which is reloaded at the end of
 * each rewrite.
 */
package com.norvoro.sms;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.WarGameCanvas;

public final class SmsPaymentStore {
    private int[] types = null;
    private String[] names = null;
    private String[] texts = null;
    private String storeName = null;
    /**
     * Ids read from the record store. This is null until a load succeeds, and while it is null
     * hasSaved reports false for every id.
     */
    private int[] savedIds = null;
    private WarGameCanvas listener = null;

    private SmsPaymentStore() {
        storeName = "devsmspayment";
        loadSaved();
    }

    /**
     * The resource holds a signed 16-bit count. For each item it then holds two modified-UTF
     * strings and one signed byte, read in that order into names, texts and types at the same
     * index.
     */
    public static SmsPaymentStore load(String res) throws IOException {
        SmsPaymentStore store = new SmsPaymentStore();
        InputStream in = store.getClass().getResourceAsStream(res); //res是打包的bin的文件
        DataInputStream dis = new DataInputStream(in);
        int size = dis.readShort();
        store.names = new String[size];
        store.texts = new String[size];
        store.types = new int[size];

        for (int i = 0; i < size; i++) {
            store.names[i] = dis.readUTF();
            store.texts[i] = dis.readUTF();
            store.types[i] = dis.readByte();
        }

        dis.close();

        return store;
    }

    public final boolean hasSaved(int i) {
        if (savedIds == null) {
            return false;
        }

        for (int k = 0; k < savedIds.length; k++) {
            if (savedIds[k] == i) {
                return true;
            }
        }

        return false;
    }

    public final void setListener(WarGameCanvas target) {
        listener = target;
    }

    public final void purchase(int id, boolean isFinished) {
        // setListener must have been called first. The item is recorded only when sending
        // succeeded and isFinished is true, but handleConfirm is told the outcome in every case.
        boolean success = listener.sendSms(names[id] + "", texts[id]);

        if (success && isFinished) {
            rewriteStore(id);
        }

        listener.handleConfirm(id, success);
    }

    private void rewriteStore(int id) {
        /*
        * 1.删除旧store
        */
        try {
            // The store is rebuilt from scratch: the old one is deleted, and a failure here, such
            // as the store not existing yet, is only printed. Every id in savedIds is then written
            // back before the new one, so savedIds must not be reloaded until the end.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            /*
            * 2.创建新store
            */
            RecordStore recordStore = RecordStore.openRecordStore(storeName,
                    true);
            // Mode 0 is RecordStore.AUTHMODE_PRIVATE, and the true flag keeps the store writable.
            recordStore.setMode(0, true);

            /*
            * 3.写回已有记录
            */
            if (savedIds != null) {
                for (int i = 0; i < savedIds.length; i++) {
                    byte[] b = encodeId(savedIds[i]);
                    recordStore.addRecord(b, 0, b.length);
                }
            }

            /*
            * 4.添加本次记录
            */
            byte[] b = encodeId(id);
            // The new id is appended without a duplicate check, so buying the same item twice
            // stores it twice; hasSaved still just answers true.
            recordStore.addRecord(b, 0, b.length);

            /*
            * 5.关闭store
            */
            recordStore.closeRecordStore();

            /*
            * 6.更新已购购买数值 
            */
            loadSaved();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Packs the id big-endian into two bytes, for example 300 becomes {1, 44}.
     */
    private static byte[] encodeId(int id) {
        byte[] b = new byte[2];
        b[0] = (byte) (id >> 8);
        b[1] = (byte) id;

        return b;
    }

    private static int decodeId(byte[] b) {
        // Reverses encodeId: {1, 44} gives 256 + 44 = 300.
        return (b[0] << 8) + b[1];
    }

    private void loadSaved() {
        try {
            // Opened without creating it. If no purchase was ever recorded, the store does not
            // exist, the exception is printed and savedIds keeps its previous value (null at
            // first).
            RecordStore recordStore = RecordStore.openRecordStore(storeName,
                    false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null,
                    null, true);
            // The array is sized from the record count and filled in enumeration order.
            savedIds = new int[recordStore.getNumRecords()];

            int i = 0;

            while (recordEnumeration.hasNextElement()) {
                byte[] b = recordEnumeration.nextRecord();
                savedIds[i] = decodeId(b);
                i++;
            }

            recordEnumeration.destroy();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
