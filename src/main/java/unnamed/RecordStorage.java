package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record per store: writeRecord replaces it, and readRecord always reads record ID 1.
 */
public abstract class RecordStorage {

    public static boolean writeRecord(String recordStore, byte[] rawData) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStore, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buffer);
            dos.write(rawData);
            dos.flush();
            // Overwrites the highest ID issued so far. When this class wrote the only record, that
            // ID is 1, the one readRecord reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, buffer.toByteArray(), 0, buffer.size());
            } else {
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            }
            buffer.reset();
            dos.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            close(store);
            return false;
        }
    }

    /**
     * Closes a store left open by a failure; a store that is already closed, or was never opened,
     * is left as it is.
     */
    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static byte[] readRecord(String recordStore) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStore, true);
            // A next record ID of 1 means no record was ever added. The store opens with create
            // true, so a missing store is created empty and reported as not found.
            if (store.getNextRecordID() <= 1) {
                store.closeRecordStore();
                throw new Exception("Value not found");
            }

            byte[] dump = new byte[store.getRecordSize(1)];
            ByteArrayInputStream buffer = new ByteArrayInputStream(dump);
            DataInputStream dis = new DataInputStream(buffer);
            store.getRecord(1, dump, 0);
            byte[] raw = new byte[store.getRecordSize(1)];
            int bytesRead = 0;
            int read;
            // Loops until as many bytes as the record size have been read. An early end of stream
            // throws.
            do {
                read = dis.read(raw);
                if (read == -1) {
                    throw new Exception("Edge reached");
                }
                bytesRead += read;
            } while (bytesRead < raw.length);
            dis.reset();
            buffer.reset();
            store.closeRecordStore();
            return raw;
        } catch (Exception ex) {
            // The store is closed before the exception reaches the caller.
            close(store);
            throw ex;
        }
    }

    /**
     * Little-endian, with byte 0 holding the lowest 8 bits: 258 gives {2, 1, 0, 0, 0, 0, 0, 0}.
     * bytesToLong reverses this and needs at least 8 bytes.
     */
    public static byte[] longToBytes(long value) {
        byte[] raw = new byte[8];
        for (int i = 0; i < 8; i++) {
            raw[i] = (byte) ((value >> (8 * i)) & 255);
        }
        return raw;
    }

    public static long bytesToLong(byte[] raw) {
        long result = (raw[0] & 0xffL) | ((raw[1] & 0xffL) << 8) | ((raw[2] & 0xffL) << 16) | ((raw[3] & 0xffL) << 24)
                | ((raw[4] & 0xffL) << 32) | ((raw[5] & 0xffL) << 40) | ((raw[6] & 0xffL) << 48) | ((raw[7] & 0xffL) << 56);
        return result;
    }

    /**
     * Derives 32 bytes with 10 iterations and an empty salt. A failure returns an empty array
     * instead of throwing, so callers must check the length.
     */
    public static byte[] unwrapData(byte[] seed) {
        KeyDerivation pbkdf2 = new KeyDerivation();
        byte[] empty = {};
        try {
            return pbkdf2.pbkdf2(seed, empty, 10, 32);
        } catch (Exception ex) {
            return empty;
        }
    }

    public static byte[] derivePinKey(String pin) {
        try {
            // Hashes the PIN to hex, wraps it in fixed strings and hashes again, giving 32 bytes.
            // A failure yields an empty array.
            return HashFunction.digestBytes("<salt-prefix>" + HashFunction.hashString(pin) + "<salt-suffix>");
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    /**
     * A null key stores the bytes as given. A read must pass the same key, or null, as the write
     * that stored them.
     */
    public static boolean writeRecord(String recordStore, byte[] rawData, byte[] key) {
        if (key != null) {
            return writeRecord(recordStore, CipherUtil.encrypt(key, rawData));
        } else {
            return writeRecord(recordStore, rawData);
        }
    }

    public static byte[] readRecord(String recordStore, byte[] key) throws Exception {
        byte[] raw = readRecord(recordStore);
        if (key != null) {
            raw = CipherUtil.decrypt(key, raw);
        }
        return raw;
    }
}
