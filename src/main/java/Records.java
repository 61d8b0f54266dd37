import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Texts and saved values. The texts come from /lang.dat, UTF-8, entry i on line i, where "\n"
 * stands for a line break. Values are kept by (table, row, field) in one record store, a record
 * each: three key bytes, then the value bytes (an int as four bytes, big-endian).
 */
public final class Records {
    public static String[] texts = new String[151];

    // Each label is the very String object of texts, since GameScreen compares labels by identity.
    public static String[] rowLabels;
    public static String[] modeNames;
    public static String[] slotTitles;
    public static String[] onLabels;
    public static String[] offLabels;
    public static String[] messages;
    public static String[] levelNames;
    public static String[] modeTags;

    private static RecordStore store;

    public static final void load(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        String all = new String(bytes.toByteArray(), "UTF-8");
        StringBuffer line = new StringBuffer();
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            char c = all.charAt(i);
            if (c == '\n') {
                texts[n++] = line.toString();
                line.setLength(0);
            } else if (c == '\\') {
                // "\n": the backslash and the n after it make one line break
                line.append('\n');
                i++;
            } else {
                line.append(c);
            }
        }
        rowLabels = new String[]{texts[0], texts[1], texts[2], texts[4], texts[5], texts[6], texts[7], texts[8]};
        modeNames = slice(9, 3);
        slotTitles = slice(12, 3);
        onLabels = slice(15, 2);
        offLabels = slice(17, 2);
        messages = slice(19, 12);
        levelNames = slice(31, 10);
        modeTags = slice(41, 3);
    }

    private static final String[] slice(int from, int count) {
        String[] labels = new String[count];
        System.arraycopy(texts, from, labels, 0, count);
        return labels;
    }

    public static final String format(int index, String arg) {
        return format(index, new String[]{arg});
    }

    /** "%0" takes args[0], "%1" args[1]; any other '%' (as in "%U" or "50%") stays as it is. */
    public static final String format(int index, String[] args) {
        String text = texts[index];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int arg = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if (c == '%' && arg >= 0 && arg < args.length) {
                out.append(args[arg]);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static final RecordStore open() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("records", true);
        }
        return store;
    }

    /** The record id of (table, row, field), or 0 when none; row -1 matches any row of the table. */
    private static final int find(int table, int row, int field) throws RecordStoreException {
        RecordEnumeration records = open().enumerateRecords(null, null, false);
        int found = 0;
        while (found == 0 && records.hasNextElement()) {
            int id = records.nextRecordId();
            byte[] record = store.getRecord(id);
            if (record[0] == table && (row == -1 || record[1] == row && record[2] == field)) {
                found = id;
            }
        }
        records.destroy();
        return found;
    }

    /** A value never written reads as 10 zero bytes, room for a 10-letter name or an int. */
    public static final byte[] readBytes(int table, int row, int field) {
        byte[] value = new byte[10];
        try {
            int id = find(table, row, field);
            if (id != 0) {
                byte[] record = store.getRecord(id);
                value = new byte[record.length - 3];
                System.arraycopy(record, 3, value, 0, value.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static final void writeBytes(int table, int row, int field, byte[] value) {
        byte[] record = new byte[3 + value.length];
        record[0] = (byte) table;
        record[1] = (byte) row;
        record[2] = (byte) field;
        System.arraycopy(value, 0, record, 3, value.length);
        try {
            int id = find(table, row, field);
            if (id == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(id, record, 0, record.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static final int readInt(int table, int row, int field) {
        byte[] b = readBytes(table, row, field);
        return b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    public static final void writeInt(int table, int row, int field, int value) {
        writeBytes(table, row, field, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static final boolean isSet(int table, int row, int field) {
        return readInt(table, row, field) != 0;
    }

    /** Deletes every value of the table. */
    public static final void clearSlot(int table) {
        try {
            for (int id; (id = find(table, -1, 0)) != 0; ) {
                store.deleteRecord(id);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** True until any value has been stored. */
    public static final boolean isFirstRun() {
        try {
            return open().getNumRecords() == 0;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return true;
        }
    }
}
